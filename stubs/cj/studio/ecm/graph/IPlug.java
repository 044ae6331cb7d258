// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

/** A named place on a pin: flow goes on to the next plug's sink; after the last, to the pin's end. */
public interface IPlug {
	String name();

	void flow(Frame frame, Circuit circuit) throws CircuitException;

	boolean hasNext();

	IPlug option(String key, Object value);

	Object option(String key);

	IPin branch(String name);

	void plugBranch(String name, IPin pin);

	boolean isDisposed();
}
