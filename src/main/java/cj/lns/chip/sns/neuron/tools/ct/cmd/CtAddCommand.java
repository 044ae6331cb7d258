/*
 * Implements add in the cluster console: it checks the arguments, fills a new Cluster from the
 * options and adds it to the container ctConsole last recorded. Any failed check prints one
 * indented message and returns without changing the container.
 */
package cj.lns.chip.sns.neuron.tools.ct.cmd;

import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.RPChannelType;
import cj.lns.chip.sns.neuron.core.Cluster;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.ct.CtConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.ultimate.util.StringUtil;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "ctAddCommand")
public class CtAddCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "ctConsole")
	CtConsole ctconsole;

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
		// Only the first bare argument is used as the name, and any further arguments are ignored.
		String name = args.get(0).trim();
		// The alias is required, and this check runs before the duplicate-name check.
		if (!line.hasOption("as")) {
			System.out.println(indent + "群组别名参数");
			return;
		}
		// If -mt is absent, no priority matching is used. Any other value requires -ac, so -mt
		// protocol without -ac is refused.
		String mt = line.getOptionValue("mt");
		if (StringUtil.isEmpty(mt)) {
			mt = "none";
		}
		if (!"none".equals(mt) && !line.hasOption("ac")) {
			System.out.println(indent + "缺少参数：-ac");
			return;
		}
		// An existing cluster with the same name keeps its settings, and the new one is not added.
		if (container.contains(name)) {
			System.out.println(indent + "已包含群组：" + name);
			return;
		}
		ICluster c = new Cluster();
		String am = line.getOptionValue("am");
		if (StringUtil.isEmpty(am)) {
			am = "cjhash";
		}
		c.setAlgorithm(am);
		c.setAlias(line.getOptionValue("as"));
		c.setName(name);
		if (line.hasOption("ctype")) {
			// The value must match an enum constant name exactly, or valueOf throws
			// IllegalArgumentException. Without -ctype, no channel type is set here.
			RPChannelType ct = RPChannelType.valueOf(line.getOptionValue("ctype"));
			c.setChannelType(ct);
		}
		// With match none, accept is forced to empty even if -ac was given. Example: add chat -as
		// chat -mt protocol -ac http yields match protocol, accept http and algorithm cjhash.
		String ac = "none".equals(mt) ? "" : line.getOptionValue("ac");
		c.setAccept(ac);
		c.setMatch(mt);
		// getOptionValue returns null when -u is absent, so usage may be null.
		c.setUsage(line.getOptionValue("u"));
		container.add(c);
		
	}

	@Override
	public String cmdDesc() {
		return "添加群簇。add name -as 文件传输 -am 平衡算法名 -u 用法：远程设备按name请求";
	}

	@Override
	public String cmd() {
		return "add";
	}

	@Override
	public Options options() {
		Options options = new Options();
		Option a = new Option("as", "alias", true, "必选：群组别名。用于识别。");
		options.addOption(a);
		Option ct = new Option("ctype", "channelType", true, "可选：为群簇指定信道类型，有：multicast,unicast，默认为单播信道。");
		options.addOption(ct);
		Option m = new Option("mt", "match", true,
				"可选。群簇优先匹配模式。有：protocol,netName，none,默认是none，表示不使用优先匹配模式\r\n" + "说明：群簇优先匹配模式是侦听net/1.1事件进而建立和关闭信道，群簇优先匹配比插件拦截式匹配优先。\r\n"
						+

						"匹配群簇的优先级规则：\r\n" + "\t 1.netName群簇最高优先级\r\n" + "\t 2.其次是协议");
		options.addOption(m);
		Option ac = new Option("ac", "accept", true,
				"当匹配模式是protocol,netName时必选，为none时此参数无效。protocol是协议，netName时是server的名字");
		options.addOption(ac);
		Option al = new Option("am", "algorithm", true, "可选：选择该群组负载均衡算法。如果未指定则默认为：cjhash");
		options.addOption(al);
		Option u = new Option("u", "usage", true, "可选：用法");
		options.addOption(u);
		return options;
	}

}
