// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio.netty.local;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

public class LocalNettyServer extends cj.studio.ecm.net.nio.BaseServerNIO {
	@Override
	public String simple() {
		return "local";
	}

	@Override
	protected void bind(String ip, String port) {
		throw new EcmException("not yet");
	}

	@Override
	protected void write(Frame frame, Circuit circuit) {
	}
}
