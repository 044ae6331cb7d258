package cj.lns.chip.sns.neuron.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Standard input is read through one shared reader, so the console and the editors take their
 * lines in turn, piped input included.
 */
public class ConsoleEditor {
	private static BufferedReader reader;

	public static synchronized BufferedReader newReader() {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		}
		return reader;
	}

	/**
	 * Reads lines until an empty line or the end of input, and appends them to sb joined by
	 * separator.
	 */
	public static void readConsole(String indent, String separator, BufferedReader reader, StringBuffer sb)
			throws IOException {
		System.out.println(String.format("%s输入表达式，以空行结束：", indent));
		String line;
		while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(line);
		}
	}
}
