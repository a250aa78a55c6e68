package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Crawls a flow rule, records it as used and hands the harnesses, subflows, surveys and flow
 * actions it refers to on to their helpers.
 */
class FlowHelper extends BaseHelper {

	public final static String COPYRIGHT = "Copyright (c) 2017  Example Software Inc.";
	public final static String VERSION = ModuleVersion.register("$Id: FlowHelper.java 0 2019-10-10 14:59:51Z - $");
	private final static LogHelper oLog = new LogHelper(FlowHelper.class);

	/**
	 * The helpers below are fetched lazily from the factory on first use in crawlPage, so a flow
	 * with no surveys never creates a survey helper.
	 */
	private IDiscoveryHelper flowactionHelper = null;
	private IDiscoveryHelper harnessHelper = null;
	private IDiscoveryHelper surveyHelper = null;
	private IDiscoveryHelper surveyQHelper = null;

	/**
	 * constructor
	 */
	FlowHelper() {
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
		// Regardless of circumstancing settings we do only base flow.
		processByNameImpl(ruleClass, ruleName, "Rule-Obj-Flow", callerRule);
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
	}

	/**
	 * Not supported for flows; only logs an error.
	 * 
	 * @param aRuleName
	 * @param callerRule
	 */
	@Override
	public void processByName(String aRuleName, String callerRule) {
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
		// openRuleByKey may return null, in which case no class name is read and crawlPage skips
		// the page.
		crawlPage(page, page == null ? null : page.getStringIfPresent("pyClassName"));
		oLog.info("processByKey(" + pzInsKey + ") ... done");
	}

