/*
 * Handles the "stop" command: the first argument, trimmed, is the name handed to the container's
 * stop, and with no argument the command prints a message and returns. Unlike start, it does not
 * first check whether the container holds the name.
 */
package cj.lns.chip.sns.neuron.tools.sc.cmd;

import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.sc.ScConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

@CjService(name = "scStopCommand")
public class ScStopCommand extends Command {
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
			System.out.println(indent + "需要指定服务器名");
			return;
		}
		String name = args.get(0).trim();
		container.stop(name);
	}

	@Override
	public String cmdDesc() {
		return "启动服务器。stop name";
	}

	@Override
	public String cmd() {
		return "stop";
	}

	@Override
	public Options options() {
		// No options are defined, so only the positional server name is read.
		Options options = new Options();
		return options;
	}

}
