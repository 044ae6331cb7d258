/*
 * Implements the kt command, which opens the ktConsole service over the neuron's reception
 * keystore, described as entering the certificate store. It takes no options.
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

@CjService(name = "ktCommand")
public class KtCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "neuronConsole")
	Console neuronconsole;
	@CjServiceRef(refByName = "ktConsole")
	Console ktconsole;

	@Override
	public void doCommand(CmdLine cl)
			throws IOException {
		Neuron neuron = (Neuron) cl.prop("neuron");
		String indent = cl.propString("indent");
		// The target here is a keystore rather than a container. The indent read from the command
		// line properties is passed on unchanged.
		ktconsole.monitor(neuron, neuron.getReceptionKeystore(), indent);
	}

	@Override
	public String cmdDesc() {
		return "进入证书库";
	}

	@Override
	public String cmd() {
		return "kt";
	}

	@Override
	public Options options() {
		Options options = new Options();

		return options;
	}

}
