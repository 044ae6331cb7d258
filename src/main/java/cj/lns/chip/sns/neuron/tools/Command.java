package cj.lns.chip.sns.neuron.tools;

import java.io.IOException;

import org.apache.commons.cli.Options;

/**
 * A console command: cmd() is the word typed, options() what it parses. Commands are handed to
 * their console by invert injection.
 */
public abstract class Command {

	public abstract void doCommand(CmdLine cl) throws IOException;

	public abstract String cmdDesc();

	public abstract String cmd();

	public abstract Options options();
}
