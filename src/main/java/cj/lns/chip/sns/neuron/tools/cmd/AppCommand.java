/*
 * Implements the app console command, which opens a nested command window over the neuron's
 * application container. It declares no options.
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

@CjService(name = "appCommand")
public class AppCommand extends Command{
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "neuronConsole")
	Console neuronconsole;
	@CjServiceRef(refByName = "appConsole")
	Console appConsole;
	@Override
	public void doCommand(CmdLine cl) throws IOException {
		// The neuron and the indent come from properties the calling console set on the command
		// line object. monitor is then given the neuron, the target container and the indent.
		Neuron neuron=(Neuron) cl.prop("neuron");
			String indent=cl.propString("indent");
			appConsole.monitor(neuron,neuron.getAppContainer(),indent);
	}

	@Override
	public String cmdDesc() {
		return "进入应用程序命令窗";
	}

	@Override
	public String cmd() {
		return "app";
	}

	@Override
	public Options options() {
		Options options = new Options();
		
		return options;
	}

}
