/*
 * Handles the "set" command. It checks for a selector-name argument and for a -in server that the
 * console's container holds. It then either clears that server's cluster selector (-cl) or reads
 * an expression from the console and sets the named selector with it. The selector name is
 * required even when clearing, though only the net name is used then.
 */
package cj.lns.chip.sns.neuron.tools.sc.cmd;

import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.ConsoleEditor;
import cj.lns.chip.sns.neuron.tools.sc.ScConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "scSclCommand")
public class ScSetSelectorCommand extends Command {

	/**
	 * Injected by name; getContainer supplies the container.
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
		String selectorname = args.get(0).trim();
		String netName = line.getOptionValue("in");
		if (!container.contains(netName)) {
			System.out.println(indent + "指定的服务器不存在:" + netName);
			return;
		}
		// -cl returns here, before any console input is read.
		if (line.hasOption("cl")) {
			container.emptyClusterSelector(netName);
			return;
		}
		StringBuffer sb = new StringBuffer();
		// Reads typed text into sb, passing the indent and "\r\n" as arguments; if nothing is
		// collected, the command stops without changing the selector.
		ConsoleEditor.readConsole(indent, "\r\n", ConsoleEditor.newReader(), sb);
		if (sb.length() < 1) {
			System.out.println(String.format("%s未输入表达式", indent));
			return;
		}
		container.setClusterSelector(netName, selectorname, sb.toString());
	}

	@Override
	public String cmdDesc() {
		return "为服务器设置群簇选择器，如：set basic -in serverName";
	}

	@Override
	public String cmd() {
		return "set";
	}

	@Override
	public Options options() {
		Options options = new Options();
		Option in = new Option("in", "in", true, "服务器");
		options.addOption(in);

		Option cl = new Option("cl", "clear", false, "清除选择器设置");
		options.addOption(cl);
		return options;
	}

}
