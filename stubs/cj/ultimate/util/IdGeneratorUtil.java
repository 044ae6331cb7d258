// Stand-in of the cj.ultimate utilities: written from the neuron's calls.
package cj.ultimate.util;

import java.util.UUID;

public class IdGeneratorUtil {
	public static String generateSessionId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
