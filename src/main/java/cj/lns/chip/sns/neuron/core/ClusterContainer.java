/*
 * Keeps every cluster by name, loaded from the neuron's cluster config JSON. Two indexes map an
 * accept value to a cluster name: one for clusters that match by netName, one for clusters that
 * match by protocol. Each change updates the cluster map, the indexes and the mount plugins'
 * routing expressions. flush then writes the whole map back through neuron.saveClusterConfig. load
 * must run first, because it sets neuron and creates the maps the other methods use. getAlgorithm
 * creates balancing algorithms by name.
 */
package cj.lns.chip.sns.neuron.core;

import cj.lns.chip.sns.neuron.IBLAlgorithm;
import cj.lns.chip.sns.neuron.IChannelMountPlugin;
import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IMountPlugContainer;
import cj.lns.chip.sns.neuron.INeuron;
import cj.lns.chip.sns.neuron.RPChannelType;
import cj.studio.ecm.CJSystem;
import cj.studio.ecm.EcmException;
import cj.studio.ecm.annotation.CjService;
import cj.ultimate.gson2.com.google.gson.Gson;
import cj.ultimate.gson2.com.google.gson.reflect.TypeToken;
import cj.ultimate.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@CjService(name = "clusterContainer")
public class ClusterContainer implements IClusterContainer {

    /**
     * 集群名，集群
     */
    Map<String, ICluster> clusters;
    /**
     * Accept value to cluster name, for clusters whose match is netName; byProtocols does the same
     * for protocol.
     */
    Map<String, String> byNetNames;
    Map<String, String> byProtocols;
    private INeuron neuron;

    @Override
    public void load(INeuron neuron) {
        this.neuron = neuron;
        String json = neuron.getClusterConfig();
        // Gson returns null for empty JSON, which the next check turns into an empty map.
        clusters = new Gson().fromJson(json, new TypeToken<HashMap<String, Cluster>>() {
        }.getType());
        if (clusters == null) {
            clusters = new HashMap<>();
        }
        byNetNames = new HashMap<>();
        byProtocols = new HashMap<>();
        for(String key:clusters.keySet()){
            ICluster c = clusters.get(key);
            // A missing plugin aborts the whole load with EcmException, whereas indexing errors
            // below are only logged.
            if(!StringUtil.isEmpty(c.getPlugin())){
                IMountPlugContainer pc= neuron.getPlugContainer();
                if(!StringUtil.isEmpty(c.getPlugin()) && !pc.containsPlugin(c.getPlugin())){
                    throw new EcmException("插件不存在:"+c.getPlugin());
                }
                IChannelMountPlugin plugin = pc.getPlugin(c.getPlugin());
                plugin.putExpress(c.getName(),c.getPluginExpress());
            }
            // A cluster that fails indexing, for example with a duplicate accept, stays in
            // clusters but cannot be found by netName or protocol.
            try {
                indexCluster(c);
            }catch (Exception e){
                CJSystem.current().environment().logging().warn("ClusterContainer："+e);
            }
        }

    }

    private void indexCluster(ICluster c) {
        String key = c.getName();
        // A missing match becomes "url". That value hits no case, so url clusters are not indexed,
        // and the default is persisted on the next flush.
        if (c.getMatch() == null) {
            c.setMatch("url");
        }
        switch (c.getMatch()) {
            case "netName":
                // If two netName clusters both accept "a", indexing the second throws with the
                // accept value and both cluster names.
                if (byNetNames.containsKey(c.getAccept())) {
                    String old = byNetNames.get(c.getAccept());
                    throw new EcmException(String.format("重名：%s in %s and %s", c.getAccept(), key, old));
                }
                byNetNames.put(c.getAccept(), key);
                break;
            case "protocol":
                if (byProtocols.containsKey(c.getAccept())) {
                    String old = byProtocols.get(c.getAccept());
                    throw new EcmException(String.format("重名：%s in %s and %s", c.getAccept(), key, old));
                }
                byProtocols.put(c.getAccept(), key);
                break;
        }
    }

    @Override
    public IBLAlgorithm getAlgorithm(String algorithmName) {
        // Each call returns a new instance; a null name throws NullPointerException from the
        // String switch.
        switch (algorithmName) {
            case "cjhash":
                return new CJHashBLAlgorithm();
            case "keep.cjtoken":
                return new CJKeepHttpSessionBLAlgorithm();
        }
        throw new EcmException("不支持的信道目标选择策略：" + algorithmName);
    }

    @Override
    public String[] enumAlgorithms() {
        return new String[]{"cjhash", "keep.cjtoken"};
    }

    @Override
    public void close() {
        clusters.clear();
        byNetNames.clear();
        byProtocols.clear();
        neuron = null;

    }


    @Override
    public Collection<ICluster> getClustes() {
        return clusters.values();
    }

    @Override
    public boolean contains(String name) {
        return clusters.containsKey(name);
    }

    @Override
    public void add(ICluster c) {
        // A cluster without a channel type defaults to unicast.
        if (c.getChannelType() == null){
            c.setChannelType(RPChannelType.unicast);
        }
        // Indexing comes first, so a duplicate accept throws before the cluster is stored or
        // saved.
        indexCluster(c);
        clusters.put(c.getName(), c);
        if(!StringUtil.isEmpty(c.getPlugin())){
            IMountPlugContainer pc= neuron.getPlugContainer();
            // Unlike load, an unknown plugin is silently skipped here.
            if(!StringUtil.isEmpty(c.getPlugin()) && pc.containsPlugin(c.getPlugin())){
                IChannelMountPlugin plugin = pc.getPlugin(c.getPlugin());
                plugin.putExpress(c.getName(),c.getPluginExpress());
            }
        }
        flush();
    }


