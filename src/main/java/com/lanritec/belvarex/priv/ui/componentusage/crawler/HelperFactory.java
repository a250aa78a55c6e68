/*
 * Creates one discovery helper per name and caches it, loading the class reflectively from the
 * crawler package. Each new helper is initialised with this factory and with the store,
 * processed-rule list, report and globals map given to the constructor, so all helpers from one
 * factory work on the same state. Helpers use the factory to reach each other.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.TraversalReport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelperFactory {

	private final static LogHelper oLog = new LogHelper(HelperFactory.class);

	private Map<String, IDiscoveryHelper> helperMap = new HashMap<String, IDiscoveryHelper>(7);

	private List<String> processedRules = null;
	private ComponentStore store = null;
	private TraversalReport trReport = null;
	private Map<String, Object> modelGlobals = null;

	public HelperFactory(ComponentStore aStore, List aProcessedRules, TraversalReport aTrReport, Map<String, Object> aModelGlobals) {
		super();
		store = aStore;
		processedRules = aProcessedRules;
		trReport = aTrReport;
		modelGlobals = aModelGlobals;
	}

	public IDiscoveryHelper getHelper(String helperName) {
		// If loading, instantiating or casting fails, the stack trace is printed and nothing is
		// cached, so null is returned and the next call tries again.
		if (!helperMap.containsKey(helperName)) {
			try {
				oLog.debug("Adding discovery helper " + helperName);
				IDiscoveryHelper helper = (IDiscoveryHelper) Class.forName("com.lanritec.belvarex.priv.ui.componentusage.crawler."+helperName).newInstance();
				helper.initialise(this, store, processedRules, trReport, modelGlobals);
				helperMap.put(helperName, helper);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return helperMap.get(helperName);
	}
}
