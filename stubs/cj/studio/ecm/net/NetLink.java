// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.frame.Frame;

/** One connection, as its transport sends on it and ends it: a server's, or a client's to its server. */
public interface NetLink {
	String remote();

	void send(Frame frame) throws Exception;

	void close();
}
