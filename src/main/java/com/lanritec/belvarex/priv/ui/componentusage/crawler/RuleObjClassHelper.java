package com.lanritec.belvarex.priv.ui.componentusage.crawler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;

/**
 * Provide methods to crawl relationships of rules to class. This can be from an
 * applies to class ( as an implementer ) of via an applies to class key
 */
class RuleObjClassHelper extends BaseHelper {
  // instantiate a logger for debugging purposes
  private final static LogHelper oLog = new LogHelper(RuleObjClassHelper.class);

  /**
   * process an instance using only the instance key - not used
   * 
   * @param pzInsKey
   *          instance key
   */
  @Override
  public void processByKey(String pzInsKey) {
    // Class instances are only reached by name; a call by key is logged as an error and does
    // nothing.
    oLog.error("processByKey() called");
  }


	/**
	 * process an instance using only the instance name (applies to class) - used to examine
	 * the rules that apply to the class.
	 * 
	 * @param ruleName
	 *          name of this instance
	 * @param callerRule
	 *          calling rule
	 */
	@Override
	public void processByName(String ruleName, String callerRule) {
		oLog.info("processByName(" + ruleName + ")");
		
		// invoke common implementation to handle the Rule-Obj-Class instance.
		// This will invoke the virtual crawlpage() method of this class
		processByNameImpl(ruleName, "Rule-Obj-Class", callerRule);

		oLog.info("processByName(" + ruleName + ") ... done");
	}

/**
 * process an instance using  2 keys (class and name) - not used
 * @param aRuleClass - applies to class of instance
 * @param aRuleName - name of instance
 * @param callerRule - calling rule
 */
	@Override
	public void processByName(String aRuleClass, String aRuleName, String callerRule) {
		// Only the single-name form is supported for classes; this overload is logged and ignored.
		oLog.error("processByName() called with 2 keys");
	}

/**
 * crawl the rules (Flows, Sections, Harnesses ...) that apply to this instance of class.
 */
@Override
	protected void crawlPage(ClipboardPage aRulePage) {
		if (aRulePage == null)  
			return;
		oLog.info("crawlPage()");
		

		// Both values may be null if the page lacks the property; they are passed on unchecked to
		// every report run below.
		String qualClassName = aRulePage.getStringIfPresent("pyClassName");
		String callerName = aRulePage.getStringIfPresent("pzInsKey");
		// obtain all the rules that apply to this class and process them
		crawlAppliedToRules( qualClassName, callerName, "Rule-Obj-Flow", "pyFlowType", "FlowHelper");
		crawlAppliedToRules( qualClassName, callerName, "Rule-HTML-Section", "pyStreamName" , "SectionHelper");
		crawlAppliedToRules( qualClassName, callerName, "Rule-HTML-Harness", "pyStreamName" , "HarnessHelper");
		crawlAppliedToRules( qualClassName, callerName, "Rule-Obj-FlowAction", "pyActionName" , "FlowactionHelper");
		crawlAppliedToRules( qualClassName, callerName, "Rule-Obj-CaseType", "pyPurpose" , "CasetypeHelper");
		crawlAppliedToRules( qualClassName, callerName, "Rule-Navigation", "pyPurpose" , "NavRuleHelper");
		oLog.info("crawlPage() ... done");
	}

