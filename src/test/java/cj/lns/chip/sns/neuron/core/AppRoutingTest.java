package cj.lns.chip.sns.neuron.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.Jars;
import cj.lns.chip.sns.neuron.NeuronProcess;
import cj.lns.chip.sns.neuron.RPChannelType;
import cj.lns.chip.sns.neuron.core.app.InputServerConnectArgs;
import cj.lns.chip.sns.neuron.core.app.OutputConnectArgs;
import cj.studio.ecm.Assembly;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.net.AbstractNetServer;
import cj.studio.ecm.net.web.HttpFrame;
import cj.ultimate.util.FileHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the apps and plugins, in-process: the neuron's own assembly loaded from the classes
 * folder as the launcher loads it, the apps shop and blog and the plugin echo in its home, and
 * requests flowed into the netOutput of a server web, as a server flows what it receives.
 */
public class AppRoutingTest {
	static File jars;
	File home;
	Web web;
	Neuron neuron;
	IAppContainer apps;

	/** A server that listens nowhere: frames sent through it are kept in sent. */
	static class Web extends AbstractNetServer {
		final List<Frame> sent = new CopyOnWriteArrayList<>();

		Web() {
			setProperty("serverName", "web");
			setProperty("port", "8080");
		}

		@Override
		public String simple() {
			return "http";
		}

		@Override
		protected void bind(String ip, String port) {
		}

		@Override
		protected void write(Frame frame, Circuit circuit) {
			sent.add(frame);
		}
	}

	@BeforeClass
	public static void buildJars() throws Exception {
		jars = NeuronProcess.newHome();
		Jars.jar(jars, "shop", "1.0", Jars.APP);
		Jars.jar(jars, "blog", "1.0", Jars.APP);
		Jars.jar(jars, "echo", "1.0", Jars.PLUGIN);
	}

	@Before
	public void launch() throws Exception {
		home = NeuronProcess.newHome();
		for (String jar : new String[] { "apps/shop/shop", "apps/blog/blog", "plugins/echo" }) {
			File dir = new File(home, jar).getParentFile();
			dir.mkdirs();
			FileHelper.copy(new File(jars, jar.substring(jar.lastIndexOf('/') + 1) + ".jar"), dir.getPath());
		}
		relaunch();
	}

	/** Neuron.load on the home, with web in the server container once the saved servers are loaded. */
	void relaunch() throws Exception {
		Assembly main = (Assembly) Assembly
				.loadAssembly(new File(Neuron.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		main.start();
		neuron = (Neuron) main.workbin().part("neuron");
		neuron.setHomeDir(home.getPath());
		neuron.setMain(main);
		neuron.keystore.reload(neuron);
		neuron.serviceContainer.load(neuron);
		web = new Web();
		((ServerContainer) neuron.serviceContainer).servers.put("web", web);
		neuron.getPlugContainer().load(neuron);
		neuron.clusterContainer.load(neuron);
		neuron.rPChannelContainer.reset(neuron);
		neuron.appContainer.load(neuron);
		apps = neuron.getAppContainer();
	}

	/** Flows the request into web as a request of its connection 1, and returns what was written. */
	String get(String line, String host) throws CircuitException {
		Frame f = new HttpFrame(line);
		if (host != null) {
			f.head("Host", host);
		}
		Circuit c = new Circuit("http/1.1 200 ok");
		c.attribute("select-name", "web");
		c.attribute("select-id", "1");
		c.attribute("select-simple", "http");
		web.buildNetGraph().netOutput().flow(f, c);
		return new String(c.content().readFully());
	}

	void assert404(String line, String host) {
		try {
			fail(get(line, host));
		} catch (CircuitException e) {
			assertEquals("404", e.getStatus());
		}
	}

	void input(String app, boolean must) {
		InputServerConnectArgs args = new InputServerConnectArgs();
		args.setDemandGraphAcceptProtocol(must);
		apps.plugInputServer(app, "in", "web", args);
	}

	@Test
	public void pidRoutesByRootOrDomainElse404AndTheConnectionsAreReplayedAtLaunch() throws Exception {
		input("shop", false);
		input("blog", false);
		apps.setPid("blog", "^www\\.blog\\.com:.*");
		for (int launch = 0; launch < 2; launch++) {
			assertEquals("shop got /shop/a;", get("get /shop/a http/1.1", null));
			assertEquals("blog got /blog/b;", get("get /b http/1.1", "www.blog.com:8080"));
			assert404("get /blog/b http/1.1", "www.shop.com");
			assert404("get /nobody/c http/1.1", null);
			relaunch();
		}
	}

	@Test
	public void mustDemandsTheGraphsAcceptProtocol() throws Exception {
		input("shop", true);
		input("blog", false);
		assertEquals("shop got /shop/a;", get("get /shop/a http/1.1", null));
		assert404("get /shop/a cjnet/1.0", null);
		assertEquals("blog got /blog/a;", get("get /blog/a cjnet/1.0", null));
	}

	@Test
	public void theDefaultAppTakesWhatNoPidTakesAndStaysAfterRelaunchAndRefresh() throws Exception {
		apps.setDefaultApp("shop", true);
		input("shop", false);
		input("blog", false);
		assertEquals("shop got /shop/x/y as default;", get("get /x/y http/1.1", null));
		assertEquals("blog got /blog/b;", get("get /blog/b http/1.1", null));
		apps.setPid("blog", "^www\\.blog\\.com:.*");
		assertEquals("blog got /blog/c;", get("get /c http/1.1", "www.blog.com"));
		relaunch();
		assertEquals("shop", apps.getDefaultAppName());
		assertEquals("shop got /shop/x as default;", get("get /x http/1.1", null));
		apps.refresh();
		apps.setPid("shop", "a9");
		assertEquals("shop got /a9/x as default;", get("get /x http/1.1", null));
	}

	@Test
	public void anOutputGoesToAServerAndThroughTheClusterWhosePluginTakesItsChannelsAlsoAfterRelaunch() throws Exception {
		Cluster c = new Cluster();
		c.setName("c1");
		c.setAlias("c1");
		c.setAlgorithm("cjhash");
		c.setMatch("none");
		c.setAccept("");
		c.setChannelType(RPChannelType.multicast);
		neuron.clusterContainer.add(c);
		neuron.clusterContainer.setPlugin("c1", "echo");
		input("shop", false);
		input("blog", false);
		apps.plugOutputServer("shop", "out", "web");
		apps.plugOutputCluster("shop", "out", "c1", new OutputConnectArgs());
		OutputConnectArgs fb = new OutputConnectArgs();
		fb.setFeedbackPin("in");
		apps.plugOutputCluster("blog", "out", "c1", fb);
		for (int launch = 0; launch < 2; launch++) {
			// without a feedback pin the channel is the request's own: its answer goes to the device through web
			assertEquals("shop got /shop/out;echo in c1;", get("get /shop/out http/1.1", null));
			assertEquals("/shop/out /echo/back", web.sent.get(0).url() + " " + web.sent.get(1).url());
			// with the feedback pin the channel is the app's: its answer comes into that input pin
			assertEquals("blog got /blog/out;echo in c1;blog got /echo/back;", get("get /blog/out http/1.1", null));
			assertEquals(2, web.sent.size());
			relaunch();
		}
	}
}
