package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * a helper for Survey (questionnaire) rules
 *
 */
class SurveyHelper extends BaseHelper
{
	/** a logger. */
	static final LogHelper oLog = new LogHelper(SurveyHelper.class);

	/** surveyQHelper, looked up lazily */
	IDiscoveryHelper surveyQHelper = null;

	/** flowactionHelper, looked up lazily */
	private IDiscoveryHelper flowactionHelper = null;
	boolean oldSurvey = false;

	@Override
	public void processByName(final String aRuleName, final String aCallingRule)
	{
		oLog.error("processByName() called with 1 key");
	}

	/**
	 * Process by name.
	 *
	 * @param ruleClass the rule class
	 * @param ruleName the rule name
	 * @param callerRule the caller rule
	 */
	@Override
	public void processByName(final String ruleClass, final String ruleName, final String callerRule)
	{
		oLog.info("processByName(" + ruleClass + ", " + ruleName + ")");

		ClipboardPage page = this.processByNameImpl(ruleClass, ruleName, "Rule-PegaQ-Questionnaire", callerRule);

		// This uses flowactionHelper, which is looked up here too in case no crawl has run yet.
		if (this.flowactionHelper == null)
		{
			this.flowactionHelper = this.helpFactory.getHelper("FlowactionHelper");
		}
		this.flowactionHelper.processByName(ruleClass, (this.oldSurvey ? "SurveyDriverAction" : "pzSurveyDriverAction"), "");

		oLog.info("processByName(" + ruleClass + ", " + ruleName + ") ... done");
	}

	/**
	 * Process by key.
	 *
	 * @param pzInsKey the key
	 */
	@Override
	public void processByKey(final String pzInsKey)
	{
		oLog.info("processByKey(" + pzInsKey + ")");

		ClipboardPage page = openRuleByKey(pzInsKey);

		if (page != null)
		{
			final String ruleClass = page.getStringIfPresent("pyClassName");

			this.crawlPage(page, ruleClass);

			// oldSurvey is set during crawlPage, so it must run before this choice of driver
			// action name.
			this.flowactionHelper.processByName(ruleClass, (this.oldSurvey ? "SurveyDriverAction" : "pzSurveyDriverAction"), "");
		}
		oLog.info("processByKey(" + pzInsKey + ") ... done");
	}

	/**
	 * Crawl page.
	 *
	 * @param rulePage the rule page
	 * @param ruleClass the rule class
	 */
	@Override
	protected void crawlPage(final ClipboardPage rulePage, final String ruleClass)
	{
		if (rulePage != null)
		{
			final String pzIK = rulePage.getStringIfPresent("pzInsKey");
			oLog.info("crawlPage() page=" + rulePage.getReference() + ", pzIK=" + pzIK + ", passed class=" + ruleClass);

			// old style surveys carry a QuestionGroup property
			this.oldSurvey = rulePage.containsKey("QuestionGroup");
			oLog.info("oldSurvey=" + this.oldSurvey);

			if (this.flowactionHelper == null)
			{
				this.flowactionHelper = this.helpFactory.getHelper("FlowactionHelper");
			}

			if (this.surveyQHelper == null)
			{
				this.surveyQHelper = this.helpFactory.getHelper("SurveyQuestionHelper");
			}
			// The question helper is told the style of each survey crawled.
			((SurveyQuestionHelper)this.surveyQHelper).setOldSurvey(this.oldSurvey);

			// A new group helper is made for each crawl and shares this helper's factory, store,
			// loaded rules, report and globals.
			final IDiscoveryHelper sqsHelper = new SurveyQuestionGroupHelper();
			sqsHelper.initialise(this.helpFactory, this.store, this.loadedRules, this.trReport, this.modelGlobals);

			this.pagelistLooper2KeyCall(rulePage, (this.oldSurvey ? "QuestionGroup" : "pyQuestionGroup"), sqsHelper, ruleClass, null, null,
			        (this.oldSurvey ? "Name" : "pyPSName"));

			oLog.info("crawlPage(" + rulePage.getReference() + ") ... done");
		}
	}

	/**
	 * a helper class for the question groups of a survey
	 */
	class SurveyQuestionGroupHelper extends BaseHelper
	{
		@Override
		public void processByName(final String aRuleName, final String aCallingRule)
		{
		}

		@Override
		public void processByName(final String ruleClass, final String ruleName, final String callerRule)
		{
			SurveyHelper.oLog.info("QGH.processByName(" + ruleClass + ", " + ruleName + ")");

			final ClipboardPage page = openRuleByName(ruleClass, ruleName, "Rule-PegaQ-QuestionGroup", callerRule);

			if (page != null)
			{
				// The group is added to the report as the current rule while its questions are
				// walked, then the caller is restored as current.
				trReport.addRule(page, callerRule);

				// Questions
				pagelistLooper2KeyCall(page, (oldSurvey ? "Question" : "pyQuestion"), surveyQHelper, ruleClass, null, null,
				        (oldSurvey ? "Name" : "pyPSName"));

				trReport.setCurrentRule(callerRule);
			}

			SurveyHelper.oLog.info("QGH.processByName(" + ruleClass + ", " + ruleName + ") ... done");
		}

		@Override
		public void processByKey(final String pzInsKey)
		{
		}
	}
}
