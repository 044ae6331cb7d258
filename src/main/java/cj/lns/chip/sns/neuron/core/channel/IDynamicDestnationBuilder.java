/*
 * Contract for a channel that adds destinations at run time and exposes its id, cluster name,
 * balancing algorithm, and its active and valid destinations.
 */
package cj.lns.chip.sns.neuron.core.channel;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.lns.chip.sns.neuron.core.Destination;
import cj.lns.chip.sns.neuron.core.RPChannelException;

public interface IDynamicDestnationBuilder {
	Object id();

	Object getClusterName();

	void buildAddDestination(Destination d) throws RPChannelException;

	IBLAlgorithm getbLAlgorithm();

	/**
	 * 枚举所有激活的目标,map<key,destination>
	 * 
	 * @return
	 */
	Object getActivedDestinations();

	/**
	 * 获取有效的目标
	 * 
	 * @param key
	 * @return
	 */
	Destination getValidDestination(String key);

	boolean hasValidDestination(String key);

	String[] enumValidDestination();

}
