// Stand-in of the cj.ultimate utilities: written from the neuron's calls.
package cj.ultimate.security;

import java.util.Base64;

public class Base64Utils {
	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}
}
