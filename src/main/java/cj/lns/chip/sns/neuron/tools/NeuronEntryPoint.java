/*
 * Starts the neuron and keeps the process alive only while the console is monitoring it. main
 * calls load on the injected neuron, then blocks in console.monitor until the console loop
 * returns. It then prints an exit notice, pauses, and terminates the JVM. setMain and setHomeDir
 * pass their values straight to the same neuron instance.
 */
package cj.lns.chip.sns.neuron.tools;

import cj.lns.chip.sns.neuron.INeuron;
import cj.studio.ecm.IAssembly;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceRef;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Logger;

@CjService(name = "neuronEntryPoint", isExoteric = true)
public class NeuronEntryPoint {
	Logger logger = Logger.getLogger(NeuronEntryPoint.class);

	@CjServiceRef(refByName = "neuronConsole")
	NeuronConsole console;
	@CjServiceRef(refByName = "neuron")
	INeuron neuron;

	public void main(CommandLine line) throws IOException, InterruptedException {
		neuron.load();
		console.monitor(neuron);
		System.out.println("正在退出...");
		try {
			// A three-second pause gives the user time to read the exiting message before the
			// process ends.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			return;
		} finally {
			// Because this is in finally, System.exit(0) runs whether the sleep completes or is
			// interrupted, so the return in the catch still ends the process with status 0.
			System.exit(0);
		}
	}

	public void setMain(IAssembly main) {
		neuron.setMain(main);
	}

	public void setHomeDir(String homeDir) {
		neuron.setHomeDir(homeDir);
	}
}
