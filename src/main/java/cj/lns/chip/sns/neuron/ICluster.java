/*
 * A named group of destinations split into valid and invalid sets. It carries an alias, usage,
 * accept and match strings, a channel type, and a mount plugin given by name plus its expression.
 * Destinations are added as objects but addressed afterwards by device name. getShared exposes a
 * map of IClient values keyed by string.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.Destination;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.net.IClient;

import java.util.Collection;
import java.util.Map;

public interface ICluster {
	Collection<Destination> getValidDestinations();

	void setAlgorithm(String algorithmName);

	String getAlgorithm();

	void setUsage(String usage);

	String getUsage();

	void setAlias(String alias);

	String getAlias();

	void setName(String name);

	String getName();

	void addDestination(Destination dest);

	void removeDestination(String devName);

	boolean containsDestination(String devName);

	Collection<Destination> getInvalidDestinations();

	void invalidDestination(String devName,String remark);

	void validDestination(String devName);

	String getAccept();

	String getMatch();

	void setAccept(String accept);

	void setMatch(String match);

	ICluster copy();

	/**
	 * Takes the balancing algorithm as an instance, while setAlgorithm stores only a name.
	 * IClusterContainer.getAlgorithm turns such a name into an IBLAlgorithm.
	 */
	Destination getDestination(Frame frame, Circuit circuit, int factor, IBLAlgorithm algorithm);

	int getValidDestinationCount();

	String getPlugin();

	void setPlugin(String pluginName);

	RPChannelType getChannelType();

	void setChannelType(RPChannelType type);

	String getPluginExpress();

	void setPluginExpress(String express);

	Destination getValidDest(String name);

	boolean hasValidDest(String name);

	String[] enumValidDestination();

	Map<String, IClient> getShared();

}
