/*
 * Sends one frame over a circuit to destinations typed only as Object, so each implementation
 * decides their shape, with a destination builder passed alongside.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.channel.IDynamicDestnationBuilder;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;

public interface IBroadcaster {
	void broadcast(Frame frame, Circuit circuit, Object destinations, IDynamicDestnationBuilder channelOpener)
			throws CircuitException;
}
