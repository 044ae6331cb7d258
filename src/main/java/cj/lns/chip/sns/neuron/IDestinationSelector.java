/*
 * Like IClusterSelector it takes an ISelectorExpress, but it picks from frame and circuit alone
 * and returns a string.
 */
package cj.lns.chip.sns.neuron;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;

public interface IDestinationSelector {
	String select(Frame frame, Circuit circuit) throws CircuitException;

	void setExpress(ISelectorExpress express);

}
