/*
 * Carries the connect options of one input pin: a single handshake flag that defaults to false and
 * is read and written through its getter and setter.
 */
package cj.lns.chip.sns.neuron.core.app;

public class InputServerConnectArgs {
	//是否需要对方的Graph实现协议握手。默认否。如果否，就不发现、不支持端对端插拔，可能永远支持不了。因为需要对方Graph实现一大堆协议。
	boolean isDemandGraphAcceptProtocol = false;

	/**
	 * 是否需要对方的Graph实现协议握手。默认否。如果否，就不发现、不支持端对端插拔，可能永远支持不了。因为需要对方Graph实现一大堆协议。
	 * 
	 * @return
	 */
	public boolean isDemandGraphAcceptProtocol() {
		return isDemandGraphAcceptProtocol;
	}

	/**
	 * 是否需要对方的Graph实现协议握手。默认否。如果否，就不发现、不支持端对端插拔，可能永远支持不了。因为需要对方Graph实现一大堆协议。
	 * 
	 * @param isDemandGraphAcceptProtocol
	 */
	public void setDemandGraphAcceptProtocol(boolean isDemandGraphAcceptProtocol) {
		this.isDemandGraphAcceptProtocol = isDemandGraphAcceptProtocol;
	}

}
