/*
 * Routes each incoming frame to a remote-peer channel in the neuron's channel container, keyed by
 * the circuit attributes "select-name" and "select-id". NET/1.1 frames are control commands:
 * "connect" builds a channel for a cluster found by net name or else by protocol simple name,
 * "handshake" checks the cjtoken against the reception keystore, and "disconnect" removes and
 * closes the channel. Other frames reuse an existing channel, or get one through the server's
 * cluster selector and then the direct cluster lookup. If no channel can be made, the circuit gets
 * an error status. When the keystore demands a handshake, a channel that has not completed one is
 * refused before forwarding.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IClusterSelector;
import cj.lns.chip.sns.neuron.IKeystore;
import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.IRPChannel;
import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.NeuronConstrants;
import cj.studio.ecm.CJSystem;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.IPin;
import cj.studio.ecm.graph.IPlug;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.graph.ISinkCreateBy;
import cj.studio.ecm.logging.ILogging;
import cj.studio.ecm.net.web.HttpFrame;
import cj.ultimate.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as both the sink factory and the sink itself.
 */
public class ConnectMoniter implements ISinkCreateBy {
	INeuron neuron;
	ILogging log;

	public ConnectMoniter(INeuron neuron) {
		this.neuron = neuron;
		log = CJSystem.current().environment().logging();
	}

	@Override
	public ISink newSink(String sinkName, IPin owner) {
		// Each sink gets its own instance, but all share one neuron and therefore one channel
		// container.
		return new ConnectMoniter(neuron);
	}

