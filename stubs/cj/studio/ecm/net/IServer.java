// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.net.graph.INetGraph;

public interface IServer {
	void setProperty(String key, String value);

	String getProperty(String key);

	void removeProperty(String key);

	String[] enumProp();

	void start(String port);

	void start(String ip, String port);

	void stop();

	String netName();

	String getINetHost();

	String getPort();

	String simple();

	INetGraph buildNetGraph();
}
