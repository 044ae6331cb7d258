// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.web;

import cj.studio.ecm.frame.Frame;

/** A frame that came from an HTTP request. */
public class HttpFrame extends Frame {
	public HttpFrame(String headline) {
		super(headline);
	}
}
