/*
 * Keeps one remote destination of a cluster as mutable fields behind getters and setters. The
 * constructor starts props as an empty HashMap, so getProps can be written into at once until
 * setProps swaps in another map.
 */
package cj.lns.chip.sns.neuron.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A remote destination of a cluster, saved with the cluster in conf/clusters.json. cause holds why
 * it was invalidated.
 */
public class Destination {
	String name;
	String inetHost;
	String port;
	String protocol;
	boolean useShared;
	/**
	 * cause is read through getCause and has no setter, so it can only be written directly by code
	 * in this package.
	 */
	String cause;
	Map<String, String> props;

	public Destination() {
		props = new HashMap<>();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInetHost() {
		return inetHost;
	}

	public void setInetHost(String inetHost) {
		this.inetHost = inetHost;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public boolean isUseShared() {
		return useShared;
	}

	public void setUseShared(boolean useShared) {
		this.useShared = useShared;
	}

	public String getCause() {
		return cause;
	}

	public Map<String, String> getProps() {
		return props;
	}

	public void setProps(Map<String, String> props) {
		this.props = props;
	}
}
