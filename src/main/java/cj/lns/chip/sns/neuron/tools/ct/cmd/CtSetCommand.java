/*
 * Handles the "set" console command, which attaches a mount plugin from the neuron's plugin
 * container to a cluster held by the console's cluster container, or clears the cluster's plugin
 * when -cl is given. doCommand checks its inputs in a fixed order: the plugin name argument, the
 * -in option, that the cluster exists, then that the plugin exists. At the first failure it prints
 * a message and returns, so the container is changed only when every check passes.
 */
package cj.lns.chip.sns.neuron.tools.ct.cmd;

import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.ct.CtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "ctSetCommand")
public class CtSetCommand extends Command {

	/**
	 * Injected by name from the ct console; doCommand reads the cluster container through it on
	 * every call.
	 */
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "ctConsole")
	CtConsole ctconsole;

	public CtSetCommand() {
	}

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IClusterContainer container = ctconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();

		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定群簇名");
			return;
		}
		String name = args.get(0).trim();
		if (!line.hasOption("in")) {
			System.out.println(indent + "缺参数：-in");
			return;
		}
		String clusterName = line.getOptionValue("in");
		if (!container.contains(clusterName)) {
			System.out.println(indent + "群簇不存在：" + clusterName);
			return;
		}
		// The neuron comes from the command-line properties rather than the console, and its
		// plugin container is the source of plugin names.
		INeuron neuron = (INeuron) cl.prop("neuron");
		IMountPlugContainer pc = neuron.getPlugContainer();
		if (!pc.containsPlugin(name)) {
			System.out.println(indent + "插件不存在：" + name);
			return;
		}
		// Clearing still needs a plugin name that exists, because the plugin check above runs
		// first, even though emptyPlugin takes only the cluster name.
		if (line.hasOption("cl") ) {// 清除
			container.emptyPlugin(clusterName);
			return;
		}
		IChannelMountPlugin plugin = pc.getPlugin(name);

		StringBuffer sb = new StringBuffer();

		// The plugin may write an expression into sb. When it accepts, that text is stored along
		// with the plugin name; otherwise the plugin is set without one.
		if (plugin.acceptExpressInput(clusterName, sb)) {
			container.setPlugin(clusterName, name, sb.toString());
		} else {
			container.setPlugin(clusterName, name);
		}

	}

	@Override
	public String cmdDesc() {
		return "为群簇设置插件，如果使用的是script插件并且更新了该插件的代码，在不重启的情况下，可重新set以使更改生效。如：set plugName -in clusterName";
	}

	@Override
	public String cmd() {
		return "set";
	}

	@Override
	public Options options() {
		Options options = new Options();
		Option cl = new Option("cl", "clear", false, "可选：清除插件设置。");
		options.addOption(cl);
		Option in = new Option("in", "in", true, "必选：指定群簇。");
		options.addOption(in);
		return options;
	}

}
