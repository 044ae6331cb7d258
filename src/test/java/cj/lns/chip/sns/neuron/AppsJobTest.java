/*
 * Runs the neuron as a separate process on a fresh home and drives its pc, ct and app sub-consoles
 * by typing lines into it. Each test checks the printed text and the JSON files under conf. Jars
 * compiles the plugin and app jars on the fly, so a second jar with a new version shows whether
 * refresh, install and a restart pick it up. Each run ends by closing the sub-console and typing
 * bye, and expects exit code 0.
 */
package cj.lns.chip.sns.neuron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 8, 12 and 13: plugins and apps from jars, typed on the console of the neuron. */
public class AppsJobTest {

	@Test
	public void pcListsThePluginsAndRefreshReloadsTheFolder() throws Exception {
		File home = NeuronProcess.newHome();
		File dir = new File(home, "plugins/echo");
		// The plugin jar sits in its own folder under plugins. ls prints it as the name, a tab,
		// and name-version with the guid that Jars writes into the chip properties.
		Jars.jar(dir, "echo", "1.0", Jars.PLUGIN);
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			n.type("pc >", "pc");
			String ls = n.type("pc >", "ls");
			assertTrue(ls, ls.contains("群簇插件：(1个)"));
			assertTrue(ls, ls.contains("echo\techo-1.0 (echo-guid)"));
			assertTrue(ls, ls.contains("echo answers the frames of its clusters"));
			// Overwriting the same jar path with version 2.0 checks that refresh rereads the
			// folder instead of keeping the loaded 1.0.
			Jars.jar(dir, "echo", "2.0", Jars.PLUGIN);
			n.type("刷新完毕", "refresh");
			ls = n.type("pc >", "ls");
			assertTrue(ls, ls.contains("echo\techo-2.0 (echo-guid)"));
			n.type("neuron >", "close");
			assertEquals(0, n.bye());
		}
	}

	@Test
	public void ctSetBindsThePluginToTheClusterAndClearsIt() throws Exception {
		File home = NeuronProcess.newHome();
		Jars.jar(new File(home, "plugins/echo"), "echo", "1.0", Jars.PLUGIN);
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			n.type("ct >", "ct");
			n.type("ct >", "add c1 -as c1 -ctype multicast");
			// An unknown plugin name is refused before a real one is bound.
			assertTrue(n.type("ct >", "set nope -in c1").contains("插件不存在：nope"));
			n.type("ct >", "set echo -in c1");
			assertTrue(n.type("ct >", "ls -name c1").contains("信道插件:echo"));
			assertTrue(read(home, "conf/clusters.json").contains("\"plugin\":\"echo\""));
			n.type("ct >", "set echo -in c1 -cl");
			assertTrue(n.type("ct >", "ls -name c1").contains("信道插件:-"));
			// After -cl the file must not mention echo anywhere, not only under the plugin key.
			assertFalse(read(home, "conf/clusters.json").contains("echo"));
			n.type("neuron >", "close");
			assertEquals(0, n.bye());
		}
	}

	@Test
	public void appInstallLsPidDefaultStopStartRefreshAndRelaunch() throws Exception {
		File home = NeuronProcess.newHome();
		// The app jar is built in a separate temporary folder, so install has to copy it into
		// apps/shop under this home.
		File jar = Jars.jar(NeuronProcess.newHome(), "shop", "1.0", Jars.APP);
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			n.type("app >", "app");
			n.type("app >", "install -f " + jar.getPath());
			assertTrue(new File(home, "apps/shop/shop.jar").exists());
			String ls = n.type("app >", "ls");
			assertTrue(ls, ls.contains("程序集：shop") && ls.contains("进程号：shop") && ls.contains("版本：1.0"));
			assertTrue(ls, ls.contains("接受协议：HTTP/1.1") && ls.contains("端子：in") && ls.contains("端子：out"));
			n.type("app >", "pid shop -as s1");
			assertTrue(read(home, "conf/apps.json").contains("\"pid\":\"s1\""));
			n.type("app >", "default shop -save");
			ls = n.type("app >", "ls");
			assertTrue(ls, ls.contains("进程号：s1") && ls.contains("默认应用是：shop"));
			n.type("app >", "stop shop");
			assertFalse(n.type("app >", "ls").contains("程序集：shop"));
			n.type("app >", "start shop/shop.jar");
			assertTrue(n.type("app >", "ls").contains("程序集：shop"));
			n.type("刷新完毕", "refresh");
			assertTrue(n.type("app >", "ls -dir").contains("shop/shop.jar"));
			n.type("neuron >", "close");
			assertEquals(0, n.bye());
		}
		// A second process on the same home checks that the pid s1 and the default app were read
		// back from conf/apps.json.
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			n.type("app >", "app");
			String ls = n.type("app >", "ls");
			assertTrue(ls, ls.contains("进程号：s1") && ls.contains("默认应用是：shop"));
			// stop shop -fh is followed by an install of a freshly built 2.0 jar, which must
			// replace the installed version, as ls then shows.
			n.type("app >", "stop shop -fh", "install -f " + Jars.jar(NeuronProcess.newHome(), "shop", "2.0", Jars.APP).getPath());
			assertTrue(n.type("app >", "ls").contains("版本：2.0"));
			n.type("neuron >", "close");
			assertEquals(0, n.bye());
		}
	}

	static String read(File home, String path) throws Exception {
		return Files.readString(new File(home, path).toPath());
	}
}