	/**
	 * Update usage of this flow and look inside for discoverables (flows,
	 * harnesses, flowactions)
	 * 
	 * @param flowPage
	 * @param ruleClass
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void crawlPage(ClipboardPage flowPage, String ruleClass) {

		if (flowPage != null) {

			oLog.info("crawlPage(" + flowPage.getStringIfPresent("pzInsKey") + ")");
			// initialise
			if (harnessHelper == null)
				harnessHelper = helpFactory.getHelper("HarnessHelper");
			if (flowactionHelper == null)
				flowactionHelper = helpFactory.getHelper("FlowactionHelper");

			// record this Flow
			setUsed("Flow", ComponentStore.ComponentCategory.RULE, flowPage);

			// Both the shape and connector walks read from this page, so a flow without
			// pyModelProcess fails at the first getIfPresent below.
			ClipboardPage pyModelProc = flowPage.getPage("pyModelProcess");
			ClipboardProperty listProp;

			// Mention some predefined harness rules (they don't appear by
			// default
			// anywhere else)
			String callerRule = flowPage.getStringIfPresent("pzInsKey");
			// The Review harness is recorded for every flow, whatever its shapes say.
			harnessHelper.processByName(ruleClass, "Review", callerRule);
			// A starting harness only counts when the flow can create work and the new-harness
			// step is not skipped.
			if (flowPage.getBoolean("pyCanCreateWorkObject") && !flowPage.getBoolean("pySkipNewHarness")) {
				String startHarness = flowPage.getStringIfPresent("pyStartingHarness");
				if (startHarness != null && startHarness.length() >= 1)
					harnessHelper.processByName(ruleClass, startHarness, callerRule);
			}
			String confirmHarness = flowPage.getStringIfPresent("pyConfirmHarness");
			if (confirmHarness != null && confirmHarness.length() >= 1)
				harnessHelper.processByName(ruleClass, confirmHarness, callerRule);

			// Now walk shapes
			oLog.debug("* shape processing *");
			listProp = pyModelProc.getIfPresent("pyShapes");
			Iterator<ClipboardProperty> it = null;
			if (listProp != null) {
				it = listProp.iterator();
				while (it.hasNext()) {
					ClipboardPage page = it.next().getPageValue();
					String shapeType = page.getStringIfPresent("pxObjClass");
					oLog.debug("shape " + page.getStringIfPresent("pxSubscript") + ", type " + shapeType);
					if ("Data-MO-Activity-Assignment".equals(shapeType)) {
						// It's a harness; its name is either on the shape
						// itself or in the call parameters
						String harnessName = page.getStringIfPresent("pyHarnessPurpose");
						// When the shape has no pyHarnessPurpose, the name comes from the
						// HarnessPurpose call parameter. This assumes pyCallParams is present
						// whenever the purpose is missing.
						if (harnessName == null) {
							ClipboardPage callParams = page.getIfPresent("pyCallParams").getPageValue();
							harnessName = callParams.getStringIfPresent("HarnessPurpose");
						}
						harnessHelper.processByName(ruleClass, harnessName, callerRule);
						continue;
					}
					if ("Data-MO-Activity-SubProcess".equals(shapeType)
							|| "Data-MO-Activity-SubProcess-Spinoff".equals(shapeType)) {
						// Its a flow
						oLog.debug("** simple subflow processing **");
						String subflowClass = page.getStringIfPresent("pySubProcessClassName");
						// A subprocess with no explicit class is resolved against the class of the
						// calling flow.
						if (subflowClass == null)
							subflowClass = ruleClass;
						String subflowName = page.getStringIfPresent("pyImplementation");
						// Survey driver flows are special cases
						if ("pxSurveyDriver".equals(subflowName) || "SurveyDriver".equals(subflowName)) {

							// The survey name is read through a dotted reference into the shape's
							// call parameters, not from a top-level property.
							String surveyName = page.getStringIfPresent(".pyCallParams.Survey");

							if (surveyHelper == null)
								surveyHelper = helpFactory.getHelper("SurveyHelper");
							surveyHelper.processByName(subflowClass, surveyName, callerRule);
						}

						else if ("QuestionShape".equals(subflowName)) {
							String questionName = page.getStringIfPresent(".pyCallParams.QuestionName");

							if (surveyQHelper == null)
								surveyQHelper = helpFactory.getHelper("SurveyQuestionHelper");
							surveyQHelper.processByName(subflowClass, questionName, callerRule);
						}
						// Survey and question driver flows are still crawled as flows themselves
						// after their survey helper has run.
						processByName(subflowClass, subflowName, callerRule); // circumstancing
																				// ignored
						continue;
					}
					if ("Data-MO-Activity-SubProcess-SplitForEach".equals(shapeType)) {
						// Process recursively
						String subflowName = page.getStringIfPresent("pyImplementation");
						// A split-for-each that targets this same flow is skipped so the crawl
						// does not recurse into itself. The subflow name must not be null here.
						if (!subflowName.equals(flowPage.getStringIfPresent("pyRuleName")))
							processByName(page.getStringIfPresent("pySubProcessClassName"), subflowName, callerRule);
						continue;
					}
					// Any other shape type is ignored

				} // while loop for shapes
			} else {
				oLog.info("* pyShapes property is missing *");
			}
			oLog.debug("* shape processing done *");

			// Now walk the connectors
			oLog.debug("* flowaction processing *");
			listProp = pyModelProc.getIfPresent("pyConnectors");
			if (listProp != null) {
				it = listProp.iterator();
				while (it.hasNext()) {
					ClipboardPage page = it.next().getPageValue();
					// Is it a flowaction w. sections?
					String faName = page.getStringIfPresent("pyExpression");
					String fromShape = page.getStringIfPresent("pyFromClass");
					String conditionType = page.getStringIfPresent("pyConditionType");

					// Only connectors with a non-empty pyExpression name a flow action. Utility
					// and decision sources, and When or Else conditions, are skipped even when an
					// expression is present.
					if (faName != null && faName.length() > 0) {

						// Ignore Utilities
						if ("Data-MO-Activity-Utility".equals(fromShape))
							continue;
						// Ignore Switch rules
						if ("Data-MO-Gateway-Decision".equals(fromShape))
							continue;
						// Ignore "When" and "Else" conditions
						if ("When".equals(conditionType) || "Else".equals(conditionType))
							continue;

						flowactionHelper.processByName(ruleClass, faName, callerRule);
					}
				} // while loop for connector
			} else {
				oLog.info("* pyConnectors property is missing *");
			}
			oLog.debug("* flowaction processing done *");

			oLog.info("crawlPage(" + flowPage.getStringIfPresent("pzInsKey") + ")");
		} // if flowPage != null
	}
}
