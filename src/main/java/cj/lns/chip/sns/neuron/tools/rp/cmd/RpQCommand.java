/*
 * Command q of the rp console, described as leaving live monitoring. It sets the channel
 * container's listener to null, the counterpart of ls -t, which installs a printing listener.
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

import org.apache.commons.cli.Options;

@CjService(name = "rpqCommand")
public class RpQCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "rpConsole")
	RpConsole rpconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IRPChannelContainer container = rpconsole.getContainer();
		// Takes no arguments and prints nothing; the container is the one stored by the console's
		// last prompt.
		container.setListener(null);
	}

	@Override
	public String cmdDesc() {
		return "退出即时监控";
	}

	@Override
	public String cmd() {
		return "q";
	}

	@Override
	public Options options() {
		Options options = new Options();
		return options;
	}

}
