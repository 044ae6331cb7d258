// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.net.web.HttpFrame;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * The http and rio-http servers, with com.sun.net.httpserver: each request is an HttpFrame with a
 * select-id of its own, answered from its circuit, and then its disconnect flows.
 */
public class HttpServing implements HttpHandler {
	private static final Set<String> HOP = Set.of("status", "message", "content-length", "transfer-encoding",
			"connection");
	private final AbstractNetServer server;
	private HttpServer http;

	public HttpServing(AbstractNetServer server) {
		this.server = server;
	}

	public void bind(String ip, String port) {
		int p = Integer.parseInt(port);
		try {
			http = HttpServer.create(ip == null ? new InetSocketAddress(p) : new InetSocketAddress(ip, p), 0);
		} catch (IOException e) {
			throw new EcmException(e);
		}
		http.createContext("/", this);
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
	}

	/** Content-Type for content-type or Content-type: the heads keep one spelling. */
	public static String canonical(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.toLowerCase().split("-")) {
			if (sb.length() > 0) {
				sb.append('-');
			}
			if (!part.isEmpty()) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return sb.toString();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Request req = new Request(ex);
		String id = server.register(req);
		try {
			Frame frame = new HttpFrame(String.format("%s %s HTTP/1.1", ex.getRequestMethod(), ex.getRequestURI()));
			ex.getRequestHeaders().forEach((k, v) -> frame.head(canonical(k), String.join(", ", v)));
			frame.content().writeBytes(ex.getRequestBody().readAllBytes());
			Circuit c = new Circuit("HTTP/1.1 200 OK");
			try {
				server.flow(id, frame, c);
			} catch (CircuitException e) {
				c.status(e.getStatus());
				c.message(e.getMessage());
			}
			respond(ex, "frame/bin".equals(c.contentType()) ? new Frame(c.content().readFully())
					: req.answer != null ? req.answer : answer(c));
		} finally {
			server.ended(id);
		}
	}

	/** The circuit as an answer frame: its status and message as heads. */
	private static Frame answer(Circuit c) {
		Frame f = new Frame("answer / HTTP/1.1");
		for (String k : c.enumHeadName()) {
			f.head(k, c.head(k));
		}
		if (c.contentType() != null) {
			f.head("Content-Type", c.contentType());
		}
		f.head("status", c.status());
		f.head("message", c.message());
		f.content().writeBytes(c.content().readFully());
		return f;
	}

	/** The answer's status head, heads and content; a failure without content shows its message. */
	private static void respond(HttpExchange ex, Frame answer) throws IOException {
		String status = answer.head("status");
		int code = status == null ? 200 : Integer.parseInt(status.trim());
		byte[] body = answer.content().readFully();
		if (body.length == 0 && code >= 400 && answer.head("message") != null) {
			body = answer.head("message").getBytes(StandardCharsets.UTF_8);
		}
		for (String k : answer.enumHeadName()) {
			if (!HOP.contains(k.toLowerCase())) {
				ex.getResponseHeaders().add(k, answer.head(k));
			}
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The request as a connection: a frame sent to its select-id becomes its answer. */
	static class Request implements NetLink {
		private final HttpExchange ex;
		private Frame answer;

		Request(HttpExchange ex) {
			this.ex = ex;
		}

		@Override
		public String remote() {
			return String.valueOf(ex.getRemoteAddress());
		}

		@Override
		public void send(Frame frame) {
			if (!"NET/1.1".equals(frame.protocol())) {
				answer = frame;
			}
		}

		@Override
		public void close() {
		}
	}
}
