/*
 * A CircuitException that carries a status code with either a message or a wrapped exception, both
 * passed straight to the parent.
 */
package cj.lns.chip.sns.neuron.core;

import cj.studio.ecm.graph.CircuitException;

public class RPChannelException extends CircuitException {

	public RPChannelException(String status, String e) {
		super(status, e);
	}
	public RPChannelException(String status, Exception e) {
		super(status, e);
	}
}
