package cj.lns.chip.sns.neuron;

import cj.studio.ecm.net.IServer;
import cj.ultimate.IClosable;

import java.util.Collection;
import java.util.Map;

public interface IServerContainer extends IClosable {

	void load(INeuron neuron);

	Collection<IServer> getServers();

	void start(String name, String protocol, String serverChannel, Map<String, String> params);

	boolean contains(String name);

	void stop(String server);

	boolean hasClusterSelector(String server);

	IClusterSelector getClusterSelector(String server);

	String getClusterSelectorName(String server);

	void setClusterSelector(String server, String name, String express);

	String getClusterSelectorExpress(String server);

	void emptyClusterSelector(String server);

	IServer getServer(String server);

	/**
	 * Sinks are keyed by selector type and name. Plugging takes a sharing flag, unplugging a
	 * removal flag, and reloading neither.
	 */
	void plugSinkToServer(IServer server, String triggerSelectorsType, String sinkName, boolean canSharingObejct);
	void reloadSinkToServer(IServer server, String triggerSelectorsType, String sinkName);

	void unplugSinkToServer(IServer server, String triggerSelectorsType, String sinkName, boolean okRemove);



}
