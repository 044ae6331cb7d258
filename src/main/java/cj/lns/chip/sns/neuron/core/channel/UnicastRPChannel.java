/*
 * Binds one select id to a single remote client chosen from a cluster, then forwards frames to it
 * and carries its replies back to the device pin. loadBalance asks the cluster for a destination
 * and calls build. build either reuses a live client from the shared map or creates a client for
 * the destination's protocol and connects it; ConnectCallback then wires the graph's input pin and
 * downstream sinks. flowToDestination pushes frames into that input pin. close runs closeRemotes,
 * closeDevice and dispose in that order, and a client close event goes through RioClientCloseEvent
 * so other channels sharing the same client are closed too.
 */
package cj.lns.chip.sns.neuron.core.channel;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.lns.chip.sns.neuron.IChannelListener;
import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IRPChannel;
import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.NeuronConstrants;
import cj.lns.chip.sns.neuron.core.Destination;
import cj.lns.chip.sns.neuron.core.RPChannelException;
import cj.studio.ecm.CJSystem;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.ICablePin;
import cj.studio.ecm.graph.IPin;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.net.IClient;
import cj.studio.ecm.net.IConnectCallback;
import cj.studio.ecm.net.IRioClientCloseEvent;
import cj.studio.ecm.net.IRioClientCloseEventable;
import cj.studio.ecm.net.graph.INetGraph;
import cj.studio.ecm.net.nio.BaseClientNIO;
import cj.studio.ecm.net.nio.netty.local.LocalClient;
import cj.studio.ecm.net.rio.http.JdkHttpClient;
import cj.studio.ecm.net.rio.local.NswitchClientSwitch;
import cj.studio.ecm.net.rio.tcp.TcpCjNetClient;
import cj.studio.ecm.net.rio.udt.UdtCjNetClient;

import io.netty.util.internal.ConcurrentSet;

import java.util.Map;
import java.util.Set;

public class UnicastRPChannel implements IRPChannel, IDynamicDestnationBuilder {
	String owner;
	String selectid;
	String message;
	IPin outDevice;
	IClient client;
	Destination destination;
	private IPin outDestination;
	private IChannelListener channelListener;
	/**
	 * Counts build attempts in the current load-balance round; starts at 1 and is set to 0 when
	 * the public loadBalance finishes without throwing, so a later round starts from 0.
	 */
	int tryTimes = 1;
	private Map<String, String> props;
	private boolean handshaked;
	private IChannelMountPlugin plugin;
	private ICluster cluster;
	private IRPChannelContainer container;
	private IBLAlgorithm bLAlgorithm;
	private String desc;
	String outputType;// toDevice/toApp/none
	/**
	 * Maps client name to a client that channels with shareable destinations reuse; nulled by
	 * dispose.
	 */
	private Map<String, IClient> shared;
	/**
	 * Set once this channel is bound to a shared client; makes flowToDestination tag frames with
	 * remote-device.
	 */
	private boolean containsShareDest;
	private String chkey;// RPChannel的唯一辨识
	private boolean isDisposed;

	public UnicastRPChannel(String netname, String selectid, IPin output, String outputType,
			Map<String, String> props, Map<String, IClient> shared) {
		this.owner = netname;
		this.selectid = selectid;
		this.outDevice = output;
		this.props = props;
		this.outputType = outputType;
		this.shared = shared;

		// For netname "n1", selectid "s1" and select-simple "tcp" this gives "n1#s1$tcp", or
		// "n1#s1$" without that prop; it prefixes the sink names this channel plugs into a
		// possibly shared downstream pin, so it unplugs only its own.
		chkey = String.format("%s#%s$%s", netname, selectid,
				props.containsKey("select-simple") ? props.get("select-simple") : "");
	}

