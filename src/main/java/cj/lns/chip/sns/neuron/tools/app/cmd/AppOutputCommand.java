/*
 * Handles the console "output" command, which plugs an application's output terminal into a server
 * (-n) or a cluster (-c), or unplugs it with -un, through the container held by the injected
 * console. The first argument must be written as app.terminal, and exactly one of -n or -c must be
 * given; each failed check prints a message and returns before the container is touched.
 * Unplugging returns early, so it never falls through to plugging. For clusters, an
 * OutputConnectArgs carries the optional -fb feedback pin.
 */
package cj.lns.chip.sns.neuron.tools.app.cmd;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.core.app.OutputConnectArgs;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.app.AppConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "appOutputCommand")
public class AppOutputCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;
	/**
	 * Reassigned from the console at the start of every doCommand, so it holds the container of
	 * the latest call only.
	 */
	IAppContainer container;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void doCommand(CmdLine cl) throws IOException {
		container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定群簇名");
			return;
		}
		String name = args.get(0).trim();
		// For example, "chat.out" passes, while "chat" (no dot) and "chat." (trailing dot) are
		// rejected.
		if (!name.contains(".") || name.endsWith(".")) {
			System.out.println(String.format("%s应用名与端子的指定格式有误，应为：应用名.端子名", indent));
			return;
		}
		// Together with the next check, this leaves exactly one of -n or -c present for the code
		// below.
		if (!line.hasOption("n") && !line.hasOption("c")) {
			System.out.println(String.format("%s缺少参数：-n或者-c", indent));
			return;
		}
		if (line.hasOption("n") && line.hasOption("c")) {
			System.out.println(String.format("%s参数：-n和-c只能二选一", indent));
			return;
		}
		// split takes a regex, so the dot is escaped; "chat.out" gives appName "chat" and
		// outputName "out", and anything after a second dot is ignored.
		String[] arr = name.split("\\.");
		String appName = arr[0];
		String outputName = arr[1];

		// Because -n and -c are exclusive by the checks above, only one of the two unplug calls
		// runs, and -fb is not read on this path.
		if (line.hasOption("un")) {
			if (line.hasOption("n")) {
				String serverName = line.getOptionValue("n");
				container.unplugOutputServer(appName, outputName, serverName);
			}
			if (line.hasOption("c")) {
				String clusterName = line.getOptionValue("c");
				container.unplugOutputCluster(appName, outputName, clusterName);
			}
			return;
		}
		if (line.hasOption("n")) {
			String serverName = line.getOptionValue("n");
			container.plugOutputServer(appName, outputName, serverName);
		} else if (line.hasOption("c")) {
			String clusterName = line.getOptionValue("c");
			// Created even when -fb is absent, so the container always receives a non-null
			// argument object for cluster plugging.
			OutputConnectArgs oca = new OutputConnectArgs();
			if (line.hasOption("fb")) {
				oca.setFeedbackPin(line.getOptionValue("fb"));
			}
			container.plugOutputCluster(appName, outputName, clusterName, oca);
		}

	}

	@Override
	public String cmdDesc() {
		return "将应用的output端子插入到服务器或群簇，例：output appName.xxoutput -c clusterName";
	}

	@Override
	public String cmd() {
		return "output";
	}

	@Override
	public Options options() {
		Options options = new Options();

		Option n = new Option("n", "n", true, "服务器名。");
		options.addOption(n);

		Option c = new Option("c", "c", true,
				"群簇名。当应用需要接收由应用的输出端子所输出的簇的信道的返回信息时，需要用到-fb参数，该参数只能是应用的输入端子名");
		options.addOption(c);
		// Only read in the cluster plug branch; it is ignored with -n or -un.
		Option fb = new Option("fb", "feedback", true, "应用程序的输入端子名，如果应用不需要回馈可不指定");
		options.addOption(fb);
		// A flag without a value; its presence alone switches doCommand to unplugging.
		Option un = new Option("un", "unplug", false, "解除插入的端子。");
		options.addOption(un);
		return options;
	}

}
