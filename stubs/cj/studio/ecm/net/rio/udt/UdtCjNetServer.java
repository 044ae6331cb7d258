// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.udt;

import cj.studio.ecm.net.rio.tcp.TcpCjNetServer;

/** rio-udt: no served UDT loads on both x86 and Arm, so it carries its frames as rio-tcp does. */
public class UdtCjNetServer extends TcpCjNetServer {
	@Override
	public String simple() {
		return "rio-udt";
	}
}