	@Override
	public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
		IRPChannelContainer container = neuron.getrPChannelContainer();
		// select-name is the net-level key and select-id the channel key within that net;
		// select-simple is a protocol simple name used only as the fallback cluster lookup.
		String selectName = (String) circuit.attribute("select-name");
		String selectId = (String) circuit.attribute("select-id");
		String selectSimple = (String) circuit.attribute("select-simple");
		if ("NET/1.1".equals(frame.protocol())) {
			String cmd = frame.command();
			if ("connect".equals(cmd)) {
				IClusterContainer cc = neuron.getClusterContainer();
				ICluster c = null;
				// A net-name match wins over a protocol match; the protocol lookup runs only if no
				// cluster is registered under selectName.
				if (cc.containsClusterByNetName(selectName)) {
					c = cc.getClusterByNetName(selectName);
				}
				if (c == null && cc.containsClusterByProtocol(selectSimple)) {// 找是否有匹配协议
					c = cc.getClusterByProtocol(selectSimple);
				}
				if (c == null) {
					// With no matching cluster, connect is ignored: no channel is created and no
					// status is set on the circuit.
					return;
				}
				IPin output = plug.branch("output");
				String am = c.getAlgorithm();
				IBLAlgorithm bla = cc.getAlgorithm(am);
				String clientaddr = (String) circuit.attribute("remote-address");
				Map<String, String> props = new HashMap<>();
				// is-prior is "true" for channels found by direct cluster lookup; the selector
				// path below sets "false".
				props.put("is-prior", "true");
				props.put("remote-address", clientaddr);
				props.put("create-by", "cm.cluster");
				props.put("select-simple", (String) circuit.attribute("select-simple"));// 选择简单名另行存入
				// The channel is registered in the container before load balancing, so any later
				// failure must unregister it again.
				IRPChannel ch = container.createRPChannel(c, selectName, selectId, output, "toDevice", props);

				try {
					// Load balancing runs first; then the plugin named by the cluster is mounted,
					// but only if the plugin container has it.
					ch.loadBalance(frame, circuit, c, bla, container);
					IMountPlugContainer pc = neuron.getPlugContainer();
					IChannelMountPlugin cmp = pc.getPlugin(c.getPlugin());
					if (cmp != null) {
						ch.mount(cmp);
					}
				} catch (Exception e) {
					// Cleanup unregisters, then closes; errors during cleanup are swallowed so
					// that the original failure is the one logged. No status is set on the circuit
					// here.
					try {
						container.removeRPChannel(selectName, selectId);
						ch.close();
					} catch (Exception e1) {
					}
					log.error(this.getClass(), e);
				}

			} else if ("handshake".equals(cmd)) {
				// A handshake for a channel that already exists is ignored, so it is never checked
				// again.
				if (container.containsChannel(selectName, selectId)) {// 已存在的信道不处理
					return;
				}
				IKeystore keystore = neuron.getReceptionKeystore();
				// If the keystore does not demand a handshake, the frame is accepted without a
				// check; a failed check throws a CircuitException out of flow.
				if (keystore.demandHandshake()) {
					handshake(keystore, frame.parameter("cjtoken"));
				}
			} else if ("disconnect".equals(cmd)) {
				// Disconnecting an unknown channel does nothing.
				IRPChannel ch = container.getRPChannel(selectName, selectId);
				if (ch != null) {
					container.removeRPChannel(selectName, selectId);
					ch.close();
				}
			}
			// Every NET/1.1 frame, including unknown commands, stops here, so control frames never
			// reach a channel's destination.
			return;// 此处略过其它帧
		}
		// Data path: the channel lookup tries an existing channel first, then the server's cluster
		// selector for this net name, then a direct cluster lookup.
		IRPChannel ch = container.getRPChannel(selectName, selectId);
		if (ch == null) {
			IServerContainer sc = neuron.getServerContainer();
			if (sc.hasClusterSelector(selectName)) {
				IClusterSelector selector = sc.getClusterSelector(selectName);
				IClusterContainer cc = neuron.getClusterContainer();
				// The selector may return null, which falls through to the direct lookup below.
				ICluster c = selector.select(frame, circuit, cc);
				if (c != null) {
					IPin output = plug.branch("output");
					String am = c.getAlgorithm();
					IBLAlgorithm bla = cc.getAlgorithm(am);
					String clientaddr = (String) circuit.attribute("remote-address");
					Map<String, String> props = new HashMap<>();
					props.put("is-prior", "false");
					props.put("remote-address", clientaddr);
					props.put("create-by", "cm.cluster");
					props.put("select-simple", (String) circuit.attribute("select-simple"));// 选择简单名另行存入
					ch = container.createRPChannel(c, selectName, selectId, output, "toDevice", props);
					try {
						ch.loadBalance(frame, circuit, c, bla, container);
						IMountPlugContainer pc = neuron.getPlugContainer();
						IChannelMountPlugin cmp = pc.getPlugin(c.getPlugin());
						if (cmp != null) {
							ch.mount(cmp);
						}

					} catch (Exception e) {
						// A failure on the selector path ends the flow with net-action disconnect
						// and status 700; it does not fall back to the direct lookup.
						circuit.attribute("net-action", "disconnect");
						circuit.status(NeuronConstrants.STATUS_700);
						circuit.message(e.getMessage());
						try {
							container.removeRPChannel(selectName, selectId);
							ch.close();
						} catch (Exception e1) {
						}
						log.error(this.getClass(), String.format("%s %s", circuit.status(), circuit.message()));
						return;
					}
				}
			}
			// Reached when there is no selector for this net name or the selector chose no
			// cluster.
			if (ch == null) {// 按网络名或协议简单名查找集群
				IClusterContainer cc = neuron.getClusterContainer();
				ICluster c = null;
				if (cc.containsClusterByNetName(selectName)) {
					c = cc.getClusterByNetName(selectName);
				}
				if (c == null && cc.containsClusterByProtocol(selectSimple)) {
					c = cc.getClusterByProtocol(selectSimple);
				}
				if (c != null) {
					IPin output = plug.branch("output");
					String am = c.getAlgorithm();
					IBLAlgorithm bla = cc.getAlgorithm(am);
					String clientaddr = (String) circuit.attribute("remote-address");
					Map<String, String> props = new HashMap<>();
					props.put("is-prior", "true");
					props.put("remote-address", clientaddr);
					props.put("create-by", "cm.cluster");
					props.put("select-simple", (String) circuit.attribute("select-simple"));// 选择简单名另行存入
					ch = container.createRPChannel(c, selectName, selectId, output, "toDevice", props);
					try {
						ch.loadBalance(frame, circuit, c, bla, container);
						IMountPlugContainer pc = neuron.getPlugContainer();
						IChannelMountPlugin cmp = pc.getPlugin(c.getPlugin());
						if (cmp != null) {
							ch.mount(cmp);
						}
					} catch (Exception e) {
						try {
							container.removeRPChannel(selectName, selectId);
							ch.close();
						} catch (Exception e1) {
						}
						log.error(this.getClass(), e);
						// Resetting ch sends a failed creation to the rejection below instead of
						// forwarding through a closed channel.
						ch = null;
					}

				}

			}
			if (ch == null) {// 还是不存在，则打回
				String error = "";
				// HTTP frames get status 505 and no net-action; any other frame also gets
				// net-action disconnect and status 700.
				if (frame instanceof HttpFrame) {
					circuit.status("505");
					error = String.format("%s-505 服务器%s上没有服务信道%s", this.getClass(), selectName, selectId);
					circuit.message(error);
					return;
				}
				error = String.format("%s-远程信道%s(%s)不存在，或已关闭", this.getClass(), selectName, selectId);

				circuit.attribute("net-action", "disconnect");
				circuit.status(NeuronConstrants.STATUS_700);
				circuit.message(error);
				return;
			}
		}
		IKeystore keystore = neuron.getReceptionKeystore();
		// The check runs on every data frame, so an existing but unhandshaked channel is refused
		// with 706 and a disconnect each time.
		if (keystore.demandHandshake() && !ch.isHandshaked()) {
			circuit.attribute("net-action", "disconnect");
			circuit.status(NeuronConstrants.STATUS_706);
			circuit.message("没有认证，信道关闭。请发送握手请求，格式：handshake /?cjtoken=xxx net/1.1");
			return;
		}
		ch.flowToDestination(frame, circuit);
	}

	/**
	 * A null or empty token fails with status 702 before the keystore is consulted; otherwise
	 * checkSecurity decides whether the token is accepted.
	 */
	private void handshake(IKeystore keystore, String cjtoken) throws CircuitException {
		if (StringUtil.isEmpty(cjtoken)) {
			throw new CircuitException(NeuronConstrants.STATUS_702, "侦缺少：cjtoken参数");
		}
		keystore.checkSecurity(cjtoken);
	}
}
