/*
 * Parses selector expression text and writes its help into a buffer the caller supplies.
 */
package cj.lns.chip.sns.neuron;

public interface ISelectorExpress {
	void parse(String buf);

	void printHelp(StringBuffer sb);

}
