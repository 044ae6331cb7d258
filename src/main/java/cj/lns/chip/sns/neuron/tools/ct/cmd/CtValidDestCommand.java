/*
 * Handles the "vd" console command, which marks a remote destination in a cluster as valid again.
 * doCommand checks for the destination argument, then the -in option, then that the cluster
 * exists. At the first missing piece it prints a message and stops; otherwise it hands the cluster
 * and destination names to the container's validDestination.
 */
package cj.lns.chip.sns.neuron.tools.ct.cmd;

import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.ct.CtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "ctValidDestCommand")
public class CtValidDestCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "ctConsole")
	CtConsole ctconsole;

	public CtValidDestCommand() {
	}

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IClusterContainer container = ctconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();

		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定远程目标名");
			return;
		}
		String name = args.get(0).trim();

		if (!line.hasOption("in")) {
			System.out.println(String.format("%s缺少参数：-in", indent));
			return;
		}
		String cluster = line.getOptionValue("in");
		if (!container.contains(cluster)) {
			System.out.println(String.format("%s不存在群簇：%s", indent, cluster));
			return;
		}
		// Only the cluster's existence is checked beforehand; the destination name is passed
		// through without any check here.
		container.validDestination(cluster, name);

	}

	@Override
	public String cmdDesc() {
		return "使无效的远程目标有效。 vd destname -in cluster";
	}

	@Override
	public String cmd() {
		return "vd";
	}

	@Override
	public Options options() {
		Options options = new Options();
		Option in = new Option("in", "in", true, "所在群簇。");
		options.addOption(in);
		return options;
	}

}
