/*
 * Defines the contract for crawler helpers. The factory calls initialise once, right after
 * creating a helper, and before any other call; callers then crawl rules by class and name, by
 * name alone, or by instance key.
 */
package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.TraversalReport;

import java.util.List;
import java.util.Map;

public interface IDiscoveryHelper {

	final static String VERSION = ModuleVersion.register("$Id: IDiscoveryHelper.java 0 2019-10-10 14:59:51Z - $");

	public void initialise(HelperFactory aFactory, ComponentStore aStore, List<String> aProcessedRules,
			TraversalReport aTrReport, Map<String, Object> aModelGlobals);

	public void processByName(String ruleName, String callerRule);

	public void processByName(String ruleClass, String ruleName, String callerRule);

	public void processByKey(String pzInsKey);

	/**
	 * In the flow action helper, the work class takes the place of the rule's own class when
	 * crawling.
	 */
	public void processByKey(String pzInsKey, String workClass);
}
