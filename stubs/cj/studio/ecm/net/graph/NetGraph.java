// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.graph;

import cj.studio.ecm.graph.IPin;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.graph.Pin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The graph of a server or a client; the end of its netInput writes to the wire. */
public class NetGraph implements INetGraph {
	private final IPin input;
	private final IPin output;
	private final Map<String, Object> options = new ConcurrentHashMap<>();
	private boolean init;

	public NetGraph(String name, ISink wire) {
		input = new Pin(name + ".netInput", wire);
		output = new Pin(name + ".netOutput");
	}

	@Override
	public IPin netInput() {
		return input;
	}

	@Override
	public IPin netOutput() {
		return output;
	}

	@Override
	public boolean isInit() {
		return init;
	}

	@Override
	public void initGraph() {
		init = true;
	}

	@Override
	public Object options(String key) {
		return options.get(key);
	}

	@Override
	public void options(String key, Object value) {
		options.put(key, value);
	}
}