    @Override
    public void remove(String name) {
        ICluster c = clusters.get(name);
        if (c == null) {
            return;
        }
        IMountPlugContainer pc= neuron.getPlugContainer();
        if(!StringUtil.isEmpty(c.getPlugin()) && pc.containsPlugin(c.getPlugin())){
            IChannelMountPlugin plugin = pc.getPlugin(c.getPlugin());
            plugin.removeExpress(c.getName());
        }
        // Connections to the cluster are cleared before it leaves the map.
        neuron.clearClusterConnects(c);
        clusters.remove(name);
        // The two-argument remove deletes an entry only if it still points to this cluster, so
        // another cluster's entry for the same accept survives.
        byNetNames.remove(c.getAccept(), name);
        byProtocols.remove(c.getAccept(), name);
        flush();
    }

    @Override
    public void update(ICluster old, ICluster c) {
        // The old index entry is removed by its accept value before the new cluster is indexed, so
        // an unchanged accept does not count as a duplicate.
        switch (old.getMatch()) {
            case "protocol":
                byProtocols.remove(old.getAccept());
                break;
            case "netName":
                byNetNames.remove(old.getAccept());
                break;
        }
        indexCluster(c);
        clusters.put(c.getName(), c);
        IMountPlugContainer pc= neuron.getPlugContainer();
        // The expression is pushed to the plugin only when both plugin and expression are
        // non-empty.
        if(!StringUtil.isEmpty(c.getPlugin())&& !StringUtil.isEmpty(c.getPluginExpress()) && pc.containsPlugin(c.getPlugin())){
            IChannelMountPlugin plugin = pc.getPlugin(c.getPlugin());
            plugin.putExpress(c.getName(),c.getPluginExpress());
        }
        flush();
    }

    @Override
    public ICluster getCluster(String clusterName) {
        return clusters.get(clusterName);
    }

    //停用某一个远端目标
    @Override
    public void invalidDestination(String cluster, String name) {
        ICluster c = clusters.get(cluster);
        if (c == null) {
            return;
        }
        // Invalidation through the container always records an empty cause.
        c.invalidDestination(name, "");
        flush();
    }

    @Override
    public void validDestination(String cluster, String name) {
        ICluster c = clusters.get(cluster);
        if (c == null) {
            return;
        }
        c.validDestination(name);
        flush();
    }

    @Override
    public void addDestination(String cluster, Destination d) {
        ICluster c = clusters.get(cluster);
        if (c == null) {
            return;
        }
        c.addDestination(d);
        flush();

    }

    @Override
    public void removeDestination(String cluster, String name) {
        ICluster c = clusters.get(cluster);
        if (c == null) {
            return;
        }
        c.removeDestination(name);
        flush();
    }

    @Override
    public ICluster getClusterByNetName(String netName) {
        // Returns null both for an unindexed netName and for an index entry whose cluster is gone.
        if (!byNetNames.containsKey(netName)) {
            return null;
        }
        String key = byNetNames.get(netName);
        return clusters.get(key);
    }

    @Override
    public ICluster getClusterByProtocol(String protocol) {
        if (!byProtocols.containsKey(protocol)) {
            return null;
        }
        String key = byProtocols.get(protocol);
        return clusters.get(key);
    }

    @Override
    public boolean containsClusterByNetName(String selectName) {
        return byNetNames.containsKey(selectName);
    }

    @Override
    public boolean containsClusterByProtocol(String selectSimple) {
        return byProtocols.containsKey(selectSimple);
    }

    @Override
    public void emptyPlugin(String clusterName) {
        if(!clusters.containsKey(clusterName)){
            return;
        }
        ICluster c = clusters.get(clusterName);
        //将plugin中的路由策略移除
        IMountPlugContainer pc= neuron.getPlugContainer();
        if(!StringUtil.isEmpty(c.getPlugin())&& !StringUtil.isEmpty(c.getPluginExpress()) && pc.containsPlugin(c.getPlugin())){
            IChannelMountPlugin plugin = pc.getPlugin(c.getPlugin());
            plugin.removeExpress(c.getName());
        }
        // The cluster's plugin fields are cleared and saved even when the plugin is not mounted.
        c.setPlugin(null);
        c.setPluginExpress(null);
        flush();
    }

    @Override
    public void setPlugin(String clusterName ,String plugname) {
        // With a null expression the plugin is not updated, but the cluster's plugin name is still
        // stored and saved.
        setPlugin(clusterName, plugname,null);

    }

    @Override
    public void setPlugin(String clusterName ,String plugname,String express) {
        if(!clusters.containsKey(clusterName)){
            return;
        }
        ICluster c = clusters.get(clusterName);
        c.setPlugin(plugname);
        c.setPluginExpress(express);
        //更新插件中的路由策略
        IMountPlugContainer pc= neuron.getPlugContainer();
        if(!StringUtil.isEmpty(c.getPlugin())&& !StringUtil.isEmpty(c.getPluginExpress())  && pc.containsPlugin(c.getPlugin())){
            IChannelMountPlugin plugin = pc.getPlugin(c.getPlugin());
            plugin.putExpress(c.getName(),express);
        }
        flush();



    }

    private void flush() {
        // The whole cluster map is rewritten on each change; transient shared maps are left out.
        String json = new Gson().toJson(clusters);
        neuron.saveClusterConfig(json);
    }

}
