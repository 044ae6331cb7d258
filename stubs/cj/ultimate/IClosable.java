// Stand-in of the cj.ultimate utilities: written from the neuron's calls.
package cj.ultimate;

public interface IClosable {
	void close();
}
