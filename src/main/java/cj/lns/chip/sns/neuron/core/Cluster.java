/*
 * Holds one cluster's settings and its destinations, split into a valid map and an invalid map
 * keyed by destination name. invalidDestination and validDestination move a destination between
 * the two maps and record or clear its cause. getDestination passes only the valid destinations to
 * a balancing algorithm. The fields are plain so Gson can fill them from the cluster config JSON.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.RPChannelType;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.net.IClient;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Cluster implements ICluster {
String name;
String alias;
String usage;
String algorithm;
String accept;
RPChannelType channelType;
String match;
/**
 * Being transient, Gson skips this map, so client connections are never written to or read from
 * the config JSON.
 */
transient Map<String, IClient> shared;
	private Map<String, Destination> validDestinations;
	private Map<String, Destination> invalidDestinations;
	private String plugin ;
private String pluginExpress;
public Cluster(){

	shared = new HashMap<>();
	validDestinations=new HashMap<>();
	invalidDestinations=new HashMap<>();
}

	@Override
	public Destination getValidDest(String key) {
		return validDestinations.get(key);
	}
	@Override
	public boolean hasValidDest(String key){
		return validDestinations.containsKey(key);
	}

	@Override
	public String getPluginExpress() {
		return pluginExpress;
	}

	@Override
	public void setPluginExpress(String express) {
		this.pluginExpress=express;
	}

	@Override
	public RPChannelType getChannelType() {
		return channelType;
	}

	@Override
	public void setChannelType(RPChannelType channelType) {
		this.channelType=channelType;
	}

	@Override
	public String getPlugin() {
		return plugin;
	}

	@Override
	public void setPlugin(String plugin) {
this.plugin=plugin;
	}

	@Override
public ICluster copy() {
	// The destination maps are assigned by reference, so the copy and the original share
	// destinations. channelType and pluginExpress are not carried over, and shared starts as a new
	// empty map.
	Cluster c = new Cluster();
	c.accept=this.accept;
	c.algorithm=this.algorithm;
	c.alias=this.alias;
	c.match=this.match;
	c.name=this.name;
	c.plugin=this.plugin;
	c.usage=this.usage;
	c.invalidDestinations=this.invalidDestinations;
	c.validDestinations=this.validDestinations;
	return c;
}
    @Override
    public int getValidDestinationCount() {
        return validDestinations.size();
    }
    @Override
public String getAccept() {
	return accept;
}
@Override
public String getMatch() {
	return match;
}
@Override
public void setAccept(String accept) {
	this.accept = accept;
}
@Override
public void setMatch(String match) {
	this.match = match;
}
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getUsage() {
		return usage;
	}

	@Override
	public void setUsage(String usage) {
		this.usage = usage;
	}

	@Override
	public Map<String, IClient> getShared() {
		return shared;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}


	@Override
	public String[] enumValidDestination() {
		return validDestinations.keySet().toArray(new String[] {});
	}

	@Override
	public Collection<Destination> getValidDestinations() {
		return validDestinations.values();
	}

	@Override
	public Collection<Destination> getInvalidDestinations() {
		return invalidDestinations.values();
	}

	@Override
	public boolean containsDestination(String name) {
		// Checks the valid map only; a destination that was invalidated reports false.
		return validDestinations.containsKey(name);

	}

	@Override
	public void addDestination(Destination d) {


		// Replaces any valid entry with the same name; an invalid entry with that name stays where
		// it is.
		validDestinations.put(d.name, d);

	}

	@Override
	public void removeDestination(String name) {
		validDestinations.remove(name);
	}

	@Override
	public void validDestination(String name) {
		Destination dest = invalidDestinations.get(name);
		if (dest == null) {
			return;
		}
		// Restoring a destination clears its recorded cause; a name not in the invalid map is
		// ignored.
		dest.cause = "";
		validDestinations.put(dest.name, dest);
		invalidDestinations.remove(name);
	}

	@Override
	public void invalidDestination(String name, String cause) {
		Destination dest = validDestinations.get(name);
		if (dest == null) {
			return;
		}
		// The cause travels with the destination into the invalid map; a name not currently valid
		// is ignored.
		dest.cause = cause;
		validDestinations.remove(name);
		invalidDestinations.put(dest.name, dest);
	}

	@Override
	public Destination getDestination(Frame frame,Circuit circuit,int factor, IBLAlgorithm bla) {
		if (validDestinations.isEmpty()) {
			return null;
		}
		// Array order follows HashMap iteration, so adding or removing a destination can change
		// which one a given factor selects.
		Destination[] dests=validDestinations.values().toArray(new Destination[] {});
		return bla.select(frame,circuit,factor,dests);
	}

}
