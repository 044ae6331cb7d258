// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

import java.util.List;

public interface IWorkbin {
	IChipInfo chipInfo();

	Object part(String name);

	<T> ServiceCollection<T> part(Class<T> type);

	List<Class<?>> exotericalType(String name);
}
