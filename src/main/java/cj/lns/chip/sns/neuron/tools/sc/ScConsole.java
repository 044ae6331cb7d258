/*
 * Server-container console: prefix draws the prompt and stores the container from target[0], which
 * the commands read through getContainer, so getContainer returns null until a prompt or manual
 * has been printed. Typing "close" or "bye" ends the session.
 */
package cj.lns.chip.sns.neuron.tools.sc;

import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;

import java.util.Map;

@CjService(name = "scConsole")
public class ScConsole extends Console {

	IServerContainer container;

	public ScConsole() {

	}

	@Override
	protected String prefix(INeuron neuron, Object... target) {
		String indent = (String) target[1];
		container = (IServerContainer) target[0];
		// ANSI escapes: red for the indent and "sc >", then green for the text typed after it.
		return "\u001b[0;31m" + indent + "sc >" + "\u001b[0;32m";
	}

	public IServerContainer getContainer() {
		return container;
	}

	@Override
	protected void beforDoCommand(Command cmd, CmdLine cl, Object[] target) {
		// Concatenates the indent with itself, so a one-tab indent becomes two tabs.
		String indent = String.format("%s%s", cl.prop("indent"), cl.prop("indent"));
		cl.prop("indent", indent);
	}

	@Override
	protected void printMan(INeuron neuron, Object[] target, Map<String, Command> cmds) {
		System.out.println(prefix(neuron, target) + "服务器管理指令集");
		super.printMan(neuron, target, cmds);
	}

	@Override
	protected boolean exit(INeuron neuron, String cmd) {
		if (("close".equals(cmd) || "bye".equals(cmd))) {
			return true;
		}
		return false;
	}

}
