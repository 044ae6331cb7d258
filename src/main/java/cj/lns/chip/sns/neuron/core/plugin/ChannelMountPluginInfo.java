/*
 * Pairs a channel mount plugin with the id, name and version of the chip that owns it. The values
 * are copied once from the IChipInfo when the object is built.
 */
package cj.lns.chip.sns.neuron.core.plugin;

import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.studio.ecm.IChipInfo;

public class ChannelMountPluginInfo {
	private IChannelMountPlugin plugin;
	private String chipId;
	private String chipName;
	private String version;

	public ChannelMountPluginInfo(IChannelMountPlugin plugin, IChipInfo owner) {
		this.plugin = plugin;
		parse(owner);
	}

	/**
	 * Copies the values into fields, so later reads do not go back to the owner object.
	 */
	private void parse(IChipInfo owner) {
		chipId = owner.getId();
		chipName = owner.getName();
		version = owner.getVersion();
	}

	/**
	 * @return the plugin
	 */
	public IChannelMountPlugin getPlugin() {
		return plugin;
	}

	/**
	 * @return the chipId
	 */
	public String getChipId() {
		return chipId;
	}

	/**
	 * @return the chipName
	 */
	public String getChipName() {
		return chipName;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

}
