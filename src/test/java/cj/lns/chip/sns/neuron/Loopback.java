package cj.lns.chip.sns.neuron;

import static org.junit.Assert.assertTrue;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.net.rio.tcp.TcpCjNetClient;
import cj.studio.ecm.net.rio.tcp.TcpCjNetServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The peers of the routing tests, on 127.0.0.1: backends, devices and requests. */
class Loopback {
	static final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** An HTTP backend answering "name path", with a CJTOKEN cookie for a request that has none. */
	static HttpServer web(String name) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			byte[] b = (name + " " + ex.getRequestURI()).getBytes();
			if (!ex.getRequestHeaders().containsKey("Cookie")) {
				ex.getResponseHeaders().add("Set-Cookie", "CJTOKEN=" + name + ex.getRequestURI().getPath().replace('/', '-') + "; Path=/");
			}
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	/** A GET through the neuron; the answer's status, body and Set-Cookie. */
	static HttpResponse<String> get(int port, String path, String cookie) throws Exception {
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		if (cookie != null) {
			r.header("Cookie", cookie);
		}
		return http.send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** A rio-tcp destination that answers each frame with a copy of it; log gets "name command url". */
	static TcpCjNetServer echo(String name, List<String> log) throws IOException {
		TcpCjNetServer s = new TcpCjNetServer();
		s.buildNetGraph().netOutput().plugLast("echo", (f, c, p) -> {
			log.add(name + " " + f.command() + " " + f.url());
			if (!"NET/1.1".equals(f.protocol())) {
				s.buildNetGraph().netInput().flow(f.copy(), c);
			}
		});
		s.start("127.0.0.1", String.valueOf(freePort()));
		return s;
	}

	/** Connects the device to port; log gets "command url status" of each frame that comes back. */
	static <T extends TcpCjNetClient> T device(T d, int port, List<String> log) {
		d.buildNetGraph().netOutput().plugLast("got", (f, c, p) -> log.add(f.command() + " " + f.url() + " " + f.head("status")));
		d.connect("127.0.0.1", String.valueOf(port));
		return d;
	}

	static void send(TcpCjNetClient d, String url) throws Exception {
		d.buildNetGraph().netInput().flow(new Frame("put " + url + " test/1.0"), new Circuit("test/1.0 200 OK"));
	}

	static List<String> log() {
		return new CopyOnWriteArrayList<>();
	}

	/** Waits up to 10 seconds for the condition. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("no " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void await(List<String> log, String entry) throws InterruptedException {
		await(entry + " in " + log, () -> log.contains(entry));
	}
}
