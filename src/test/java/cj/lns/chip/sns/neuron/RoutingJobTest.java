/*
 * Starts servers of several transports through sc, wires clusters of destinations with ct, and
 * sends real traffic through the neuron process to Loopback peers: HTTP backends that answer with
 * their name, and rio-tcp echo servers that log each frame. The tests check spreading across
 * destinations, sticky routing by cookie after keep.cjtoken, failover, multicast, a shared
 * connection, and the statuses returned when no channel serves a frame. One test drives
 * UnicastRPChannel directly, with no process, using a chooser that picks the dead destinations
 * first.
 */
package cj.lns.chip.sns.neuron;

import static cj.lns.chip.sns.neuron.Loopback.await;
import static cj.lns.chip.sns.neuron.Loopback.device;
import static cj.lns.chip.sns.neuron.Loopback.echo;
import static cj.lns.chip.sns.neuron.Loopback.freePort;
import static cj.lns.chip.sns.neuron.Loopback.get;
import static cj.lns.chip.sns.neuron.Loopback.log;
import static cj.lns.chip.sns.neuron.Loopback.send;
import static cj.lns.chip.sns.neuron.Loopback.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cj.lns.chip.sns.neuron.core.Cluster;
import cj.lns.chip.sns.neuron.core.Destination;
import cj.lns.chip.sns.neuron.core.RPChannelContainer;
import cj.lns.chip.sns.neuron.core.channel.UnicastRPChannel;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.net.rio.tcp.TcpCjNetClient;
import cj.studio.ecm.net.rio.tcp.TcpCjNetServer;
import cj.studio.ecm.net.rio.udt.UdtCjNetClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Job 9: traffic through the servers of job 3 to the clusters' destinations and back. */
public class RoutingJobTest {

	@Test
	public void httpServerWithAClusterOfRioHttpDestinations() throws Exception {
		HttpServer a = web("A"), b = web("B");
		int port = freePort();
		try (NeuronProcess n = new NeuronProcess(NeuronProcess.newHome())) {
			n.waitFor("neuron >");
			n.type("neuron >", "sc", "start web -h 127.0.0.1:" + port + " -t http", "close");
			n.type("neuron >", "ct", "add c1 -as web -mt netName -ac web",
					"ad d1 -in c1 -h http://127.0.0.1:" + a.getAddress().getPort() + " -t rio-http",
					"ad d2 -in c1 -h http://127.0.0.1:" + b.getAddress().getPort() + " -t rio-http", "close");
			Set<String> answered = new HashSet<>();
			// Sixteen requests without a cookie must reach both backends. Each body starts with
			// the one-letter name of the backend that answered.
			for (int i = 0; i < 16; i++) {
				HttpResponse<String> r = get(port, "/p/" + i, null);
				assertTrue(r.body(), r.body().endsWith(" /p/" + i));
				answered.add(r.body().substring(0, 1));
			}
			assertEquals("cjhash spreads the connections", Set.of("A", "B"), answered);

			n.type("neuron >", "ct", "update c1 -am keep.cjtoken", "close");
			for (int i = 0; i < 2; i++) {
				HttpResponse<String> first = get(port, "/k/" + i, null);
				// The first request gets a CJTOKEN cookie from the backend. Keeping the text
				// before the first ; gives the name=value pair to send back.
				String cookie = first.headers().firstValue("Set-Cookie").get().split(";")[0];
				for (int j = 0; j < 6; j++) {
					// Under keep.cjtoken, every repeat carrying that cookie must land on the
					// backend that answered the first request.
					assertEquals(first.body().charAt(0) + " /again", get(port, "/again", cookie).body());
				}
			}

			// With B stopped, every request must still be answered by A. The ct listing then shows
			// one invalid destination whose cause is a ConnectException.
			b.stop(0);
			for (int i = 0; i < 16; i++) {
				assertEquals("A /q", get(port, "/q", null).body());
			}
			String ls = n.type("neuron >", "ct", "ls", "close");
			assertTrue(ls, ls.contains("无效目标:(1个)") && ls.contains("失效原因:java.net.ConnectException"));
			a.stop(0);
			// With no live destination left, the HTTP server answers 505.
			assertEquals(505, get(port, "/z", null).statusCode());
		} finally {
			a.stop(0);
			b.stop(0);
		}
	}

