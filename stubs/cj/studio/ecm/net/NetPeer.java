// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.net.graph.INetGraph;
import cj.studio.ecm.net.graph.NetGraph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The properties and the graph of a server or a client; the end of its netInput is write. */
public abstract class NetPeer {
	protected final Map<String, String> props = new ConcurrentHashMap<>();
	private INetGraph graph;

	public void setProperty(String key, String value) {
		props.put(key, value);
	}

	public String getProperty(String key) {
		return props.get(key);
	}

	public abstract String simple();

	public synchronized INetGraph buildNetGraph() {
		if (graph == null) {
			graph = new NetGraph(simple(), (frame, circuit, plug) -> write(frame, circuit));
		}
		return graph;
	}

	/** Sends the frame on the wire. */
	protected abstract void write(Frame frame, Circuit circuit) throws CircuitException;
}
