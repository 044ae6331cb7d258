package cj.lns.chip.sns.neuron.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A started server as conf/servers.json keeps it, so that load starts it again.
 */
public class ServerInfo {
	String inetHost;
	String port;
	String protocol;
	Map<String, String> props;

	public ServerInfo() {
		props = new HashMap<>();
	}

	public String getProtocol() {
		return protocol;
	}

	public Map<String, String> getProps() {
		return props;
	}
}
