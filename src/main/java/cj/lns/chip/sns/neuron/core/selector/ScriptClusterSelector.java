/*
 * Selects a cluster by calling the script function compiled by ScriptClusterSelectorExpress with
 * the frame, circuit and container. A string result is looked up as a cluster name.
 */
package cj.lns.chip.sns.neuron.core.selector;

import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IClusterSelector;
import cj.lns.chip.sns.neuron.ISelectorExpress;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.internal.runtime.Undefined;

public class ScriptClusterSelector implements IClusterSelector {

	private ScriptClusterSelectorExpress express;

	@Override
	public ICluster select(Frame frame, Circuit circuit, IClusterContainer cc) throws CircuitException {
		ScriptObjectMirror m = express.getScriptObject();
		if (m != null) {
			// ScriptObjectMirror.call takes the "this" object first, so "flow" becomes this and
			// frame, circuit and cc are the function's three parameters.
			Object ret = m.call("flow", frame, circuit, cc);
			// A function that returns nothing yields undefined, which is treated like null.
			if (ret instanceof Undefined) {
				ret = null;
			}
			// an empty result means no cluster was selected
			if (ret == null) {
				return null;
			}
			if (!(ret instanceof String)) {
				// A non-string result, such as a number, fails with status "503".
				throw new CircuitException("503", "返回值不是群簇名这种字符串");
			}
			return cc.getCluster((String) ret);
		}
		// Without a compiled function no cluster is chosen.
		return null;
	}

	@Override
	public void setExpress(ISelectorExpress exp) {
		express = (ScriptClusterSelectorExpress) exp;
	}

}
