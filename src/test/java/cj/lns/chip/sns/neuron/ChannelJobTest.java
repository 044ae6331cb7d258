/*
 * Drives the rp console of a neuron process against rio-tcp servers. One cluster routes to a live
 * echo backend and one to a port where nothing listens, so ls -t traces both a created channel and
 * a 705 polling failure; kill and q then act on what was traced. The second test runs TestAdapter
 * in its own JVM and counts the frames it prints.
 */
package cj.lns.chip.sns.neuron;

import static cj.lns.chip.sns.neuron.Loopback.await;
import static cj.lns.chip.sns.neuron.Loopback.device;
import static cj.lns.chip.sns.neuron.Loopback.echo;
import static cj.lns.chip.sns.neuron.Loopback.freePort;
import static cj.lns.chip.sns.neuron.Loopback.log;
import static cj.lns.chip.sns.neuron.Loopback.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cj.studio.ecm.net.rio.tcp.TcpCjNetClient;
import cj.studio.ecm.net.rio.tcp.TcpCjNetServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Job 10: rp ls, ls -t, kill and q; job 14: TestAdapter. */
public class ChannelJobTest {

	@Test
	public void channelsAreListedTracedAndKilled() throws Exception {
		List<String> got = log(), dev = log();
		TcpCjNetServer e = echo("E", got);
		// dead is a port freePort found unused and nothing binds later, so destination x1 can
		// never connect.
		int rt = freePort(), rd = freePort(), dead = freePort();
		try (NeuronProcess n = new NeuronProcess(NeuronProcess.newHome())) {
			n.waitFor("neuron >");
			n.type("neuron >", "sc", "start rt -h 127.0.0.1:" + rt + " -t rio-tcp", "start rd -h 127.0.0.1:" + rd + " -t rio-tcp", "close");
			n.type("neuron >", "ct", "add c1 -as one -mt netName -ac rt", "ad d1 -in c1 -h 127.0.0.1:" + e.getPort() + " -t rio-tcp",
					"add c2 -as two -mt netName -ac rd", "ad x1 -in c2 -h 127.0.0.1:" + dead + " -t rio-tcp", "close");
			n.type("rp >", "rp");
			n.type("rp >", "ls -t");
			TcpCjNetClient d = device(new TcpCjNetClient(), rt, dev);
			n.waitFor("create-by=cm.cluster");
			device(new TcpCjNetClient(), rd, log());
			assertTrue(n.waitFor("polling-end").contains("705 已尽力轮询群簇(c2)"));
			n.waitFor("\nR    \t");
			String ls = n.type("rp >", "ls");
			assertTrue(ls, ls.contains("unicast\tc1") && ls.contains("d1\trio-tcp\t127.0.0.1\t" + e.getPort() + "\tstarted"));
			// kill all -in rt must end the device's channel with a disconnect frame of status 704
			// and leave the client stopped.
			n.type("rp >", "kill all -in rt");
			await(dev, "disconnect / 704");
			await("device closed", () -> "stoped".equals(d.status()));

			// After q, output from this point on must not show create-by, so the third device's
			// channel is no longer traced.
			n.type("rp >", "q");
			int from = n.output().length();
			TcpCjNetClient d3 = device(new TcpCjNetClient(), rt, dev);
			send(d3, "/three");
			await(dev, "put /three null");
			n.type("neuron >", "close");
			assertFalse(n.output().substring(from).contains("create-by"));
		} finally {
			e.stop();
		}
	}

	@Test
	public void testAdapterServerPrintsTheFramesOfBothClients() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "cj.lns.chip.sns.neuron.core.TestAdapter").redirectErrorStream(true).start();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Splitting on the marker gives one more piece than there are matches inside the text, so
		// two frames give three pieces.
		assertEquals(out, 2, out.split("s:ss / APP/1.0").length - 1);
	}
}
