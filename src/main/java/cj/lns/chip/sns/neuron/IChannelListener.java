/*
 * Callbacks for channels being added or removed and for polling errors, each error carrying
 * cluster name, select id, valid destination and message.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.Destination;

public interface IChannelListener {

	void onAddChannel(IRPChannel channel);

	void onRemoveChannel(IRPChannel channel);

	void onPollingError(String clusterName, String selectId, Destination validDest, String message);

	void onPollingEndError(String clusterName, String selectId, Destination validDest, String message);

}
