/*
 * Handles the "update" console command, which changes selected fields of an existing cluster.
 * doCommand takes a snapshot of the cluster, applies each option that was given, then passes the
 * snapshot and the modified cluster to the container's update. Fields whose options are absent
 * keep their current values.
 */
package cj.lns.chip.sns.neuron.tools.ct.cmd;

import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.RPChannelType;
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

@CjService(name = "ctUpdateCommand")
public class CtUpdateCommand extends Command {

	@CjServiceInvertInjection
	@CjServiceRef(refByName = "ctConsole")
	CtConsole ctconsole;

	public CtUpdateCommand() {
	}

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IClusterContainer container = ctconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();

		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定群簇名");
			return;
		}
		String name = args.get(0).trim();

		if (!container.contains(name)) {
			System.out.println(indent + "不存在群组：" + name);
			return;
		}
		ICluster c = container.getCluster(name);
		// The snapshot is taken before any setter below runs, which is why it can be passed to
		// update as the old state.
		ICluster old = c.copy();
		// Example: "update c1 -as files -am cjhash" changes only the alias and the algorithm.
		// Match, accept, usage and channel type stay as they were.
		if (line.hasOption("mt")) {
			c.setMatch(line.getOptionValue("mt"));
		}
		if (line.hasOption("as")) {
			c.setAlias(line.getOptionValue("as"));
		}
		if (line.hasOption("ac")) {
			c.setAccept(line.getOptionValue("ac"));
		}
		if (line.hasOption("am")) {
			c.setAlgorithm(line.getOptionValue("am"));
		}
		if (line.hasOption("u")) {
			c.setUsage(line.getOptionValue("u"));
		}
		if (line.hasOption("ctype")) {
			// valueOf needs the exact constant name, case included; an unknown name throws
			// IllegalArgumentException out of doCommand before update is reached.
			RPChannelType ct = RPChannelType.valueOf(line.getOptionValue("ctype"));
			c.setChannelType(ct);
		}
		container.update(old, c);
	}

	@Override
	public String cmdDesc() {
		return "更新群簇。update name -as 文件传输 -am 平衡算法名 -u 用法：远程设备按name请求";
	}

	@Override
	public String cmd() {
		return "update";
	}

	/**
	 * Every option takes a value and none is marked required, so "update name" with no options
	 * still calls update with an unchanged cluster.
	 */
	@Override
	public Options options() {
		Options options = new Options();

		Option a = new Option("as", "alias", true, "可选：群组别名。用于识别。");
		options.addOption(a);

		Option ct = new Option("ctype", "channelType", true, "可选：为群簇指定信道类型，有：multicast,unicast，默认为单播信道。");
		options.addOption(ct);
		Option m = new Option("mt", "match", true,
				"可选：匹配模式。有：protocol,netName,none。none表示不使用net/1.1协议事件进行最高优先匹配，默认是none\r\n"
				+ "说明：前两种在connect事件中匹配");
		options.addOption(m);
		Option ac = new Option("ac", "accept", true,
				"当匹配模式是protocol,netName时必选，当为none模式时，此参数的设置无效。protocol是协议，netName时是server的名字");
		options.addOption(ac);

		Option al = new Option("am", "algorithm", true, "可选：选择该群组负载均衡算法。如果未指定则默认为：cjhash");
		options.addOption(al);

		Option u = new Option("u", "usage", true, "可选：用法");
		options.addOption(u);

		return options;
	}

}
