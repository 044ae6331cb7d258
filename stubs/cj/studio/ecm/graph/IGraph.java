// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

/** An app's graph: its named input and output pins. */
public interface IGraph {
	boolean isInit();

	void initGraph();

	String[] enumInputPin();

	String[] enumOutputPin();

	IPin in(String name);

	IPin out(String name);

	boolean containsInput(String name);

	String acceptProtocol();

	Object creator();
}
