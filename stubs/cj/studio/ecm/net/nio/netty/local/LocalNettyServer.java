// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio.netty.local;

import cj.studio.ecm.net.InProcessLink;

/** local: in-process, found by its port name (see InProcessLink). */
public class LocalNettyServer extends cj.studio.ecm.net.nio.BaseServerNIO {
	@Override
	public String simple() {
		return "local";
	}

	@Override
	protected void bind(String ip, String port) {
		InProcessLink.bind(this, port);
	}

	@Override
	public void stop() {
		super.stop();
		InProcessLink.unbind(this);
	}
}
