/*
 * Manages add-on apps that are packaged as jar assemblies in an "apps" folder under the neuron
 * home directory, and wires each app's graph pins to servers and clusters. refresh loads the apps:
 * it reads the saved per-app AppProcessInfo map from the neuron's app config, starts every jar,
 * and replays each app's recorded connections. Both plug and unplug calls work by adding or
 * removing named sinks on pins; persisted connections are kept as per-pin name tables plus
 * "pin#target" argument maps, and flush writes them back as JSON. On each server's net output pin,
 * incoming frames pass through a shared first sink, then one AppSink per plugged app, then a
 * shared end sink. The apps and assemblies maps are shared by all of these paths and are both
 * keyed by chip name.
 */
package cj.lns.chip.sns.neuron.core.app;

import cj.lns.chip.sns.neuron.IAppContainer;
import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.IRPChannel;
import cj.lns.chip.sns.neuron.IRPChannelContainer;
import cj.lns.chip.sns.neuron.IServerContainer;
import cj.lns.chip.sns.neuron.NeuronConstrants;
import cj.studio.ecm.Assembly;
import cj.studio.ecm.CJSystem;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.IAssembly;
import cj.studio.ecm.IChipInfo;
import cj.studio.ecm.IWorkbin;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.ICablePin;
import cj.studio.ecm.graph.IGraph;
import cj.studio.ecm.graph.IPin;
import cj.studio.ecm.graph.IPlug;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.graph.ISinkCreateBy;
import cj.studio.ecm.logging.ILogging;
import cj.studio.ecm.net.IServer;
import cj.studio.ecm.net.graph.INetGraph;
import cj.studio.ecm.net.layer.INetLayerGraphCreator;
import cj.studio.ecm.net.layer.ITokenDistributionStrategy;
import cj.studio.ecm.net.layer.SessionInfo;
import cj.studio.ecm.net.web.HttpFrame;
import cj.ultimate.gson2.com.google.gson.Gson;
import cj.ultimate.gson2.com.google.gson.reflect.TypeToken;
import cj.ultimate.util.FileHelper;
import cj.ultimate.util.IdGeneratorUtil;
import cj.ultimate.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * 该容器管理增值应用
 */
@CjService(name = "appContainer")
public class AppContainer implements IAppContainer {
	/**
	 * Set by load to "<home>/apps" and created if missing; refresh scans this folder for jars.
	 */
	private File pluginDir;
	/**
	 * Holds only assemblies that started successfully; it uses the same keys as apps.
	 */
	private Map<String, IAssembly> assemblies;// appName->IAssembly
	ILogging log;

	/**
	 * refresh replaces this map with a fresh object each time, so any reference taken earlier
	 * through getApps goes stale. flush serializes its whole content.
	 */
	private Map<String, AppProcessInfo> apps;
	private INeuron neuron;
	/**
	 * Changed only through setDefaultApp; refresh hands it to InputFirstSink again after
	 * reloading.
	 */
	private String defaultAppName;
	/**
	 * Created lazily by getInputEndSink; that one instance is plugged as the last sink on every
	 * server output that has an app plugged in.
	 */
	InputEndSink inputEndSink;
	/**
	 * Created lazily by getInputFirstSink; setDefaultApp updates this instance, and the same
	 * instance is plugged first on each server output.
	 */
	InputFirstSink inputFirstSink;

	/**
	 * neuron stays null until load runs, so every method that reaches neuron requires load to be
	 * called first.
	 */
	public AppContainer() {
		assemblies = new HashMap<>();
		apps = new HashMap<>();
		log = CJSystem.current().environment().logging();
	}

	@Override
	public File getPluginDir() {
		return pluginDir;
	}

	@Override
	public Map<String, AppProcessInfo> getApps() {
		return apps;
	}

	@Override
	public void setPid(String appName, String pid) {
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		for (AppProcessInfo app : apps.values()) {
			if (app.getPid().equals(pid)) {
				throw new EcmException(String.format("进程有重名:%s", pid));
			}
		}
		AppProcessInfo app = apps.get(appName);
		app.setPid(pid);
		flush();
	}

	@Override
	public void setDefaultApp(String appName, boolean save) {
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		this.getInputFirstSink().setDefaultApp(app);
		this.defaultAppName = appName;
		if (save) {
			neuron.getGlobal().put("app.default.name", appName);
			neuron.flushGlobal();
		}
	}

	@Override
	public String getDefaultAppName() {
		return defaultAppName;
	}

	@Override
	public void load(INeuron neuron) {
		this.neuron = neuron;
		pluginDir = new File(String.format("%s%sapps", neuron.getHomeDir(), File.separator));
		if (!pluginDir.exists()) {
			pluginDir.mkdirs();
		}

		refresh();

		String appdefault = neuron.getGlobal().getProperty("app.default.name");
		if (!StringUtil.isEmpty(appdefault)) {
			setDefaultApp(appdefault, false);
		}
	}

