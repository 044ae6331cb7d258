/*
 * Kills a channel in the channel container held by the rp console. The first positional argument,
 * trimmed, names the channel. The optional -in value limits the action to one net; when -in is
 * absent, null is passed, which the option text describes as global.
 */
package cj.lns.chip.sns.neuron.tools.rp.cmd;

import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.rp.RpConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "rpKillCommand")
public class RpKillCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "rpConsole")
	RpConsole rpconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IRPChannelContainer container = rpconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		// With no positional argument it prints a hint and returns without calling kill.
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定信道号");
			return;
		}
		// Arguments after the first are ignored.
		String name = args.get(0).trim();
		String netname = line.getOptionValue("in");
		container.kill(name, netname);
	}

	@Override
	public String cmdDesc() {
		return "杀死信道进程用：kill channelId 例2：kill all -in website 杀死所有";
	}

	@Override
	public String cmd() {
		return "kill";
	}

	@Override
	public Options options() {
		Options options = new Options();
		Option in = new Option("in", "innet", true, "net名，限定操作在指定的net内。如果不指定该参数则全局有效");
		options.addOption(in);
		return options;
	}

}
