package cj.lns.chip.sns.neuron;

import cj.studio.ecm.graph.IPin;
import cj.ultimate.IClosable;

import java.util.Map;

/**
 * close is redeclared without a throws clause. Channels are keyed by net name, then by channel id.
 */
public interface IRPChannelContainer extends IClosable {

	void reset(INeuron neuron);

	void close();

	IRPChannel createRPChannel(ICluster cluster, String netName, String id, IPin output, String outputType,
			Map<String, String> props);

	IRPChannel getRPChannel(String netName, String channelId);

	String[] enumNetName();

	IRPChannel[] channels(String netName);

	void setListener(IChannelListener channelListener);

	boolean containsChannel(String netName, String channelId);

	void kill(String channelId, String netName);

	void removeRPChannel(String netName, String channelId);

}