	@Override
	public void refresh() {

		// On the first call nothing has been loaded yet, so teardown is skipped. On later calls,
		// failures from unplugging or unloading are swallowed so that one bad app does not stop
		// the reload.
		if (!assemblies.isEmpty()) {
			for (AppProcessInfo app : apps.values()) {
				try {
					unplugAppConnects(app);
				} catch (Exception e) {
				}
			}
			apps.clear();
			for (IAssembly assembly : assemblies.values()) {
				try {
					assembly.unload();
				} catch (Exception e) {
				}
			}
		}
		assemblies.clear();

		// The JSON restores each app's pid and connection tables from the last flush.
		String json = neuron.getAppConfig();
		apps = new Gson().fromJson(json, new TypeToken<HashMap<String, AppProcessInfo>>() {
		}.getType());
		// Gson yields null for an empty or null document, so an empty map is used instead.
		if (apps == null) {
			apps = new HashMap<>();
		}

		List<File> files = new ArrayList<>();
		// Collects the jar files under pluginDir into files.
		FileHelper.scansJarFiles(pluginDir, files);
		List<String> havedApps = new ArrayList<>();
		for (File f : files) {
			// If loadAssembly throws, for example on a second jar with the same chip name, the
			// exception leaves refresh at this point: the remaining jars are not loaded and the
			// pruning below does not run.
			loadAssembly(f, havedApps);
		}
		//将不存在的应用从仓库删除，可能因为人工删除了
		String[] arr = apps.keySet().toArray(new String[0]);
		// The keys are copied into an array first, so entries can be removed while looping. The
		// config is rewritten only when at least one entry was dropped.
		boolean isMod = false;
		for (String appname : arr) {
			if (!havedApps.contains(appname)) {
				apps.remove(appname);
				isMod = true;
			}
		}
		if (isMod)
			flush();
		// The default app is handed on again, so InputFirstSink does not keep the one unloaded here.
		if (apps.containsKey(defaultAppName)) {
			setDefaultApp(defaultAppName, false);
		}
	}

	@Override
	public void removeAssembly(String chipName) {
		if (!assemblies.containsKey(chipName)) {
			return;
		}
		IAssembly assembly = assemblies.get(chipName);
		// Unplugs, unloads and forgets the app, then the folder its jar was unpacked into is
		// deleted.
		this.unloadAssembly(chipName);
		// 删除应用的解压文件夹
		FileHelper.deleteDir(new File(assembly.home()));
	}

	@Override
	public boolean containsApp(String chipName) {
		return assemblies.containsKey(chipName);
	}

	@Override
	public void unloadAssembly(String chipName) {
		if (!assemblies.containsKey(chipName)) {
			return;
		}
		// The app entry has to be read before apps.remove below, because the unplug calls look it
		// up by name.
		AppProcessInfo app = apps.get(chipName);
		this.unplugAppConnects(app);

		IAssembly assembly = assemblies.get(chipName);
		assembly.unload();
		assemblies.remove(chipName);
		apps.remove(chipName);
	}

	@Override
	public void loadAssembly(File f, List<String> havedApps) {
		// The assembly is started before the duplicate name check, so a second jar with a known
		// chip name is unloaded again before the throw.
		IAssembly assembly = Assembly.loadAssembly(f.getAbsolutePath());
		// The assembly must be started before its workbin can supply the chip info, including the
		// name that serves as the key.
		assembly.start();
		IWorkbin bin = assembly.workbin();
		IChipInfo chip = bin.chipInfo();
		if (assemblies.containsKey(chip.getName())) {
			assembly.unload();
			throw new EcmException(String.format("已存在应用：%s", chip.getName()));
		}
		havedApps.add(chip.getName());
		AppProcessInfo app = null;
		// A saved entry is reused so that its pid and connection tables survive a reload; an app
		// seen for the first time gets a new entry.
		if (apps.containsKey(chip.getName())) {
			app = apps.get(chip.getName());
			app.load(neuron, assembly, chip, false);
		} else {//第一次安装应用
			app = new AppProcessInfo();// 如果该应用已持久化过，就使用上次持久化的模块器，否则新增新的一个模块器
			app.load(neuron, assembly, chip, true);
		}
		// Replays the saved connections. The plug methods look the app up in apps, and apps.put
		// only happens after this call, so the replay depends on the entry already being present
		// from the saved config.
		retrieveConnects(app);
		apps.put(app.getName(), app);
		assemblies.put(chip.getName(), assembly);
	}

	@Override
	public void unplugClusterConnects(ICluster c) {
		String[] keys = apps.keySet().toArray(new String[0]);
		for (String key : keys) {
			AppProcessInfo app = apps.get(key);
			if(app!=null) {
				IGraph graph = app.getGraph();
				String[] outputs = graph.enumOutputPin();
				for (String output : outputs) {
					List<String> table2 = app.getOutputClusterTable(output);
					// Copied to an array because unplugOutputCluster removes the name from this
					// same list.
					String[] arr2 = table2.toArray(new String[0]);
					for (String clusterName : arr2) {
						if (clusterName.equals(c.getName())) {
							unplugOutputCluster(app.getName(), output, clusterName,true);
						}
					}
				}
			}
		}
	}

