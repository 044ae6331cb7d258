// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

public interface IRioClientCloseEventable {
	void onEvent(IRioClientCloseEvent event);
}
