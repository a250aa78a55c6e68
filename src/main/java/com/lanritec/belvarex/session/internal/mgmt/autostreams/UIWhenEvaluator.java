/*
 * Evaluates named when conditions through the thread's public API and caches each result by name,
 * so a repeated name is answered from the map without running again. The cache lasts as long as
 * this evaluator, and UIEngine keeps one evaluator per engine.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.IUIWhenEvaluator;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.HashMap;
import java.util.Map;

public class UIWhenEvaluator implements IUIWhenEvaluator {
	private static final String VERSION = ModuleVersion.register("$Id$");
	private Map<String, Boolean> whenResultsCache = new HashMap<String, Boolean>() ;

	@Override
	public boolean evaluate(String whenName) {
		if (whenResultsCache.containsKey(whenName)) {
			return whenResultsCache.get(whenName);
		}
		else {
			boolean result = executeWhen(whenName);
			whenResultsCache.put(whenName, result);
			return result;
		}
	}
	
	private boolean executeWhen(String whenName){
		ParameterPage param = new ParameterPage();
		param.putString("pyBlockName", whenName);
		return ThreadContainer.get().getPublicAPI().evaluateWhen(param);
	}

}
