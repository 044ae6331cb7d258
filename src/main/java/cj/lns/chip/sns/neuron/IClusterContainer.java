/*
 * Holds a neuron's clusters by name, also findable by net name or by protocol, and the
 * load-balancing algorithms they can name. Destinations can be added, removed, validated or
 * invalidated through the container by cluster name. Plugins are set per cluster with or without
 * an expression. update receives both the old and the new cluster.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.Destination;
import cj.ultimate.IClosable;

import java.util.Collection;

public interface IClusterContainer extends IClosable {

	void load(INeuron neuron);

	void close();

	Collection<ICluster> getClustes();

	boolean contains(String clusterName);

	void add(ICluster cluster);

	void remove(String clusterName);

	String[] enumAlgorithms();

	ICluster getCluster(String clusterName);

	ICluster getClusterByNetName(String netName);

	ICluster getClusterByProtocol(String protocol);

	void addDestination(String clusterName, Destination dest);

	void removeDestination(String clusterName, String devName);

	IBLAlgorithm getAlgorithm(String algorithmName);

	void invalidDestination(String clusterName, String devName);

	void validDestination(String clusterName, String devName);

	boolean containsClusterByProtocol(String protocolName);

	boolean containsClusterByNetName(String netName);

	void update(ICluster old, ICluster cluster);

	void setPlugin(String clusterName, String pluginName);

	void setPlugin(String clusterName, String pluginName, String express);

	void emptyPlugin(String clusterName);

}
