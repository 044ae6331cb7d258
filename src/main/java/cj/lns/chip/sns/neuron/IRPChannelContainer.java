package cj.lns.chip.sns.neuron;

import cj.studio.ecm.graph.IPin;
import cj.ultimate.IClosable;

import java.util.Map;

/**
 * close is redeclared without a throws clause. Lookup, contains and kill take nodeName, while
 * channels and removeRPChannel take netName.
 */
public interface IRPChannelContainer extends IClosable {

	void reset(INeuron neuron);

	void close();

	IRPChannel createRPChannel(ICluster cluster, String netName, String id, IPin input, String desc,
			Map<String, String> props);

	IRPChannel getRPChannel(String nodeName, String channelId);

	String[] enumNetName();

	IRPChannel[] channels(String netName);

	void setListener(IChannelListener channelListener);

	boolean containsChannel(String nodeName, String channelId);

	void kill(String nodeName, String channelId);

	void removeRPChannel(String netName, String channelId);

}
