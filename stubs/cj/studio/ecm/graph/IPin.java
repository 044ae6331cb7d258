// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

/** An ordered chain of named plugs; flow enters the first sink. */
public interface IPin {
	String name();

	void flow(Frame frame, Circuit circuit) throws CircuitException;

	IPlug plugFirst(String name, ISink sink);

	IPlug plugLast(String name, ISink sink);

	IPlug plugBefore(String before, String name, ISink sink);

	void unPlug(String name);

	boolean contains(String name);

	void options(String key, Object value);

	boolean isDisposed();

	void dispose();
}
