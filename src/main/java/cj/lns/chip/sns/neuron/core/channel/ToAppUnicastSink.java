/*
 * Sends frames from a plug to the channel's device output and, unless a remote-device header picks
 * one device, also down the plug. NET/1.1 frames skip the device: they pass down the plug, and a
 * disconnect first makes the channel close the named remote unless the client is flagged as a
 * RioNet one. The channel comes from the plug's "channel" option and supplies both the device pin
 * and the select id. No state is kept between calls.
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
import cj.ultimate.util.StringUtil;

//从设备转到应用，单播
public class ToAppUnicastSink implements ISinkCreateBy {
	@Override
	public ISink newSink(String sinkName, IPin owner) {
		return new ToAppUnicastSink();
	}

	@Override
	public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
		if (plug.isDisposed()) {
			return;
		}
		if ("NET/1.1".equals(frame.protocol())) {
			if ("disconnect".equals(frame.command())) {
				IRPChannel ch = (IRPChannel) plug.option("channel");
				String key = (String) plug.option("client.netName");
				if (!StringUtil.isEmpty(key)) {
					// Unboxing means this option must exist whenever client.netName is non-empty.
					boolean isRioNet = (boolean) plug.option("client.isRioNet");
					if (!isRioNet) {
						ch.closeRemote(key);// 通知设备关闭这个远端
					}
				}
			}
			plug.flow(frame, circuit);
		} else {
			IRPChannel ch = (IRPChannel) plug.option("channel");
			IPin outDevice = ch.getDeviceOut();
			// The frame is dropped without reaching the plug when the channel has no device pin.
			if (outDevice == null)
				return;
			String key = plug.name();
			if (frame.containsHead("remote-device")) {
				String remoteDevice = frame.head("remote-device");
				// Header "dev1" matches plug "dev1_ToDeviceSink", not "dev10_ToDeviceSink". A match
				// sends only to the device, without the header; a miss only passes the frame along.
				if (key.startsWith(remoteDevice + "_")) {// 只有目标唯一时才不继续往其他后续转发
					frame.removeHead("remote-device");
					if (outDevice instanceof ICablePin) {
						ICablePin out = (ICablePin) outDevice;
						out.flow(ch.getSelectId(), frame, circuit);
					} else {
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
				// With no header the device gets the frame first, then the same circuit, which may
				// now carry select-id, continues down the plug.
				plug.flow(frame, circuit);
			}
		}

	}
}
