// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.udt;

import cj.studio.ecm.net.rio.tcp.TcpCjNetClient;

/** rio-udt: carries its frames as rio-tcp does (see UdtCjNetServer). */
public class UdtCjNetClient extends TcpCjNetClient {
	@Override
	public String simple() {
		return "rio-udt";
	}
}
