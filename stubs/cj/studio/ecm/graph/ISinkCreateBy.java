// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.graph;

public interface ISinkCreateBy extends ISink {
	ISink newSink(String sinkName, IPin owner);
}
