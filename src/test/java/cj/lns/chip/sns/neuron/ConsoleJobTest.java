package cj.lns.chip.sns.neuron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ConsoleJobTest {

	@Test
	public void startShowsPromptAndByeExits() throws Exception {
		File home = NeuronProcess.newHome();
		try (NeuronProcess n = new NeuronProcess(home)) {
			n.waitFor("neuron >");
			assertTrue(new File(home, "conf/global.ini").exists());
			assertTrue(new File(home, "plugins").isDirectory());
			assertEquals(0, n.bye());
		}
	}
}
