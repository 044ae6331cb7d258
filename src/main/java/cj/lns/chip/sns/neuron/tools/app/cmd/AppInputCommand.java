/*
 * Implements the console command "input". It plugs an application's input pin into a named server,
 * or unplugs it with -un. The first positional argument must have the form "app.pin", and the -n
 * option supplies the server name. When plugging, -must sets the flag on InputServerConnectArgs
 * that requires frames to match the graph's accept protocol.
 */
package cj.lns.chip.sns.neuron.tools.app.cmd;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.core.app.InputServerConnectArgs;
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

@CjService(name = "appInputCommand")
public class AppInputCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	IAppContainer container;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		// The container is fetched from the console each run so the command acts on the app
		// container currently being browsed.
		this.container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> arglist = line.getArgList();
		if (arglist.isEmpty()) {
			System.out.println(indent + "需要指定群簇名");
			return;
		}
		String name = arglist.get(0).trim();
		// Input with no dot, or ending in a dot, is rejected with a format message. For example,
		// "shop." and "shop" are refused, while "shop.httpIn" passes.
		if (!name.contains(".") || name.endsWith(".")) {
			System.out.println(String.format("%s应用名与端子的指定格式有误，应为：应用名.端子名", indent));
			return;
		}
		// The server name is required for both plugging and unplugging, so the check comes before
		// the branch.
		if (!line.hasOption("n")) {
			System.out.println(String.format("%s缺少参数：-n", indent));
			return;
		}

		// The dot is escaped because split takes a regex. "shop.httpIn" gives arr[0] = "shop" (the
		// app) and arr[1] = "httpIn" (the pin).
		String[] arr = name.split("\\.");
		String servername = line.getOptionValue("n");
		if (line.hasOption("un")) {
			container.unplugInputServer(arr[0], arr[1], servername);
		} else {
			// A fresh args object is created on each plug. The demand flag is left at its default
			// unless -must is present.
			InputServerConnectArgs isc = new InputServerConnectArgs();
			if (line.hasOption("must")) {
				isc.setDemandGraphAcceptProtocol(true);
			}
			container.plugInputServer(arr[0], arr[1], servername, isc);
		}
	}

	@Override
	public String cmdDesc() {
		return "将应用的input端子插入到服务器，例：input appName.xxinput -n serverName";
	}

	@Override
	public String cmd() {
		return "input";
	}

	@Override
	public Options options() {
		Options options = new Options();

		// The true argument makes -n take a value, which getOptionValue("n") reads as the server
		// name.
		Option n = new Option("n", "n", true, "服务器名。");
		options.addOption(n);

		Option must = new Option("must", "mustMatchGraphAcceptProtocol", false, "要求侦必须匹配图的可接受协议，默认为非。");
		options.addOption(must);

		Option un = new Option("un", "unplug", false, "解除插入的端子。");
		options.addOption(un);
		return options;
	}

}
