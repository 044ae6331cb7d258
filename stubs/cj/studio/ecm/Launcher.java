// Stand-in of the ECM runtime: the host's part of the start (see ../shared/STANDIN.md).
package cj.studio.ecm;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

/**
 * Loads the neuron's own assembly, takes its service neuronEntryPoint, and hands it the home
 * folder (the first argument), the assembly and the command line.
 */
public class Launcher {
	public static void main(String[] args) {
		try {
			start(args);
		} catch (Throwable e) {
			// A refused start would leave the servers already started keeping the process alive
			// without a word: the cause is printed and the process ends.
			(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
			System.exit(1);
		}
	}

	private static void start(String[] args) throws Exception {
		CommandLine line = new DefaultParser().parse(new Options(), args);
		File home = new File(line.getArgs().length > 0 ? line.getArgs()[0] : ".").getAbsoluteFile();
		Assembly main = (Assembly) Assembly
				.loadAssembly(new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		main.setJssRoot(new File(home, "jss"));
		main.start();
		Object entry = main.workbin().part("neuronEntryPoint");
		entry.getClass().getMethod("setHomeDir", String.class).invoke(entry, home.getPath());
		entry.getClass().getMethod("setMain", IAssembly.class).invoke(entry, main);
		entry.getClass().getMethod("main", CommandLine.class).invoke(entry, line);
	}
}
