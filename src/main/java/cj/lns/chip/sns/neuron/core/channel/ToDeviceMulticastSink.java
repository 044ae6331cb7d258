/*
 * Hands each non-NET/1.1 frame to the device pin of the plug's channel, together with the
 * channel's select id. A remote-device header naming this plug's device stops the frame there; any
 * other header sends it down the plug only, and no header sends it to both, device first. NET/1.1
 * frames go down the plug, after a disconnect has the channel close a non-RioNet remote named by
 * client.netName. The sink holds no state and its dispose does nothing.
 */
package cj.lns.chip.sns.neuron.core.channel;

import cj.lns.chip.sns.neuron.IRPChannel;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;
import cj.studio.ecm.graph.ICablePin;
import cj.studio.ecm.graph.IPin;
import cj.studio.ecm.graph.IPlug;
import cj.studio.ecm.graph.ISink;
import cj.studio.ecm.graph.ISinkCreateBy;
import cj.ultimate.IDisposable;
import cj.ultimate.util.StringUtil;

public class ToDeviceMulticastSink implements ISinkCreateBy, IDisposable {

	@Override
	public ISink newSink(String sinkName, IPin owner) {
		return new ToDeviceMulticastSink();
	}

	@Override
	public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
		if (plug.isDisposed()) {
			return;
		}
		// Fetched before the protocol check because both branches use the channel.
		IRPChannel ch = (IRPChannel) plug.option("channel");
		if ("NET/1.1".equals(frame.protocol())) {
			if ("disconnect".equals(frame.command())) {
				String key = (String) plug.option("client.netName");
				if (!StringUtil.isEmpty(key)) {
					boolean isRioNet = (boolean) plug.option("client.isRioNet");
					if (!isRioNet) {
						ch.closeRemote(key);// 通知设备关闭这个远端
					}
				}
			}
			plug.flow(frame, circuit);
		} else {

			IPin outDevice = ch.getDeviceOut();
			// No device pin means the frame goes nowhere, not even down the plug.
			if (outDevice == null)
				return;
			String key = plug.name();
			if (frame.containsHead("remote-device")) {
				String remoteDevice = frame.head("remote-device");
				// Header "dev1" targets plug "dev1_ToDeviceSink" (not "dev10_ToDeviceSink"), so the
				// frame goes to the device without the header and stops here.
				if (key.startsWith(remoteDevice + "_")) {// 只有目标唯一时才不继续往其他后续转发
					frame.removeHead("remote-device");
					if (outDevice instanceof ICablePin) {
						ICablePin out = (ICablePin) outDevice;
						out.flow(ch.getSelectId(), frame, circuit);
					} else {
						// A plain pin has no select id parameter, so the id is passed as the
						// circuit's select-id attribute.
						circuit.attribute("select-id", ch.getSelectId());
						outDevice.flow(frame, circuit);
					}
				} else {
					plug.flow(frame, circuit);
				}

			} else {
				if (outDevice instanceof ICablePin) {
					ICablePin out = (ICablePin) outDevice;
					out.flow(ch.getSelectId(), frame, circuit);
				} else {
					circuit.attribute("select-id", ch.getSelectId());
					outDevice.flow(frame, circuit);
				}
				plug.flow(frame, circuit);
			}
		}
	}

	/**
	 * Nothing to release: the sink has no fields.
	 */
	@Override
	public void dispose() {
	}

}
