/*
 * Generates a token from the keystore held by the injected kt console, using a password from -pwd
 * and a basis value from -by. Both options are required and are checked in that order: the first
 * missing one is reported and the command stops. Otherwise it prints a label line, then the token
 * on its own line.
 */
package cj.lns.chip.sns.neuron.tools.kt.cmd;

import cj.lns.chip.sns.neuron.IKeystore;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.kt.KtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "KtGenCommand")
public class KtGenCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "ktConsole")
	KtConsole ktConsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IKeystore keystore = ktConsole.getKeystore();

		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		// hasOption matches the short names defined in options(), so users type -pwd and -by; the
		// long forms password and by resolve to the same options.
		if (!line.hasOption("pwd")) {
			System.out.println(indent + "缺少 -pwd");
			return;
		}
		if (!line.hasOption("by")) {
			System.out.println(indent + "缺少 -by");
			return;
		}

		String pwd = line.getOptionValue("pwd");
		String by = line.getOptionValue("by");

		// Both values are the raw option strings, passed straight to the keystore.
		String token = keystore.genToken(pwd, by);
		System.out.println(String.format("%s令牌：", indent));
		System.out.println(token);
	}

	@Override
	public String cmdDesc() {
		return "生成一个令牌。gen -pwd 123456 -by xxxxfff";
	}

	@Override
	public String cmd() {
		return "gen";
	}

	@Override
	public Options options() {
		Options options = new Options();

		Option pwd = new Option("pwd", "password", true, "keystore的密码");
		options.addOption(pwd);
		Option by = new Option("by", "by", true, "生成令牌的依据");
		options.addOption(by);
		return options;
	}

}
