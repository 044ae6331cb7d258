// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.net.graph.INetGraph;
import cj.studio.ecm.net.graph.NetGraph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Properties, status and the graph of a server; the transport binds and writes to the wire. */
public abstract class AbstractNetServer implements IServer {
	protected final Map<String, String> props = new ConcurrentHashMap<>();
	private INetGraph graph;

	@Override
	public void setProperty(String key, String value) {
		props.put(key, value);
	}

	@Override
	public String getProperty(String key) {
		return props.get(key);
	}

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

	@Override
	public synchronized INetGraph buildNetGraph() {
		if (graph == null) {
			graph = new NetGraph(simple(), (frame, circuit, plug) -> write(frame, circuit));
		}
		return graph;
	}

	/** Sends the frame to the connection that the circuit's select-id names. */
	protected abstract void write(cj.studio.ecm.frame.Frame frame, cj.studio.ecm.frame.Circuit circuit)
			throws cj.studio.ecm.graph.CircuitException;
}
