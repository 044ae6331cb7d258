/*
 * Lists the plug-ins in the container held by the pc console. It prints a header with the count,
 * then each plug-in's name and chip, followed by the usage text the plug-in writes into a buffer.
 */
package cj.lns.chip.sns.neuron.tools.pc.cmd;

import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.core.plugin.ChannelMountPluginInfo;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.pc.PcConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.cli.Options;

@CjService(name = "pcLsCommand")
public class PcLsCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "pcConsole")
	PcConsole pcconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		// This is the container the console stored when it last built its prompt, so ls relies on
		// prefix having run first.
		IMountPlugContainer container = pcconsole.getContainer();
		String indent = cl.propString("indent");
		Collection<ChannelMountPluginInfo> chPlugins = container.listPlugins();
		printPlugins(indent, chPlugins);
	}

	private void printPlugins(String indent, Collection<ChannelMountPluginInfo> plugins) {
		System.out.println(String.format("%s群簇插件：(%s个)\r\n", indent, plugins.size()));
		System.out.println(String.format("%s	插件名	所在芯片", indent));

		for (ChannelMountPluginInfo plugin : plugins) {
			// The chip column joins chip name and version with a dash and puts the id in brackets,
			// e.g. name chip, version 1.0 and id 7 give chip-1.0 (7).
			String chip = String.format("%s-%s (%s)", plugin.getChipName(), plugin.getVersion(), plugin.getChipId());
			System.out.print(String.format("%s	%s	%s", indent, plugin.getPlugin().getName(), chip));
			System.out.println();
			// A fresh buffer for each plug-in keeps one plug-in's usage from running into the
			// next.
			StringBuffer sb = new StringBuffer();
			System.out.print(String.format("\r\n%s		>用法：", indent));
			plugin.getPlugin().printUsage(sb);
			System.out.println(String.format("	%s", sb));
		}
		System.out.println();

	}

	@Override
	public String cmdDesc() {
		return "查看插件明细：ls";
	}

	@Override
	public String cmd() {
		return "ls";
	}

	@Override
	public Options options() {
		Options options = new Options();
		return options;
	}

}
