/*
 * Starts, stops and looks up network servers by name, each started from a protocol, host and
 * property map. Each server may carry an IClusterSelector, set from a selector name and an
 * expression string. Sinks can be plugged into, reloaded on or unplugged from a server.
 */
package cj.lns.chip.sns.neuron;

import cj.studio.ecm.net.IServer;
import cj.ultimate.IClosable;

import java.util.Collection;
import java.util.Map;

public interface IServerContainer extends IClosable {

	void load(INeuron neuron);

	Collection<IServer> getServers();

	void start(String name, String protocol, String host, Map<String, String> props);

	boolean contains(String name);

	void stop(String server);

	boolean hasClusterSelector(String server);

	IClusterSelector getClusterSelector(String server);

	String getClusterSelectorName(String server);

	/**
	 * Every selector method here is keyed by the server's name, not by an IServer instance.
	 */
	void setClusterSelector(String server, String name, String express);

	String getClusterSelectorExpress(String server);

	void emptyClusterSelector(String server);

	IServer getServer(String server);

	/**
	 * Sinks are keyed by pin type (input or output) and name. Plugging and unplugging take a save
	 * flag, reloading none.
	 */
	void plugSinkToServer(IServer server, String pinType, String sinkName, boolean isSave);
	void reloadSinkToServer(IServer server, String pinType, String sinkName);

	void unplugSinkToServer(IServer server, String pinType, String sinkName, boolean isSave);



}
