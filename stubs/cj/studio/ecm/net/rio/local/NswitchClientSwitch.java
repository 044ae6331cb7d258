// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.local;

import cj.studio.ecm.net.IRioClientCloseEvent;
import cj.studio.ecm.net.IRioClientCloseEventable;
import cj.studio.ecm.net.InProcessLink;

/** n-switch: in-process, to the n-switch server of the port name (see InProcessLink). */
public class NswitchClientSwitch extends cj.studio.ecm.net.AbstractNetClient implements IRioClientCloseEventable {
	@Override
	public String simple() {
		return "n-switch";
	}

	@Override
	protected void open(String host, String port) {
		link = InProcessLink.connect(this, port);
	}

	@Override
	public void onEvent(IRioClientCloseEvent event) {
		closeEvent = event;
	}
}
