/*
 * Handles the "sink" command. It checks for a channel argument in "input.name" or "output.name"
 * form and a -in server name, and resolves that server from the console's container. It then
 * reloads, unplugs or plugs the sink on that server. The first two dot-separated pieces become the
 * two sink arguments passed to the container, and any check that fails prints a message and
 * returns without touching the server.
 */
package cj.lns.chip.sns.neuron.tools.sc.cmd;

import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.sc.ScConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.studio.ecm.net.IServer;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "plugSinkCommand")
public class PlugSinkCommand extends Command {
	/**
	 * Injected by name; its getContainer supplies the server container, which the console sets
	 * when it prints its prompt.
	 */
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "scConsole")
	ScConsole scconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IServerContainer container = scconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定信道号");
			return;
		}
		if (!line.hasOption("in")) {
			System.out.println(indent + "缺少参数：-in");
			return;
		}
		String name = args.get(0).trim();
		// The sink name must contain a dot with a name after it. It is split on dots, so
		// "output.foo" gives arr = {"output", "foo"}.
		if (!name.contains(".") || name.endsWith(".")) {
			System.out.println(indent + "sink格式不正确，应为：input.sinkname or output.sinkname");
			return;
		}
		String netName = line.getOptionValue("in");
		if (!container.contains(netName)) {
			System.out.println(indent + "指定的服务器不存在:" + netName);
			return;
		}
		// Only arr[0] and arr[1] are used, so "output.a.b" passes "output" and "a".
		String[] arr = name.split("\\.");
		IServer server = container.getServer(netName);
		if (server == null) {
			System.out.println(String.format("%s不存在该服务器", indent));
			return;
		}
		// -re is checked before -un, so giving both reloads and does not unplug; with neither
		// option, the sink is plugged.
		if (line.hasOption("re")) {
			container.reloadSinkToServer(server, arr[0], arr[1]);
			return;
		}
		if (line.hasOption("un")) {
			container.unplugSinkToServer(server, arr[0], arr[1], true);
			return;
		}

		// 安装Sink
		container.plugSinkToServer(server, arr[0], arr[1], true);
	}

	@Override
	public String cmdDesc() {
		return "为服务器插入script sink到端子，如：sink output.sinkname -in servername \r\n注意sinkname对应jss.js服务名";
	}

	@Override
	public String cmd() {
		return "sink";
	}

	@Override
	public Options options() {
		Options options = new Options();

		// -in takes a value: the net name of the server to look up in the container.
		Option in = new Option("in", "in", true, "服务器");
		options.addOption(in);

		Option un = new Option("un", "unplug", false, "清除sink插件");
		options.addOption(un);

		Option re = new Option("re", "reload", false, "重新加载该插件。\r\n只有runtime服务重新装载位于work目录下的对应jss服务，其它scope服务不能立即生效");
		options.addOption(re);
		return options;
	}

}
