// Stand-in of the cj.ultimate utilities: written from the neuron's calls.
package cj.ultimate.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