	@Test
	public void rioDevicesReachTheirDestinationThroughEveryTransport() throws Exception {
		List<String> got = log(), dev = log();
		TcpCjNetServer e = echo("E", got);
		int udt = freePort(), tcp = freePort();
		try (NeuronProcess n = new NeuronProcess(NeuronProcess.newHome())) {
			n.waitFor("neuron >");
			// ns and lo are started with names instead of host and port, for the n-switch and
			// local transports.
			n.type("neuron >", "sc", "start ru -h 127.0.0.1:" + udt + " -t rio-udt", "start ns -h ns1 -t n-switch",
					"start lo -h lo1 -t local", "start rt -h 127.0.0.1:" + tcp + " -t rio-tcp", "close");
			// A frame from the udt device goes from ru to cu, over n-switch ns1 to cn, over local
			// lo1 to cl, and on to the echo server. The tcp device reaches the echo server through
			// ct, which is matched by the rio-tcp protocol.
			n.type("neuron >", "ct", "add cu -as u -mt netName -ac ru", "ad n1 -in cu -h x:ns1 -t n-switch",
					"add cn -as n -mt netName -ac ns", "ad l1 -in cn -h x:lo1 -t local",
					"add cl -as l -mt protocol -ac local", "ad t1 -in cl -h 127.0.0.1:" + e.getPort() + " -t rio-tcp",
					"add ct -as t -mt protocol -ac rio-tcp", "ad t2 -in ct -h 127.0.0.1:" + e.getPort() + " -t rio-tcp", "close");
			TcpCjNetClient d = device(new UdtCjNetClient(), udt, dev);
			send(d, "/one");
			await(dev, "put /one null");
			// Across the whole chain of hops, the echo server must see exactly one connect and one
			// put.
			assertEquals(List.of("E connect /", "E put /one"), got);
			d.close();
			await(got, "E disconnect /");

			d = device(new TcpCjNetClient(), tcp, dev);
			send(d, "/two");
			await(dev, "put /two null");
			d.close();
			// A disconnect logged after the put of /two shows that the second channel closed too,
			// not only the first one logged earlier.
			await("both disconnects", () -> got.lastIndexOf("E disconnect /") > got.indexOf("E put /two"));
		} finally {
			e.stop();
		}
	}

