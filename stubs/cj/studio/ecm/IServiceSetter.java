// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

public interface IServiceSetter {
	void setService(String serviceName, Object service);
}
