/*
 * Console for the plug-in commands. Its prompt is built from a target array holding a plug-in
 * container and an indent string. Building the prompt also stores that container, which pc
 * commands read through getContainer. Each command runs with the indent doubled, and typing close
 * or bye leaves the console.
 */
package cj.lns.chip.sns.neuron.tools.pc;

import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;

import java.util.Map;

@CjService(name = "pcConsole")
public class PcConsole extends Console {

	@Override
	protected String prefix(INeuron neuron, Object... target) {
		// target[0] must be the container and target[1] the indent string; the casts fail on
		// anything else.
		String indent = (String) target[1];
		this.container = (IMountPlugContainer) target[0];
		// ANSI escape sequences colour the indent and "pc >" red, then switch to green for the
		// text that follows.
		return new StringBuilder().append("\033[0;31m").append(indent).append("pc >").append("\033[0;32m").toString();
	}

	@Override
	protected void beforDoCommand(Command cmd, CmdLine cl, Object[] target) {
		// Doubles the indent before each command, e.g. one tab becomes two.
		String indent = String.format("%s%s", cl.prop("indent"), cl.prop("indent"));
		cl.prop("indent", indent);
	}

	@Override
	protected void printMan(INeuron neuron, Object[] target, Map<String, Command> cmds) {
		System.out.println(prefix(neuron, target) + "信道监控指令集");
		super.printMan(neuron, target, cmds);
	}

	IMountPlugContainer container;

	public IMountPlugContainer getContainer() {
		return container;
	}

	@Override
	protected boolean exit(INeuron neuron, String cmd) {
		// The match is exact and case-sensitive; a null cmd returns false.
		if ("close".equals(cmd) || "bye".equals(cmd)) {
			return true;
		}
		return false;
	}

}
