// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.CJSystem;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.ultimate.util.IdGeneratorUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Status and the connections of a server; the transport binds, and hands
 * each connection over as a NetLink.
 */
public abstract class AbstractNetServer extends NetPeer implements IServer {
	private final Map<String, NetLink> sessions = new ConcurrentHashMap<>();

	@Override
	public void removeProperty(String key) {
		props.remove(key);
	}

	@Override
	public String[] enumProp() {
		return props.keySet().toArray(new String[0]);
	}

	@Override
	public void start(String port) {
		start(null, port);
	}

	@Override
	public void start(String ip, String port) {
		if (ip != null) {
			props.put("inetHost", ip);
		}
		props.put("port", port);
		bind(ip, port);
		props.put("status", "started");
	}

	/** Listens on ip (every address when null) and port. */
	protected abstract void bind(String ip, String port);

	@Override
	public void stop() {
		props.put("status", "stoped");
		for (NetLink s : sessions.values()) {
			s.close();
		}
	}

	/** Takes a connection on, without flowing anything; returns its select-id. */
	protected String register(NetLink s) {
		String id = IdGeneratorUtil.generateSessionId();
		sessions.put(id, s);
		return id;
	}

	/** A new connection: connect / NET/1.1 flows into netOutput. */
	protected String connected(NetLink s) {
		String id = register(s);
		control(id, s, "connect");
		return id;
	}

	/** The end of a connection: disconnect / NET/1.1 flows into netOutput, once. */
	protected void ended(String id) {
		NetLink s = sessions.remove(id);
		if (s != null) {
			control(id, s, "disconnect");
		}
	}

	private void control(String id, NetLink s, String command) {
		try {
			flow(id, s, new Frame(command + " / NET/1.1"), new Circuit("NET/1.1 200 OK"));
		} catch (Exception e) {
			CJSystem.current().environment().logging().error(getClass(), e);
		}
	}

	/** A frame from a connection flows into netOutput; the circuit may ask to close it. */
	protected void received(String id, Frame frame) {
		NetLink s = sessions.get(id);
		Circuit c = new Circuit(frame.protocol() + " 200 OK");
		try {
			flow(id, s, frame, c);
		} catch (Exception e) {
			CJSystem.current().environment().logging().error(getClass(), e);
		}
		if (s != null && "disconnect".equals(c.attribute("net-action"))) {
			s.close();
		}
	}

	/** Flows the frame of connection id into netOutput, the circuit carrying the select attributes. */
	protected void flow(String id, Frame frame, Circuit c) throws CircuitException {
		flow(id, sessions.get(id), frame, c);
	}

	private void flow(String id, NetLink s, Frame frame, Circuit c) throws CircuitException {
		c.attribute("select-name", netName());
		c.attribute("select-id", id);
		c.attribute("select-simple", simple());
		c.attribute("remote-address", s == null ? null : s.remote());
		buildNetGraph().netOutput().flow(frame, c);
	}

	/** Sends the frame to the connection that the circuit's select-id names, if it is still open. */
	protected void write(Frame frame, Circuit circuit) throws CircuitException {
		NetLink s = sessions.get(String.valueOf(circuit.attribute("select-id")));
		if (s == null) {
			return;
		}
		try {
			s.send(frame);
		} catch (Exception e) {
			throw new CircuitException("505", e);
		}
		if ("disconnect".equals(circuit.attribute("net-action"))) {
			s.close();
		}
	}

	@Override
	public String netName() {
		return props.get("serverName");
	}

	@Override
	public String getINetHost() {
		return props.get("inetHost");
	}

	@Override
	public String getPort() {
		return props.get("port");
	}
}
