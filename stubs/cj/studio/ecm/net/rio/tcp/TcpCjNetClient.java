// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.tcp;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.net.AbstractNetClient;
import cj.studio.ecm.net.IRioClientCloseEvent;
import cj.studio.ecm.net.IRioClientCloseEventable;

import java.io.IOException;

/** rio-tcp: frames go length-prefixed over TCP (see TcpLink). */
public class TcpCjNetClient extends AbstractNetClient implements IRioClientCloseEventable {
	private TcpLink link;

	@Override
	public String simple() {
		return "rio-tcp";
	}

	@Override
	protected void open(String host, String port) {
		link = TcpLink.connect(host, port);
	}

	@Override
	protected void listen() {
		link.read(this::received, this::peerClosed);
	}

	@Override
	protected void write(Frame frame, Circuit circuit) throws CircuitException {
		try {
			link.send(frame);
		} catch (IOException e) {
			throw new CircuitException("505", e);
		}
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
