package cj.lns.chip.sns.neuron.tools;

import cj.lns.chip.sns.neuron.INeuron;
import cj.studio.ecm.annotation.CjService;

import java.util.Map;

/**
 * The top-level console: sc, ct, rp, kt, pc, app and ls are handed to it. bye or exit closes the
 * neuron.
 */
@CjService(name = "neuronConsole")
public class NeuronConsole extends Console {

	@Override
	protected String prefix(INeuron neuron, Object... target) {
		return "\033[0;31mneuron >\033[0;32m";
	}

	@Override
	protected void printMan(INeuron neuron, Object[] target, Map<String, Command> cmds) {
		System.out.println(prefix(neuron, target) + "神经元指令集");
		super.printMan(neuron, target, cmds);
	}

	@Override
	protected boolean exit(INeuron neuron, String cmd) {
		if ("bye".equals(cmd) || "exit".equals(cmd)) {
			neuron.close();
			return true;
		}
		return false;
	}
}
