// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.tcp;

import cj.studio.ecm.net.AbstractNetClient;
import cj.studio.ecm.net.IRioClientCloseEvent;
import cj.studio.ecm.net.IRioClientCloseEventable;

/** rio-tcp: frames go length-prefixed over TCP (see TcpLink). */
public class TcpCjNetClient extends AbstractNetClient implements IRioClientCloseEventable {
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
		((TcpLink) link).read(this::received, this::peerClosed);
	}

	@Override
	public void onEvent(IRioClientCloseEvent event) {
		closeEvent = event;
	}
}
