/*
 * Sends each incoming frame to the remote clients of one output selection, or hands it to a
 * mounted plugin, and routes replies back through sinks plugged on each client's downstream pin.
 * loadBalance must run first: it stores the cluster, container and algorithm that build, the
 * destination queries and the close paths rely on, then builds a client per valid destination.
 * Clients of shared destinations are published in the shared map with this channel's reference, so
 * other channels reuse the connection; closing then only detaches this channel, while a client
 * that actually closes makes the other referencing channels drop it too. When the last client
 * goes, the channel deregisters, sends a disconnect to its device and disposes.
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
import cj.studio.ecm.logging.ILogging;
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
import cj.ultimate.util.StringUtil;

import io.netty.util.internal.ConcurrentSet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程过程调用之数据输出通道：将到来的帧从一个网管发往多个网管目标。
 * 
 *
 */
@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
public class MulticastRPChannel implements IRPChannel, IDynamicDestnationBuilder {
	/* ************以下是互连器属性区域*********************************/
	/**
	 * 此输出的应用名称。如果此输出的协议为n-switch，受制于此名称
	 */
	String owner;
	/**
	 * 此输出的选择器名称，对于多播简单，特指一个多播的标识名称
	 */
	String selectid;
	/**
	 * 最近一次连接目标出错的消息
	 */
	String message;
	// 输出设备管脚
	IPin outDevice;
	// key=clientName
	// value=client
	Map<String, IClient> clients;
	// Keyed by destination name, while clients is keyed by client net name.
	Map<String, Destination> destinations;

	private IChannelListener channelListener;
	private Map<String, String> props;
	// Only stored and returned; nothing in this class reads it.
	private boolean handshaked;
	ILogging log;
	private IChannelMountPlugin plugin;
	private ICluster cluster;// output pin所在的cluster
	private IRPChannelContainer container;
	private IBLAlgorithm bLAlgorithm;
	private String desc;
	String outputType;

	// Shared across channels; build both reads from and publishes into it, and dispose drops the
	// reference.
	private Map<String, IClient> shared;// n-switch共享给你的客户端包括连接器和选路。
	// Becomes true once any shared client is used, and from then on flowToDestination stamps each
	// frame with remote-device.
	private boolean containsShareDest;// 是否包含共享的目标
	// Example: owner "net1", selectid "s1" and select-simple "x" give "net1#s1$x"; without
	// select-simple it is "net1#s1$". It prefixes this channel's sink names, so on a shared client
	// graph only this channel's sinks are unplugged.
	private String chkey;
	private boolean isDisposed;

	// props must not be null because the constructor reads select-simple from it; cluster,
	// container and algorithm stay unset until loadBalance.
	public MulticastRPChannel(String netname, String selectid, IPin output, String outputType,
			Map<String, String> props, Map<String, IClient> shared) {
		this.owner = netname;
		this.selectid = selectid;
		this.outDevice = output;
		this.props = props;
		this.clients = new ConcurrentHashMap<>();
		this.outputType = outputType;
		this.destinations = new ConcurrentHashMap<>();
		this.log = CJSystem.current().environment().logging();
		this.shared = shared;
		this.chkey = String.format("%s#%s$%s", netname, selectid,
				props.containsKey("select-simple") ? props.get("select-simple") : "");

	}

	@Override
	public IPin output() {
		return outDevice;
	}

	@Override
	public Map<String, String> getProps() {
		return props;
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
		return destinations;
	}

	@Override
	public void flowToDestination(Frame frame, Circuit circuit) throws CircuitException {
		if (containsShareDest) {
			frame.head("remote-device", chkey);
		}
		// A mounted plugin takes over the whole broadcast, and the per-client loop is skipped.
		if (plugin != null) {
			plugin.broadcast(frame, circuit, clients, this);
			return;
		}
		Set<String> set = clients.keySet();
		String error = "";
		for (String clientName : set) {
			IClient client = clients.get(clientName);
			try {
				client.buildNetGraph().netInput().flow(frame, circuit);
			} catch (Exception e) {
				error = String.format("%s 远程目标：%s %s", error, client.netName(), e.getMessage());
				log.error(getClass(), e);
			}
		}
		if (!StringUtil.isEmpty(error))
			throw new CircuitException("505", error);
	}

