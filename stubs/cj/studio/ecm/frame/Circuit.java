// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.frame;

import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.graph.Pin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The answer side of a flow: "protocol status message", heads, attributes and content. */
public class Circuit {
	private String status;
	private String message;
	private String contentType;
	private final Map<String, String> heads = new LinkedHashMap<>();
	private final Map<String, Object> attributes = new HashMap<>();
	private final Content content = new Content();
	private String feedbackSource;
	private final Map<String, IFeedback> feedbacks = new HashMap<>();

	public Circuit(String line) {
		String[] arr = line.trim().split(" +", 3);
		status = arr.length > 1 ? arr[1] : "200";
		message = arr.length > 2 ? arr[2] : "ok";
	}

	public String status() {
		return status;
	}

	public void status(String status) {
		this.status = status;
	}

	public String message() {
		return message;
	}

	public void message(String message) {
		this.message = message;
	}

	public String head(String name) {
		return heads.get(name);
	}

	public void head(String name, String value) {
		heads.put(name, value);
	}

	public boolean containsHead(String name) {
		return heads.containsKey(name);
	}

	public String[] enumHeadName() {
		return heads.keySet().toArray(new String[0]);
	}

	public Object attribute(String name) {
		return attributes.get(name);
	}

	public void attribute(String name, Object value) {
		attributes.put(name, value);
	}

	public boolean containAtrribute(String name) {
		return attributes.containsKey(name);
	}

	public String contentType() {
		return contentType;
	}

	public void contentType(String contentType) {
		this.contentType = contentType;
	}

	public Content content() {
		return content;
	}

	public void feedbackSetSource(String name) {
		feedbackSource = name;
	}

	/** The feedback that an answer flows through instead of being written here, or null. */
	public IFeedback feedbackSource() {
		return feedbackSource == null ? null : feedback(feedbackSource);
	}

	public IFeedback feedback(String name) {
		return feedbacks.computeIfAbsent(name, k -> new IFeedback() {
			Pin pin = new Pin(k);

			@Override
			public void plugSink(String sinkName, ISink sink) {
				pin.unPlug(sinkName);
				pin.plugLast(sinkName, sink);
			}

			@Override
			public void flow(Frame frame, Circuit circuit) throws CircuitException {
				pin.flow(frame, circuit);
			}
		});
	}
}
