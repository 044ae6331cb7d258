/*
 * Drives a neuron console process through its sc (server) commands and checks both what it lists
 * and real sockets. Each test runs two NeuronProcess launches on the same home folder, so the
 * second launch shows that what the first one saved under conf/servers.json comes back: started
 * servers, a server's cluster selector, and the sinks plugged into it. Commands are typed once a
 * prompt is seen, and the console output that type returns is searched for the expected words.
 */
package cj.lns.chip.sns.neuron;

import static cj.lns.chip.sns.neuron.Loopback.freePort;
import static cj.lns.chip.sns.neuron.Loopback.get;
import static cj.lns.chip.sns.neuron.Loopback.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 3, 4 and 5: sc start / stop / ls, sc set, sc sink. */
public class ServerJobTest {
	/**
	 * The first test starts one server of each kind, each on its own free loopback port, so index
	 * i of KINDS matches index i of ports.
	 */
	static final String[] KINDS = { "http", "rio-tcp", "rio-udt", "rio-http" };

	@Test
	public void serversListenListStopAndStartAgain() throws Exception {
		File home = NeuronProcess.newHome();
		int[] ports = new int[KINDS.length];
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			n.type("sc >", "sc");
			for (int i = 0; i < KINDS.length; i++) {
				ports[i] = freePort();
				n.type("sc >", String.format("start s%d -h 127.0.0.1:%d -t %s", i, ports[i], KINDS[i]));
			}
			String ls = n.type("neuron >", "start ns -h ns1 -t n-switch", "start lo -h lo1 -t local", "ls", "close");
			// Six started servers are expected: the four of KINDS plus ns and lo. Splitting on the
			// status text gives one more piece than there are matches, hence the minus one.
			assertEquals(6, ls.split("状态:started").length - 1);
			assertTrue(ls.contains("协议:n-switch") && ls.contains("端口:lo1") && ls.contains("地址:127.0.0.1"));
			// A plain TCP connect to each port shows the server really listens, not only that it
			// is listed; a refused connect throws and fails the test.
			for (int port : ports) {
				new Socket("127.0.0.1", port).close();
			}
			assertEquals(0, n.bye());
		}
		// Nothing is started in this second launch on the same home, so all six servers must come
		// back from the saved config.
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			// ls -cs also lists the selectors, whose names basic and script are checked below.
			// stop s0 must both close its port and drop it from servers.json.
			String ls = n.type("neuron >", "sc", "ls -cs", "stop s0", "close");
			assertEquals(6, ls.split("状态:started").length - 1);
			assertTrue(ls.contains("名称：basic") && ls.contains("名称：script"));
			for (int i = 1; i < ports.length; i++) {
				new Socket("127.0.0.1", ports[i]).close();
			}
			assertFalse(new String(Files.readAllBytes(new File(home, "conf/servers.json").toPath())).contains("\"s0\""));
			// The connect is expected to be refused. If it succeeds, the AssertionError is thrown,
			// and since only ConnectException is caught, it fails the test.
			try (Socket s = new Socket("127.0.0.1", ports[0])) {
				throw new AssertionError("s0 still listens");
			} catch (java.net.ConnectException e) {
			}
			assertEquals(0, n.bye());
		}
	}

	@Test
	public void selectorPicksTheClusterAndIsRestored() throws Exception {
		// Two loopback web servers whose answers carry their own name and the path (for example "A
		// /a/1"), so each reply shows which cluster served it.
		HttpServer a = web("A"), b = web("B");
		File home = NeuronProcess.newHome();
		int port = freePort();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			// Cluster s1 routes to server a and cluster s2 to server b, both over rio-http.
			n.type("neuron >", "ct", "add s1 -as one", "ad e1 -in s1 -h http://127.0.0.1:" + a.getAddress().getPort() + " -t rio-http",
					"add s2 -as two", "ad e2 -in s2 -h http://127.0.0.1:" + b.getAddress().getPort() + " -t rio-http", "close");
			// Basic rules are tried in order: /b.* goes to s2 and everything else to s1, so s2's
			// rule must come first. The empty line ends the rule input.
			n.type("neuron >", "sc", "start web -h 127.0.0.1:" + port + " -t http", "set basic -in web", "match s2 -u /b.*",
					"match s1 -u .*", "", "close");
			assertEquals("A /a/1", get(port, "/a/1", null).body());
			assertEquals("B /b/1", get(port, "/b/1", null).body());
			// A script that does not parse must be reported as an error naming ScriptException.
			// The start ns that follows checks that the console still takes commands.
			String bad = n.type("neuron >", "sc", "set script -in web", "(1", "", "start ns -h ns1 -t n-switch", "close");
			assertTrue(bad, bad.contains("错误") && bad.contains("ScriptException"));
			assertEquals(0, n.bye());
		}
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			// After relaunch, /b/2 still reaches B, so the failed script did not replace the saved
			// basic rules.
			assertEquals("B /b/2", get(port, "/b/2", null).body());
			// This script sends /b paths to s1, the reverse of the basic rules, so /b/3 now
			// reaches A.
			n.type("neuron >", "sc", "set script -in web", "function(f,c,cc){ return f.url().indexOf('/b')==0 ? 's1' : 's2'; }", "", "close");
			assertEquals("A /b/3", get(port, "/b/3", null).body());
			n.type("neuron >", "sc", "set script -in web -cl", "close");
			// With the script cleared by -cl, the request is expected to fail with status 505.
			assertEquals(505, get(port, "/b/4", null).statusCode());
		} finally {
			a.stop(0);
			b.stop(0);
		}
	}

	@Test
	public void sinkSeesEveryFrameReloadsAndUnplugs() throws Exception {
		File home = NeuronProcess.newHome();
		File script = new File(home, "jss/neuron/tag.jss.js");
		script.getParentFile().mkdirs();
		// A sink script under jss/neuron named tag. It prints tag: with the url and then passes
		// the frame on through plug.flow, so the request still goes through.
		Files.writeString(script.toPath(), "({flow:function(f,c,plug){print('tag:'+f.url()); plug.flow(f,c);}})");
		int port = freePort();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			// Plugging a sink of the unknown pin type bogus must print that error. The next line
			// then plugs the valid output.tag.
			n.type("指定为不认识的pin类型：bogus", "sc", "start web -h 127.0.0.1:" + port + " -t http", "sink bogus.tag -in web");
			n.type("neuron >", "sink output.tag -in web", "close");
			get(port, "/x/1", null);
			n.waitFor("tag:/x/1");
			// The script on disk now prints tag2, which only shows after the -re reload below.
			Files.writeString(script.toPath(), "({flow:function(f,c,plug){print('tag2:'+f.url()); plug.flow(f,c);}})");
			n.type("neuron >", "sc", "sink output.tag -in web -re", "close");
			get(port, "/x/2", null);
			n.waitFor("tag2:/x/2");
			// The refused bogus sink must not have been saved.
			assertFalse(new String(Files.readAllBytes(new File(home, "conf/servers.json").toPath())).contains("bogus"));
			assertEquals(0, n.bye());
		}
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			get(port, "/x/3", null);
			// After relaunch, the reloaded tag2 script is the one that runs, so both the sink and
			// its reload were saved.
			n.waitFor("tag2:/x/3");
			n.type("neuron >", "sc", "sink output.tag -in web -un", "close");
			get(port, "/x/4", null);
			// Once unplugged with -un, the sink prints nothing for /x/4, and servers.json no
			// longer holds plug.sink.
			assertFalse(n.type("neuron >", "sc", "close").contains("/x/4"));
			assertFalse(new String(Files.readAllBytes(new File(home, "conf/servers.json").toPath())).contains("plug.sink"));
		}
	}
}
