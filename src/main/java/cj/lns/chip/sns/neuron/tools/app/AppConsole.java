/*
 * Console for the application layer of a neuron. When a prompt is built, prefix stores the
 * target's first element as the current IAppContainer, and commands read it back through
 * getContainer. Each command run doubles the "indent" property before it executes, so nested
 * output steps further right. Only "close" or "bye" leaves this console.
 */
package cj.lns.chip.sns.neuron.tools.app;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;

import java.util.Map;

@CjService(name = "appConsole")
public class AppConsole extends Console {
	IAppContainer container;

	@Override
	protected String prefix(INeuron neuron, Object... target) {
		// The target is expected to be the pair [IAppContainer, indent string]. The container is
		// captured here so that getContainer returns the one currently being browsed.
		String indent = (String) target[1];
		container = (IAppContainer) target[0];

		// The indent is wrapped in ANSI colour escape sequences, so the "app >" marker shows in a
		// different colour from the text typed after it.
		return String.format("%s%sapp >%s", "\033[0;31m", indent, "\033[0;32m");
	}

	@Override
	protected void beforDoCommand(Command cmd, CmdLine cl, Object[] target) {
		// The "indent" property is concatenated with itself, so a two-space indent becomes four
		// spaces for the command's output.
		String indent = String.format("%s%s", cl.prop("indent"), cl.prop("indent"));
		cl.prop("indent", indent);
	}

	@Override
	protected void printMan(INeuron neuron, Object[] target, Map<String, Command> cmds) {
		System.out.println(prefix(neuron, target) + "应用程序指令集");
		super.printMan(neuron, target, cmds);
	}

	public IAppContainer getContainer() {
		return container;
	}
	@Override
	protected boolean exit(INeuron neuron,String cmd) {
		// Any other input, including "exit", returns false and is treated as a command rather than
		// ending this console.
		if ("close".equals(cmd) || "bye".equals(cmd)) {
			return true;
		}
		return false;
	}
}
