/*
 * Handles the "pid" command, which assigns a process id to an application by passing the trimmed
 * first argument and the -as value to the container's setPid. A missing argument or a missing -as
 * prints a message and returns without calling the container.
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

@CjService(name = "appPidCommand")
public class AppPidCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "appConsole")
	AppConsole appconsole;
	/**
	 * Refreshed from the console on every call, like the other commands, rather than cached across
	 * calls.
	 */
	IAppContainer container;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void doCommand(CmdLine cl) throws IOException {
		container = appconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定群簇名");
			return;
		}
		String name = args.get(0).trim();
		if (!line.hasOption("as")) {
			System.out.println(String.format("%s缺少参数：-as", indent));
			return;
		}
		// Passed on unchanged; any domain or regex interpretation described in the option text is
		// left to the container.
		String pid = line.getOptionValue("as");
		container.setPid(name,pid);
	}

	@Override
	public String cmdDesc() {
		return "为应用设备进程号，进程号是应用的上下文，例：pid appName -as 进程号";
	}

	@Override
	public String cmd() {
		return "pid";
	}

	@Override
	public Options options() {
		Options options = new Options();

		Option as = new Option("as", "as", true, "指定进程号。进程号可以按域名指定,在请求侦frame.head(Host)中匹配域名，域名不包括端口号和协议，格式：domain:appcontextname,例：www.baidu.com:website。如果按域名指定进程号，则可使用正则表达式。必须以^号开头或含有:号。但要注意在进程表中的顺序");
		options.addOption(as);
		return options;
	}

}
