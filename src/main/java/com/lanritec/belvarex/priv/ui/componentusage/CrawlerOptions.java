/*
 * Builds an insertion-ordered map of crawl options: each key is a root rule-type name such as
 * flowInsName, or doNotCrawl for skipped rules, and each value is a rule instance name. The
 * constructor runs an activity on the current thread's PublicAPI and reads back a whitelist page
 * list. It adds each whitelist entry under its root-type key and then discards that page.
 * addRulesToCrawlFromPACMAN then adds entries from a caller-supplied page list. The overridden put
 * renames a key that is already present, so several rules of one type all survive.
 */
package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class CrawlerOptions extends LinkedHashMap<String,String> {

	private static final LogHelper oLog = new LogHelper(CrawlerOptions.class);
	private static final long serialVersionUID = 1L;
	
	public CrawlerOptions() {
		super();
		// prepopulate with the always whitelisted items:
		//    items which MUST be crawled to be able to see the features to add to 
		//    the feature-obj-sub-category = {Action, Create, Update, GetNext, Save}
		//    note that we must NOT remove the list until after these items have been
		//    included within the CrawlerOptions
		prepopulateWithAlwaysWhitelistedItems();
	}

	/**
	 * Each page names one rule. If pySkipRule is true, the entry goes under doNotCrawl as the rule
	 * type, a space and the upper-cased name. Otherwise it goes under the key crawlerRootType
	 * gives for its type. A null list adds nothing, and the map itself is returned so calls can be
	 * chained.
	 */
	public CrawlerOptions addRulesToCrawlFromPACMAN(ClipboardProperty pageList) 
	{
		if(pageList != null)
		{
			ClipboardPage page;
			String ruleType;
			boolean blacklist;
			Iterator<ClipboardProperty> pageIt = pageList.iterator();
			while(pageIt.hasNext())
			{
				String appliesTo = null;
				String ruleName = null;
				String insName = null;
				page = pageIt.next().getPageValue();
				ruleType = page.getStringIfPresent("pyAdditionalRuleType");
				// Class rules are identified by name alone, UI component definitions are qualified
				// by pyCategory, and every other type by pyAppliesToClass.
				if("Rule-Obj-Class".equals(ruleType)) 
				{
					ruleName = page.getStringIfPresent("pyRuleName");
				} 
				else if ("Rule-UIComponent-Definition".equals(ruleType)) 
				{
					appliesTo = page.getStringIfPresent("pyCategory");
					ruleName = page.getStringIfPresent("pyRuleName");
				} 
				else 
				{
					appliesTo = page.getStringIfPresent("pyAppliesToClass");
					ruleName = page.getStringIfPresent("pyRuleName");
				}
				// The qualifier is used only when it has at least two characters: appliesTo
				// Work-Order with ruleName Review gives Work-Order!Review, later upper-cased to
				// WORK-ORDER!REVIEW, while a null or one-character qualifier leaves just Review.
				insName = ((appliesTo != null) && (appliesTo.length() > 1)) 
							? (appliesTo + "!" + ruleName) : ruleName;
				blacklist = page.getBoolean("pySkipRule");
				if(blacklist) 
				{
					put("doNotCrawl", ruleType + " " + insName.toUpperCase());
				}
				else
				{
					// note that multiple of same rule-type are allowed and are managed
					//   in this.put(k, v) and thus will not cause the
					//   existing map-entry to be replaced.
					put(crawlerRootType(ruleType), insName.toUpperCase());
				}
			}
		}
		return(this);
	}
	
	// this ensures that rule type entries are allowed to accumulate.
	@Override
	public String put(String k, String v) 
	{
		// Renaming uses the size before insertion: with flowInsName and sectionInsName present,
		// putting flowInsName again stores the new value under flowInsName_2 and keeps the earlier
		// entry intact.
		if(containsKey(k))
		{
			k = k+"_"+size();
		}
		return(super.put(k, v));
	}
	
	/**
	 * Maps a rule class name to the option key IAppDiscovery defines for that type; any type not
	 * listed yields null.
	 */
	private String crawlerRootType(String ruleType) {

		String result = null;

		switch (ruleType) {
			case "Rule-Navigation":
				result = IAppDiscovery.NAVRULEINSNAME;
				break;
				
			case "Rule-Portal":
				result = IAppDiscovery.PORTALNAME;
				break;
				
			case "Rule-HTML-Harness":
				result = IAppDiscovery.HARNESSINSNAME;
				break;
				
			case "Rule-HTML-Section":
				result = IAppDiscovery.SECTIONINSNAME;
				break;
				
			case "Rule-Obj-CaseType":
				result = IAppDiscovery.CASETYPENAME;
				break;
	
			case "Rule-Obj-Class":
				result = IAppDiscovery.CLASSASROOTNAME;
				break;
				
			case "Rule-Obj-Flow":
				result = IAppDiscovery.FLOWINSNAME;
				break;
				
			case "Rule-Obj-FlowAction":
				result = IAppDiscovery.FLOWACTIONINSNAME;
				break;
						
			case "Rule-UIComponent-Definition":
				result = IAppDiscovery.UICOMPONENTINSNAME;
				break;
						
			default:
				result = null; // unsupported rule types have no root type
				break;
		}
		return(result);
	}

    /**
     * Whitelist entries are keyed by the root type of their pxObjClass and store pxInsName as
     * read, not upper-cased. Entries without pxInsName are skipped. When no result list comes
     * back, nothing is added and no page is touched.
     */
    private void prepopulateWithAlwaysWhitelistedItems() 
    	{
			ClipboardProperty pxResults = getPxResults();
			if(pxResults != null)
			{
				String objClass=null;
				String className=null;
				String streamName=null;
				String insName=null;
		    	Iterator<ClipboardProperty> it = pxResults.iterator();
		    	while(it.hasNext()) 
		    	{
		    		ClipboardPage rhp = it.next().getPageValue();
		    		objClass = rhp.getStringIfPresent("pxObjClass");
		    		className = rhp.getStringIfPresent("pyClassName");
		    		streamName = rhp.getStringIfPresent("pyStreamName");
		    		insName = rhp.getStringIfPresent("pxInsName");
		    		oLog.debug("query found Code-Pega-List entry " + objClass + ", " + className + ", " + streamName + ", " + insName);
		
		    		if(null != insName) 
		    		{
		    			oLog.debug("always whitelisted item: objClass:" + objClass + " insName: " + insName);
		    			String rootType = crawlerRootType(objClass);
	
		    			// add to the whitelist
		    			this.put(rootType, insName);
		    		}
		    	}
		    	// the results page is no longer needed once its items are included
		    	ClipboardPage cc = pxResults.getParentPage();
		    	cc.removeFromClipboard();
		    	cc.clear();
			}
    	}
    
    /**
     * Runs the whitelist activity with an empty parameter page, then finds the page
     * CrawlerListAlwaysWhitelist and returns its pxResults property. It returns null when that
     * page or property is missing or when any exception is thrown, which is logged only as a fixed
     * message.
     */
    private ClipboardProperty getPxResults()
    {
    	oLog.info("getPxResults()");
		String pageName = "CrawlerListAlwaysWhitelist";
		ClipboardProperty pxResults = null;
		try
		{
			HashStringMap keys = new HashStringMap();
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyClassName", "Code-Pega-List");
			keys.putString("pyActivityName", "pzGetCrawlerAlwaysWhitelistItems");
			ParameterPage paramPage = new ParameterPage();
			PRThread threadH = ThreadContainer.get();
			PublicAPI tools = threadH.getPublicAPI();
			tools.doActivity(keys, null, paramPage);
			ClipboardPage cc = tools.findPage(pageName);
		
			if(cc != null)
			{
				pxResults = cc.getIfPresent("pxResults");
				if(pxResults == null) oLog.info("getPxResults() pxResults is missing from page " + pageName);
			}
			else
			{
				oLog.info("getPxResults() could not find page " + pageName);
			}
		}
		catch(Exception e)
		{
			oLog.info("getPxResults() Exception fail while collecting CrawlerAlwaysWhitelistItems"); 
		}
		oLog.info("getPxResults() ... done. page list size=" + ((pxResults != null) ? pxResults.size() : "null"));
		return(pxResults);
    }
}
