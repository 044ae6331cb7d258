/*
 * Handles the "stop" command, which asks the console's container to unload the assembly named by
 * the first argument and, when the flush option is given, then calls the container's flush.
 * Without an argument, it prints a message and returns before unloading.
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
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "appStopCommand")
public class AppStopCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	@SuppressWarnings("unchecked")
	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IAppContainer container =  appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定芯片名");
			return;
		}
		String name = args.get(0).trim();
		// Unloading happens first and unconditionally, so flush only ever follows a completed
		// unload call.
		container.unloadAssembly(name);
		
		// The option is registered with short name "fh" and long name "flush"; commons-cli's
		// hasOption matches either, so -fh and --flush both trigger this.
		if(line.hasOption("flush")) {
			container.flush();
		}
	}

	@Override
	public String cmdDesc() {
		return "停止进程，例：stop chipName";
	}

	@Override
	public String cmd() {
		return "stop";
	}

	@SuppressWarnings("all")
	@Override
	public Options options() {
		Options options = new Options();

		// A flag without a value; per its description, flushing makes the removal permanent across
		// restarts.
		Option flush = new Option("fh", "flush", false, "是否将当前的修改记录下来。注：该操作使得应用程序的端子永久被去除，下次启动无从恢复");
		options.addOption(flush);
		return options;
	}

}
