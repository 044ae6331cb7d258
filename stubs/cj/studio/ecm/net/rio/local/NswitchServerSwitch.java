// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.local;

import cj.studio.ecm.net.InProcessLink;

/** n-switch: in-process, found by its port name (see InProcessLink). */
public class NswitchServerSwitch extends cj.studio.ecm.net.AbstractNetServer {
	@Override
	public String simple() {
		return "n-switch";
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
