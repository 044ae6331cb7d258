// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio.netty.local;

import cj.studio.ecm.net.InProcessLink;

/** local: in-process, to the local server of the port name (see InProcessLink). */
public class LocalClient extends cj.studio.ecm.net.nio.BaseClientNIO {
	@Override
	public String simple() {
		return "local";
	}

	@Override
	protected void open(String host, String port) {
		link = InProcessLink.connect(this, port);
	}
}
