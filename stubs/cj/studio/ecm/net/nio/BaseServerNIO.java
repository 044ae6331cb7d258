// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio;

import cj.studio.ecm.net.AbstractNetServer;

/** The servers that have boss and work thread pools. */
public abstract class BaseServerNIO extends AbstractNetServer {
}
