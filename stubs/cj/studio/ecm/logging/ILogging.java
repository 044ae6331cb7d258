// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.logging;

public interface ILogging {
	void warn(Object message);

	void error(Class<?> type, Object message);
}
