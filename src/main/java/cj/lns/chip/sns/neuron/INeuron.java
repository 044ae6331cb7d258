/*
 * Root of a node. It hands out the server, cluster, channel, plugin and app containers and the
 * reception keystore, and keeps a home directory. It reads and saves the server, cluster and app
 * configurations as text. Global settings sit in a Properties object, with a separate flushGlobal
 * call.
 */
package cj.lns.chip.sns.neuron;

import cj.studio.ecm.IAssembly;
import cj.ultimate.IClosable;

import java.util.Properties;

public interface INeuron extends IClosable {

	void load();

	void close();

	IServerContainer getServerContainer();

	IClusterContainer getClusterContainer();

	IKeystore getReceptionKeystore();

	IRPChannelContainer getrPChannelContainer();

	void setHomeDir(String homeDir);

	String getHomeDir();

	void saveServerConfig(String text);

	String getServerConfig();

	String getClusterConfig();

	void saveClusterConfig(String text);

	IMountPlugContainer getPlugContainer();

	void setMain(IAssembly main);

	String getAppConfig();

	void saveAppConfig(String text);

	void clearClusterConnects(ICluster cluster);

	IAppContainer getAppContainer();

	Properties getGlobal();

	void flushGlobal();

}