	@Override
	public IBLAlgorithm getbLAlgorithm() {
		return bLAlgorithm;
	}

	@Override
	public String getSelectId() {
		return selectid;
	}

	@Override
	public String getClusterName() {
		return cluster.getName();
	}

	@Override
	public Object id() {
		return selectid;
	}

	@Override
	public boolean containsShareDest() {
		return this.containsShareDest;
	}

	@Override
	public void setChannelListener(IChannelListener channelListener) {
		this.channelListener = channelListener;
	}

	@Override
	public String getSelectName() {
		return owner;
	}

	@Override
	public String getMessage() {
		return message;
	}

	// The valid destinations are copied into an array, so failed builds that call
	// cluster.invalidDestination do not run against the live collection. A failure is only logged,
	// so one bad destination does not stop the rest, and the listener hears once after all
	// attempts.
	@Override
	public void loadBalance(Frame frame, Circuit circuit, ICluster cluster, IBLAlgorithm bla,
			IRPChannelContainer container) throws CircuitException {
		this.cluster = cluster;
		this.container = container;
		this.bLAlgorithm = bla;
		Destination[] col = cluster.getValidDestinations().toArray(new Destination[0]);
		for (Destination d : col) {
			try {
				build(d);// 其中包括多负载
			} catch (Exception e) {
				log.error(getClass(), e.getMessage());
			}
		}
		if (channelListener != null)
			channelListener.onAddChannel(this);// 更新集群状态
	}

	/**
	 * 构建到目标的连接并将目标加入集群
	 * 
	 * @throws RPChannelException
	 */
	@Override
	public void buildAddDestination(Destination dest) throws RPChannelException {
		// The destination joins the cluster only if build did not throw.
		build(dest);
		cluster.addDestination(dest);
	}

