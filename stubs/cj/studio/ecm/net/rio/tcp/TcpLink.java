// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.tcp;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.net.NetLink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

/** A TCP connection of rio-tcp and rio-udt: each frame goes as its length (4 bytes), then Frame.toBytes(). */
class TcpLink implements NetLink {
	private final Socket socket;
	private final DataOutputStream out;

	TcpLink(Socket socket) throws IOException {
		this.socket = socket;
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** Opens a connection to host:port, or throws. */
	static TcpLink connect(String host, String port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
			return new TcpLink(s);
		} catch (IOException e) {
			throw new EcmException(e);
		}
	}

	@Override
	public String remote() {
		return String.valueOf(socket.getRemoteSocketAddress());
	}

	@Override
	public synchronized void send(Frame frame) throws IOException {
		byte[] b = frame.toBytes();
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Reads frames on a thread of its own until the connection ends, then closes it and runs end. */
	void read(Consumer<Frame> frames, Runnable end) {
		Thread t = new Thread(() -> {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
				while (true) {
					byte[] b = new byte[in.readInt()];
					in.readFully(b);
					frames.accept(new Frame(b));
				}
			} catch (IOException e) {
			} finally {
				close();
				end.run();
			}
		}, "rio-tcp " + remote());
		t.setDaemon(true);
		t.start();
	}
}
