/*
 * Tracks applications by name, each described by an AppProcessInfo, and the links between their
 * named inputs and outputs and servers or clusters. Inputs plug into servers with
 * InputServerConnectArgs, while outputs plug into servers with no arguments or into clusters with
 * OutputConnectArgs. Each plug has a matching unplug. Apps come from assemblies loaded from files.
 * One app can be made the default, with a flag that says whether to save it.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.app.AppProcessInfo;
import cj.lns.chip.sns.neuron.core.app.InputServerConnectArgs;
import cj.lns.chip.sns.neuron.core.app.OutputConnectArgs;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IAppContainer {

	Collection<AppProcessInfo> listApps();

	void refresh();

	void load(INeuron neuron);

	void unplugInputServer(String appName, String inputName, String serverName);

	void unplugOutputServer(String appName, String outputName, String serverName);

	void unplugOutputCluster(String appName, String outputName, String clusterName);

	void plugOutputServer(String appName, String outputName, String serverName);

	void plugInputServer(String appName, String inputName, String serverName, InputServerConnectArgs args);

	void plugOutputCluster(String appName, String outputName, String clusterName,OutputConnectArgs args);

	void setPid(String appName, String pid);

	String getDefaultAppName();

	void unplugClusterConnects(ICluster cluster);

	void unplugAppConnects(AppProcessInfo app);

	void loadAssembly(File file,List<String> havedApps);

	void unloadAssembly(String name);

	void removeAssembly(String name);

	void flush();

	boolean containsApp(String app);

	boolean isPlugInputServer(String appName, String inputName, String serverName);

	AppProcessInfo getAppInfo(String appName);

	Map<String, AppProcessInfo> getApps();

	File getPluginDir();

	void setDefaultApp(String appName, boolean save);
}
