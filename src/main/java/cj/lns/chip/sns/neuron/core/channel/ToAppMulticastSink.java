/*
 * Routes each frame arriving on a plug to the channel's device output pin, onward down the plug,
 * or both. NET/1.1 frames always go on down the plug; a disconnect among them first asks the
 * channel to close the named remote client. Other frames need the channel's device pin, and a
 * remote-device header decides whether that device alone gets the frame. The sink has no fields,
 * so the instances newSink returns behave the same.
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

//从设备转到应用，多播
public class ToAppMulticastSink implements ISinkCreateBy {
	@Override
	public ISink newSink(String sinkName, IPin owner) {
		return new ToAppMulticastSink();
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
					// The cast unboxes, so client.isRioNet must be set whenever client.netName is
					// non-empty, or a NullPointerException follows.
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
			// Without a device pin the frame is dropped here and never reaches the plug either.
			if (outDevice == null)
				return;
			String key = plug.name();
			if (frame.containsHead("remote-device")) {
				String remoteDevice = frame.head("remote-device");
				// Header "dev1" matches the plug "dev1_ToDeviceSink" of that channel only, not
				// "dev10_ToDeviceSink". On a match the header is stripped and the frame goes to the
				// device only.
				if (key.startsWith(remoteDevice + "_")) {// 只有目标唯一时才不继续往其他后续转发

					frame.removeHead("remote-device");

					if (outDevice instanceof ICablePin) {
						ICablePin out = (ICablePin) outDevice;
						out.flow(ch.getSelectId(), frame, circuit);
					} else {
						// A plain pin takes no select id parameter, so the id rides on the circuit
						// as an attribute instead.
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

}
