/*
 * Prints every channel in the channel container, grouped by net name. With -t it also installs a
 * listener that prints channel additions, removals and polling errors as they happen. Each net
 * gets a header with its name and channel count, then a column line, then one block per channel
 * from printChannel. The listener stays on the container after the command returns; the q command
 * replaces it with null.
 */
package cj.lns.chip.sns.neuron.tools.rp.cmd;

import cj.lns.chip.sns.neuron.IChannelListener;
import cj.lns.chip.sns.neuron.IRPChannel;
import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.core.Destination;
import cj.lns.chip.sns.neuron.core.channel.MulticastRPChannel;
import cj.lns.chip.sns.neuron.tools.CmdLine;
import cj.lns.chip.sns.neuron.tools.Command;
import cj.lns.chip.sns.neuron.tools.rp.RpConsole;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceInvertInjection;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

@CjService(name = "rpLsCommand")
public class RpLsCommand extends Command {
	@CjServiceInvertInjection
	@CjServiceRef(refByName = "rpConsole")
	RpConsole rpconsole;

	@Override
	public void doCommand(CmdLine cl) throws IOException {
		IRPChannelContainer container = rpconsole.getContainer();
		String indent = cl.propString("indent");
		CommandLine line = cl.line();

		// Nets are visited in the order enumNetName returns them; a net with no channels still
		// prints its header and column line.
		String[] netNames = container.enumNetName();
		for (String name : netNames) {
			IRPChannel[] chs = container.channels(name);
			System.out.println(String.format("%s%s	%s---------------------------------------------------", indent,
					name, chs.length));
			System.out.print(String.format("%s	信道号		信道类型		群簇名		是否包含共享目标		错误", indent));
			System.out.println();
			for (IRPChannel ch : chs) {
				printChannel(indent, ch);
				System.out.println();
			}
		}

		// The listener captures this call's indent, so live lines keep the indentation of the ls
		// that started monitoring.
		if (line.hasOption("t")) {
			container.setListener(new IChannelListener() {

				@Override
				public void onAddChannel(IRPChannel ch) {
					// Event lines are tagged A for added and R for removed channels, each followed
					// by printChannel's block; polling errors below are tagged P.
					System.out.print("A");
					printChannel(indent, ch);
					System.out.println();
				}

				@Override
				public void onRemoveChannel(IRPChannel ch) {
					System.out.print("R");
					printChannel(indent, ch);
					System.out.println();
				}

				@Override
				public void onPollingError(String clusterName, String selectId, Destination d, String err) {
					System.out.print("P");
					System.out.print(String.format("%s%s%s	%s	%s	%s	%s	%s	%s	%s", indent, selectId, indent,
							clusterName, d.getName(), d.getProtocol(), d.getInetHost(), d.getPort(), "polling", err));
					System.out.println();
				}

				@Override
				public void onPollingEndError(String clusterName, String selectId, Destination d, String err) {
					System.out.print("P");
					System.out.print(String.format("%s%s%s	%s	%s	%s", indent, selectId, indent, clusterName,
							"polling-end", err));
					System.out.println();
				}
			});
		}
	}

	/**
	 * Writes one channel as a row with id, type, cluster, shared-target flag and message. Its
	 * properties follow as key=value pairs, each ending in a comma, then a table of destination
	 * devices.
	 */
	private void printChannel(String indent, IRPChannel ch) {
		String type = "unicast";
		// Only MulticastRPChannel instances are labelled multicast; every other channel type shows
		// as unicast.
		if (ch instanceof MulticastRPChannel) {
			type = "multicast";
		}
		System.out.print(String.format("%s	%s%s	%s	%s	%s	%s", indent, ch.id(), indent, type, ch.getClusterName(),
				ch.containsShareDest() ? "有共享目标" : "无共享目标", ch.getMessage() == null ? "" : ch.getMessage()));

		String[] keys = ch.getProps().keySet().toArray(new String[0]);
		System.out.print(String.format("\r\n%s		属性 ->	", indent));
		for (String key : keys) {
			System.out.print(String.format("%s=%s,", key, ch.getProps().get(key)));
		}
		String[] arr = ch.enumDestDevice();
		System.out.println(String.format(
				"\r\n%s			目标名		协议		主机		端口		状态		主线程		工作线程		目标实例",
				indent));
		// pos numbers devices from 0 in enumDestDevice order, e.g. two devices give rows 0 and 1;
		// the device key itself is not printed.
		int pos = 0;
		for (String name : arr) {
			System.out.println(String.format("%s		%s	%s	%s	%s	%s	%s	%s	%s	%s", indent, pos,
					ch.destDeviceName(name), ch.destDeviceSimple(name), ch.destDeviceHost(name),
					ch.destDevicePort(name), ch.destDeviceStatus(name), ch.destDeviceBossThreadCount(name),
					ch.destDeviceWorkThreadCount(name), ch.destDeviceHash(name)));
			pos++;
		}
	}

	@Override
	public String cmdDesc() {
		return "查看信道进程，即时监控用：ls -t";
	}

	@Override
	public String cmd() {
		return "ls";
	}

	@Override
	public Options options() {
		Options options = new Options();

		Option t = new Option("t", "time", false, "监控信道的运行。");
		options.addOption(t);
		return options;
	}

}
