// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

public interface ISink {
	void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException;
}
