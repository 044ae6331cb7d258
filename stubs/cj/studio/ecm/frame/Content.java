// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.frame;

import java.io.ByteArrayOutputStream;

/** The bytes of a frame or a circuit; writeBytes appends. */
public class Content {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void writeBytes(byte[] b) {
		bytes.write(b, 0, b.length);
	}

	public byte[] readFully() {
		return bytes.toByteArray();
	}
}
