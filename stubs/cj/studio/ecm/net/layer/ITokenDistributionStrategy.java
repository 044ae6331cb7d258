// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.layer;

public interface ITokenDistributionStrategy {
	String genToken(SessionInfo info);
}
