// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio;

import cj.studio.ecm.net.AbstractNetClient;

/** The clients that have boss and work thread pools. */
public abstract class BaseClientNIO extends AbstractNetClient {
}