	@Override
	public IPin output() {
		return outDevice;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public Object getActivedDestinations() {
		return destination;
	}

	@Override
	public boolean isHandshaked() {
		return handshaked;
	}

	@Override
	public void setHandshaked(boolean handshaked) {
		this.handshaked = handshaked;
	}

	@Override
	public Destination getValidDestination(String key) {
		return cluster.getValidDest(key);
	}

	@Override
	public String[] enumValidDestination() {
		return cluster.enumValidDestination();
	}

	@Override
	public boolean hasValidDestination(String key) {
		return cluster.hasValidDest(key);
	}

	@Override
	public Map<String, String> getProps() {
		return props;
	}

	@Override
	public void setChannelListener(IChannelListener channelListener) {
		this.channelListener = channelListener;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getSelectName() {
		return owner;
	}

	@Override
	public String getSelectId() {
		return selectid;
	}

	@Override
	public void mount(IChannelMountPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public IBLAlgorithm getbLAlgorithm() {
		return bLAlgorithm;
	}

	@Override
	public boolean containsShareDest() {
		return containsShareDest;
	}

	@Override
	public void loadBalance(Frame frame, Circuit circuit, ICluster cluster, IBLAlgorithm bla,
			IRPChannelContainer container) throws CircuitException {
		this.cluster = cluster;
		this.container = container;
		this.bLAlgorithm = bla;
		// Math.abs of the select id hash, so for a given cluster state the same select id asks for
		// the same destination.
		int factor = Math.abs(selectid.hashCode());
		loadBalance(frame, circuit, factor, bla, container);
		tryTimes = 0;
		// The listener hears of the channel only after a destination was built.
		if (channelListener != null) {
			channelListener.onAddChannel(this);
		}
	}

	protected void loadBalance(Frame frame, Circuit circuit, int factor, IBLAlgorithm bla,
			IRPChannelContainer container) throws CircuitException {
		// Each retry raises factor by 1, so the cluster is asked with a different factor after a
		// failure.
		Destination dest = cluster.getDestination(frame, circuit, factor, bla);
		// No destination at all: the channel removes itself from the container, closes, and throws
		// 701.
		if (dest == null) {
			String clusterName = cluster.getName();
			container.removeRPChannel(owner, selectid);
			close();
			// 如果balance中的去向不存在，说明出路由时没有检查去向是否存在，应直接返回。
			throw new CircuitException(NeuronConstrants.STATUS_701,
					String.format("未选中远程目标在群簇：%s", clusterName));
		}
		// A failed build invalidates its destination in the cluster, so the failures before this
		// level are added back: each level sees the count of valid destinations at the start.
		int validDestCount = cluster.getValidDestinationCount() + tryTimes - 1;
		try {
			build(dest);
		} catch (RPChannelException e) {
			// Example on a new channel with 3 valid destinations: level one counts 3+1-1=3, fails,
			// 1<3 so tryTimes=2; level two counts 2+2-1=3, fails, tryTimes=3; level three counts
			// 1+3-1=3, fails, 3>=3, so 705 is thrown after three attempts.
			if (tryTimes >= validDestCount) {
				message = String.format("已尽力轮询群簇(%s)中的远程目标，未发现可用连接。", cluster.getName());
				if (channelListener != null) {
					try {
						channelListener.onPollingEndError(cluster.getName(), selectid, dest,
								String.format("%s %s", NeuronConstrants.STATUS_705, message));
					} catch (Exception e1) {
					}
				}
				// Copied before close, because dispose resets message to "".
				String error = message;
				container.removeRPChannel(owner, selectid);
				close();
				throw new CircuitException(NeuronConstrants.STATUS_705, error);
			}
			tryTimes++;
			factor++;
			loadBalance(frame, circuit, factor, bla, container);
		}
	}

	@Override
	public void buildAddDestination(Destination dest) throws RPChannelException {
		// Unicast channels always refuse adding destinations.
		throw new RPChannelException("505", "单播信道不支持动态建立远程目标。");
	}

	@Override
	public void build(Destination destination) throws RPChannelException {
		String clientName = destination.getName();
		/*
		 * 共享客户端的支持，目标是减少客户端连接ecm的数量
		 */
		if (destination.isUseShared() && client == null && shared.containsKey(clientName)) {
			// 已存在c
			IClient c = shared.get(clientName);
			// A shared client whose status is "stoped" is dropped from the map, and the code falls
			// through to create a new client; reuse happens only while this channel has no client
			// yet.
			if ("stoped".equals(c.status())) {
				// 如果c已经被关闭则移除shared中c的引用并重新建立连接
				shared.remove(clientName);
			} else {
				// Reuse skips connecting: this channel plugs its own downstream sinks into the
				// shared graph, takes its input pin and registers "owner$@#@$selectid" in the
				// graph's reference set so a later close can find it.
				client = c;
				plugDownSink(c, c.buildNetGraph());
				INetGraph ng = c.buildNetGraph();
				outDestination = ng.netInput();
				@SuppressWarnings("unchecked")
				Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
				refrences.add(String.format("%s$@#@$%s", owner, selectid));// 增加引用者
				containsShareDest = true;
				this.destination = destination;
				return;
			}
		}
		// 不支持共享
		message = "";
		// Local variable; the client field is set only after connect succeeds.
		IClient client = null;
		switch (destination.getProtocol()) {
		case "rio-udt":
			client = new UdtCjNetClient();
			break;
		case "rio-tcp":
			client = new TcpCjNetClient();
			break;
		case "rio-http":
			client = new JdkHttpClient();
			break;
		case "http":
			// A plain "http" destination is rewritten to "rio-http" on the destination itself.
			destination.setProtocol("rio-http");
			client = new JdkHttpClient();
			break;
		case "n-switch":
			client = new NswitchClientSwitch();
			break;
		case "local":
			client = new LocalClient();// 如果是本地连接则应是隧道模式
			break;
		default:
			// An unknown protocol throws RuntimeException, not RPChannelException, so loadBalance
			// does not try another destination.
			throw new RuntimeException("暂不支持协议：" + destination.getProtocol());
		}
		Map<String, String> props = destination.getProps();
		// 先从上级群簇设置属性到相应的客户端
		// Cluster properties are applied first. The defaults below fill only keys the cluster did
		// not set.
		for (Map.Entry<String, String> en : props.entrySet()) {
			client.setProperty(en.getKey(), en.getValue());
		}
		client.setProperty("clientName", clientName);
		// 再设置默认值
		if (client instanceof BaseClientNIO) {
			// Defaults for NIO clients apply only when the cluster props lack these keys.
			if (!props.containsKey("bossThreadCount")) {
				client.setProperty("bossThreadCount", "1");
			}
			if (!props.containsKey("workThreadCount")) {
				client.setProperty("workThreadCount", "0");
			}
		}
		try {
			// The ConnectCallback is how buildClient gets the client's graph.
			client.connect(destination.getInetHost(), destination.getPort(), new ConnectCallback());
			if (client instanceof IRioClientCloseEventable) {
				IRioClientCloseEventable handler = (IRioClientCloseEventable) client;
				handler.onEvent(new RioClientCloseEvent());
			}
		} catch (Exception e) {
			// Failure path: close the half-built client, tell the listener, and invalidate the
			// destination in the cluster, which lowers the valid count loadBalance reads on the
			// next level.
			message = e.getMessage();
			client.close();
			if (channelListener != null) {
				try {
					channelListener.onPollingError(cluster.getName(), selectid, destination, e.getMessage());
				} catch (Exception e1) {
				}
			}
			cluster.invalidDestination(destination.getName(), e.getMessage());
			throw new RPChannelException("691", e);
		}
		this.client = client;
		this.destination = destination;
		// The first channel to connect a shareable client marks it with share=true, creates the
		// reference set if absent, and publishes the client in the shared map for later build
		// calls.
		if (destination.isUseShared()) {// 让client重用
			client.setProperty("share", "true");
			INetGraph ng = client.buildNetGraph();
			Object o = ng.options("refrence.rpchannel");
			if (null == o) {
				o = new ConcurrentSet<String>();
				ng.options("refrence.rpchannel", o);
			}
			@SuppressWarnings("unchecked")
			Set<String> refrences = (Set<String>) o;
			refrences.add(String.format("%s$@#@$%s", owner, selectid));// 增加引用者
			shared.put(clientName, client);
			containsShareDest = true;
		}
	}

	@Override
	public IPin getDeviceOut() {
		return outDevice;
	}

	@Override
	public void flowToDestination(Frame frame, Circuit circuit) throws CircuitException {
		// Until a graph is built, outDestination is null and frames are not sent.
		if (outDestination != null) {
			if (containsShareDest) {// 从共享ecm返回的数据包需由原rpchannel找到分离器
				// Replies from a shared client carry chkey so they can be routed back to this
				// channel's sinks.
				frame.head("remote-device", chkey);
			}
			// Without a plugin an ICablePin gets flowRandomSelect and any other pin a plain flow;
			// with a plugin, plugin.broadcast does the delivery.
			if (plugin == null) {
				if (outDestination instanceof ICablePin) {
					((ICablePin) outDestination).flowRandomSelect(frame, circuit);
				} else {
					outDestination.flow(frame, circuit);
				}
			} else {
				plugin.broadcast(frame, circuit, outDestination, this);
			}
		}
	}

	@Override
	public String getClusterName() {
		return cluster.getName();
	}

	@Override
	public String id() {
		return selectid;
	}

	@Override
	public String[] enumDestDevice() {
		// These device queries ignore their argument and report on the single client.
		return new String[] { client.netName() };
	}

	@Override
	public String destDeviceName(String device) {
		return client.netName();
	}

	@Override
	public String destDeviceStatus(String device) {
		return client.status();
	}

	@Override
	public int destDeviceHash(String name) {
		return client.hashCode();
	}

	@Override
	public String destDeviceWorkThreadCount(String device) {
		return client.getProperty("workThreadCount");
	}

	@Override
	public String destDeviceBossThreadCount(String device) {
		return client.getProperty("bossThreadCount");
	}

	@Override
	public String destDeviceHost(String device) {
		return client.getHost();
	}

	@Override
	public String destDevicePort(String device) {
		return client.getPort();
	}

	@Override
	public String destDeviceSimple(String device) {
		return client.simple();
	}

	/**
	 * Called from ConnectCallback once the client's graph exists; the plugin's upstream sink, if
	 * any, is plugged last on the input pin.
	 */
	private void buildClient(IClient client, INetGraph g) {
		plugDownSink(client, g);
		outDestination = g.netInput();
		if (plugin != null) {
			ISink plugUpstreamSink = plugin.newUpstreamSink();
			if (plugUpstreamSink != null) {
				outDestination.plugLast("plugUpstreamSink", plugUpstreamSink);
			}
		}
	}

	/**
	 * 增加下行数据处理组件
	 * 
	 * @param client
	 * @param g
	 */
	private void plugDownSink(IClient client, INetGraph g) {
		// rio-http clients get no downstream sinks, and unplugDownSink skips them the same way.
		if ("rio-http".equals(client.simple())) {// http客户端没有下行链路
			return;
		}
		// isRioNet is true for rio-tcp, rio-udt and n-switch and is passed to the sinks as an
		// option.
		boolean isRioNet = false;
		String simple = client.simple();
		switch (simple) {
		case "rio-tcp":
		case "rio-udt":
		case "n-switch":
			isRioNet = true;
			break;
		}
		IPin downstream = g.netOutput();
		// 增加智能管理下行链路
		if (plugin != null) {
			ISink plugDownstreamSink = plugin.newDownstreamSink();
			if (plugDownstreamSink != null) {
				downstream.plugLast(String.format("%s_plugDownstreamSink", chkey), plugDownstreamSink)
						.option("channel", this).option("client.netName", client.netName())
						.option("client.isRioNet", isRioNet);
			}
		}
		// 增加默认的下行链路，将远程设备的数据带回本地
		ISink toOutputSink = null;
		// outputType picks the return sink: toDevice, or toApp/none; any other value throws
		// EcmException.
		if ("toDevice".equals(outputType)) {
			toOutputSink = new ToDeviceUnicastSink();
		} else if ("toApp".equals(outputType) || "none".equals(outputType)) {
			toOutputSink = new ToAppUnicastSink();
		} else {
			throw new EcmException(String.format("不支持的回馈端子类型:%s", outputType));
		}
		// The chkey-prefixed name matches the one unplugDownSink removes.
		downstream.plugLast(String.format("%s_ToDeviceSink", chkey), toOutputSink)
				.option("client.netName", client.netName())
				.option("channel", this)
				.option("client.isRioNet", isRioNet);
	}

	private void unplugDownSink(IClient client, INetGraph g) {
		if ("rio-http".equals(client.simple())) {// http客户端没有下行链路
			return;
		}
		IPin downstream = g.netOutput();
		if (plugin != null) {
			if (!downstream.isDisposed()) {
				downstream.unPlug(String.format("%s_plugDownstreamSink", chkey));
			}
		}
		if (!downstream.isDisposed()) {
			downstream.unPlug(String.format("%s_ToDeviceSink", chkey));
		}
	}

	/**
	 * Runs when a client closes: when it is shared, every other channel registered on it is closed
	 * through closeRemote, and the client is dropped from the shared map.
	 */
	private synchronized void checkShareClientWhenClose(IClient client) {
		if (!"true".equals(client.getProperty("share"))) {
			return;
		}
		String clientname = client.netName();
		INetGraph ng = client.buildNetGraph();
		@SuppressWarnings("unchecked")
		Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
		String separator = "$@#@$";
		// Loops over a copy, because closeRemote on the other channels removes their keys from
		// this set during the loop.
		String[] refrencesArr = refrences.toArray(new String[] {});
		for (String key : refrencesArr) {
			int pos = key.indexOf(separator);
			String selectname = key.substring(0, pos);
			// "n1$@#@$s1" splits into selectname "n1" and selectid "s1".
			String selectid = key.substring(pos + separator.length(), key.length());
			// 旧的key这里也可以不解析
			IRPChannel ch = container.getRPChannel(selectname, selectid);
			// This channel is skipped; the close event handles it right after through
			// closeRemote(client, false).
			if (ch != null && ch.containsShareDest() && !this.equals(ch)) {
				// UnicastRPChannel也可以懒惰关闭
				ch.closeRemote(clientname);
			}
		}
		// A channel disposed before its shared client closes no longer holds the shared map.
		if (shared != null) {
			shared.remove(clientname);
		}
	}

	/**
	 * Without a reference set the client is closed at once; otherwise only this channel's sinks
	 * and key are removed, and the client stays open for the others.
	 */
	private synchronized void unbindSharedClient(IClient client) {
		INetGraph ng = client.buildNetGraph();
		@SuppressWarnings("unchecked")
		Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
		if (refrences == null) {// 如果找不到可共享的客户端，则立即关闭
			client.close();
			return;
		}
		unplugDownSink(client, ng);
		String thekey = String.format("%s$@#@$%s", owner, selectid);
		refrences.remove(thekey);
	}

	@Override
	public void close() {
		// Remotes are released first while client and container are still set; dispose then nulls
		// most references.
		closeRemotes();
		closeDevice();
		dispose();
	}

	@Override
	public boolean isDisposed() {
		return isDisposed;
	}

	/**
	 * Sets isDisposed, which makes closeDevice and closeRemote return early; client and container
	 * are left set.
	 */
	private void dispose() {
		outDevice = null;
		channelListener = null;
		outDestination = null;
		cluster = null;
		bLAlgorithm = null;
		shared = null;
		message = "";
		isDisposed = true;
	}

	/**
	 * 关闭设备端的会话自关闭
	 */
	public void closeDevice() {
		try {
			closeDevice("单播信道主动关闭设备");
		} catch (CircuitException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a disconnect frame with status 704 toward the device side.
	 */
	protected synchronized void closeDevice(String message) throws CircuitException {
		if (isDisposed) {
			return;
		}
		Frame frame = new Frame("disconnect / NET/1.1");
		Circuit circuit = new Circuit("net/1.1 200 ok");
		circuit.attribute("net-action", "disconnect");
		frame.head("status", NeuronConstrants.STATUS_704);
		frame.head("message", message);
		// An ICablePin flows addressed by selectid; other pins get select-id as a circuit
		// attribute and route it themselves.
		if (outDevice instanceof ICablePin) {
			ICablePin out = (ICablePin) outDevice;
			out.flow(selectid, frame, circuit);
		} else {
			// 对于非ICablePin，select-id设进circuit的attr中。
			circuit.attribute("select-id", selectid);
			// 如果是其它类型端子，则只要调用其flow方法，由其自已处理各个客户端
			if (outDevice != null)
				outDevice.flow(frame, circuit);
		}
	}

	@Override
	public void closeRemotes() {
		// 尚未建立远程连接时无需关闭
		if (client == null) {
			return;
		}
		// A client already "stoped" needs no closing.
		if ("stoped".equals(client.status())) {
			return;
		}
		if ("true".equals(client.getProperty("share"))) {
			// 如果共享需要检查是否还有其它，由client负责
			unbindSharedClient(client);
		} else {
			client.close();
		}
	}

	@Override
	public boolean closeRemote(String clientName) {
		// clientName is ignored; the channel's own client is closed.
		return closeRemote(client, true);
	}

	/**
	 * isCloseIt is false from the close event, since the client is already closing. Unlike
	 * closeRemotes, this also removes the channel from the container and disposes it; it returns
	 * false only when already disposed.
	 */
	protected synchronized boolean closeRemote(IClient client, boolean isCloseIt) {
		if (isDisposed) {
			return false;
		}
		if (!"stoped".equals(client.status())) {
			try {
				if ("true".equals(client.getProperty("share"))) {// 传递过来的client不必判断
					// 如果共享需要检查是否还有其它，由client负责
					unbindSharedClient(client);
				} else {// 如果非共享需区分情况。
					if (isCloseIt) {
						client.close();
					}
				}
			} catch (Exception e) {
				CJSystem.current().environment().logging().error(this.getClass(),
						String.format("尝试关闭远程目标出错，原因：%s", e.getMessage()));
				e.printStackTrace();
			}
		}
		// 大多数情况下，单播信道是一对一的远程目标。
		// 所以这里删除单播信道不需要判断剩下欲共享的目标。
		container.removeRPChannel(getSelectName(), getSelectId());
		closeDevice();
		dispose();
		return true;
	}

	class RioClientCloseEvent implements IRioClientCloseEvent {

		@Override
		public void onClosing(IClient client) {
			// Shared cleanup runs first, while this channel is not yet disposed.
			checkShareClientWhenClose(client);
			closeRemote(client, false);
		}

	}

	class ConnectCallback implements IConnectCallback {

		@Override
		public void buildGraph(Object owner, INetGraph ng) {
			// The owner passed to the callback is the connecting client.
			IClient client = (IClient) owner;
			buildClient(client, ng);
		}

	}
}
