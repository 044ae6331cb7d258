/*
 * Implements the ls command, which prints a fixed description banner for the neuron. The banner
 * holds an author line, a version string and a short note, and ends with a reminder to use the man
 * command.
 */
package cj.lns.chip.sns.neuron.tools.cmd;

import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.Console;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.Options;

@CjService(name = "mainLsCommand")
public class LsCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "neuronConsole")
	Console neuronconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		// Only the three middle lines take the indent prefix, while the two dashed rule lines
		// print flush left. Nothing from the neuron is read, so every call prints the same text.
		String indent = cl.propString("indent");

		System.out.println("------------------------------");
		System.out.println(String.format("%s开发者：k·m", indent));
		System.out.println(String.format("%s版本：2016.0313.2200", indent));
		System.out.println(String.format("%s神经元很有用，谢谢", indent));
		System.out.println("-------要善于用man命令----------");
	}

	@Override
	public String cmdDesc() {
		return "查看神经元说明";
	}

	@Override
	public String cmd() {
		return "ls";
	}

	@Override
	public Options options() {
		Options options = new Options();

		return options;
	}

}
