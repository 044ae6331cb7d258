package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.Destination;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

public interface IBLAlgorithm {
	/**
	 * Picks one of validDestinations. Its count is passed alongside the array.
	 */
	Destination select(Frame frame, Circuit circuit, int validDestinationCount, Destination[] validDestinations);

}
