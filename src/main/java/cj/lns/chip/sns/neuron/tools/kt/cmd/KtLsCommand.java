/*
 * Registers the kt console's ls command, described as viewing certificates, with an empty option
 * set.
 */
package cj.lns.chip.sns.neuron.tools.kt.cmd;

import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.kt.KtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.Options;

@CjService(name = "KtLsCommand")
public class KtLsCommand extends Command {
	/**
	 * The container fills this field by inverted injection from the service named ktConsole, the
	 * same instance the gen command uses.
	 */
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "ktConsole")
	KtConsole ktConsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		
	}

	@Override
	public String cmdDesc() {
		return "查看证书";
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
