/*
 * Compiles selector text with the Nashorn engine and keeps the result only when the text evaluates
 * to a function, for example "(function(frame,circuit,container){ return 'c1'; })". printHelp
 * describes that form.
 */
package cj.lns.chip.sns.neuron.core.selector;

import cj.lns.chip.sns.neuron.ISelectorExpress;
import cj.studio.ecm.EcmException;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class ScriptClusterSelectorExpress implements ISelectorExpress {
	private ScriptObjectMirror scriptObject;

	public ScriptObjectMirror getScriptObject() {
		return scriptObject;
	}

	@Override
	public void parse(String expressStr) {
		// Engines are discovered through this class's loader, so the Nashorn engine must be
		// visible from it.
		ScriptEngineManager sem = new ScriptEngineManager(getClass().getClassLoader());
		// Fresh bindings for each parse keep the globals of one expression apart from another's.
		SimpleBindings global = new SimpleBindings();
		sem.setBindings(global);
		ScriptEngine engine = sem.getEngineByName("nashorn");
		try {
			Object result = engine.eval(expressStr, global);
			// The value of the evaluated text must itself be a function, which is why the help
			// text wraps it in parentheses.
			if (!(result instanceof ScriptObjectMirror) || !((ScriptObjectMirror) result).isFunction()) {
				throw new ScriptException("不是函数");
			}
			this.scriptObject = (ScriptObjectMirror) result;
		} catch (ScriptException e) {
			// Evaluation errors and a non-function result both surface as EcmException.
			throw new EcmException(e);
		}
	}

	@Override
	public void printHelp(StringBuffer sb) {
		sb.append("必须定义为函数,返回ClusterName字符串，如果返回为空表示未选中群簇，格式如下：\r\n");
		sb.append("(function(frame,circuit,container){\r\n");
		sb.append("//内容\r\n");
		sb.append("})");
	}

}
