/*
 * Handles the "start" command. It requires a server name, a -h host and a -t protocol, and refuses
 * a name the container already holds. It merges the -P and -T key=value pairs into one property
 * map and passes it to the container's start. A "port" key in either option aborts the start, and
 * heartbeatInterval defaults to 1000 when not given.
 */
package cj.lns.chip.sns.neuron.tools.sc.cmd;

import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.sc.ScConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

@CjService(name = "scStartCommand")
public class ScStartCommand extends Command {

	/**
	 * Injected by name; getContainer supplies the container.
	 */
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "scConsole")
	ScConsole scconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IServerContainer container = scconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();
		List<String> args = line.getArgList();
		if (args.isEmpty()) {
			System.out.println(indent + "需要指定服务器名");
			return;
		}
		String name = args.get(0).trim();
		if (!line.hasOption("h")) {
			System.out.println(indent + "未指定主机参数");
			return;
		}
		if (!line.hasOption("t")) {
			System.out.println(indent + "未指定协议参数");
			return;
		}
		if (container.contains(name)) {
			System.out.println(indent + "已包含服务器：" + name);
			return;
		}
		String host = line.getOptionValue("h");
		String protocol = line.getOptionValue("t");
		// -P and -T share this map; -T is read second, so on a repeated key its value wins.
		Map<String, String> props = new HashMap<String, String>();
		if (line.hasOption("P")) {
			Properties list = line.getOptionProperties("P");
			for (Object k : list.keySet()) {
				// Entries put into the map before this point are dropped too, since the method
				// returns without starting.
				if ("port".equals(k)) {
					System.out.println("端口不能更新，因此本次更新无效");
					return;
				}
				props.put((String) k, list.getProperty((String) k));
			}
		}
		if (line.hasOption("T")) {
			Properties list = line.getOptionProperties("T");
			for (Object k : list.keySet()) {
				if ("port".equals(k)) {
					System.out.println("端口不能更新，因此本次更新无效");
					return;
				}
				props.put((String) k, list.getProperty((String) k));
			}
		}
		// Example: -PheartbeatInterval=500 leaves 500 in place; with no such key, the map gets
		// "1000".
		if (!props.containsKey("heartbeatInterval")) {
			props.put("heartbeatInterval", "1000");
		}
		container.start(name, protocol, host, props);
	}

	@Override
	public String cmdDesc() {
		return "启动服务器。start name -h ip:8888";
	}

	@Override
	public String cmd() {
		return "start";
	}

	@Override
	public Options options() {

		Options options = new Options();
		Option h = new Option("h", "host", true, "主机：地址冒号端口，地址可以省略。");
		options.addOption(h);

		Option t = new Option("t", "protocol", true,
				"协议：rio-udt|rio-tcp|rio-http|http|n-switch|local,在本地net中，推荐使用n-switch替代local，rio-http替代http");
		options.addOption(t);

		// OptionBuilder keeps its settings in static state until create is called, so these calls
		// must stay in sequence right before create("T").
		OptionBuilder.withArgName("poolPropName=value");
		// Two values with the default "=" separator let getOptionProperties turn
		// -TworkThreadCount=4 into the pair workThreadCount=4.
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("设置服务器端连接池属性， \r\n" + "-TbossThreadCount=1 主线程池大小，对于rio才有效。如没有大量的连接不停接入退出，1个即可，默认为1\r\n"
				+ "-TworkThreadCount=4 工作线程池大小，服务器默认为cpu数 x 2，客户端默认为1");
		Option thread = OptionBuilder.create("T");
		options.addOption(thread);

		OptionBuilder.withArgName("property=value");
		OptionBuilder.hasArgs(2);
		OptionBuilder.withValueSeparator();
		OptionBuilder.withDescription("设置服务器相关属性,格式为：-Pproperty=value 如心跳间隔：-PheartbeatInterval=1000");
		Option p = OptionBuilder.create("P");
		options.addOption(p);

		return options;
	}

}
