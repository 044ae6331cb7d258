/*
 * Lists channel mount plugins and their info by name. ICluster names its plugin as a string, and
 * getPlugin maps such a name to the IChannelMountPlugin instance.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.plugin.ChannelMountPluginInfo;
import cj.studio.ecm.IAssembly;

import java.util.Collection;

public interface IMountPlugContainer {

	ChannelMountPluginInfo getPluginInfo(String plugin);

	void refresh();

	Collection<ChannelMountPluginInfo> listPlugins();

	void load(INeuron neuron);

	void setMain(IAssembly assembly);

	IChannelMountPlugin getPlugin(String pluginName);

	boolean containsPlugin(String name);

}
