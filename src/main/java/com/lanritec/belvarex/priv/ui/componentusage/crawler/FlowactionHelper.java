package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Lightweight helper to crawl a FlowAction.
 *
 */
class FlowactionHelper extends BaseHelper {

	/**
	 * Crawls a flow action rule, records it and its robotic automations, and passes its section to
	 * the section helper.
	 */
	public final static String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
	public final static String VERSION = ModuleVersion.register("$Id: FlowactionHelper.java 0 2019-10-10 14:59:51Z - $");
	private final static LogHelper oLog = new LogHelper(FlowactionHelper.class);

	/**
	 * constructor
	 */
	FlowactionHelper() {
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
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ", "+callerRule+")");
		ClipboardPage page = processByNameImpl(ruleClass, ruleName, "Rule-Obj-FlowAction", callerRule);
		// Process those instances that match the circumstance
		processCircumstancedInstances(page, ruleClass, callerRule, false);
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
	}

	/**
	 * Not supported for flow actions; only logs an error.
	 *
	 * @param aRuleName
	 * @param callerRule
	 */
	@Override
	public void processByName(String aRuleName, String callerRule) {
		oLog.error("processByName() called with 2 keys");
	}

	/**
	 * Open rule by key. Crawl details and update cache.
	 * @param pzInsKey
	 */
	@Override
	public void processByKey(String pzInsKey) {
		oLog.info("processByKey(" + pzInsKey + ")");

		ClipboardPage page = openRuleByKey(pzInsKey);
		crawlPage(page, page != null ? page.getStringIfPresent("pyClassName") : null);
		oLog.info("processByKey(" + pzInsKey + ") ... done");
	}

	/**
	 * Open rule by key, crawling it in the context of the given work class.
	 * Crawl details and update cache.
	 *
	 * @param pzInsKey
	 * @param workClass
	 */
	@Override
	public void processByKey(String pzInsKey, String workClass) {
		oLog.info("processByKey(" + pzInsKey + ", " + workClass + ")");

		ClipboardPage page = openRuleByKey(pzInsKey);
		crawlPage(page, workClass);
		oLog.info("processByKey(" + pzInsKey + ", " + workClass + ") ... done");
	}
	
	/**
	 * Only the first entry of pySections is examined, and the section name comes from
	 * pySectionReference on the flow action page itself.
	 */
	@Override
	protected void crawlPage(ClipboardPage faPage, String ruleClass) {
		
		if(faPage != null) {
			setUsed("FlowAction", ComponentStore.ComponentCategory.RULE, faPage);
			
			// Capture robotic automations run before and after the action
			captureRoboticAutomation(faPage, "pyPreAutomationList");
			captureRoboticAutomation(faPage, "pyPostAutomationList");
			
			ClipboardProperty listProp = faPage.getIfPresent("pySections");
			if(listProp != null) {
				ClipboardPage sectionPage = listProp.getPageValue(1);
				if (sectionPage != null) {
					String pageContext = sectionPage.getStringIfPresent("pyPageContext");
					String appliesTo = null;
					if("none".equals(pageContext)) {
						appliesTo = null;
					} else if("datapage".equals(pageContext) || "clipboard".equals(pageContext)) {
						String promptClass = sectionPage.getStringIfPresent("pyPromptClass");
						if(promptClass != null && promptClass.length() > 0)
							ruleClass = promptClass;
					} else if("property".equals(pageContext)) {
						// Property context is only logged, and the section is still looked up in
						// the incoming class.
						oLog.info("unhandled property reference from " + faPage.getStringIfPresent("pzInsKey"));
					}
					
					String name = faPage.getStringIfPresent("pySectionReference");
					// call the appropriate helper
					oLog.debug("crawlPage() page=" + faPage.getReference() + ", passed class=" + ruleClass + ", sect. name=" + name
							+ ", appl. to="+appliesTo);
					helpFactory.getHelper("SectionHelper").processByName(ruleClass, name, faPage.getStringIfPresent("pzInsKey"));
				}
			}

		}
	}

	/**
	 * Only the first automation in the list is checked. It is recorded only when it carries a
	 * non-empty pyRoboticAutomationId.
	 */
	private void captureRoboticAutomation(ClipboardPage faPage, String propName) {
		ClipboardProperty listProp = faPage.getIfPresent(propName);
		if(listProp != null) {
			ClipboardPage automationPage = listProp.getPageValue(1);
			if(automationPage == null)
				return;
			String automationId = automationPage.getStringIfPresent("pyRoboticAutomationId");
			if(automationId != null && automationId.length() > 0)
				setUsed("RoboticAutomation", ComponentStore.ComponentCategory.PROCESS, automationPage);
		}
	}
}
