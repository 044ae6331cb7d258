// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

/** A failed flow; its status becomes the answer's status. */
public class CircuitException extends Exception {
	private final String status;

	public CircuitException(String status, String message) {
		super(message);
		this.status = status;
	}

	public CircuitException(String status, Throwable cause) {
		super(cause.getMessage(), cause);
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