	@Override
	public void unplugAppConnects(AppProcessInfo app) {
		IGraph graph = app.getGraph();
		String[] inputs = graph.enumInputPin();
		for (String input : inputs) {
			List<String> table = app.getInputServerTable(input);

			String[] arr = table.toArray(new String[0]);
			for (String serverName : arr) {
				unplugInputServer(app.getName(), input, serverName,false);
			}
		}

		String[] outputs = graph.enumOutputPin();
		for (String output : outputs) {
			List<String> table = app.getOutputServerTable(output);
			String[] arr = table.toArray(new String[0]);
			for (String serverName : arr) {
				unplugOutputServer(app.getName(), output, serverName,false);
			}

			List<String> table2 = app.getOutputClusterTable(output);
			String[] arr2 = table2.toArray(new String[0]);
			for (String clusterName : arr2) {
				unplugOutputCluster(app.getName(), output, clusterName,false);
			}
		}
	}

	/**
	 * Replays with isFlush false: the duplicate checks are skipped and the tables are not appended
	 * to, so iterating the live lists is fine here. Any failure, such as a server that no longer
	 * exists, throws and aborts loading this app.
	 */
	protected void retrieveConnects(AppProcessInfo app) {
		IGraph graph = app.getGraph();
		String[] inputs = graph.enumInputPin();
		for (String input : inputs) {
			List<String> table = app.getInputServerTable(input);

			Map<String, InputServerConnectArgs> args = app.getInputServerArgs();
			for (String serverName : table) {
				// The args key joins the pin and the target; input "in" and server "web" give
				// "in#web".
				InputServerConnectArgs arg = args.get(String.format("%s#%s", input, serverName));
				this.plugInputServer(app.getName(), input, serverName, arg,false);
			}
		}

		String[] outputs = graph.enumOutputPin();
		for (String output : outputs) {
			List<String> table = app.getOutputServerTable(output);
			for (String serverName : table) {
				this.plugOutputServer(app.getName(), output, serverName,false);
			}

			List<String> table2 = app.getOutputClusterTable(output);
			Map<String, OutputConnectArgs> args = app.getOutputClusterArgs();
			for (String clusterName : table2) {
				OutputConnectArgs arg = args.get(String.format("%s#%s", output, clusterName));
				this.plugOutputCluster(app.getName(), output, clusterName, arg, false);
			}
		}


	}

	@Override
	public void flush() {
		String json = new Gson().toJson(apps);
		neuron.saveAppConfig(json);
	}

	@Override
	public Collection<AppProcessInfo> listApps() {
		return apps.values();
	}

