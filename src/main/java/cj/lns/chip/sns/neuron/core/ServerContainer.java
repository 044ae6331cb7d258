/*
 * Keeps a registry of live network servers for a neuron. Each server is built from a protocol
 * string, wired with script-backed sinks and a connection monitor, and started on a host or port.
 * load reads the neuron's JSON server config and starts each entry without saving it back. Public
 * start, stop, sink and cluster-selector changes persist through flush, which serializes every
 * registered server back through the neuron. Selector name and express are kept both as server
 * properties and in ClusterExpressFactory under the server name, so flush and load can restore
 * them.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IClusterSelector;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.ISelectorExpress;
import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.core.selector.ClusterExpressFactory;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.IServiceSite;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.annotation.CjServiceSite;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.IPin;
import cj.studio.ecm.graph.IPlug;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.net.IServer;
import cj.studio.ecm.net.graph.INetGraph;
import cj.studio.ecm.net.nio.BaseServerNIO;
import cj.studio.ecm.net.nio.netty.http.HttpNettyServer;
import cj.studio.ecm.net.nio.netty.local.LocalNettyServer;
import cj.studio.ecm.net.rio.http.HttpCjNetServer;
import cj.studio.ecm.net.rio.local.NswitchServerSwitch;
import cj.studio.ecm.net.rio.tcp.TcpCjNetServer;
import cj.studio.ecm.net.rio.udt.UdtCjNetServer;
import cj.ultimate.gson2.com.google.gson.Gson;
import cj.ultimate.gson2.com.google.gson.reflect.TypeToken;
import cj.ultimate.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

@CjService(name = "serviceContainer")
public class ServerContainer implements IServerContainer {
	/**
	 * Keyed by each server's netName(), which getServer, stop and the selector methods look up.
	 */
	Map<String, IServer> servers;
	INeuron neuron;

	@CjServiceSite
	IServiceSite site;

	public ServerContainer() {
		servers = new HashMap<>();
	}

	public void setReception(INeuron neuron) {
		this.neuron = neuron;
	}

	@Override
	public void close() {
		// Stops every registered server before emptying the map.
		for (IServer server : servers.values()) {
			server.stop();
		}
		servers.clear();
	}

	@Override
	public IServer getServer(String serverName) {
		return servers.get(serverName);
	}

	@Override
	public void load(INeuron neuron) {
		servers.clear();
		this.neuron = neuron;
		String json = neuron.getServerConfig();

		// Parses the config into a name-to-ServerInfo map; a null or empty JSON string gives null,
		// so no servers start.
		Map<String, ServerInfo> servers = new Gson().fromJson(json, new TypeToken<HashMap<String, ServerInfo>>() {
		}.getType());
		if (servers == null) {
			return;
		}
		for (String name : servers.keySet()) {
			ServerInfo si = servers.get(name);
			// The host string is what private start splits on ':' again: port 8080 with no
			// inetHost gives "8080", and inetHost "a" gives "a:8080".
			String host = "";
			if (StringUtil.isEmpty(si.inetHost)) {
				host = String.format("%s", si.port);
			} else {
				host = String.format("%s:%s", si.inetHost, si.port);
			}
			// A selector is registered only when both its name and its express are non-empty.
			if (si.props.containsKey("cluster.selector.name")) {
				String clName = si.props.get("cluster.selector.name");
				String v = si.props.get("cluster.selector.express");
				if (!StringUtil.isEmpty(clName) && !StringUtil.isEmpty(v)) {
					ClusterExpressFactory.setExpress(name, clName, v);
				}
			}
			// forLoad is true so that the config just read is not rewritten while loading.
			start(name, si.getProtocol(), host, si.getProps(), true);
		}
	}

	@Override
	public Collection<IServer> getServers() {
		return servers.values();
	}

	@Override
	public void start(String name, String protocol, String host, Map<String, String> props) {
		start(name, protocol, host, props, false);
	}

	/**
	 * Builds the server for the protocol, copies props, applies NIO thread defaults, wires the
	 * monitor and recorded sinks, starts the server, registers it and saves unless loading.
	 */
	private void start(String name, String protocol, String host, Map<String, String> props, boolean forLoad) {
		IServer server = null;
		switch (protocol) {
		case "rio-udt":
			server = new UdtCjNetServer();
			break;
		case "rio-tcp":
			server = new TcpCjNetServer();
			break;
		case "rio-http":
			server = new HttpCjNetServer();
			break;
		case "http":
			server = new HttpNettyServer();
			// Only the http, n-switch and local servers get their graph initialised here; the rio
			// servers skip this.
			if (!server.buildNetGraph().isInit()) {
				server.buildNetGraph().initGraph();
			}
			break;
		case "n-switch":
			server = new NswitchServerSwitch();
			if (!server.buildNetGraph().isInit()) {
				server.buildNetGraph().initGraph();
			}
			break;
		case "local":
			server = new LocalNettyServer();
			if (!server.buildNetGraph().isInit()) {
				server.buildNetGraph().initGraph();
			}
			break;
		default:
			// An unknown protocol throws before any server is registered or saved.
			throw new EcmException("暂不支持协议：" + protocol);
		}
		for (Map.Entry<String, String> en : props.entrySet()) {
			server.setProperty(en.getKey(), en.getValue());
		}
		String ip = "";
		String port = "";
		// "8080" yields only a port, so start(port) is used; "a:8080" yields ip "a" and port
		// "8080". Any parts after a second colon are ignored.
		String[] addr = host.split(":");
		if (addr.length > 1) {
			ip = addr[0];
			port = addr[1];
		} else {
			port = addr[0];
		}
		server.setProperty("serverName", name);
		// NIO servers default to 1 boss thread and 0 work threads unless props give their own
		// values.
		if (server instanceof BaseServerNIO) {
			if (!props.containsKey("bossThreadCount")) {
				server.setProperty("bossThreadCount", "1");
			}
			if (!props.containsKey("workThreadCount")) {
				server.setProperty("workThreadCount", "0");
			}
		}
		INetGraph g = server.buildNetGraph();
		// The monitor goes last on output, and plugSinkToServer places output sinks before it, so
		// they run ahead of the monitor.
		IPlug plug = g.netOutput().plugLast("connectMoniter", new ConnectMoniter(neuron));
		// 装入sinks
		for (String prop : server.enumProp()) {
			if (prop.startsWith("plug.sink.")) {
				String v = server.getProperty(prop);
				if (StringUtil.isEmpty(v) || "invalid".equals(v)) {
					continue;
				}
				String key = prop.substring("plug.sink.".length(), prop.length());
				if (key.contains(".")) {
					String arr[] = key.split("\\.");
					plugSinkToServer(server, arr[0], arr[1], false);
				}
			}
		}
		// The monitor's output branch feeds the net input; this is wired after the sinks are
		// plugged and before the server starts.
		plug.plugBranch("output", g.netInput());
		if (StringUtil.isEmpty(ip)) {
			server.start(port);
		} else {
			server.start(ip, port);
		}
		// Registration happens only after start returns, so a throwing start leaves the map and
		// the saved config unchanged.
		servers.put(server.netName(), server);
		if (!forLoad) {
			flush();
		}
	}

	/**
	 * Rebuilds the whole config from the registered servers. Host, port and protocol go to
	 * ServerInfo fields and the name becomes the map key, so those keys are skipped among the
	 * props. Sink and selector properties remain, which is how load restores them.
	 */
	private void flush() {
		Map<String, ServerInfo> map = new HashMap<>();
		for (IServer s : servers.values()) {
			ServerInfo si = new ServerInfo();
			si.inetHost = s.getINetHost();
			si.port = s.getPort();
			si.protocol = s.simple();
			Map<String, String> props = new HashMap<>();
			String[] arr = s.enumProp();
			for (String key : arr) {
				if ("inetHost".equals(key) || "port".equals(key) || "serverName".equals(key) || "status".equals(key)
						|| "protocol".equals(key)) {
					continue;
				}
				props.put(key, s.getProperty(key));
			}
			si.props = props;
			map.put(s.netName(), si);
		}
		String json = new Gson().toJson(map);
		neuron.saveServerConfig(json);
	}

	// 判定指定的服务器是否在服务器容器中存在
	@Override
	public boolean contains(String name) {
		return servers.containsKey(name);
	}

	@Override
	public void stop(String name) {
		IServer server = servers.get(name);
		if (server == null) {
			// Unknown names throw instead of being ignored, unlike the selector setters.
			throw new RuntimeException("要停止的服务不存在:" + name);
		}
		server.stop();
		servers.remove(name);
		flush();// 然后重新保存服务列表
	}

	// =======CLUSTER SELECTOR====
	@Override
	public boolean hasClusterSelector(String selectName) {
		return !StringUtil.isEmpty(getClusterSelectorName(selectName));
	}

	@Override
	public String getClusterSelectorName(String netName) {
		// An unknown server gives null, so hasClusterSelector returns false for it.
		if (!servers.containsKey(netName)) {
			return null;
		}
		IServer s = servers.get(netName);
		return s.getProperty("cluster.selector.name");
	}

	@Override
	public String getClusterSelectorExpress(String netName) {
		if (!servers.containsKey(netName)) {
			return null;
		}
		IServer s = servers.get(netName);
		return s.getProperty("cluster.selector.express");
	}

	@Override
	public void emptyClusterSelector(String netName) {
		if (!servers.containsKey(netName)) {
			return;
		}
		IServer s = servers.get(netName);
		s.removeProperty("cluster.selector.name");
		s.removeProperty("cluster.selector.express");
		// Clears both stored properties and the factory entry, then persists.
		ClusterExpressFactory.removeExpress(netName);
		flush();
	}

	@Override
	public void setClusterSelector(String netName, String selectorname, String express) {
		// Unknown servers are ignored silently, with nothing registered or saved.
		if (!servers.containsKey(netName)) {
			return;
		}
		IServer s = servers.get(netName);
		ClusterExpressFactory.setExpress(netName, selectorname, express);
		s.setProperty("cluster.selector.name", selectorname);
		s.setProperty("cluster.selector.express", express);
		flush();
	}

	@Override
	public IClusterSelector getClusterSelector(String selectName) {
		// The selector is fetched by the stored selector name, but the express is fetched by the
		// server name it was registered under.
		String name = getClusterSelectorName(selectName);
		IClusterSelector selector = ClusterExpressFactory.getSelector(name);
		ISelectorExpress express = ClusterExpressFactory.getExpress(selectName);
		selector.setExpress(express);
		return selector;
	}

	// ===========SINKS===========
	@Override
	public void unplugSinkToServer(IServer server, String pinType, String sinkName, boolean isSave) {
		if ("output".equals(pinType)) {
			server.buildNetGraph().netOutput().unPlug(sinkName);
		} else if ("input".equals(pinType)) {
			server.buildNetGraph().netInput().unPlug(sinkName);
		} else {
			throw new EcmException("指定为不认识的pin类型：" + pinType);
		}
		// Dropping the marker property keeps flush and later loads from plugging the sink again.
		server.removeProperty(String.format("plug.sink.%s.%s", pinType, sinkName));// 删除
		if (isSave) {
			flush();
		}
	}

	@Override
	public void reloadSinkToServer(IServer server, String pinType, String sinkName) {
		// Unplugs then plugs without saving; the marker property ends as "valid" again.
		unplugSinkToServer(server, pinType, sinkName, false);
		plugSinkToServer(server, pinType, sinkName, false);
	}

	@Override
	public void plugSinkToServer(IServer server, String pinType, String sinkName, boolean isSave) {
		// Sinks are script services named "$.cj.jss.neuron.<sinkName>" and must expose a flow
		// member; an object that is not a ScriptObjectMirror fails the cast.
		Object obj = site.getService(String.format("$.cj.jss.neuron.%s", sinkName));
		if (obj == null) {
			throw new EcmException("sink服务不存在，请检查服务目录中是否存在该文件：" + sinkName + ".jss.js");
		}
		ScriptObjectMirror scriptObject = (ScriptObjectMirror) obj;
		if (!scriptObject.hasMember("flow")) {
			throw new EcmException("sink服务非ISink接口，请检查服务文件：" + sinkName + ".jss.js");
		}
		if ("output".equals(pinType)) {
			IPin out = server.buildNetGraph().netOutput();
			// Output sinks go before "$.sys.firstInputSink" if present, otherwise before the
			// connection monitor, otherwise last.
			if (out.contains("$.sys.firstInputSink")) {
				out.plugBefore("$.sys.firstInputSink", sinkName, new ScriptProxySink(scriptObject));
			} else if (out.contains("connectMoniter")) {
				out.plugBefore("connectMoniter", sinkName, new ScriptProxySink(scriptObject));
			} else {
				out.plugLast(sinkName, new ScriptProxySink(scriptObject));
			}
		} else if ("input".equals(pinType)) {
			// Input sinks always go first, so the newest plugged runs earliest.
			server.buildNetGraph().netInput().plugFirst(sinkName, new ScriptProxySink(scriptObject));
		} else {
			throw new EcmException("指定为不认识的pin类型：" + pinType);
		}
		server.setProperty(String.format("plug.sink.%s.%s", pinType, sinkName), "valid");// 保存插上了它的线索
		if (isSave) {
			flush();
		}
	}

	/**
	 * Adapts a script object to ISink by calling its flow member with the same frame, circuit and
	 * plug.
	 */
	class ScriptProxySink implements ISink {
		private ScriptObjectMirror scriptObject;

		public ScriptProxySink(ScriptObjectMirror scriptObject) {
			this.scriptObject = scriptObject;
		}

		@Override
		public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
			scriptObject.callMember("flow", frame, circuit, plug);
		}

	}
}
