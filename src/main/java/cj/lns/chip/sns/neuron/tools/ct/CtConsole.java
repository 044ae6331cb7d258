/*
 * Runs the cluster management console. It builds its prompt from the target array and records the
 * cluster container for subcommands to fetch. It also deepens the indent before each command and
 * treats close and bye as exit words.
 */
package cj.lns.chip.sns.neuron.tools.ct;

import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;

import java.util.Map;

@CjService(name = "ctConsole")
public class CtConsole extends Console {
	/**
	 * This is only assigned inside prefix, so it stays null until the first prompt is built.
	 */
	IClusterContainer container;
	@Override
	protected String prefix(INeuron neuron,Object... target) {
		// target[0] must be the cluster container and target[1] the indent string. The ANSI codes
		// print the prompt in red, then switch to green for typed text.
		String indent = (String) target[1];
		container=(IClusterContainer) target[0];
		return new StringBuilder().append("\u001b[0;31m").append(indent).append("ct >")
				.append("\u001b[0;32m").toString();
	}

	@Override
	protected void beforDoCommand(Command cmd, CmdLine cl, Object[] target) {
		// The indent is doubled, so a two-space indent becomes four.
		String indent = String.format("%s%s", cl.prop("indent"), cl.prop("indent"));
		cl.prop("indent", indent);
	}

	@Override
	protected void printMan(INeuron neuron,Object[] target,Map<String, Command> cmds) {
		System.out.println(this.prefix(neuron,target) + "群簇管理指令集");
		super.printMan(neuron,target,cmds);
	}

	@Override
	protected boolean exit(INeuron neuron,String cmd) {
		if ("close".equals(cmd) || "bye".equals(cmd)) {
			return true;
		}
		return false;
	}

	public IClusterContainer getContainer() {
		return container;
	}
	
}
