// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net;

public interface IRioClientCloseEvent {
	void onClosing(IClient client);
}
