/*
 * Finds channel mount plugins in jar files in a plugins folder under the neuron's home directory.
 * load creates that folder if needed and calls refresh. refresh unloads every loaded assembly,
 * clears both maps and loads each jar found. Each assembly gets main as its dependency and is
 * started if it is not already active. Its services of the types exposed under "cj.neuron.plugin"
 * are then registered by plugin name. setMain must come before load or refresh, because
 * loadAssembly casts main to Assembly.
 */
package cj.lns.chip.sns.neuron.core.plugin;

import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.studio.ecm.Assembly;
import cj.studio.ecm.AssemblyState;
import cj.studio.ecm.CJSystem;
import cj.studio.ecm.IAssembly;
import cj.studio.ecm.IChipInfo;
import cj.studio.ecm.IWorkbin;
import cj.studio.ecm.ServiceCollection;
import cj.studio.ecm.annotation.CjService;
import cj.studio.ecm.logging.ILogging;
import cj.ultimate.util.FileHelper;
import cj.ultimate.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@CjService(name = "neuronPlugContainer")
public class MountPlugContainer implements IMountPlugContainer {
	/**
	 * Keyed by plugin name; the first plugin registered under a name wins.
	 */
	Map<String, ChannelMountPluginInfo> plugins;
	private File pluginDir;
	/**
	 * Keyed by chip name, one entry per loaded assembly.
	 */
	Map<String, IAssembly> assemblies;
	private IAssembly main;
	ILogging log;

	public MountPlugContainer() {
		plugins = new ConcurrentHashMap<>();
		assemblies = new ConcurrentHashMap<>();
		log = CJSystem.current().environment().logging();
	}

	@Override
	public void load(INeuron neuron) {
		// For example, a home of "/opt/n" on Unix gives "/opt/n/plugins".
		pluginDir = new File(String.format("%s%splugins", neuron.getHomeDir(), File.separator));
		if (!pluginDir.exists()) {
			pluginDir.mkdirs();
		}
		refresh();
	}

	@Override
	public void refresh() {
		plugins.clear();
		if (!assemblies.isEmpty()) {
			for (IAssembly a : assemblies.values()) {
				try {
					// A failure while unloading one assembly is swallowed so the rest still get
					// unloaded.
					a.unload();
				} catch (Exception e) {
				}
			}
		}
		assemblies.clear();
		List<File> files = new ArrayList<>();
		FileHelper.scansJarFiles(pluginDir, files);
		for (File f : files) {
			loadAssembly(f);
		}
	}

	@Override
	public void setMain(IAssembly main) {
		this.main = main;
	}

	private void loadAssembly(File f) {
		IAssembly a = Assembly.loadAssembly(f.getAbsolutePath());
		// main must be an Assembly instance, or this cast throws.
		a.dependency((Assembly) main);
		if (a.state() != AssemblyState.actived) {
			a.start();
		}
		IWorkbin bin = a.workbin();
		IChipInfo chip = bin.chipInfo();
		// Assemblies are keyed by chip name; a later jar with the same chip name is unloaded and
		// skipped, as a plugin with a known name is.
		if (assemblies.containsKey(chip.getName())) {
			log.warn(String.format("已存在程序集：%s 因此 %s 无效", chip.getName(), f.getName()));
			a.unload();
			return;
		}
		assemblies.put(chip.getName(), a);
		// Only types exposed under this name are searched for plugin services.
		List<Class<?>> pluginTypes = a.workbin().exotericalType("cj.neuron.plugin");

		for (Class<?> c : pluginTypes) {// 外观类有多少种？应当只有一种，但这里还是多种的处理方法
			ServiceCollection<?> founds = bin.part(c);
			for (Object service : founds) {
				// Each service found for these types is expected to implement IChannelMountPlugin.
				IChannelMountPlugin sp = (IChannelMountPlugin) service;
				// A name clash across assemblies skips only this plugin; its assembly stays loaded
				// and registered.
				if (plugins.containsKey(sp.getName())) {
					log.warn(String.format("已存在插件：%s 因此程序集: %s %s 中的该插件无效", sp.getName(),
							chip.getName(), chip.getId()));
					continue;
				}
				ChannelMountPluginInfo pi = new ChannelMountPluginInfo(sp, chip);
				plugins.put(sp.getName(), pi);
			}
		}
	}

	@Override
	public boolean containsPlugin(String name) {
		return plugins.containsKey(name);
	}

	@Override
	public ChannelMountPluginInfo getPluginInfo(String pluginName) {
		return plugins.get(pluginName);
	}

	@Override
	public IChannelMountPlugin getPlugin(String pluginName) {
		// A null or empty name returns null before the map lookup; ConcurrentHashMap.get would
		// throw on a null key.
		if (StringUtil.isEmpty(pluginName)) {
			return null;
		}
		ChannelMountPluginInfo info = plugins.get(pluginName);
		if (info == null) {
			return null;
		}
		return info.getPlugin();
	}

	@Override
	public Collection<ChannelMountPluginInfo> listPlugins() {
		// Returns the map's live values view, so a later refresh changes what a caller already
		// holds.
		return plugins.values();
	}

}
