/*
 * Runs a manual local round trip. A local Netty server on "port1" prints each frame on its output,
 * and two clients each connect, send one frame through their input and print what comes back on
 * their output.
 */
package cj.lns.chip.sns.neuron.core;

import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.IPlug;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.net.graph.INetGraph;
import cj.studio.ecm.net.nio.netty.local.LocalClient;
import cj.studio.ecm.net.nio.netty.local.LocalNettyServer;

public class TestAdapter {
	public static void main(String... strings) throws InterruptedException, CircuitException {
		LocalNettyServer s = new LocalNettyServer();
		s.setProperty("bossThreadCount", "1");
		s.setProperty("workThreadCount", "2");
		s.start("port1");
		// The print sink is plugged after start, so it only sees frames that flow once it is
		// attached.
		s.buildNetGraph().netOutput().plugLast("ssss", new ISink() {

			@Override
			public void flow(Frame f, Circuit c, IPlug head) throws CircuitException {
				System.out.println("s:" + f);

			}
		});

		send("c1");
		send("c2");
	}

	private static void send(final String name) throws InterruptedException, CircuitException {
		LocalClient c = new LocalClient();
		INetGraph g = c.buildNetGraph();
		if (!g.isInit()) {
			g.initGraph();
		}
		g.netOutput().plugLast("sss", new ISink() {

			@Override
			public void flow(Frame f, Circuit c, IPlug head) throws CircuitException {
				System.out.println(name + ":" + f);

			}
		});
		// The connect host and port match the name the server started on.
		c.connect("localhost", "port1");

		Frame f = new Frame("ss / app/1.0");
		Circuit ci = new Circuit("app/1.0 200 ok");
		// Pushing into the client's input sends the frame to the server over the local channel.
		g.netInput().flow(f, ci);
	}
}
