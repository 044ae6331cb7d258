package cj.lns.chip.sns.neuron.tools;

import cj.lns.chip.sns.neuron.INeuron;
import cj.studio.ecm.IServiceSetter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

/**
 * A typed console. Its commands are handed to it by invert injection and kept by cmd(). target
 * is what the console manages: for the sub-consoles the container and the indent.
 */
public abstract class Console implements IServiceSetter {
	private Map<String, Command> cmds = new TreeMap<>();

	@Override
	public void setService(String serviceName, Object service) {
		if (service instanceof Command) {
			Command cmd = (Command) service;
			cmds.put(cmd.cmd(), cmd);
		}
	}

	protected abstract String prefix(INeuron neuron, Object... target);

	protected abstract boolean exit(INeuron neuron, String cmd);

	protected void beforDoCommand(Command cmd, CmdLine cl, Object[] target) {
	}

	protected void printMan(INeuron neuron, Object[] target, Map<String, Command> cmds) {
		HelpFormatter formatter = new HelpFormatter();
		PrintWriter pw = new PrintWriter(System.out);
		for (Command cmd : cmds.values()) {
			formatter.printHelp(pw, formatter.getWidth(), cmd.cmd(), cmd.cmdDesc(), cmd.options(),
					formatter.getLeftPadding(), formatter.getDescPadding(), "");
		}
		pw.flush();
	}

	/**
	 * Reads typed lines until exit says so or the input ends. A parse error or a thrown error is
	 * printed and the console goes on.
	 */
	public void monitor(INeuron neuron, Object... target) throws IOException {
		BufferedReader reader = ConsoleEditor.newReader();
		String indent = target.length > 1 ? (String) target[1] : "  ";
		while (true) {
			System.out.print(prefix(neuron, target));
			String text = reader.readLine();
			if (text == null) {
				return;
			}
			String[] args = text.trim().split("\\s+");
			String word = args[0];
			if (word.isEmpty()) {
				continue;
			}
			if ("man".equals(word)) {
				printMan(neuron, target, cmds);
				continue;
			}
			if (exit(neuron, word)) {
				return;
			}
			Command cmd = cmds.get(word);
			if (cmd == null) {
				System.out.println(String.format("%s不认识的命令：%s，请用man查看", indent, word));
				continue;
			}
			try {
				CommandLine line = new GnuParser().parse(cmd.options(), Arrays.copyOfRange(args, 1, args.length));
				CmdLine cl = new CmdLine(line);
				cl.prop("neuron", neuron);
				cl.prop("indent", indent);
				beforDoCommand(cmd, cl, target);
				cmd.doCommand(cl);
			} catch (ParseException e) {
				System.out.println(String.format("%s参数错误：%s", indent, e.getMessage()));
			} catch (Throwable e) {
				System.out.println(String.format("%s错误：%s", indent, e));
			}
		}
	}
}
