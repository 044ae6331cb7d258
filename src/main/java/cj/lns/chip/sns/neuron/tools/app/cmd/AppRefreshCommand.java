/*
 * Handles the "refresh" command, which asks the console's container to refresh its applications
 * and then prints a completion line. It takes no arguments or options.
 */
package cj.lns.chip.sns.neuron.tools.app.cmd;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.app.AppConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.Options;

@CjService(name = "appRefreshCommand")
public class AppRefreshCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	@SuppressWarnings("unchecked")
	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IAppContainer container = appconsole.getContainer();
		String indent = cl.propString("indent");
		// Runs synchronously; if refresh throws, the completion message below is not printed.
		container.refresh();
		System.out.println(String.format("%s刷新完毕", indent));

	}

	@Override
	public String cmdDesc() {
		return "刷新应用程序，插件存在于apps目录，例：refresh";
	}

	@Override
	public String cmd() {
		return "refresh";
	}

	@Override
	public Options options() {
		// Empty Options, so this command defines no flags.
		Options options = new Options();
		return options;
	}

}
