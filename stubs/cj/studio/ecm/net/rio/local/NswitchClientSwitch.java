// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.local;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.net.IRioClientCloseEvent;
import cj.studio.ecm.net.IRioClientCloseEventable;
import cj.studio.ecm.net.InProcessLink;

/** n-switch: in-process, to the n-switch server of the port name (see InProcessLink). */
public class NswitchClientSwitch extends cj.studio.ecm.net.AbstractNetClient implements IRioClientCloseEventable {
	private InProcessLink link;

	@Override
	public String simple() {
		return "n-switch";
	}

	@Override
	protected void open(String host, String port) {
		link = InProcessLink.connect(this, port);
	}

	@Override
	protected void write(Frame frame, Circuit circuit) {
		link.write(frame);
	}

	@Override
	public void close() {
		super.close();
		if (link != null) {
			link.close();
		}
	}

	@Override
	public void onEvent(IRioClientCloseEvent event) {
		closeEvent = event;
	}
}
