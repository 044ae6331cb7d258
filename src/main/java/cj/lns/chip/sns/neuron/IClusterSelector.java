/*
 * Picks one cluster for a frame from the container passed on each call, steered by an
 * ISelectorExpress.
 */
package cj.lns.chip.sns.neuron;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;

public interface IClusterSelector {
	ICluster select(Frame frame, Circuit circuit, IClusterContainer clustersContainer) throws CircuitException;

	void setExpress(ISelectorExpress express);

}
