// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.frame;

import cj.studio.ecm.EcmException;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A frame: "command url protocol", heads, parameters from the url's query, and content. Its text
 * form, on the wire and as frame/bin content, is the head line, one "name: value" line a head, an
 * empty line, then the content.
 */
public class Frame {
	private String command;
	private String url;
	private String protocol;
	private final Map<String, String> heads = new LinkedHashMap<>();
	private final Map<String, String> parameters = new LinkedHashMap<>();
	private Content content = new Content();

	public Frame(String headline) {
		String[] arr = headline.trim().split(" +");
		if (arr.length < 3) {
			throw new EcmException("侦头格式应为：command url protocol，而不是：" + headline);
		}
		command = arr[0];
		url(arr[1]);
		protocol = arr[2].toUpperCase();
	}

	/** The reverse of toBytes. */
	public Frame(byte[] bytes) {
		this(new String(bytes, 0, lineEnd(bytes, 0), StandardCharsets.UTF_8));
		int pos = lineEnd(bytes, 0) + 2;
		while (pos < bytes.length) {
			int end = lineEnd(bytes, pos);
			String line = new String(bytes, pos, end - pos, StandardCharsets.UTF_8);
			pos = end + 2;
			if (line.isEmpty()) {
				break;
			}
			int colon = line.indexOf(':');
			heads.put(line.substring(0, colon), line.substring(colon + 1).trim());
		}
		if (pos < bytes.length) {
			content.writeBytes(Arrays.copyOfRange(bytes, pos, bytes.length));
		}
	}

	private static int lineEnd(byte[] b, int from) {
		for (int i = from; i + 1 < b.length; i++) {
			if (b[i] == '\r' && b[i + 1] == '\n') {
				return i;
			}
		}
		return b.length;
	}

	public String command() {
		return command;
	}

	public String protocol() {
		return protocol;
	}

	public String url() {
		return url;
	}

	public void url(String url) {
		this.url = url;
		parameters.clear();
		int q = url.indexOf('?');
		if (q < 0) {
			return;
		}
		for (String pair : url.substring(q + 1).split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			parameters.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** The first segment of the url's path: "app" for /app/index.html?x=1. */
	public String rootName() {
		String path = url.split("\\?")[0];
		for (String seg : path.split("/")) {
			if (!seg.isEmpty()) {
				return seg;
			}
		}
		return "";
	}

	public String head(String name) {
		return heads.get(name);
	}

	public void head(String name, String value) {
		heads.put(name, value);
	}

	public boolean containsHead(String name) {
		return heads.containsKey(name);
	}

	public void removeHead(String name) {
		heads.remove(name);
	}

	public String[] enumHeadName() {
		return heads.keySet().toArray(new String[0]);
	}

	public String parameter(String name) {
		return parameters.get(name);
	}

	public boolean containsParameter(String name) {
		return parameters.containsKey(name);
	}

	public Content content() {
		return content;
	}

	public Frame copy() {
		Frame f = new Frame(toBytes());
		return f;
	}

	public void dispose() {
		heads.clear();
		parameters.clear();
		content = new Content();
	}

	public byte[] toBytes() {
		StringBuilder sb = new StringBuilder();
		sb.append(command).append(' ').append(url).append(' ').append(protocol).append("\r\n");
		for (Map.Entry<String, String> en : heads.entrySet()) {
			sb.append(en.getKey()).append(": ").append(en.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		out.write(head, 0, head.length);
		byte[] body = content.readFully();
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	@Override
	public String toString() {
		return new String(toBytes(), StandardCharsets.UTF_8);
	}
}
