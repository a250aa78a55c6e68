package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Crawls a portal rule. Only the harness of its first portal page is followed.
 */
class PortalHelper extends BaseHelper {

	public final static String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
	public final static String VERSION = ModuleVersion.register("$Id: PortalHelper.java 0 2019-10-10 14:59:51Z - $");
	private final static LogHelper oLog = new LogHelper(PortalHelper.class);

	/**
	 * constructor
	 */
	PortalHelper() {
		super();
	}

	/**
	 * Open rule. Crawl details and update cache.
	 * 
	 * @param ruleName
	 * @param callerRule
	 */
	@Override
	public void processByName(String ruleName, String callerRule) {
		oLog.info("processByName(" + ruleName + ")");

		// Portals are looked up by name alone, so only the two-argument processByName is
		// supported.
		processByNameImpl(ruleName, "Rule-Portal", callerRule);

		oLog.info("processByName(" + ruleName + ") ... done");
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
		crawlPage(page);

		oLog.info("processByKey(" + pzInsKey + ") ... done");
	}

	/**
	 * Not supported for portals; only logs an error.
	 * 
	 * @param aRuleClass
	 * @param aRuleName
	 * @param callerRule
	 */
	@Override
	public void processByName(String aRuleClass, String aRuleName, String callerRule) {
		oLog.error("processByName() called with 2 keys");
	}

	/**
	 * Update usage of this portal and crawl the harness of its first portal
	 * page
	 * 
	 * @param page
	 */
	@Override
	protected void crawlPage(ClipboardPage page) {

		if (page != null) {
			String harnessName, harnessClass;

			// record this Portal
			setUsed("Portal", ComponentStore.ComponentCategory.RULE, page);

			ClipboardPage toppage;
			ClipboardProperty pyportalpages = page.getIfPresent("pyPortalPages");
			// Nothing more to crawl when pyPortalPages is missing or empty. The caller key comes from the
			// top-level portal page, because the page variable now refers to the embedded entry.
			if (pyportalpages == null || pyportalpages.size() == 0) {
				return;
			}
			page = pyportalpages.getPageValue(1);
			harnessName = page.getStringIfPresent("pyHarnessName");
			harnessClass = page.getStringIfPresent("pyHarnessClass");
			toppage = page.getTopLevelPage();

			helpFactory.getHelper("HarnessHelper").processByName(harnessClass, harnessName,
					toppage.getStringIfPresent("pzInsKey"));

		} // if page != null
	}
}
