package cj.lns.chip.sns.neuron;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The neuron as a user starts it: the launcher in its own JVM on a home folder, lines typed on its
 * standard input, what it prints read back.
 */
public class NeuronProcess implements AutoCloseable {
	private final Process process;
	private final Writer in;
	private final StringBuffer out = new StringBuffer();
	private int mark;
	private static final String PROMPT_END = "\u001b[0;32m";

	public NeuronProcess(File home) throws IOException {
		process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "cj.studio.ecm.Launcher", home.getPath()).redirectErrorStream(true)
				.start();
		in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (InputStream s = process.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = s.read(b)) > 0;) {
					out.append(new String(b, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public static File newHome() throws IOException {
		return Files.createTempDirectory("neuron-home").toFile();
	}

	/**
	 * Types the lines and returns what the neuron printed after them, once text has shown and the
	 * neuron waits at a prompt.
	 */
	public String type(String text, String... lines) throws IOException, InterruptedException {
		mark = out.length();
		for (String line : lines) {
			in.write(line + "\n");
		}
		in.flush();
		return await(text, true);
	}

	/** Waits up to 20 seconds for text after the last typed lines, and returns that output. */
	public String waitFor(String text) throws InterruptedException {
		return await(text, false);
	}

	private String await(String text, boolean atPrompt) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		int seen = -1;
		while (out.indexOf(text, mark) < 0 || atPrompt && (!out.toString().endsWith(PROMPT_END) || seen != out.length())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no '" + text + "' in:\n" + out.substring(mark));
			}
			seen = out.length();
			Thread.sleep(atPrompt ? 150 : 20);
		}
		return out.substring(mark);
	}

	public String output() {
		return out.toString();
	}

	/** Types bye and returns the exit code. */
	public int bye() throws IOException, InterruptedException {
		mark = out.length();
		in.write("bye\n");
		in.flush();
		return exitValue();
	}

	/** Waits up to 20 seconds for the neuron to end, and returns its exit code. */
	public int exitValue() throws InterruptedException {
		process.waitFor(20, TimeUnit.SECONDS);
		return process.exitValue();
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}
}
