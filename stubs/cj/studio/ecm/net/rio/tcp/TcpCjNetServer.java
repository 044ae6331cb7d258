// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.tcp;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.net.AbstractNetServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** rio-tcp: a connection's frames go length-prefixed over TCP (see TcpLink). */
public class TcpCjNetServer extends AbstractNetServer {
	private ServerSocket listener;

	@Override
	public String simple() {
		return "rio-tcp";
	}

	@Override
	protected void bind(String ip, String port) {
		int p = Integer.parseInt(port);
		try {
			listener = new ServerSocket();
			listener.bind(ip == null ? new InetSocketAddress(p) : new InetSocketAddress(ip, p));
		} catch (IOException e) {
			stop();
			throw new EcmException(e);
		}
		Thread t = new Thread(this::accept, simple() + " " + port);
		t.setDaemon(true);
		t.start();
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				TcpLink link = new TcpLink(listener.accept());
				String id = connected(link);
				link.read(f -> received(id, f), () -> ended(id));
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void stop() {
		super.stop();
		try {
			listener.close();
		} catch (IOException e) {
		}
	}
}
