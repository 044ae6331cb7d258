/*
 * Implements the console command "ls". For each app in the container it prints the assembly
 * metadata and the graph's accept protocol, then every input and output pin. For each pin it shows
 * the pin's kind, the servers it is plugged into, and, for output pins, the clusters it connects
 * to. The command always prints the default app name. With -dir it also lists the jar files found
 * in each subdirectory of the plugin directory. The container is taken from AppConsole at each run
 * and shared with the private print helpers through a field.
 */
package cj.lns.chip.sns.neuron.tools.app.cmd;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.core.app.AppProcessInfo;
import cj.lns.chip.sns.neuron.core.app.InputServerConnectArgs;
import cj.lns.chip.sns.neuron.core.app.OutputConnectArgs;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.app.AppConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.studio.ecm.graph.ICablePin;
import cj.studio.ecm.graph.IGraph;
import cj.studio.ecm.graph.IPin;
import cj.ultimate.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "appLsCommand")
public class AppLsCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	IAppContainer container;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		// The field is set before the helpers run, because printAppsHome reads this.container
		// rather than taking the container as a parameter.
		this.container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		Collection<AppProcessInfo> apps = container.listApps();
		printApps(indent, apps);
		String defaultApp = container.getDefaultAppName();
		// An empty or missing default name is shown as "无" (none), so the line is printed in every
		// case.
		if (StringUtil.isEmpty(defaultApp)) {
			defaultApp = "无";
		}
		System.out.println(String.format("%s默认应用是：%s", indent, defaultApp));
		if (line.hasOption("dir")) {
			printAppsHome(indent);
		}
	}

	/**
	 * Only directories directly under the plugin directory are scanned, and only file names ending
	 * in ".jar" within each are printed. A separator line appears before each directory, even one
	 * that holds no jars.
	 */
	private void printAppsHome(String indent) {
		File home = container.getPluginDir();
		File[] appdirs = home.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
		for (File dir : appdirs) {
			String[] names = dir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".jar");
				}
			});
			System.out.println("------------------------");
			for (String name : names) {
				// Each entry prints as "<dirName>/<jarName>" using the platform separator,
				// matching the layout that install creates.
				System.out.println(String.format("%s%s%s%s", indent, dir.getName(), File.separator, name));
			}
		}
	}

	/**
	 * Lists each app's metadata, then walks its graph's input and output pins. For every pin it
	 * looks up the connection tables and argument maps that AppProcessInfo keeps.
	 */
	private void printApps(String indent, Collection<AppProcessInfo> apps) {
		for (AppProcessInfo a : apps) {
			System.out.println(String.format("%s程序集：%s", indent, a.getName()));
			System.out.println(String.format("%s	进程号：%s", indent, a.getPid()));
			System.out.println(String.format("%s	标识：%s", indent, a.getGuid()));
			System.out.println(String.format("%s	版本：%s", indent, a.getVersion()));
			System.out.println(String.format("%s	公司：%s", indent, a.getCompany()));
			System.out.println(String.format("%s	产品：%s", indent, a.getProduct()));
			System.out.println(String.format("%s	说明：%s", indent, a.getDesc()));
			System.out.println(String.format("%s	Graph：", indent));
			IGraph g = a.getGraph();
			// The graph is initialised on demand here, because its accept protocol and pin names
			// are read immediately afterwards.
			if (!g.isInit()) {
				g.initGraph();
			}
			System.out.println(String.format("%s		接受协议：%s", indent, g.acceptProtocol()));
			System.out.println(String.format("%s		输入端子：", indent));
			String[] inputs = g.enumInputPin();
			for (String in : inputs) {
				IPin pin = g.in(in);
				String type = "";
				// A pin that is an ICablePin is labelled as a cable; any other pin is labelled as
				// a plain wire.
				if (pin instanceof ICablePin) {
					type = "电缆线";
				} else {
					type = "导线";
				}
				System.out.println(String.format("%s			端子：%s	%s", indent, in, type));
				System.out.println(String.format("%s				连接到的服务器：", indent));
				List<String> list = a.getInputServerTable(in);
				// A null or empty server table prints a single "-" line, so every pin still shows
				// a connection entry.
				if (list == null || list.isEmpty()) {
					System.out.println(String.format("%s					-", indent));
				} else {
					for (String serverName : list) {
						// Input arguments are keyed as "pin#server". For example, pin "httpIn" on
						// server "web1" is looked up as "httpIn#web1".
						String key = String.format("%s#%s", in, serverName);
						InputServerConnectArgs args = a.getInputServerArgs().get(key);
						String must = "";
						// The note appears only when arguments exist and the demand flag is set. A
						// missing entry prints the server name with an empty note.
						if (args != null && args.isDemandGraphAcceptProtocol()) {
							must = "应用要求将按其Graph的可接受协议匹配该net上接收";
						}
						System.out.println(String.format("%s					%s	%s", indent, serverName, must));
					}
				}
			}
			System.out.println(String.format("%s		输出端子：", indent));
			String[] outputs = g.enumOutputPin();
			for (String out : outputs) {
				IPin pin = g.out(out);
				String type = "";
				if (pin instanceof ICablePin) {
					type = "电缆线";
				} else {
					type = "导线";
				}
				System.out.println(String.format("%s			端子：%s	%s", indent, out, type));
				System.out.println(String.format("%s				连接到的服务器：", indent));
				List<String> list = a.getOutputServerTable(out);
				if (list == null || list.isEmpty()) {
					System.out.println(String.format("%s					-", indent));
				} else {
					for (String serverName : list) {
						System.out.println(String.format("%s					%s", indent, serverName));
					}
				}

				System.out.println(String.format("%s				连接到的群簇：", indent));
				// Output pins have a second table, for clusters, in addition to the server table
				// printed above.
				List<String> listClusters = a.getOutputClusterTable(out);
				if (listClusters == null || listClusters.isEmpty()) {
					System.out.println(String.format("%s					-", indent));
				} else {
					for (String cName : listClusters) {
						// Cluster arguments use the same "pin#cluster" key form. The feedback
						// input pin is shown if one is set, otherwise "-".
						OutputConnectArgs args = a.getOutputClusterArgs()
								.get(String.format("%s#%s", out, cName));
						String appInputName = "-";
						if (args != null && args.getFeedbackPin() != null) {
							appInputName = args.getFeedbackPin();
						}
						System.out.println(String.format("%s					%s	回馈到输入端子：%s", indent, cName, appInputName));
					}
				}

			}
			System.out.println();
		}
	}

	@Override
	public String cmdDesc() {
		return "查看应用程序明细和连接情况：ls";
	}

	@Override
	public String cmd() {
		return "ls";
	}

	@Override
	public Options options() {

		Options options = new Options();

		// The option takes no value. Without it, only the app details and the default app are
		// printed.
		Option dir = new Option("dir", "dir", false, "查看apps目录下的程序集文件。");
		options.addOption(dir);

		return options;
	}

}
