/*
 * Implements the sc command, which opens the server management command window over the neuron's
 * server container through the scConsole service. It declares no options.
 */
package cj.lns.chip.sns.neuron.tools.cmd;

import cj.lns.chip.sns.neuron.core.Neuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.Options;

@CjService(name = "scCommand")
public class ScCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "neuronConsole")
	Console neuronconsole;
	@CjServiceRef(refByName = "scConsole")
	Console scconsole;

	@Override
	public void doCommand(CmdLine cl)
			throws IOException {
		// A null neuron passes the cast but fails with NullPointerException at the
		// getServerContainer call.
		Neuron neuron = (Neuron) cl.prop("neuron");
		String indent = cl.propString("indent");
		scconsole.monitor(neuron, neuron.getServerContainer(), indent);
	}

	@Override
	public String cmdDesc() {
		return "进入服务器管理命令窗";
	}

	@Override
	public String cmd() {
		return "sc";
	}

	@Override
	public Options options() {
		Options options = new Options();

		return options;
	}

}
