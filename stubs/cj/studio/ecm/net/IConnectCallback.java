// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.net.graph.INetGraph;

public interface IConnectCallback {
	void buildGraph(Object client, INetGraph graph);
}
