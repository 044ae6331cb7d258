/*
 * Starts the neuron through NeuronProcess on temporary homes and types into its console. The tests
 * check the files of a first start, the man pages of every sub-console, error messages after which
 * the console keeps running, and how ct and kt behave. State that must outlast a run is checked in
 * conf/clusters.json and, in one test, by starting a second process on the same home. The kt test
 * builds its own JKS keystore with keytool and points global.ini at it before start.
 */
package cj.lns.chip.sns.neuron;

import static cj.lns.chip.sns.neuron.Loopback.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;

/** Jobs 1, 2, 6, 7 and 11, typed into the neuron as a user starts it. */
public class ConsoleJobTest {

	private static String clusters(File home) throws Exception {
		return new String(Files.readAllBytes(new File(home, "conf/clusters.json").toPath()), "UTF-8");
	}

	@Test
	public void startShowsPromptAndByeExits() throws Exception {
		File home = NeuronProcess.newHome();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			// A first start on an empty home creates these config files and the plugins and apps
			// folders.
			for (String f : new String[] { "conf/global.ini", "conf/servers.json", "conf/clusters.json", "conf/apps.json", "plugins", "apps" }) {
				assertTrue(f, new File(home, f).exists());
			}
			assertEquals(0, n.bye());
			assertTrue(n.output().endsWith("正在退出...\n"));
		}
		// a launch the neuron refuses, with a server already started, prints why and ends
		Files.writeString(new File(home, "conf/servers.json").toPath(),
				"{\"web\":{\"inetHost\":\"127.0.0.1\",\"port\":\"" + freePort() + "\",\"protocol\":\"http\",\"props\":{}}}");
		// The cluster names a plugin gone that has no jar. The launch must fail with exit code 1
		// instead of reaching a prompt.
		Files.writeString(new File(home, "conf/clusters.json").toPath(), "{\"c1\":{\"name\":\"c1\",\"alias\":\"c1\",\"plugin\":\"gone\"}}");
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("插件不存在:gone");
			assertEquals(1, n.exitValue());
		}
	}

	@Test
	public void consoleTakesCommandsAndGoesOnAfterErrors() throws Exception {
		try (NeuronProcess n = new NeuronProcess(NeuronProcess.newHome())) {
			String out = n.type("神经元很有用", "man", "ls");
			assertTrue(out.contains("usage: sc") && out.contains("进入群簇管理命令窗"));
			for (String sub : new String[] { "sc", "ct", "rp", "kt", "pc", "app" }) {
				// Each sub-console's prompt is indented by two spaces, and close returns to the
				// top-level neuron prompt.
				out = n.type("neuron >", sub, "man", "close");
				assertTrue(out, out.contains("  " + sub + " >") && out.contains("usage: ls"));
			}
			assertTrue(n.type("neuron >", "nothing").contains("不认识的命令：nothing"));
			// An unknown option is a parse error, printed as 参数错误 while the ct console stays open.
			assertTrue(n.type("ct >", "ct", "ls -zz").contains("参数错误"));
			// close leaves ct and sc enters the server console. Stopping an unknown server only
			// prints an error.
			assertTrue(n.type("sc >", "close", "sc", "stop nosuch").contains("要停止的服务不存在:nosuch"));
			n.type("neuron >", "close");
			assertEquals(0, n.bye());
		}
	}

	@Test
	public void clusterChangesAreSavedAndReadBack() throws Exception {
		File home = NeuronProcess.newHome();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.type("ct >", "ct");
			assertTrue(n.type("ct >", "add c1 -mt netName -ac web").contains("群组别名参数"));
			assertTrue(n.type("ct >", "add c1 -as web -mt netName").contains("缺少参数：-ac"));
			n.type("ct >", "add c1 -as web -mt netName -ac web", "add c2 -as two -mt protocol -ac rio-tcp");
			// c3 reuses the -ac value web that c1 already accepts, and the refusal names both
			// clusters.
			assertTrue(n.type("ct >", "add c3 -as dup -mt netName -ac web").contains("重名：web in c3 and c1"));
			n.type("ct >", "update c1 -am keep.cjtoken");
			assertTrue(clusters(home).contains("keep.cjtoken"));
			assertTrue(n.type("ct >", "ls -am").contains(":keep.cjtoken"));
			// remove prints a reply and drops c2 from the saved file at once, not only at exit.
			assertTrue(n.type("ct >", "remove c2").length() > 0);
			assertFalse(clusters(home).contains("c2"));
			n.type("neuron >", "close");
			n.bye();
		}
		// A new process on the same home must read back c1 with its keep.cjtoken balance and
		// exactly one cluster.
		try (NeuronProcess n = new NeuronProcess(home)) {
			String out = n.type("ct >", "ct", "ls -name c1");
			assertTrue(out, out.contains("群簇名:c1") && out.contains("平衡算法:keep.cjtoken"));
			assertTrue(n.type("ct >", "ls").contains("群簇------------------------1"));
		}
	}

	@Test
	public void destinationsMoveBetweenValidAndInvalid() throws Exception {
		File home = NeuronProcess.newHome();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.type("ct >", "ct", "add c1 -as web");
			assertTrue(n.type("ct >", "ad d1 -in c1 -h 127.0.0.1:9001 -t rio-http").contains("缺少http://"));
			assertTrue(n.type("ct >", "ad d1 -in c1 -t rio-http").contains("缺少 -h"));
			assertTrue(n.type("ct >", "ad d1 -in c1 -h http://127.0.0.1 -t rio-http").contains("-h 参数值格式错误"));
			n.type("ct >", "ad d1 -in c1 -h http://127.0.0.1:9001 -t rio-http", "ad d2 -in c1 -h 127.0.0.1:9101 -t rio-tcp -share");
			assertTrue(n.type("ct >", "ls -name c1").contains("有效目标:(2个)"));
			n.type("ct >", "ivd d1 -in c1");
			String out = n.type("ct >", "ls -name c1");
			assertTrue(out, out.contains("有效目标:(1个)") && out.contains("无效目标:(1个)") && out.contains("失效原因:"));
			// vd restores d1 and rd removes d2 outright, so one valid destination remains and only
			// d1 stays in the file.
			n.type("ct >", "vd d1 -in c1", "rd d2 -in c1");
			assertTrue(n.type("ct >", "ls -name c1").contains("有效目标:(1个)"));
			assertTrue(clusters(home).contains("\"d1\"") && !clusters(home).contains("\"d2\""));
		}
	}

	@Test
	public void ktGenSignsWithTheKeystoreOfGlobalIni() throws Exception {
		File home = NeuronProcess.newHome();
		File ks = new File(home, "ks.jks");
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "neuron", "-keyalg", "RSA", "-storetype", "JKS", "-keystore", ks.getPath(), "-storepass",
				"secret1", "-keypass", "secret1", "-dname", "CN=neuron").inheritIO().start();
		assertEquals(0, p.waitFor());
		new File(home, "conf").mkdirs();
		try (FileWriter w = new FileWriter(new File(home, "conf/global.ini"))) {
			w.write("keystore.file=" + ks.getPath() + "\nkeystore.alias=neuron\nkeystore.password=secret1\n");
		}
		try (NeuronProcess n = new NeuronProcess(home)) {
			String out = n.type("kt >", "kt", "gen -pwd secret1 -by hello");
			// The token is expected as a Base64 run of at least 300 characters after 令牌：.
			assertTrue(out, out.matches("(?s).*令牌：\\s+[A-Za-z0-9+/]{300,}=*\\s.*"));
			assertTrue(n.type("kt >", "gen -pwd wrong -by hello").contains("null"));
			assertTrue(n.type("kt >", "gen -by hello").contains("缺少 -pwd"));
			// ls in kt prints nothing, so the whole output is just the next prompt with its colour
			// codes.
			assertEquals("\u001b[0;31m  kt >\u001b[0;32m", n.type("kt >", "ls"));
		}
	}
}
