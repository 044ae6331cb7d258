/*
 * Seven status code strings, 700 through 706, each equal to the digits in its constant's name.
 */
package cj.lns.chip.sns.neuron;

public interface NeuronConstrants {
	String STATUS_700 = "700";
	String STATUS_701 = "701";
	String STATUS_702 = "702";
	String STATUS_703 = "703";
	String STATUS_704 = "704";
	String STATUS_705 = "705";
	String STATUS_706 = "706";
}
