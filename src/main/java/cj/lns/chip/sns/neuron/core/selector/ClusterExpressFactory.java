/*
 * Maps the selector names "basic" and "script" to their expression and selector classes. It keeps
 * one parsed expression per net name in a static map shared by all callers. Any other selector
 * name throws RuntimeException.
 */
package cj.lns.chip.sns.neuron.core.selector;

import cj.lns.chip.sns.neuron.IClusterSelector;
import cj.lns.chip.sns.neuron.ISelectorExpress;

import java.util.HashMap;
import java.util.Map;

public class ClusterExpressFactory {
	/**
	 * One expression per net name; setExpress replaces the previous one.
	 */
	static Map<String, ISelectorExpress> expmap;
	static {
		expmap = new HashMap<>();
	}

	public static ISelectorExpress getExpress(String netName) {
		return expmap.get(netName);
	}

	public static void removeExpress(String netName) {
		expmap.remove(netName);
	}

	public static void setExpress(String netName, String selectorName, String expressStr) {

		ISelectorExpress express = null;
		switch (selectorName) {
		case "basic":// 基础匹配规则
			express = new BasicSelectorExpress();
			break;
		case "script":
			express = new ScriptClusterSelectorExpress();
			break;
		default:
			throw new RuntimeException(String.format("不支持的群簇选择器表达式：%s", selectorName));
		}
		// Parsing runs before the put, so an expression that fails to parse leaves the earlier
		// entry for that net unchanged.
		express.parse(expressStr);
		expmap.put(netName, express);
	}

	/**
	 * Returns a new selector with no expression. The caller must give it the matching expression
	 * type through setExpress, since each selector casts to its own type.
	 */
	public static IClusterSelector getSelector(String selectorName) {

		IClusterSelector selector = null;
		switch (selectorName) {
		case "basic":// 基础匹配规则
			selector = new BasicClusterSelector();
			break;
		case "script":
			selector = new ScriptClusterSelector();
			break;
		default:
			throw new RuntimeException(String.format("不支持的群簇选择器：%s", selectorName));
		}
		return selector;
	}

	/**
	 * The same names the switches in this class accept.
	 */
	public static String[] supports() {
		return new String[] { "basic","script"};
	}

	/**
	 * Builds a throwaway expression object only to print its help text.
	 */
	public static void printHelp(String selectorName, StringBuffer sb) {
		
		ISelectorExpress express = null;
		switch (selectorName) {
		case "basic":// 基础匹配规则
			express = new BasicSelectorExpress();
			break;
		case "script":
			express = new ScriptClusterSelectorExpress();
			break;
		default:
			throw new RuntimeException(String.format("不支持的群簇选择器表达式：%s", selectorName));
		}
		express.printHelp(sb);
	}

}
