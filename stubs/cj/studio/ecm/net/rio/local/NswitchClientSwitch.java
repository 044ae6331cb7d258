// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.local;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

public class NswitchClientSwitch extends cj.studio.ecm.net.AbstractNetClient {
	@Override
	public String simple() {
		return "n-switch";
	}

	@Override
	protected void open(String host, String port) {
		throw new EcmException("not yet");
	}

	@Override
	protected void write(Frame frame, Circuit circuit) {
	}
}
