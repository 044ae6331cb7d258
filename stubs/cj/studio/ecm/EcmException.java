// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

public class EcmException extends RuntimeException {
	public EcmException(String message) {
		super(message);
	}

	public EcmException(Throwable cause) {
		super(cause);
	}
}