	/**
	 * Checks the cluster, the app, the output pin and the optional feedback input pin, in that
	 * order. The duplicate checks apply only when isFlush is set, that is, for a new connection
	 * and not for a replay.
	 */
	private void plugOutputCluster(String appName, String outputName, String clusterName, OutputConnectArgs args,
								   boolean isFlush) {
		IClusterContainer clusters = neuron.getClusterContainer();
		if (!clusters.contains(clusterName)) {
			throw new EcmException(String.format("群簇不存在:%s", clusterName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		IGraph graph = app.getGraph();
		IPin output = graph.out(outputName);
		if (output == null) {
			throw new EcmException(String.format("应用%s的输出端子%s不存在", appName, outputName));
		}
		IPin feedback = null;
		// A feedback pin is any input pin of the same app; AppClusterSink uses it as the return
		// path for the channel it creates.
		if (args != null && !StringUtil.isEmpty(args.feedbackPin)) {
			if (!graph.containsInput(args.feedbackPin)) {
				throw new EcmException(
						String.format("指定应用%s的输入端子%s欲作为群簇信道的回馈端子，但不存在", appName, args.feedbackPin));
			}
			feedback = graph.in(args.feedbackPin);
		}
		List<String> table = app.getOutputClusterTable(outputName);
		if (isFlush) {
			if (table.contains(clusterName)) {
				throw new EcmException(String.format("应用的输出端子:%s.%s已插入到群簇:%s", appName, outputName, clusterName));
			}
		}
		// The sink name depends only on the cluster, so an output pin can have at most one link to
		// each cluster.
		String sinkName = String.format("$.app.%s", clusterName);
		if (isFlush) {
			if (output.contains(sinkName)) {
				throw new EcmException(String.format("应用的输出端子:%s.%s存在sink:%s", appName, outputName, sinkName));
			}
		}

		ICluster cluster = clusters.getCluster(clusterName);
		IRPChannelContainer container = neuron.getrPChannelContainer();
		IServerContainer servers = neuron.getServerContainer();
		// Derived from the hash of "app.output", so the same app and pin always get the same id,
		// whichever cluster they are linked to.
		String channelId = String.valueOf(Math.abs(String.format("%s.%s", appName, outputName).hashCode()));
		// AppClusterSink reads the appName, channelId and feedback options stored here each time a
		// frame flows.
		output.plugLast(sinkName, new AppClusterSink(container, servers, clusters.getAlgorithm(cluster.getAlgorithm()), cluster))
				.option("appName", appName).option("args", args).option("channelId", channelId).option("feedback", feedback);
		// Records the link, and its args under "output#cluster", only for a new connection, then
		// saves.
		if (isFlush) {
			table.add(clusterName);
			app.getOutputClusterArgs().put(String.format("%s#%s", outputName, clusterName), args);
			flush();
		}
	}

	@Override
	public void unplugOutputCluster(String appName, String outputName, String clusterName) {
		unplugOutputCluster(appName, outputName, clusterName, true);
	}

	/**
	 * Removes the sink and the table and args entries under the same names that plugOutputCluster
	 * used.
	 */
	private void unplugOutputCluster(String appName, String outputName, String clusterName, boolean isFlush) {
		IClusterContainer clusters = neuron.getClusterContainer();
		if (!clusters.contains(clusterName)) {
			throw new EcmException(String.format("群簇不存在:%s", clusterName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		IGraph graph = app.getGraph();
		IPin output = graph.out(outputName);
		if (output == null) {
			throw new EcmException(String.format("应用%s的输出端子%s不存在", appName, outputName));
		}

		String sinkName = String.format("$.app.%s", clusterName);
		output.unPlug(sinkName);
		List<String> table = app.getOutputClusterTable(outputName);
		table.remove(clusterName);
		app.getOutputClusterArgs().remove(String.format("%s#%s", outputName, clusterName));
		if (isFlush)
			flush();
	}

	/**
	 * Plugs a sink that pushes the app's outgoing frames into the server's net input. Unlike the
	 * cluster case, the existing-sink check below also runs during a replay.
	 */
	private void plugOutputServer(String appName, String outputName, String serverName, boolean isFlush) {
		IServerContainer servers = neuron.getServerContainer();
		if (!servers.contains(serverName)) {
			throw new EcmException(String.format("服务器不存在:%s", serverName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		IGraph graph = app.getGraph();
		IPin output = graph.out(outputName);
		if (output == null) {
			throw new EcmException(String.format("应用%s的输出端子%s不存在", appName, outputName));
		}

		List<String> table = app.getOutputServerTable(outputName);
		if (isFlush) {
			if (table.contains(serverName)) {
				throw new EcmException(String.format("应用的输出端子:%s.%s已插入到服务器:%s", appName, outputName, serverName));
			}
		}
		IServer server = servers.getServer(serverName);
		INetGraph netGraph = server.buildNetGraph();
		IPin netInput = netGraph.netInput();
		// 将应用请求发出到网络服务器
		String sinkName = String.format("$.app.%s", serverName);
		if (output.contains(sinkName)) {
			throw new EcmException(String.format("应用的输出端子:%s.%s存在sink:%s", appName, outputName, sinkName));
		}
		// If more sinks follow, one copy is sent to the network and the same copy continues down
		// the chain before it is disposed; otherwise the original frame goes to the network and
		// the chain ends.
		output.plugLast(sinkName, new ISink() {
			@Override
			public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
				if (plug.hasNext()) {
					Frame copy = frame.copy();
					// A cable pin fans out to several wires, so the circuit must name the target
					// wire in "select-id"; without it the send fails with status 604.
					if (netInput instanceof ICablePin) {
						ICablePin pin = (ICablePin) netInput;
						if (!circuit.containAtrribute("select-id")) {
							throw new CircuitException("604", "未确定的发送信道，需在发送回路中指定：select-id");
						}
						String selectWireName = (String) circuit.attribute("select-id");
						pin.flow(selectWireName, copy, circuit);
					} else {
						netInput.flow(copy, circuit);
					}

					plug.flow(copy, circuit);
					copy.dispose();
				} else {
					if (netInput instanceof ICablePin) {
						ICablePin pin = (ICablePin) netInput;
						if (!circuit.containAtrribute("select-id")) {
							throw new CircuitException("604", "未确定的发送信道，需在发送回路中指定：select-id");
						}
						String selectWireName = (String) circuit.attribute("select-id");
						pin.flow(selectWireName, frame, circuit);
					} else {
						netInput.flow(frame, circuit);
					}

				}
			}

		});
		if (isFlush) {
			table.add(serverName);
			flush();
		}
	}

	@Override
	public void unplugOutputServer(String appName, String outputName, String serverName) {
		unplugOutputServer(appName, outputName, serverName, true);

	}

	private void unplugOutputServer(String appName, String outputName, String serverName, boolean isFlush) {
		// Undoes plugOutputServer; the sink is removed under the same "$.app.<server>" name.
		IServerContainer servers = neuron.getServerContainer();
		if (!servers.contains(serverName)) {
			throw new EcmException(String.format("服务器不存在:%s", serverName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		IGraph graph = app.getGraph();
		IPin output = graph.out(outputName);
		if (output == null) {
			throw new EcmException(String.format("应用%s的输出端子%s不存在", appName, outputName));
		}

		String sinkName = String.format("$.app.%s", serverName);
		output.unPlug(sinkName);
		List<String> table = app.getOutputServerTable(outputName);
		table.remove(serverName);
		if (isFlush)
			this.flush();
	}

	@Override
	public AppProcessInfo getAppInfo(String name) {
		return apps.get(name);
	}

	@Override
	public boolean isPlugInputServer(String appName, String inputName, String serverName) {
		IServerContainer servers = neuron.getServerContainer();
		if (!servers.contains(serverName)) {
			throw new EcmException(String.format("服务器不存在:%s", serverName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		IGraph graph = app.getGraph();
		IPin input = graph.in(inputName);
		if (input == null) {
			throw new EcmException(String.format("应用%s的输入端子%s不存在", appName, inputName));
		}
		List<String> table = app.getInputServerTable(inputName);
		return table.contains(serverName);
	}

	/**
	 * Sets the app's token strategy if its graph uses a net-layer creator, records the server
	 * address on the input pin, and arranges the server output chain as first sink, app sinks,
	 * then end sink.
	 */
	private void plugInputServer(String appName, String inputName, String serverName, InputServerConnectArgs args, boolean isFlush) {
		IServerContainer servers = neuron.getServerContainer();
		if (!servers.contains(serverName)) {
			throw new EcmException(String.format("服务器不存在:%s", serverName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}
		AppProcessInfo app = apps.get(appName);
		IGraph graph = app.getGraph();
		// Every input plug on such a graph installs a new TokenDistributionStrategy, replacing the
		// earlier one together with its record of issued tokens.
		if (graph.creator() instanceof INetLayerGraphCreator) {
			INetLayerGraphCreator creator = (INetLayerGraphCreator) graph.creator();
			creator.getSessionManager().setCjTokenDistributionStrategy(new TokenDistributionStrategy());
		}

		IPin input = graph.in(inputName);
		if (input == null) {
			throw new EcmException(String.format("应用%s的输入端子%s不存在", appName, inputName));
		}
		List<String> table = app.getInputServerTable(inputName);
		if (isFlush) {
			if (table.contains(serverName)) {
				throw new EcmException(String.format("应用的输入端子:%s.%s已插入到服务器:%s", appName, inputName, serverName));
			}
		}

		IServer server = servers.getServer(serverName);
		INetGraph netGraph = server.buildNetGraph();
		IPin netoutput = netGraph.netOutput();

		// 记录服务器地址到输入端子
		String host = server.getINetHost();
		if (StringUtil.isEmpty(host)) {
			host = "localhost";
		}
		String address = String.format("%s://%s:%s", server.simple(), host, server.getPort());
		input.options("bind-address", address);

		// Removes the sink named "connectMoniter" from the server output before the app sinks are
		// added.
		netoutput.unPlug("connectMoniter");// 去除该sink
		String sinkName = String.format("$.app.%s", appName);
		if (netoutput.contains(sinkName)) {
			throw new EcmException(String.format("服务器%s的输出端子已存在应用的sink:%s", serverName, sinkName));
		}
		// Added only once per server output, so it keeps the class loader of whichever app's graph
		// was plugged first; later apps do not change it.
		String firstInputSink = "$.sys.firstInputSink";
		if (!netoutput.contains(firstInputSink)) {
			ClassLoader apploader = graph.getClass().getClassLoader();
			netoutput.plugLast(firstInputSink, this.getInputFirstSink()).option("app-classloader", apploader);
		}

		String endinputSink = "$.sys.endInputSink";
		// 下面的appSink用于转发消息帧到应用
		ISink appSink = new AppSink(input);
		// New app sinks are inserted before the end sink so that it stays last; the first app on a
		// server appends its sink and then the end sink.
		if (netoutput.contains(endinputSink)) {
			netoutput.plugBefore(endinputSink, sinkName, appSink)
					.option("acceptProtocol", graph.acceptProtocol())
					.option("inputServerConnectArgs", args).option("app", app);
		} else {
			netoutput.plugLast(sinkName, appSink).option("acceptProtocol", graph.acceptProtocol())
					.option("inputServerConnectArgs", args).option("app", app);
			netoutput.plugLast(endinputSink, this.getInputEndSink());
		}
		// Records the server and its args under "input#server" only for a new connection.
		if (isFlush) {
			table.add(serverName);
			app.getInputServerArgs().put(String.format("%s#%s", inputName, serverName), args);
			flush();
		}
	}

	@Override
	public void plugInputServer(String appName, String inputName, String serverName, InputServerConnectArgs args) {
		plugInputServer(appName, inputName, serverName, args, true);
	}

	/**
	 * Removes only this app's sink; the first and end sinks and the bind-address option stay. The
	 * input pin is not checked here.
	 */
	private void unplugInputServer(String appName, String inputName, String serverName, boolean isFlush) {
		IServerContainer servers = neuron.getServerContainer();
		if (!servers.contains(serverName)) {
			throw new EcmException(String.format("服务器不存在:%s", serverName));
		}
		if (!apps.containsKey(appName)) {
			throw new EcmException(String.format("应用不存在:%s", appName));
		}

		IServer server = servers.getServer(serverName);
		INetGraph netGraph = server.buildNetGraph();
		IPin netoutput = netGraph.netOutput();
		// The sink name depends only on the app, not on the input pin.
		String sinkName = String.format("$.app.%s", appName);
		netoutput.unPlug(sinkName);

		// A missing table entry is simply ignored by the list removal.
		AppProcessInfo app = apps.get(appName);
		List<String> table = app.getInputServerTable(inputName);
		table.remove(serverName);
		app.getInputServerArgs().remove(String.format("%s#%s", inputName, serverName));
		if (isFlush)
			this.flush();
	}

	@Override
	public void unplugInputServer(String appName, String inputName, String serverName) {
		unplugInputServer(appName, inputName, serverName, true);
	}

	@Override
	public void plugOutputServer(String appName, String outputName, String serverName) {
		plugOutputServer(appName, outputName, serverName, true);
	}

	@Override
	public void plugOutputCluster(String appName, String outputName, String clusterName, OutputConnectArgs args) {
		plugOutputCluster(appName, outputName, clusterName, args, true);
	}

	/**
	 * Routes an app's output frames into a cluster through a request channel: it resolves the
	 * channel owner and id, reuses the channel or creates and load-balances a new one, then
	 * forwards the frame.
	 */
	class AppClusterSink implements ISink {
		IRPChannelContainer container;
		IServerContainer servers;
		IBLAlgorithm bla;
		ICluster cluster;

		public AppClusterSink(IRPChannelContainer container, IServerContainer servers, IBLAlgorithm bla,
							  ICluster cluster) {
			this.container = container;
			this.servers = servers;
			this.bla = bla;
			this.cluster = cluster;
		}

		/**
		 * There are three cases. With no feedback pin and both "select-name" and "select-id" set
		 * on the circuit, the frame counts as a network request owned by that server. Otherwise
		 * the app name and the fixed channelId stored on the plug are used.
		 */
		@Override
		public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {

			boolean isNet = false;// 是否网络请求，否则是应用请求

			String owner = "";
			String channelId = "";
			IPin output = (IPin) plug.option("feedback");
			if (output == null) {// 如果是回馈应用，则应用名和信道id已明确，否则尝试从底层网络协议获取，如果获取不到，就用默认(应用自请求)的
				owner = (String) circuit.attribute("select-name");//described='服务名'
				channelId = (String) circuit.attribute("select-id");//described='接入端标识(服务端随机指定)'
				if (!StringUtil.isEmpty(owner) && !StringUtil.isEmpty(channelId)) {
					isNet = true;
				} else {
					owner = (String) plug.option("appName");
					channelId = (String) plug.option("channelId");
				}
			} else {
				owner = (String) plug.option("appName");
				channelId = (String) plug.option("channelId");
			}

			// Channels are kept in the container by owner and id, so only the first frame for a
			// pair creates one; later frames reuse it.
			IRPChannel channel = container.getRPChannel(owner, channelId);
			if (channel == null) {
				// These properties record how replies return and who created the channel; they are
				// passed to createRPChannel.
				Map<String, String> props = new HashMap<>();
				props.put("is-prior", "false");//isPrior
				String clientaddr = (String) circuit.attribute("remote-address");
				if (!StringUtil.isEmpty(clientaddr)) {
					props.put("remote-address", clientaddr);
				}
				// For a network request the return path is the owning server's net input, which
				// replaces any feedback pin.
				if (isNet) {
					output = servers.getServer(owner).buildNetGraph().netInput();
					props.put("feedback-type", "toDevice");//sourceType = toDevice
					props.put("feedback-name", String.format("%s.%s", owner, output.name()));//sourceName
				} else if (output != null) {
					props.put("feedback-type", "toApp");//sourceType = toApp
					props.put("feedback-name", String.format("%s.%s", owner, output.name()));//sourceName
				} else {
					props.put("feedback-type", "none");//sourceType = none
				}
				props.put("create-by", String.format("app.%s", owner));//createBy
				if (circuit.containAtrribute("select-simple")) {
					props.put("select-simple", (String) circuit.attribute("select-simple"));
				}
				channel = container.createRPChannel(cluster, owner, channelId, output, props.get("feedback-type"), props);
				// If load balancing or plugin mounting fails, the channel is removed and closed,
				// and the error is logged; cleanup errors are ignored, and the frame is then
				// handled as having no channel.
				try {
					channel.loadBalance(frame, circuit, cluster, bla, container);
					IMountPlugContainer pc = neuron.getPlugContainer();
					IChannelMountPlugin cmp = pc.getPlugin(cluster.getPlugin());
					if (cmp != null) {// 如果群簇插入插件
						channel.mount(cmp);
					}
				} catch (Exception e) {
					try {
						container.removeRPChannel(owner, channelId);
						channel.close();
					} catch (Exception e1) {
					}
					log.error(this.getClass(), e);
					channel = null;
				}

			}
			// Without a channel the frame is not forwarded. HTTP frames get status 505; other
			// frames get status 700 and a "net-action" of "disconnect".
			if (channel == null) {
				String error = "";
				if (frame instanceof HttpFrame) {
					circuit.status("505");
					error = String.format("%s-505 服务器%s上没有服务信道%s", this.getClass(), owner, channelId);
					circuit.message(error);
				} else {
					error = String.format("%s-远程信道%s(%s)不存在，或已关闭", this.getClass(), owner, channelId);
					circuit.attribute("net-action", "disconnect");
					circuit.status(NeuronConstrants.STATUS_700);
					circuit.message(error);
				}
				return;
			}
			channel.flowToDestination(frame, circuit);

		}

	}

	/**
	 * Issues session tokens and remembers each one in the map so that no token is handed out
	 * twice; entries are never removed here.
	 */
	class TokenDistributionStrategy implements ITokenDistributionStrategy {
		Map<String, SessionInfo> map;// 用于避免重复

		public TokenDistributionStrategy() {
			map = new ConcurrentHashMap<>();
		}

		/**
		 * putIfAbsent is atomic, so two concurrent callers cannot both receive the same token; on
		 * a clash a new id is drawn recursively.
		 */
		protected String genCjToken(SessionInfo info) {
			String cjtoken = IdGeneratorUtil.generateSessionId();
			if (map.putIfAbsent(cjtoken, info) != null) {
				return genCjToken(info);// 重复了则重试
			}
			return cjtoken;
		}

		@Override
		public String genToken(SessionInfo info) {
			return genCjToken(info);
		}

	}

	/**
	 * 该sink的过滤器先从服务器的过滤器下工作后，再洒进本工序，本工序工作后可继续下一个工序。<br>
	 * server-filter -> this-filter -> next-filter
	 * 该sink的flow:
	 * 1. 如果接收到的是协议数据则直接转入网通件图元；
	 * 2. 如果接收的是控制指令则转入应用的插槽；
	 *
	 */
	class AppSink implements ISinkCreateBy {
		/**
		 * The app's input pin; copies made by newSink share it.
		 */
		IPin input;

		public AppSink(IPin input) {
			this.input = input;
		}

		/**
		 * Each copy wraps the same input pin.
		 */
		@Override
		public ISink newSink(String sinkName, IPin owner) {
			return new AppSink(input);
		}

		/**
		 * NET/1.1 frames are control traffic: they reach the app and always continue down the
		 * chain. Other frames are delivered to the app only if its pid takes them; once delivered,
		 * the chain is not continued, so the end sink's 404 is not reached.
		 */
		@Override
		public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
			if ("NET/1.1".equals(frame.protocol())) {
				if (input instanceof ICablePin) {
					ICablePin cp = (ICablePin) input;
					String name = (String) circuit.attribute("select-id");
					// "connect" creates the wire named by "select-id" before forwarding a copy,
					// and "disconnect" forwards first and then removes the wire. Other commands
					// are not forwarded on a cable pin.
					if("connect".equals(frame.command())) {
						cp.newWire(name);
						cp.flow(name, frame.copy(), circuit);
					}else if("disconnect".equals(frame.command())) {
						cp.flow(name, frame.copy(), circuit);
						cp.removeWire(name);
					}
				}else {
					input.flow(frame.copy(), circuit);
				}
				plug.flow(frame, circuit);
				return;
			}

			// The app option is attached when the sink is plugged in plugInputServer.
			AppProcessInfo app = (AppProcessInfo) plug.option("app");
			String pid = app.getPid();

			// A frame for another app is passed on to the next sink, which in the end may be the
			// end sink.
			if (!isPidOf(app, frame)) {
				plug.flow(frame, circuit);
				return;
			}
			//	[host]:[path]
			if(isDomainPid(pid)) {
				// 进行url的重置
				String url = frame.url();
				// Only when the pid contains ":.*" is the root prefixed; for example app "shop"
				// and url "/a//b" give "/shop/a/b".
				String rootname=String.format("/%s", app.getName());
				if(pid.contains(":.*") && !url.startsWith(rootname)) {
					url=String.format("%s%s",rootname, url.replaceAll("//", "/"));
					frame.url(url);
				}
			}
			// 到此表示是该应用管理的进程，但分两种情况：
			// 1.如果该消息没有指定验证协议，就直接转入应用
			// 2.如果存在验证关系，就要进行验证
			InputServerConnectArgs args = (InputServerConnectArgs) plug.option("inputServerConnectArgs");
			boolean isDemandGraphAcceptProtocol = args == null ? false : args.isDemandGraphAcceptProtocol;// args 可能为 null
			if (isDemandGraphAcceptProtocol) {
				// 如果工程接受的消息协议不是所有消息(.*)，则检查消息协议是否合法
				String acceptProtocol = (String) plug.option("acceptProtocol");
				String protocol = frame.protocol();
				// Pattern.matches needs the whole protocol to match; acceptProtocol "HTTP/.*"
				// accepts "HTTP/1.1". A rejected frame is passed on if another sink follows and
				// dropped otherwise.
				if (!acceptProtocol.equals(".*") && (protocol == null || !Pattern.matches(acceptProtocol, protocol))) {
					if (plug.hasNext())// 不合法，如果存在下个工序则继续，否则结束
						plug.flow(frame, circuit);
					return;
				}
			}
			// Cable pins deliver on the wire named by "select-id", creating that wire on first
			// use.
			if (input instanceof ICablePin) {
				ICablePin cp = (ICablePin) input;
				String name = (String) circuit.attribute("select-id");
				if(!cp.containsWire(name)) {
					cp.newWire(name);
				}
				cp.flow(name, frame, circuit);
			}else {
				input.flow(frame, circuit);
			}

		}
	}

	// Whether the app's pid takes the frame: a plain pid is compared with the root; a "^…" or
	// "domain:root" pid goes through the app's pid rule against "<host domain>:<root>", or
	// ":<root>" without a Host.
	boolean isPidOf(AppProcessInfo app, Frame frame) {
		// root is the frame's first path segment as given by rootName.
		String pid = app.getPid();
		String root = frame.rootName();
		if (!isDomainPid(pid)) {
			return root.equals(pid);
		}
		String domain = frame.head("Host");
		// A missing Host becomes the empty string; otherwise the port is cut at the last colon, so
		// "host:8080" becomes "host".
		if (StringUtil.isEmpty(domain)) {
			domain = "";
		} else if (domain.lastIndexOf(":") > -1) {
			domain = domain.substring(0, domain.lastIndexOf(":"));
		}
		// For domain "host" and root "shop", the string "host:shop" has to match the app's whole
		// pid rule.
		return app.getPidrule().matcher(String.format("%s:%s", domain, root)).matches();
	}

	// A pid given by domain: a "^…" expression or "domain:root".
	private static boolean isDomainPid(String pid) {
		return pid.startsWith("^") || pid.lastIndexOf(":") > -1;
	}

	/**
	 * Lazily created and shared; refresh and repeated plugging reuse this instance.
	 */
	public InputEndSink getInputEndSink() {
		if (inputEndSink == null) {
			inputEndSink = new InputEndSink();
		}
		return inputEndSink;
	}

	/**
	 * Lazily created; setDefaultApp goes through this getter, so the instance exists before any
	 * frame reaches it.
	 */
	public InputFirstSink getInputFirstSink() {
		if (inputFirstSink == null) {
			inputFirstSink = new InputFirstSink();
		}
		return inputFirstSink;
	}

	/**
	 * 该sink插入到工程的输入过滤器集合的第一个位置，用于捕获其未接受的消息，并转为到默认应用进行处理；
	 *
	 */
	class InputFirstSink implements ISinkCreateBy {

		/**
		 * The default app; it stays null until setDefaultApp is called, and while it is null no
		 * frame is rewritten.
		 */
		private AppProcessInfo app;

		/**
		 * The copy takes the current default app; a later setDefaultApp does not reach copies that
		 * were already made.
		 */
		@Override
		public ISink newSink(String sinkName, IPin owner) {
			InputFirstSink sink = new InputFirstSink();
			sink.app = this.app;
			return sink;
		}

		@Override
		public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
			// The thread's context class loader is switched before any check, so every frame,
			// including NET/1.1 ones, runs with the loader stored when the sink was plugged.
			ClassLoader apploader = (ClassLoader) plug.option("app-classloader");
			Thread.currentThread().setContextClassLoader(apploader);
			// Control frames pass through unchanged.
			if ("NET/1.1".equals(frame.protocol())) {
				plug.flow(frame, circuit);
				return;
			}
			// A frame that an app's pid takes is left to that app; the rest is caught.
			if (app != null && !isPid(frame)) {
				// /AppName
				// /AppName/
				String url = frame.url();
				// //pid/aaaa
				String newurl = "";
				// With default pid "shop", url "/a" becomes "/shop/a" and url "a" becomes
				// "/shop/a"; the header marks that the default app caught the frame.
				if (url.startsWith("/")) {
					newurl = String.format("/%s%s", app.getPid(), url);
				} else
					newurl = String.format("/%s/%s", app.getPid(), url);
				frame.head("catch-default-app", "true");
				frame.url(newurl);// 重写url
			}
			plug.flow(frame, circuit);
		}

		/**
		 * Called by setDefaultApp, including after every refresh, so the sink never keeps an
		 * AppProcessInfo that has been unloaded.
		 */
		public void setDefaultApp(AppProcessInfo app) {
			this.app = app;

		}

		/**
		 * Checks every loaded app, so a frame that any app takes is not rewritten.
		 */
		private boolean isPid(Frame frame) {
			for (AppProcessInfo a : apps.values()) {
				if (isPidOf(a, frame)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Sits last on each server output; a non-NET frame reaching it was taken by no app sink, and
	 * NET/1.1 frames end here without a response.
	 */
	class InputEndSink implements ISinkCreateBy {

		@Override
		public ISink newSink(String sinkName, IPin owner) {
			return new InputEndSink();
		}

		@Override
		public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
			if ("NET/1.1".equals(frame.protocol())) {
				return;
			}
			// Signals status 404 to the caller, with the frame in the message.
			throw new CircuitException("404", String.format("未找到相应进程处理该请求：%s", frame));
		}

	}

}
