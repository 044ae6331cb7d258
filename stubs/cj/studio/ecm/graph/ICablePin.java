// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

/** A pin of several named wires; the apps implement it for their own pins. */
public interface ICablePin extends IPin {
	void flow(String wire, Frame frame, Circuit circuit) throws CircuitException;

	void flowRandomSelect(Frame frame, Circuit circuit) throws CircuitException;

	void newWire(String wire);

	void removeWire(String wire);

	boolean containsWire(String wire);
}
