package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.Destination;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;

public interface IBLAlgorithm {
	/**
	 * Picks one of validDestinations. The factor steers the pick, so the same factor over the same
	 * array gives the same destination.
	 */
	Destination select(Frame frame, Circuit circuit, int factor, Destination[] validDestinations);

}
