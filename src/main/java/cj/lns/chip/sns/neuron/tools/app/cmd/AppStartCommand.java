/*
 * Handles the "start" command, which resolves the first argument against the container's plugin
 * directory and asks the container to load the assembly at that path. Without an argument, it
 * prints a message and returns.
 */
package cj.lns.chip.sns.neuron.tools.app.cmd;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.app.AppConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

@CjService(name = "appStartCommand")
public class AppStartCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IAppContainer container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定程序集名");
			return;
		}
		String name = args.get(0).trim();
		File apphome = container.getPluginDir();
		// With a plugin dir /n/apps and name "sub/a1.jar", this gives /n/apps/sub/a1.jar; a
		// leading slash in the name only doubles the separator, which java.io.File normalizes
		// away.
		File f = new File(String.format("%s%s%s", apphome, File.separator, name));
		// A fresh empty list is made for each call and handed to loadAssembly; its contents are
		// not read afterwards here.
		List<String> havedApps = new ArrayList<>();
		container.loadAssembly(f, havedApps);
	}

	@Override
	public String cmdDesc() {
		return "启动指定的程序集，注：程序集已在神经元的apps目录，例：start /xxxx/assembly1.jar 相对于apps目录中的位置";
	}

	@Override
	public String cmd() {
		return "start";
	}

	@Override
	public Options options() {
		Options options = new Options();
		return options;
	}

}