	/**
	 * obtain list of rules of the given rule class (e.g. Rule-Obj-Flow) that apply to
	 * the given class and crawl them
	 * @param appliesToClassName - class name the rules apply to
	 * @param insKey - instance key of the calling rule
	 * @param ruleClass Rule Class name in order to obtain appropriate rules e.g. Rule-Obj-Flow
	 * @param ruleNameProperty - String containing name of property holding the rule name
	 * @param helperName - String containing sibiling RuleHelper to call - e.g. "SectionHelper" to view a section
	 */
	void crawlAppliedToRules( String appliesToClassName, String insKey,   String ruleClass , String ruleNameProperty , String helperName)
	{
		oLog.info("crawlAppliedToRules("+appliesToClassName + ", " + insKey +", "+ruleClass+ ", " + ruleNameProperty + ", " +helperName + ")");
		// Null when the report fails, returns no page or has no pxResults; in that case nothing is
		// crawled and no cleanup is attempted.
		ClipboardProperty pxResults = getPxResults("pzListROCAppliesTo",ruleClass, appliesToClassName );
		if ( pxResults != null ){
			// process the rule names obtained from report
			Iterator<ClipboardProperty> listIterator = pxResults.iterator();	
			while (listIterator.hasNext()){ 
				ClipboardPage iRulePage = listIterator.next().getPageValue();
				String iRuleName = iRulePage.getStringIfPresent(ruleNameProperty);
				// Each row is handed to the sibling helper under the applies-to class, passing
				// this class's instance key as the caller; a row lacking the name property still
				// gets dispatched.
				helpFactory.getHelper(helperName).processByName(appliesToClassName,iRuleName , insKey);
				 
			}
			// clean up list and top level page
			ClipboardPage pxResultsParent = pxResults.getParentPage();
			pxResultsParent.removeFromClipboard();
			// The parent page is detached before clearing, so the next report run into the same
			// page name starts from an empty page instead of stale rows.
			pxResultsParent.clear();
		}
		oLog.info("crawlAppliedToRules() ... done.");
	}

	 /**
	   * Run the given report (e.g. pzListROCAppliesTo) to generate list of rules that apply to a given class
	   * This is used to implicate rules that are not referenced directly by another rule.
	   * @param rptDefName name of report definition
	   * @param rptDefClass class of report definition
	   * @param appliesToName applies to class passed to the report
	   * @return templist object obtained from report or null if none found
	   */
	  	private ClipboardProperty getPxResults( String rptDefName , String rptDefClass , String appliesToName)
	  	{
	  		oLog.info("getPxResults("+rptDefName +", "+ rptDefClass + ", " + appliesToName+")");
	  		// results are stored in CrawlerTempPage in property pxResults
	  		String tempPageName = "CrawlerTempPage";	
	  		ClipboardProperty templist = null;
	  		try 
	  		{
	  			HashStringMap activityKey = new HashStringMap();
	  			activityKey.putString("pxObjClass","Rule-Obj-Activity");
	  			activityKey.putString("pyClassName", "Rule-Obj-Report-Definition");
	  			activityKey.putString("pyActivityName",  "pxRetrieveReportData");
	  			ParameterPage activityParamPage = new ParameterPage();
	  			activityParamPage.putParamValue("pyReportName", rptDefName);
	  			activityParamPage.putParamValue("pyReportClass", rptDefClass);
	  			activityParamPage.putParamValue("pyPageName", tempPageName);
	  			activityParamPage.putParamValue("appliesTo", appliesToName);
	  			PRThread prt= ThreadContainer.get();
	  			PublicAPI prtPubApi = prt.getPublicAPI();
	  			// create an empty step page for the activity
	  			ClipboardPage activityStepPage = prtPubApi.createPage( "" , "");
	  			prtPubApi.doActivity(activityKey, activityStepPage, activityParamPage);
	  			// Every call reuses the same page name, so results are only valid until the next
	  			// run or until the caller removes the page.
	  			ClipboardPage rptPage = prtPubApi.findPage(tempPageName);
	  			if ( rptPage != null ){
	  				templist = rptPage.getIfPresent("pxResults");
	  				if ( templist == null )
	  					oLog.info("getPxResults() pxResults is missing from page "+tempPageName);
	  			}
	  			else
	  				oLog.info("getPxResults() could not find page "+tempPageName);
	  		}
	  		catch( Exception ex)
	  		{
	  			// Any failure is logged at info level and turned into a null result, so a broken
	  			// report makes a class look as if nothing applies to it.
	  			oLog.info("getPxResults() Exception fail while collecting control data with pxRetrieveReportData"+ rptDefClass+ "." +rptDefName);
	  		}
	  		if ( templist != null )
	  			oLog.info("getPxResults() ... done. page list size="+templist.size());
	  		else
	  			oLog.info("getPxResults() ... done. page list size=null");
	  		return templist;
	  	}
}
