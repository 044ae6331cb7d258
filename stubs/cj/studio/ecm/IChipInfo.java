// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm;

public interface IChipInfo {
	String getId();

	String getName();

	String getVersion();

	String getCompany();

	String getProduct();

	String getDescription();
}