	@Override
	public void build(Destination destination) throws RPChannelException {
		String clientName = destination.getName();
		// A shared client is reused unless its status is "stoped", in which case it is dropped
		// from shared; that case, a missing entry, and a client this channel already holds all
		// fall through to opening a new connection.
		if (destination.isUseShared()) {// 尝试从已有的连接中获得
			if (shared.containsKey(clientName)) {
				IClient c = shared.get(clientName);
				if ("stoped".equals(c.status())) {
					shared.remove(clientName);
				} else {
					if (!clients.containsKey(c.netName())) {
						// The reused graph was built for another channel, so this channel's
						// downstream sinks must be added to it here.
						plugDownSink(c, c.buildNetGraph());// 因为多播选路也是共享，因此这里要动态增加插销
						clients.put(clientName, c);
						INetGraph ng = c.buildNetGraph();

						// 注册此连接被那个cluster引用
						Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
						refrences.add(String.format("%s$@#@$%s", owner, selectid));
						containsShareDest = true;
						destinations.put(destination.getName(), destination);
						return;
					}
				}
			}
		}
		message = "";
		IClient client = null;
		// "http" is rewritten on the destination to "rio-http". An unknown protocol throws a
		// RuntimeException without invalidating the destination or notifying the listener.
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
			destination.setProtocol("rio-http");
			client = new JdkHttpClient();
			break;
		case "n-switch":
			client = new NswitchClientSwitch();
			break;
		case "local":
			client = new LocalClient();
			break;
		default:
			throw new RuntimeException("暂不支持协议：" + destination.getProtocol());
		}
		Map<String, String> props = destination.getProps();
		for (Map.Entry<String, String> en : props.entrySet()) {
			client.setProperty(en.getKey(), en.getValue());
		}
		// Set after the destination props, so it overrides any clientName they carry.
		client.setProperty("clientName", clientName);
		// NIO clients default to one boss thread and zero work threads unless the destination
		// props set them.
		if (client instanceof BaseClientNIO) {
			if (!props.containsKey("bossThreadCount"))
				client.setProperty("bossThreadCount", "1");
			if (!props.containsKey("workThreadCount"))
				client.setProperty("workThreadCount", "0");
		}
		try {
			// ConnectCallback plugs the sinks when the client builds its graph. The close handler
			// is attached only after connect returns, so a failed connect never reaches it.
			client.connect(destination.getInetHost(), destination.getPort(), new ConnectCallback());
			if (client instanceof IRioClientCloseEventable) {
				IRioClientCloseEventable handler = (IRioClientCloseEventable) client;
				handler.onEvent(new RioClientCloseEvent());
			}

		} catch (Exception e) {
			this.message = e.getMessage();
			client.close();
			if (channelListener != null)
				try {
					channelListener.onPollingError(cluster.getName(), selectid, destination, e.getMessage());
				} catch (Exception e1) {
				}
			// 把不可用目标挂起
			cluster.invalidDestination(destination.getName(), e.getMessage());
			throw new RPChannelException("691", e);
		}
		clients.put(client.netName(), client);
		this.destinations.put(destination.getName(), destination);
		if (destination.isUseShared()) {
			// This property is what the close paths check to unbind instead of closing a
			// connection other channels may use.
			client.setProperty("share", "true");
			INetGraph ng = client.buildNetGraph();
			// 注册此连接被那个cluster引用
			Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
			if (refrences == null) {
				refrences = new ConcurrentSet<>();
				ng.options("refrence.rpchannel", refrences);
			}
			refrences.add(String.format("%s$@#@$%s", owner, selectid));
			shared.put(clientName, client);
			containsShareDest = true;
		}
	}

	// Runs from ConnectCallback: downstream sinks first, then the plugin's upstream sink, if any,
	// appended last on the input pin.
	private void buildClient(IClient client, INetGraph g) {
		plugDownSink(client, g);
		IPin upstreamPin = g.netInput();

		if (plugin != null) {
			ISink plugUpstreamSink = plugin.newUpstreamSink();
			if (plugUpstreamSink != null) {
				upstreamPin.plugLast("plugUpstreamSink", plugUpstreamSink);
			}
		}
	}

	// rio-http clients get no downstream sinks. isRioNet is true only for rio-tcp, rio-udt and
	// n-switch. Both sinks are appended last, so the plugin sink precedes the output sink. An
	// outputType other than toDevice, toApp or none throws.
	private void plugDownSink(IClient client, INetGraph g) {
		if ("rio-http".equals(client.simple())) {
			return;
		}
		boolean isRioNet = false;
		switch (client.simple()) {
		case "rio-tcp":
		case "rio-udt":
		case "n-switch":
			isRioNet = true;
			break;
		}

		IPin downstream = g.netOutput();
		if (plugin != null) {
			ISink plugDownstreamSink = plugin.newDownstreamSink();
			if (plugDownstreamSink != null) {
				downstream
						.plugLast(String.format("%s_plugDownstreamSink", chkey),
								plugDownstreamSink)
						.option("channel", this).option("client.netName", client.netName())
						.option("client.isRioNet", isRioNet);
			}
		}

		ISink toOutputSink = null;
		if ("toDevice".equals(outputType)) {
			toOutputSink = new ToDeviceMulticastSink();
		} else if ("toApp".equals(outputType) || "none".equals(outputType)) {
			toOutputSink = new ToAppMulticastSink();
		} else {
			throw new EcmException(String.format("不支持的回馈端子类型:%s", outputType));
		}
		downstream.plugLast(String.format("%s_ToDeviceSink", chkey), toOutputSink)
				.option("client.netName", client.netName()).option("channel", this)
				.option("client.isRioNet", isRioNet);
	}

	// Removes the same chkey-prefixed names plugDownSink used, skipping a pin already disposed.
	private void unplugDownSink(IClient client, INetGraph g) {
		if ("rio-http".equals(client.simple())) {
			return;
		}
		IPin downstream = g.netOutput();
		if (plugin != null && !downstream.isDisposed()) {
			downstream.unPlug(String.format("%s_plugDownstreamSink", chkey));
		}
		if (!downstream.isDisposed())
			downstream.unPlug(String.format("%s_ToDeviceSink", chkey));
	}

	class ConnectCallback implements IConnectCallback {
		@Override
		public void buildGraph(Object owner, INetGraph ng) {
			IClient client = (IClient) owner;
			buildClient(client, ng);
		}

	}

	@Override
	public IPin getDeviceOut() {
		return outDevice;
	}

	@Override
	public void mount(IChannelMountPlugin plugin) {
		// The plugin is kept only if supportsChannel does not throw. Sinks are plugged during
		// build, so a plugin mounted later changes flowToDestination but not sinks already in
		// place.
		try {
			plugin.supportsChannel(this);
			this.plugin = plugin;
		} catch (Exception e) {
			log.error(getClass(), e.getMessage());
		}

	}

	@Override
	public boolean isHandshaked() {
		return handshaked;
	}

	@Override
	public void setHandshaked(boolean handshaked) {
		this.handshaked = handshaked;
	}

	// These lookups go to the cluster set by loadBalance, so they need loadBalance first and fail
	// after dispose.
	@Override
	public Destination getValidDestination(String key) {
		return cluster.getValidDest(key);
	}

	@Override
	public boolean hasValidDestination(String key) {
		return cluster.hasValidDest(key);
	}

	@Override
	public String[] enumValidDestination() {
		return cluster.enumValidDestination();
	}

	// Names are client net names, or the destination's client name for reused shared clients.
	@Override
	public String[] enumDestDevice() {
		return clients.keySet().toArray(new String[0]);
	}

	@Override
	public String destDeviceName(String device) {
		// The destDevice methods expect a name from enumDestDevice; for an unknown name the map
		// returns null and the call throws NullPointerException.
		return clients.get(device).netName();
	}

	@Override
	public String destDeviceStatus(String device) {
		return clients.get(device).status();
	}

	@Override
	public String destDeviceHost(String device) {
		return clients.get(device).getHost();
	}

	@Override
	public String destDevicePort(String device) {
		return clients.get(device).getPort();
	}

	@Override
	public String destDeviceSimple(String device) {
		return clients.get(device).simple();
	}

	@Override
	public int destDeviceHash(String name) {
		return clients.get(name).hashCode();
	}

	@Override
	public String destDeviceWorkThreadCount(String device) {
		return clients.get(device).getProperty("workThreadCount");
	}

	@Override
	public String destDeviceBossThreadCount(String device) {
		return clients.get(device).getProperty("bossThreadCount");
	}

	// Runs when a shared client is closing: every other channel listed in its references that
	// still holds shared destinations is told to drop it, and the client is removed from shared.
	// The container comes from loadBalance.
	private synchronized void checkShareClientWhenClose(IClient client) {
		if (!"true".equals(client.getProperty("share"))) {
			return;
		}
		// 检查所有关联的选路是否包含此目标，如包含，关闭所有选路
		INetGraph ng = client.buildNetGraph();
		String clientname = client.netName();
		Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
		String separator = "$@#@$";
		// Copied first because each ch.closeRemote unbinds and removes that channel's entry from
		// this same set.
		String[] refrencesArr = refrences.toArray(new String[0]);
		for (String key : refrencesArr) {// 闭合自己在引用的所有选路
			int pos = key.indexOf(separator);
			// For "net1$@#@$s1", selectname is "net1" and selectid is "s1".
			String selectname = key.substring(0, pos);
			String selectid = key.substring(pos + separator.length(), key.length());
			IRPChannel ch = container.getRPChannel(selectname, selectid);
			if (ch == null || !ch.containsShareDest() || this.equals(ch))
				continue;
			ch.closeRemote(clientname);
		}
		if (shared != null) {
			shared.remove(clientname);

		}
	}

	// Only this channel lets go: its sinks are unplugged and its reference removed, while the
	// connection stays open for the others. With no reference set, the client is closed outright.
	private synchronized void unbindSharedClient(IClient client) {
		INetGraph ng = client.buildNetGraph();
		Set<String> refrences = (Set<String>) ng.options("refrence.rpchannel");
		if (refrences == null) {
			client.close();
			return;
		}
		unplugDownSink(client, ng);
		String thekey = String.format("%s$@#@$%s", owner, selectid);
		refrences.remove(thekey);
	}

	@Override
	public void close() {
		// dispose comes last because closeDevice returns at once on a disposed channel and needs
		// outDevice.
		closeRemotes();
		closeDevice();
		dispose();
	}

	@Override
	public synchronized void closeRemotes() {
		for (IClient client : clients.values()) {
			if ("stoped".equals(client.status()))
				continue;
			if ("true".equals(client.getProperty("share"))) {
				unbindSharedClient(client);
				continue;
			}
			client.close();
		}
		clients.clear();
		destinations.clear();
	}

	@Override
	public boolean closeRemote(String clientName) {
		if (!this.clients.containsKey(clientName)) {
			return false;
		}
		IClient client = this.clients.get(clientName);
		return closeRemote(client, true);
	}

	/**
	 * 
	 * @return false表名还有目标存在，否则表示最后一个目标被释放
	 */
	protected synchronized boolean closeRemote(IClient client, boolean isCloseIt) {
		if (isDisposed) {
			return false;
		}
		if (!"stoped".equals(client.status())) {
			try {
				if ("true".equals(client.getProperty("share"))) {
					unbindSharedClient(client);
				} else {
					if (isCloseIt)
						client.close();
				}
			} catch (Exception e) {
				CJSystem.current().environment().logging().error(this.getClass(),
						String.format("尝试关闭远程目标出错，原因：%s", e.getMessage()));
				e.printStackTrace();
			}
		}
		String clientName = client.netName();
		clients.remove(clientName);
		destinations.remove(clientName);
		if (clients.isEmpty()) {
			// 如果最后一个被释放，则如同close一样
			container.removeRPChannel(getSelectName(), getSelectId());
			// 关闭设备
			closeDevice();
			dispose();
			return true;
		}
		return false;
	}

	public void closeDevice() {// 默认
		closeDevice("多播信道主动关闭设备");
	}

	@Override
	public boolean isDisposed() {
		return isDisposed;
	}

	// After this, closeRemote returns false, closeDevice does nothing, and cluster-backed methods
	// cannot work.
	private void dispose() {
		this.outDevice = null;
		this.channelListener = null;
		this.cluster = null;
		this.bLAlgorithm = null;
		this.shared = null;
		isDisposed = true;
	}

	// Sends a disconnect frame with status 704 and the given message. A cable pin routes by
	// selectid as key; other pins get selectid as a circuit attribute, and a null device is
	// skipped. Any failure is rethrown as an EcmException.
	public synchronized void closeDevice(String message) {
		if (isDisposed)
			return;
		Frame frame = new Frame("disconnect / NET/1.1");
		Circuit circuit = new Circuit("net/1.1 200 ok");
		// 输出插销
		circuit.attribute("net-action", "disconnect");
		// action,closeRemote默认主动，已经闭合了，所以这里设置被动闭合
		frame.head("status", NeuronConstrants.STATUS_704);// 704 :被动关闭,705 :主动关闭
		frame.head("message", message);
		try {
			if (outDevice instanceof ICablePin) {
				ICablePin out = (ICablePin) outDevice;
				out.flow(this.selectid, frame, circuit);
			} else {
				circuit.attribute("select-id", selectid);
				if (outDevice != null)
					outDevice.flow(frame, circuit);
			}
		} catch (Exception e) {
			throw new EcmException(e);
		}
	}

	class RioClientCloseEvent implements IRioClientCloseEvent {

		@Override
		public void onClosing(IClient client) {
			// n-switch共享与更新，负载等场景闭合
			checkShareClientWhenClose(client);
			closeRemote(client, false);
		}

	}
}
