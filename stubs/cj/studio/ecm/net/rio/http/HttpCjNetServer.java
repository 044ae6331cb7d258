// Stand-in of the ECM runtime: written from the neuron's calls (see ../shared/STANDIN.md).
package cj.studio.ecm.net.rio.http;

import cj.studio.ecm.net.HttpServing;

/** rio-http: with com.sun.net.httpserver (see HttpServing). */
public class HttpCjNetServer extends cj.studio.ecm.net.AbstractNetServer {
	private final HttpServing serving = new HttpServing(this);

	@Override
	public String simple() {
		return "rio-http";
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
