package cj.lns.chip.sns.neuron.tools;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

/**
 * The parsed line of a command, with the props its console gives it: neuron and indent.
 */
public class CmdLine {
	private CommandLine line;
	private Map<String, Object> props;

	public CmdLine(CommandLine line) {
		this.line = line;
		props = new HashMap<>();
	}

	public CommandLine line() {
		return line;
	}

	public Object prop(String key) {
		return props.get(key);
	}

	public void prop(String key, Object value) {
		props.put(key, value);
	}

	public String propString(String key) {
		return (String) props.get(key);
	}
}
