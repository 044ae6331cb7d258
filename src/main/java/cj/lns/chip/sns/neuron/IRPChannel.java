/*
 * A reverse-proxy channel built toward a Destination. It passes frames on through
 * flowToDestination, or spreads a request with loadBalance, which receives the cluster, algorithm
 * and channel container. It reports to an IChannelListener, can mount an IChannelMountPlugin and
 * tracks a handshake flag. It closes either whole or per remote device.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.Destination;
import cj.lns.chip.sns.neuron.core.RPChannelException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.IPin;
import cj.ultimate.IClosable;

import java.util.Map;

public interface IRPChannel extends IClosable {
	String KEY_REMOTE_DEVICE = "remote-device";

	void build(Destination dev) throws RPChannelException;

	void flowToDestination(Frame frame, Circuit circuit) throws CircuitException;

	String getSelectId();

	Object getClusterName();

	Object id();

	void setChannelListener(IChannelListener l);

	void close();

	boolean closeRemote(String deviceName);

	void closeRemotes();

	String getSelectName();

	String getMessage();

	void loadBalance(Frame rpRequest, Circuit circuit, ICluster cluster, IBLAlgorithm bl,
			IRPChannelContainer rpChannelContainer) throws CircuitException;

	void mount(IChannelMountPlugin plugin);

	boolean isHandshaked();

	void setHandshaked(boolean handshaked);

	/**
	 * Returns device names. Each destDevice method takes one such name and reports a property as a
	 * string, except destDeviceHash, which returns an int.
	 */
	String[] enumDestDevice();

	String destDeviceName(String device);

	String destDeviceStatus(String device);

	String destDeviceHost(String device);

	String destDevicePort(String device);

	String destDeviceSimple(String device);

	String getDesc();

	void setDesc(String desc);

	IPin output();

	Map<String, String> getProps();

	String destDeviceWorkThreadCount(String device);

	String destDeviceBossThreadCount(String device);

	int destDeviceHash(String device);

	IPin getDeviceOut();

	boolean containsShareDest();

	boolean isDisposed();

}
