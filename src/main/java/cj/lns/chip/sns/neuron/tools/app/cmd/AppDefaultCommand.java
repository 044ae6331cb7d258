/*
 * Implements the console command "default". It sets the named application as the container's
 * default, which is the app entered when a request addresses the root. The container comes from
 * AppConsole on each run, the app name from the first positional argument, and the -save flag
 * controls whether the choice is persisted.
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

@CjService(name = "appDefaultCommand")
public class AppDefaultCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;

	IAppContainer container;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		// The container is read from the console on every call because the console updates it
		// whenever it builds a prompt. A stored copy could become stale.
		this.container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> arglist = line.getArgList();
		// With no positional argument, the command prints a message asking for a name and returns
		// without changing anything.
		if (arglist.isEmpty()) {
			System.out.println(indent + "需要指定群簇名");
			return;
		}
		String name = arglist.get(0).trim();
		// The second argument is true only when -save was given. In that case the container is
		// asked to keep the default across neuron restarts.
		container.setDefaultApp(name, line.hasOption("save"));
	}

	@Override
	public String cmdDesc() {
		return "将指定应用设为默认，则在请求地址为根时进入该应用，例：default appName ";
	}

	@Override
	public String cmd() {
		return "default";
	}

	@Override
	public Options options() {

		Options options = new Options();

		// The option takes no value; its presence alone makes hasOption("save") true.
		Option save = new Option("save", "save", false, "是否要将默认的应用程序保存下来，下次启动神经元依然有效，否则无效。");
		options.addOption(save);

		return options;
	}

}
