// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.graph;

import cj.studio.ecm.graph.IPin;

/** netOutput carries the frames that arrive from the peer, netInput the frames to send to it. */
public interface INetGraph {
	IPin netInput();

	IPin netOutput();

	boolean isInit();

	void initGraph();

	Object options(String key);

	void options(String key, Object value);
}
