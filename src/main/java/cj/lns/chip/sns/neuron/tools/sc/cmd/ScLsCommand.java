/*
 * Handles the "ls" command: it prints each server held by the console's container, with net name,
 * host, port, protocol and status, then its remaining properties. With -cs it first lists every
 * cluster selector that ClusterExpressFactory supports, along with its help text. The server
 * listing follows whether or not -cs is given. All output is indented by the console's current
 * indent property.
 */
package cj.lns.chip.sns.neuron.tools.sc.cmd;

import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.core.selector.ClusterExpressFactory;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.sc.ScConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;
import cj.studio.ecm.net.IServer;
import cj.ultimate.util.StringUtil;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "scLsCommand")
public class ScLsCommand extends Command {
	/**
	 * Injected by name; the container comes from the console through getContainer.
	 */
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "scConsole")
	ScConsole scconsole;

	public ScLsCommand() {
	}

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IServerContainer container = scconsole.getContainer();
		String indent = cl.propString("indent");

		CommandLine line = cl.line();
		if (line.hasOption("cs")) {
			String[] arr = ClusterExpressFactory.supports();
			System.out.println("------------群簇选择器－－－－－－－－－");
			System.out.println();
			for (String s : arr) {
				System.out.println(String.format("%s\t名称：%s", indent, s));
				// printHelp fills this buffer for selector s, and the buffer is then printed on
				// one indented line.
				StringBuffer sb = new StringBuffer();
				System.out.println(String.format("%s\t用法：", indent));
				ClusterExpressFactory.printHelp(s, sb);
				System.out.println(String.format("%s\t%s", indent, sb));

				System.out.println();
			}
		}

		System.out.println();
		System.out.println("------------服务器信息－－－－－－－－－");

		Collection<IServer> servers = container.getServers();
		for (IServer s : servers) {
			System.out.println(String.format("%s\t服务名:%s", indent, s.netName()));
			String host = s.getINetHost();
			// An empty host is only printed as localhost; the server's own value is not changed.
			if (StringUtil.isEmpty(host)) {
				host = "localhost";
			}
			System.out.println(String.format("%s\t地址:%s", indent, host));
			System.out.println(String.format("%s\t端口:%s", indent, s.getPort()));
			System.out.println(String.format("%s\t协议:%s", indent, s.simple()));
			System.out.println(String.format("%s\t状态:%s", indent, s.getProperty("status")));

			System.out.println(String.format("%s\t属性:", indent));
			String[] arr = s.enumProp();
			for (String p : arr) {
				// These keys are left out of the property listing; the fixed lines above already
				// show port, host, name, protocol and status.
				if ("port".equals(p) || "inetHost".equals(p) || "serverName".equals(p) || "protocol".equals(p)
						|| "status".equals(p)) {
					continue;
				}
				System.out.println(String.format("%s\t\t%s:%s", indent, p, s.getProperty(p)));
				// When a cluster selector name is set but the server's net graph output has no
				// "connectMoniter", the selector is reported as invalid, with a cause line under
				// it.
				if ("cluster.selector.name".equals(p) && !s.buildNetGraph().netOutput().contains("connectMoniter")) {
					System.out.println(String.format("%s\t\tcluster.selector.valid:false", indent));
					System.out.println(String.format("%s\t\tcluster.selector.cause:失效。该选择器已被应用替代", indent));
				}
			}
			System.out.println();
			System.out.println(String.format("%s\t------------------------", indent));
		}

	}

	@Override
	public String cmdDesc() {
		return "查看服务器，如：ls -cs";
	}

	@Override
	public String cmd() {
		return "ls";
	}

	@Override
	public Options options() {
		Options options = new Options();
		Option cs = new Option("cs", "clusterSelector", false, "仅查看服务器的簇选择器");
		options.addOption(cs);

		return options;
	}

}
