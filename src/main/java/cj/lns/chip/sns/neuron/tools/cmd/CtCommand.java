/*
 * Implements the ct command, which opens the cluster management console on the neuron's cluster
 * container. It declares no options.
 */
package cj.lns.chip.sns.neuron.tools.cmd;

import cj.lns.chip.sns.neuron.core.Neuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.lns.chip.sns.neuron.tools.ct.CtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.Options;

@CjService(name = "ctCommand")
public class CtCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "neuronConsole")
	Console neuronconsole;
	/**
	 * This is the same ctConsole service that CtAddCommand reads its cluster container from
	 * through getContainer.
	 */
	@CjServiceRef(refByName = "ctConsole")
	CtConsole ctconsole;

	@Override
	public void doCommand(CmdLine cl)
			throws IOException {
		Neuron neuron = (Neuron) cl.prop("neuron");
		String indent = cl.propString("indent");
		// The container goes first and the indent second, the order in which CtConsole.prefix
		// reads target[0] and target[1].
		ctconsole.monitor(neuron, neuron.getClusterContainer(), indent);
	}

	@Override
	public String cmdDesc() {
		return "进入群簇管理命令窗";
	}

	@Override
	public String cmd() {
		return "ct";
	}

	@Override
	public Options options() {
		Options options = new Options();

		return options;
	}

}
