/*
 * Picks a cluster for a frame by trying the parsed basic rules in order and returning the cluster
 * of the first rule whose conditions all hold. For each rule it counts the conditions set and the
 * hits among them. The conditions are the url regex, the protocol regex and each frame header,
 * frame parameter, circuit header and circuit attribute entry. Equal counts mean a match. It
 * returns null when no rule matches, and setExpress must be called before select.
 */
package cj.lns.chip.sns.neuron.core.selector;

import cj.lns.chip.sns.neuron.ICluster;
import cj.lns.chip.sns.neuron.IClusterContainer;
import cj.lns.chip.sns.neuron.IClusterSelector;
import cj.lns.chip.sns.neuron.ISelectorExpress;
import cj.studio.ecm.frame.Circuit;
import cj.studio.ecm.frame.Frame;
import cj.studio.ecm.graph.CircuitException;

import java.util.List;
import java.util.Properties;
import java.util.Set;

public class BasicClusterSelector implements IClusterSelector {

	/**
	 * Its list is read directly, and list order decides which rule is tried first.
	 */
	BasicSelectorExpress express;
	@Override
	public ICluster select(Frame frame, Circuit circuit, IClusterContainer container) throws CircuitException {
		String url=frame.url();
		String protocol=frame.protocol();
		List<ISelectorExpress> list=express.list;
		for(ISelectorExpress item:list) {
			// The cast relies on every rule in the list being built by BasicSelectorExpress.parse.
			BasicSelectorExpress.InnerBasicSelectorExpress rule=(BasicSelectorExpress.InnerBasicSelectorExpress)item;
			int condition=0;
			int hits=0;
			if(rule.getUrlReg()!=null) {
				condition++;
				// matches() needs the whole url to fit the pattern, so "-u /a" hits "/a" but not
				// "/a/b"; "-u /a.*" hits both.
				if(rule.getUrlReg().matcher(url).matches()) {
					hits++;
				}
			}
			if(rule.getProtocol()!=null) {
				condition++;
				if(rule.getProtocol().matcher(protocol).matches()) {
					hits++;
				}
			}
			Properties fh=rule.getFhprops();
			if(fh!=null) {
				Set<Object> set=fh.keySet();
				for(Object key:set) {
					String k=(String)key;
					// A header, parameter or attribute key missing from the frame or circuit is
					// counted and not hit. For "-u /a -Hk=v" on a frame without k: condition 2,
					// hits 1, and the rule does not match. A rule with no condition matches.
					condition++;
					if(frame.containsHead(k)) {
						// The comparison is an exact, case-sensitive string equality with the
						// frame's header value.
						if(fh.getProperty(k).equals(frame.head(k))) {
							hits++;
						}
					}
				}
			}
			Properties fp=rule.getFpprops();
			if(fp!=null) {
				Set<Object> set=fp.keySet();
				for(Object key:set) {
					String k=(String)key;
					condition++;
					if(frame.containsParameter(k)) {
						if(fp.getProperty(k).equals(frame.parameter(k))) {
							hits++;
						}
					}
				}
			}
			
			Properties ch=rule.getChprops();
			if(ch!=null) {
				Set<Object> set=ch.keySet();
				for(Object key:set) {
					String k=(String)key;
					condition++;
					if(circuit.containsHead(k)) {
						if(ch.getProperty(k).equals(circuit.head(k))) {
							hits++;
						}
					}
				}
			}
			
			Properties ca=rule.getCaprops();
			if(ca!=null) {
				Set<Object> set=ca.keySet();
				for(Object key:set) {
					String k=(String)key;
					condition++;
					if(circuit.containAtrribute(k)) {
						if(ca.getProperty(k).equals(circuit.attribute(k))) {
							hits++;
						}
					}
				}
			}
			// For "-u /a.* -Pk=1" on url /a/x with parameter k=1: condition 2, hits 2, so this
			// rule wins.
			if(condition==hits) {
				// Whatever the container returns is the result, even null; later rules are not
				// tried once one matches.
				return container.getCluster(rule.getHitsObjectName());
			}
		}
		return null;
	}

	@Override
	public void setExpress(ISelectorExpress express) {
		this.express=(BasicSelectorExpress)express;
	}
}
