// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio.netty.http;

import cj.studio.ecm.frame.Frame;

public class CookieHelper {
	/** The CJTOKEN value of the Cookie head, or null. */
	public static String cjtoken(Frame frame) {
		return find(frame.head("Cookie"));
	}

	/** The CJTOKEN value of the Set-Cookie head, or null. */
	public static String cjtokenSet(Frame frame) {
		return find(frame.head("Set-Cookie"));
	}

	private static String find(String cookies) {
		if (cookies == null) {
			return null;
		}
		for (String pair : cookies.split(";")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2 && "CJTOKEN".equals(kv[0].trim())) {
				return kv[1].trim();
			}
		}
		return null;
	}
}
