/*
 * Delivers frames from a plug to the device output pin of its channel, or down the plug, or to
 * both. For a NET/1.1 disconnect the channel closes the remote named by client.netName unless that
 * client is a RioNet one, and NET/1.1 frames always go on down the plug. Other frames need a
 * device pin; if a remote-device header is present, only a matching plug name sends them to the
 * device. Select ids come from the channel on every send.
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

public class ToDeviceUnicastSink implements ISinkCreateBy, IDisposable {

	@Override
	public ISink newSink(String sinkName, IPin owner) {
		return new ToDeviceUnicastSink();
	}

	@Override
	public void flow(Frame frame, Circuit circuit, IPlug plug) throws CircuitException {
		if (plug.isDisposed()) {
			return;
		}
		// Read up front since the disconnect path and the device path both need the channel.
		IRPChannel ch = (IRPChannel) plug.option("channel");
		if ("NET/1.1".equals(frame.protocol())) {
			if ("disconnect".equals(frame.command())) {
				String key = (String) plug.option("client.netName");
				if (!StringUtil.isEmpty(key)) {
					// The cast unboxes, so the option must be present whenever client.netName is
					// set.
					boolean isRioNet = (boolean) plug.option("client.isRioNet");
					if (!isRioNet) {
						ch.closeRemote(key);// 通知设备关闭这个远端
					}
				}
			}
			plug.flow(frame, circuit);
		} else {

			IPin outDevice = ch.getDeviceOut();
			// Frames are silently dropped when the channel lacks a device pin; the plug does not
			// see them.
			if (outDevice == null)
				return;
			String key = plug.name();
			if (frame.containsHead("remote-device")) {
				String remoteDevice = frame.head("remote-device");
				// Match on the plug name of that channel (header "dev1", plug "dev1_ToDeviceSink",
				// not "dev10_ToDeviceSink"): device only, header removed. Otherwise the frame goes
				// down the plug only.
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
					// The select id cannot be passed to a plain pin, so it is set on the circuit,
					// which the plug flow below then reuses.
					circuit.attribute("select-id", ch.getSelectId());
					outDevice.flow(frame, circuit);
				}
				plug.flow(frame, circuit);
			}
		}
	}

	/**
	 * Empty because the sink keeps no state of its own.
	 */
	@Override
	public void dispose() {
	}

}
