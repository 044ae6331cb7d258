/*
 * A named, disposable plugin that IRPChannel.mount accepts. It broadcasts frames as an
 * IBroadcaster and hands out downstream and upstream sinks. It checks expression text and takes
 * named expressions through putExpress and removeExpress. It writes its usage into a buffer the
 * caller supplies.
 */
package cj.lns.chip.sns.neuron;

import cj.lns.chip.sns.neuron.core.channel.IDynamicDestnationBuilder;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.ISink;
import cj.ultimate.IDisposable;

public interface IChannelMountPlugin extends IBroadcaster,IDisposable{
	String getName();

	void printUsage(StringBuffer sb);

	void broadcast(Frame frame, Circuit circuit, Object destinations, IDynamicDestnationBuilder channelOpener)
			throws CircuitException;

	ISink newDownstreamSink();

	ISink newUpstreamSink();

	void supportsChannel(IRPChannel c);

	boolean acceptExpressInput(String express, StringBuffer error);

	void putExpress(String name, String express);

	void removeExpress(String name);

}
