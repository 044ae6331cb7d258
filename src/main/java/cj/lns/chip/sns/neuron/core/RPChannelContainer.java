/*
 * Keeps remote-peer channels in two levels: each net name maps to a NetChannelMap, which holds
 * channels by id. reset must run before any other method, because the map is created only there.
 * createRPChannel chooses unicast or multicast from the cluster's channel type, registers the
 * channel and hands it the listener. removeRPChannel notifies the listener and unregisters the
 * channel without closing it, while close and kill close the channels themselves. Both levels are
 * plain HashMaps with no synchronization.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IChannelListener;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.IRPChannel;
import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.RPChannelType;
import cj.lns.chip.sns.neuron.core.channel.MulticastRPChannel;
import cj.lns.chip.sns.neuron.core.channel.UnicastRPChannel;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.graph.IPin;
import cj.ultimate.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Registered under the service name "rPChannelContainer".
 */
@CjService(name = "rPChannelContainer")
public class RPChannelContainer implements IRPChannelContainer {

	Map<String, NetChannelMap> map;
	/**
	 * May be null; it is handed to each channel when the channel is created, so channels created
	 * before setListener keep the earlier value.
	 */
	private IChannelListener channelListener;

	public RPChannelContainer() {

	}

	@Override
	public void reset(INeuron neuron) {

		map = new HashMap<>();
	}

	@Override
	public void close() {
		// Closes every channel in every net, then clears both levels; the listener's
		// onRemoveChannel is not called.
		String[] keys = map.keySet().toArray(new String[0]);
		for (String key : keys) {
			NetChannelMap netmap = map.get(key);
			String[] keys2 = netmap.channels.keySet().toArray(new String[0]);
			for (String key2 : keys2) {
				IRPChannel ch = netmap.channels.get(key2);
				ch.close();
			}
			netmap.channels.clear();
		}
		map.clear();
	}

	@Override
	public String[] enumNetName() {
		// removeRPChannel never drops a net entry, so this can include nets that have no channels
		// left.
		return map.keySet().toArray(new String[0]);
	}

	@Override
	public IRPChannel[] channels(String netName) {
		NetChannelMap ncm = map.get(netName);
		if (ncm == null) {
			// An unknown net gives an empty array, not null.
			return new IRPChannel[0];
		}
		return ncm.channels.values().toArray(new IRPChannel[0]);
	}

	@Override
	public IRPChannel createRPChannel(ICluster cluster, String owner, String id, IPin output, String outputType,
			Map<String, String> props) {
		if (StringUtil.isEmpty(outputType)) {
			throw new EcmException(String.format("信道回馈端子类型不能为空:%s", outputType));
		}
		RPChannelType type = cluster.getChannelType();
		if (type == null) {
			// A cluster with no channel type gets a unicast channel.
			type = RPChannelType.unicast;// 默认单播
		}
		// A net entry is created on its first channel.
		NetChannelMap ncm = map.get(owner);
		if (ncm == null) {
			ncm = new NetChannelMap();
			map.put(owner, ncm);
		}
		IRPChannel ch = null;
		switch (type) {
		case unicast:
			ch = new UnicastRPChannel(owner, id, output, outputType, props, cluster.getShared());
			break;
		case multicast:
			ch = new MulticastRPChannel(owner, id, output, outputType, props, cluster.getShared());
			break;
		default:
			break;
		}
		// Reusing an id under the same owner replaces the earlier channel in the map without
		// closing it.
		ncm.channels.put(id, ch);
		ch.setChannelListener(channelListener);
		return ch;
	}

	@Override
	public void removeRPChannel(String selectName, String selectId) {
		NetChannelMap ncm = map.get(selectName);
		if (ncm == null) {
			return;
		}
		// An unknown net or id does nothing; exceptions from the listener are swallowed so that
		// removal still happens.
		if (ncm.channels.containsKey(selectId)) {
			IRPChannel ch = ncm.channels.get(selectId);
			if (channelListener != null) {
				try {
					channelListener.onRemoveChannel(ch);
				} catch (Exception e) {
				}
			}
			ncm.channels.remove(selectId);
		}
	}

	@Override
	public IRPChannel getRPChannel(String selectName, String selectId) {
		NetChannelMap ncm = map.get(selectName);
		if (ncm == null) {
			return null;
		}
		return ncm.channels.get(selectId);
	}

	class NetChannelMap {
		Map<String, IRPChannel> channels = new HashMap<>();
	}

	@Override
	public void setListener(IChannelListener channelListener) {
		this.channelListener = channelListener;

	}

	@Override
	public boolean containsChannel(String selectName, String selectId) {
		if (!map.containsKey(selectName)) {
			return false;
		}
		NetChannelMap ncm = map.get(selectName);
		return ncm.channels.containsKey(selectId);
	}

	/**
	 * channelId is "all" or a channel id, and a non-empty netName limits the search to that net.
	 * Matches are removed, then closed; a net left empty is dropped. The listener is not notified.
	 */
	@Override
	public void kill(String channelId, String netName) {
		boolean isall = "all".equals(channelId);
		if (!StringUtil.isEmpty(netName)) {
			// An unknown non-empty netName throws; an empty netName scans every net below instead.
			if (!map.containsKey(netName)) {
				throw new EcmException("指定的net不存在：" + netName);
			}
			NetChannelMap ncm = map.get(netName);
			Map<String, IRPChannel> cm = ncm.channels;
			IRPChannel[] chs = cm.values().toArray(new IRPChannel[0]);
			for (IRPChannel ch : chs) {
				if (isall || channelId.equals(ch.id())) {
					cm.remove(ch.getSelectId());
					if(cm.isEmpty()) {
						map.remove(netName);
					}
					ch.close();
				}
			}
			return;
		}
		// For example, kill("all", "") closes every channel and drops every net emptied on the
		// way.
		String[] netNames = map.keySet().toArray(new String[0]);
		for (String net : netNames) {
			NetChannelMap ncm = map.get(net);
			if (ncm == null) {
				continue;
			}
			Map<String, IRPChannel> cm = ncm.channels;
			IRPChannel[] chs = cm.values().toArray(new IRPChannel[0]);
			for (IRPChannel ch : chs) {
				if (isall || channelId.equals(ch.id())) {
					cm.remove(ch.getSelectId());
					if(cm.isEmpty()) {
						map.remove(net);
					}
					ch.close();
				}
			}
		}
	}
}
