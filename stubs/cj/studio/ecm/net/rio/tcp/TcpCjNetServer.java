// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.tcp;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

public class TcpCjNetServer extends cj.studio.ecm.net.AbstractNetServer {
	@Override
	public String simple() {
		return "rio-tcp";
	}

	@Override
	protected void bind(String ip, String port) {
		throw new EcmException("not yet");
	}

	@Override
	protected void write(Frame frame, Circuit circuit) {
	}
}
