package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Crawls a navigation rule, registering each element's actions and recursing into nested element
 * lists.
 */
class NavRuleHelper extends BaseHelper {

	public final static String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
	public final static String VERSION = ModuleVersion.register("$Id: NavRuleHelper.java 0 2019-10-10 14:59:51Z - $");
	private final static LogHelper oLog = new LogHelper(NavRuleHelper.class);

	private ActionHelper actionHelper = null;

	/**
	 * constructor
	 */
	NavRuleHelper() {
		super();
	}

	/**
	 * Open rule. Crawl details and update cache.
	 * 
	 * @param ruleClass
	 * @param ruleName
	 * @param callerRule
	 */
	@Override
	public void processByName(String ruleClass, String ruleName, String callerRule) {
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ")");
		// Regardless of circumstancing settings we do only base Navigation.
		processByNameImpl(ruleClass, ruleName, "Rule-Navigation", callerRule);
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
	}

	/**
	 * Not supported for navigation rules; only logs an error.
	 * 
	 * @param ruleName
	 * @param callerRule
	 */
	@Override
	public void processByName(String ruleName, String callerRule) {
		oLog.error("processByName() called with 1 key");
	}

	/**
	 * Open rule by key. Crawl details and update cache.
	 * 
	 * @param pzInsKey
	 */
	@Override
	public void processByKey(String pzInsKey) {
		oLog.info("processByKey(" + pzInsKey + ")");

		ClipboardPage page = openRuleByKey(pzInsKey);
		if (page != null)
			crawlPage(page, page.getStringIfPresent("pyClassName"));
		oLog.info("processByKey(" + pzInsKey + ") ... done");
	}

	/**
	 * Update usage of this navigation rule and crawl the actions of its elements
	 * @param nrPage
	 * @param ruleClass
	 */
	@Override
	protected void crawlPage(ClipboardPage nrPage, String ruleClass) {

		if (nrPage != null) {
			// Use Action Helper to register Navigation Actions Templates
			if (actionHelper == null)
				actionHelper = (ActionHelper) helpFactory.getHelper("ActionHelper");
			setUsed("Navigation", ComponentStore.ComponentCategory.RULE, nrPage);

			ClipboardProperty pyElements;

			pyElements = nrPage.getIfPresent("pyElements");
			if (pyElements != null) {
				Iterator<ClipboardProperty> elementsIt = pyElements.iterator();
				while (elementsIt.hasNext()) {
					// process actions
					ClipboardPage elementPage = elementsIt.next().getPageValue();
					// Each element page is crawled again as if it were a rule page, so nested
					// pyElements are reached. The element page is also passed to setUsed as a
					// Navigation.
					actionHelper.processByPage(elementPage, ruleClass);
					// recurse into nested elements
					crawlPage(elementPage, ruleClass);
				}
			}
		}
	}
}
