// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.http;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.net.AbstractNetClient;
import cj.studio.ecm.net.HttpServing;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Set;

/** rio-http: each frame is an HTTP request to host:port plus the frame's url, with java.net.http. */
public class JdkHttpClient extends AbstractNetClient {
	private static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

	@Override
	public String simple() {
		return "rio-http";
	}

	/** host is like http://127.0.0.1: checks that host:port takes a TCP connection. */
	@Override
	protected void open(String host, String port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(host.replaceFirst("^[a-zA-Z]+://", ""), Integer.parseInt(port)), 5000);
		} catch (IOException e) {
			throw new EcmException(e);
		}
	}

	/** The answer goes into the circuit, or as a frame through the circuit's feedback when it has one. */
	@Override
	protected void write(Frame frame, Circuit circuit) throws CircuitException {
		String base = host.contains("://") ? host : "http://" + host;
		HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + ":" + port + frame.url()))
				.timeout(Duration.ofSeconds(30));
		for (String k : frame.enumHeadName()) {
			if (!RESTRICTED.contains(k.toLowerCase())) {
				req.header(k, frame.head(k));
			}
		}
		byte[] body = frame.content().readFully();
		req.method(frame.command().toUpperCase(),
				body.length == 0 ? BodyPublishers.noBody() : BodyPublishers.ofByteArray(body));
		HttpResponse<byte[]> res;
		try {
			res = http.send(req.build(), BodyHandlers.ofByteArray());
		} catch (IOException | InterruptedException e) {
			throw new CircuitException("505", e);
		}
		String status = String.valueOf(res.statusCode());
		String message = res.statusCode() < 400 ? "OK" : "Error";
		if (circuit.feedbackSource() != null) {
			Frame answer = new Frame(String.format("%s %s HTTP/1.1", frame.command(), frame.url()));
			res.headers().map().forEach((k, v) -> answer.head(HttpServing.canonical(k), String.join(", ", v)));
			answer.head("status", status);
			answer.head("message", message);
			answer.content().writeBytes(res.body());
			circuit.feedbackSource().flow(answer, circuit);
			return;
		}
		res.headers().map().forEach((k, v) -> circuit.head(HttpServing.canonical(k), String.join(", ", v)));
		res.headers().firstValue("content-type").ifPresent(circuit::contentType);
		circuit.status(status);
		circuit.message(message);
		circuit.content().writeBytes(res.body());
	}
}
