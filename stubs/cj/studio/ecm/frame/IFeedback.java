// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.frame;

import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.ISink;

/** The sinks that a client's answer flows through, in the order they were plugged. */
public interface IFeedback {
	/** A sink plugged again under its name replaces the earlier one. */
	void plugSink(String name, ISink sink);

	void flow(Frame frame, Circuit circuit) throws CircuitException;
}
