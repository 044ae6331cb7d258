// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

public interface IAssembly {
	void start();

	void unload();

	String home();

	void dependency(Assembly main);

	AssemblyState state();

	IWorkbin workbin();
}
