/*
 * Refresh command of the pc console. It tells the container from the console's last prompt to
 * refresh its plug-ins, then prints a done message at the command's indent.
 */
package cj.lns.chip.sns.neuron.tools.pc.cmd;

import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.pc.PcConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.Options;

@CjService(name = "pcRefreshCommand")
public class PcRefreshCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "pcConsole")
	PcConsole pcconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IMountPlugContainer container = pcconsole.getContainer();
		String indent = cl.propString("indent");
		// The done message is printed only after refresh returns; if refresh throws, the exception
		// leaves doCommand and nothing is printed.
		container.refresh();
		System.out.println(String.format("%s刷新完毕", indent));
	}

	@Override
	public String cmdDesc() {
		return "刷新插件，插件存在于plugins目录，例：refresh";
	}

	@Override
	public String cmd() {
		return "refresh";
	}

	@Override
	public Options options() {
		Options options = new Options();
		return options;
	}

}
