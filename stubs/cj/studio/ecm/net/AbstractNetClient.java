// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.CJSystem;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.net.graph.INetGraph;


/** Status and the connection of a client; the transport opens and writes to the wire. */
public abstract class AbstractNetClient extends NetPeer implements IClient {
	protected String host;
	protected String port;
	/** The connection that open made; write sends on it and close ends it. */
	protected NetLink link;
	/** Told when the peer closes; the rio clients take it through IRioClientCloseEventable. */
	protected IRioClientCloseEvent closeEvent;

	@Override
	public void connect(String host, String port) {
		connect(host, port, null);
	}

	@Override
	public void connect(String host, String port, IConnectCallback callback) {
		this.host = host;
		this.port = port;
		open(host, port);
		props.put("status", "started");
		INetGraph g = buildNetGraph();
		if (callback != null) {
			callback.buildGraph(this, g);
		}
		listen();
	}

	/** Opens the connection, or throws when it cannot. */
	protected abstract void open(String host, String port);

	/** Starts taking the peer's frames, once the graph is built. */
	protected void listen() {
	}

	/** A frame from the peer flows into netOutput. */
	protected void received(Frame frame) {
		try {
			buildNetGraph().netOutput().flow(frame, new Circuit(frame.protocol() + " 200 OK"));
		} catch (Exception e) {
			CJSystem.current().environment().logging().error(getClass(), e);
		}
	}

	/** The peer closed: stoped, disconnect / NET/1.1 flows into netOutput, the close event is told. */
	protected void peerClosed() {
		if ("stoped".equals(props.put("status", "stoped"))) {
			return;
		}
		received(new Frame("disconnect / NET/1.1"));
		if (closeEvent != null) {
			closeEvent.onClosing(this);
		}
	}

	@Override
	public void close() {
		props.put("status", "stoped");
		if (link != null) {
			link.close();
		}
	}

	@Override
	public String status() {
		return props.get("status");
	}

	@Override
	public String netName() {
		return props.get("clientName");
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public String getPort() {
		return port;
	}

	/** Sends the frame to the peer. */
	protected void write(Frame frame, Circuit circuit) throws CircuitException {
		try {
			link.send(frame);
		} catch (Exception e) {
			throw new CircuitException("505", e);
		}
	}
}
