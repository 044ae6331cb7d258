// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.nio.netty.http;

import cj.studio.ecm.net.HttpServing;

/** http: with com.sun.net.httpserver (see HttpServing). */
public class HttpNettyServer extends cj.studio.ecm.net.nio.BaseServerNIO {
	private final HttpServing serving = new HttpServing(this);

	@Override
	public String simple() {
		return "http";
	}

	@Override
	protected void bind(String ip, String port) {
		serving.bind(ip, port);
	}

	@Override
	public void stop() {
		super.stop();
		serving.stop();
	}
}