	@Test
	public void multicastReachesEveryDestinationAndASharedOneServesTwoChannels() throws Exception {
		List<String> got = log(), dev1 = log(), dev2 = log();
		TcpCjNetServer e1 = echo("E1", got), e2 = echo("E2", got);
		int mt = freePort(), sh = freePort();
		File home = NeuronProcess.newHome();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			n.type("neuron >", "sc", "start mt -h 127.0.0.1:" + mt + " -t rio-tcp", "start sh -h 127.0.0.1:" + sh + " -t rio-tcp", "close");
			// cm is multicast, so one frame reaches both m1 and m2 and the device gets two
			// answers. cs has a single destination marked -share.
			n.type("neuron >", "ct", "add cm -as m -mt netName -ac mt -ctype multicast",
					"ad m1 -in cm -h 127.0.0.1:" + e1.getPort() + " -t rio-tcp", "ad m2 -in cm -h 127.0.0.1:" + e2.getPort() + " -t rio-tcp",
					"add cs -as s -mt netName -ac sh", "ad s1 -in cs -h 127.0.0.1:" + e1.getPort() + " -t rio-tcp -share", "close");
			TcpCjNetClient d1 = device(new TcpCjNetClient(), mt, dev1);
			send(d1, "/m");
			await(got, "E1 put /m");
			await(got, "E2 put /m");
			await("two answers", () -> dev1.size() == 2);
			d1.close();

			got.clear();
			d1 = device(new TcpCjNetClient(), sh, dev1);
			TcpCjNetClient d2 = device(new TcpCjNetClient(), sh, dev2);
			send(d1, "/s1");
			send(d2, "/s2");
			await(dev1, "put /s1 null");
			await(dev2, "put /s2 null");
			// Two devices on sh open two channels, yet the shared destination s1 must log a single
			// connect at e1.
			assertEquals("one shared connection", 1, got.stream().filter(s -> s.endsWith(" connect /")).count());
			n.type("neuron >", "ct", "add c9 -as nine", "close");
			assertTrue(new String(Files.readAllBytes(new File(home, "conf/clusters.json").toPath())).contains("\"c9\""));
			n.type("rp >", "rp", "ls -t");
			d1.close();
			n.waitFor("R    \t");
			// the shared connection ends after the channel that opened it has closed
			e1.stop();
			// Stopping e1 while d2 still uses the shared connection must send d2 a disconnect with
			// status 704.
			await(dev2, "disconnect / 704");
			n.type("neuron >", "q", "close");
			// No NullPointerException may appear in the output after the channel that opened the
			// shared connection has gone.
			assertFalse(n.output(), n.output().contains("NullPointerException"));
			d2.close();
		} finally {
			e1.stop();
			e2.stop();
		}
	}

	@Test
	public void aUnicastChannelTriesEveryValidDestinationBeforeGivingUp() throws Exception {
		List<String> got = log();
		TcpCjNetServer e = echo("E", got);
		try {
			Cluster c = new Cluster();
			c.setName("c");
			// x1 and x2 get ports that freePort found unused, so only e answers.
			for (String name : new String[] { "x1", "x2", "e" }) {
				Destination d = new Destination();
				d.setName(name);
				d.setProtocol("rio-tcp");
				d.setInetHost("127.0.0.1");
				d.setPort(String.valueOf("e".equals(name) ? e.getPort() : freePort()));
				c.addDestination(d);
			}
			RPChannelContainer container = new RPChannelContainer();
			container.reset(null);
			UnicastRPChannel ch = new UnicastRPChannel("rt", "s1", null, "toDevice", new HashMap<>(), new HashMap<>());
			// the two dead destinations are picked first
			ch.loadBalance(new Frame("connect / NET/1.1"), new Circuit("NET/1.1 200 OK"), c,
					(f, ci, factor, valids) -> Arrays.stream(valids).max(Comparator.comparing(Destination::getName)).get(), container);
			await(got, "E connect /");
			// Choosing the greatest name tries x2, then x1, then e. Both dead ones must end up
			// invalid by the time e connects.
			assertEquals(2, c.getInvalidDestinations().size());
			ch.close();
		} finally {
			e.stop();
		}
	}

	@Test
	public void framesWithoutAChannelAreRefused() throws Exception {
		List<String> dev = log();
		int web = freePort(), tcp = freePort();
		try (NeuronProcess n = new NeuronProcess(NeuronProcess.newHome())) {
			n.waitFor("neuron >");
			n.type("neuron >", "ct", "add c0 -as empty", "add cd -as dead", "ad x1 -in cd -h 127.0.0.1:" + freePort() + " -t rio-tcp", "close");
			n.type("neuron >", "sc", "start web -h 127.0.0.1:" + web + " -t http", "start rt -h 127.0.0.1:" + tcp + " -t rio-tcp",
					"set basic -in web", "match c0 -u /sel.*", "match cd -u /dead.*", "", "close");
			HttpResponse<String> r = get(web, "/sel/1", null);
			// Both selector failures come back as HTTP status 700 with the message as body: 701
			// for the empty cluster, 705 for the cluster whose only destination is dead.
			assertEquals("701 on the selector's path", 700, r.statusCode());
			assertEquals("未选中远程目标在群簇：c0", r.body());
			r = get(web, "/dead/1", null);
			assertEquals("705 on the selector's path", 700, r.statusCode());
			assertEquals("已尽力轮询群簇(cd)中的远程目标，未发现可用连接。", r.body());
			// A path that no match covers gets the 505 answer.
			assertEquals(505, get(web, "/other", null).statusCode());
			TcpCjNetClient d = device(new TcpCjNetClient(), tcp, dev);
			send(d, "/x");
			// A device on rt, which no cluster accepts, must be closed by the neuron.
			await("700 closing the device", () -> "stoped".equals(d.status()));
		}
	}
}
