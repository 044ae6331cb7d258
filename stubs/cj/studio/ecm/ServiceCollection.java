// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

import java.util.ArrayList;
import java.util.Collection;

public class ServiceCollection<T> extends ArrayList<T> {
	public ServiceCollection(Collection<T> services) {
		super(services);
	}
}
