// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

import cj.studio.ecm.net.graph.INetGraph;

public interface IClient {
	void setProperty(String key, String value);

	String getProperty(String key);

	void connect(String host, String port);

	void connect(String host, String port, IConnectCallback callback);

	void close();

	String status();

	String netName();

	String getHost();

	String getPort();

	String simple();

	INetGraph buildNetGraph();
}
