/*
 * Console for keystore management commands, shown with a "kt >" prompt. It takes the keystore it
 * serves from the target array each time the prompt is built, and commands read it back through
 * getKeystore.
 */
package cj.lns.chip.sns.neuron.tools.kt;

import cj.lns.chip.sns.neuron.IKeystore;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;

import java.util.Map;

@CjService(name = "ktConsole")
public class KtConsole extends Console {

	IKeystore keystore;
	
	@Override
	protected String prefix(INeuron neuron,Object... target) {
		
		
		// The target array must hold the keystore at index 0 and the indent string at index 1.
		// Building the prompt also replaces the stored keystore.
		String indent = (String) target[1];
		keystore=(IKeystore) target[0];
		// ANSI escapes: red prompt, green input
		return "\u001b[0;31m"+indent + "kt >" + "\u001b[0;32m";
	}
	
	public IKeystore getKeystore() {
		return keystore;
	}
	@Override
	protected void beforDoCommand(Command cmd, CmdLine cl, Object[] target) {
		// Doubles the indent for command output; for example, "  " becomes "    ".
		String indent = String.format("%s%s", cl.prop("indent"), cl.prop("indent"));
		cl.prop("indent", indent);
	}

	@Override
	protected void printMan(INeuron neuron,Object[] target, Map<String, Command> cmds) {
		System.out.println(prefix(neuron,target) + "证书库管理指令集");
		super.printMan(neuron,target, cmds);

	}

	@Override
	protected boolean exit(INeuron neuron,String cmd) {
		// Only "close" or "bye" leave the console.
		if (!("close".equals(cmd) || "bye".equals(cmd))) {
			return false;
		}
		return true;
	}

}
