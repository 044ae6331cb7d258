// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Frame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A connection of the in-process transports, local and n-switch: servers are found by their simple
 * name and port name, and a copy of each frame is handed over by a direct call.
 */
public class InProcessLink implements NetLink {
	private static final Map<String, AbstractNetServer> servers = new ConcurrentHashMap<>();
	private final AbstractNetServer server;
	private final AbstractNetClient client;
	private String id;

	private InProcessLink(AbstractNetServer server, AbstractNetClient client) {
		this.server = server;
		this.client = client;
	}

	public static void bind(AbstractNetServer server, String port) {
		if (servers.putIfAbsent(server.simple() + ":" + port, server) != null) {
			throw new EcmException("端口已被占用：" + port);
		}
	}

	public static void unbind(AbstractNetServer server) {
		servers.remove(server.simple() + ":" + server.getPort(), server);
	}

	/** Connects the client to the server of its kind bound to port, which flows connect; returns the client's side. */
	public static NetLink connect(AbstractNetClient client, String port) {
		AbstractNetServer server = servers.get(client.simple() + ":" + port);
		if (server == null) {
			throw new EcmException("没有服务器在端口：" + port);
		}
		InProcessLink link = new InProcessLink(server, client);
		link.id = server.connected(link);
		return new NetLink() {
			@Override
			public String remote() {
				return server.simple() + ":" + port;
			}

			@Override
			public void send(Frame frame) {
				server.received(link.id, frame.copy());
			}

			@Override
			public void close() {
				link.close();
			}
		};
	}

	@Override
	public String remote() {
		return client.simple() + ":" + client.netName();
	}

	/** From the server to the client. */
	@Override
	public void send(Frame frame) {
		client.received(frame.copy());
	}

	/** Ends the connection on both sides, whichever side closes it. */
	@Override
	public void close() {
		server.ended(id);
		client.peerClosed();
	}
}
