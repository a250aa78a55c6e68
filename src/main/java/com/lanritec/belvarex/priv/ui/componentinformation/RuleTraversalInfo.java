package com.lanritec.belvarex.priv.ui.componentinformation;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReport;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReportItem;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * 
 * The RuleTraversalInfo class implements helper methods to determine 
 * how the rules and components are related (rule-rule & rule-component) etc.
 * This facilitates preparation of clipboard content required for UI 
 * display (eg : as many list UI flavours).
 *
 */

public class RuleTraversalInfo implements IRuleTraversalInfo
{

	public static final String VERSION = ModuleVersion.register("$Id: RuleTraversalInfo.java 0 2019-10-10 14:59:51Z - $");
	private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.priv.ui.componentinformation.RuleTraversalInfo.class);

	// user toolkit to retrieve information from pega rules engine.
	PublicAPI tools = null;

	// This page is populated with information from RulesTraversal
	ClipboardPage contentInfoPage = null;

	// rulesTraversedPage serves as a container for traversed info
	ClipboardPage rulesTraversedPage = null;

	Stack currentPath;

	// traversed rule map to avoid duplication, 
	HashMap traversedRuleMap = null;

	// caller of the previous rule, avoids searching for the parent page again
	String PrevCallerInsKey = null;

	public RuleTraversalInfo(PublicAPI tools) {
		this.tools = tools;
	}

	/**
	 * Adds information captured during traversal to clipboard content (Traversed page).
	 * 
	 * @param rulesTraversed : ITraversalReport object contains traversed report.
	 * @see ITraversalReport
	 */
	@Override
	public void pushTraversedRulesToClipboard(ITraversalReport rulesTraversed)
	{
		// The content page is looked up or created once per instance and reused on later calls.
		if (contentInfoPage == null)
		{
			createContentInfoPage();
		}

		// Runs on every call, so each report starts from an empty pyJSRulesTraversed list and an
		// empty traversedRuleMap; rules seen in a previous call are not skipped.
		createRulesTraversedPage();

		// Walks the report with its own iterator before the content loop, so the report is
		// iterated twice.
		logTraversedRulesandComponents(rulesTraversed);

		if (contentInfoPage != null)
		{

			Iterator<ITraversalReportItem> rtItrContent = rulesTraversed.iterator1();

			ClipboardProperty cp_ParentResultsList = null;

			String currentItemInsKey = null;
			ClipboardPage pg_Parent = null;
			
			// pg_ruleTraversed starts as the list root, so the first parent lookup walks up from
			// the top page.
			ClipboardPage pg_ruleTraversed = contentInfoPage.getProperty("pyJSRulesTraversed").getPageValue();


			// Kept apart from pg_ruleTraversed, which moves down the tree, so an empty caller key
			// can always attach directly under the root.
			ClipboardPage pg_top = contentInfoPage.getProperty("pyJSRulesTraversed").getPageValue();

			if (pg_ruleTraversed != null)
				while (rtItrContent.hasNext())
				{
					ITraversalReportItem currentTraversedItem = rtItrContent.next();

					currentItemInsKey = currentTraversedItem.getInsKey();

					// check if currentRule is already traversed, so that it can be skipped
					if (!traversedRuleMap.containsKey(currentItemInsKey))
					{

						// Only the first occurrence of an instance key is placed in the tree;
						// later items with the same key are dropped, including their components.
						traversedRuleMap.put(currentItemInsKey, "traversed");

						String callerRuleInsKey = currentTraversedItem.getCallingRule();

						// Consecutive rules with the same caller become siblings: a new entry is
						// appended to the list remembered from the previous item, with no new
						// parent search.
						if (callerRuleInsKey.equalsIgnoreCase(PrevCallerInsKey))
						{
							// pxResults / child reference of previous caller
							pg_ruleTraversed = cp_ParentResultsList.getPageValue(-1);

							// The caller key is matched ignoring case here, while getParentPage
							// compares keys exactly.
							PrevCallerInsKey = callerRuleInsKey;

						}
						else
						{
							// callerRuleKey is not same as PrevCallerInsKey, lookup rule matching the callerRuleInsKey

							// an empty callerRuleInsKey means the top page is the caller,
							// so the parent is searched only if required
							// to avoid wastage of cycles.
							
							if(!callerRuleInsKey.equals(null) && !callerRuleInsKey.equals(""))
								pg_Parent = getParentPage(pg_ruleTraversed, callerRuleInsKey);
							
							else
								pg_Parent = pg_top;
							
							
							

							// When no parent page is found, pg_ruleTraversed keeps its old value
							// and the item's fields overwrite the previous rule's page.
							if (pg_Parent != null)
							{
								//Access pxResults from parent page.
								cp_ParentResultsList = pg_Parent.getProperty("pxResults");

								// An index of -1 appends a new page to pxResults, and that new
								// page receives the current rule.
								pg_ruleTraversed = cp_ParentResultsList.getPageValue(-1);

								// Remembered only after a parent was found, so the shortcut above
								// never reuses a list from a failed lookup.
								PrevCallerInsKey = callerRuleInsKey;

							} 

						} // else of if (callerRuleInsKey.equalsIgnoreCase(PrevCallerInsKey))


						// now the page will be populated, regardless of whether a new page was added or an existing page is reused.
						
						//format ruleset only for rules traversed
						populateRuleDisplayFields(pg_ruleTraversed, currentTraversedItem, true);


					} // if decision for current rule

				} // while

		} // if contentInfoPage

	} // method


	/**
	 * Returns parent clipboard page. Clipboard page parent is not same as the uRulesTraversedPage parent
	 * 
	 * @param pg_ruleTraversed : Page for the rule instance on which parent needs to found on page hierarchy.
	 * @param parentInsKey : Instance Key reference of parent.
	 */
	
	public ClipboardPage getParentPage(ClipboardPage pg_ruleTraversed, String parentInsKey) {
		
		
		// If nothing matches on any level, the starting page itself is returned as the parent.
		ClipboardPage pg_actualParent = pg_ruleTraversed;
		ClipboardPage pgFromList = null;
		boolean found = false;
		
		ClipboardPage pgParentPage = pg_ruleTraversed.getParentPage();
		
		// Scans the pxResults entries of each ancestor level, from the nearest level outward, for
		// an entry whose pzInsKey equals the caller key.
		while(pgParentPage != null && !found){
			//Get page list for parent page
		Iterator itr = pgParentPage.getProperty("pxResults").iterator();
			while(itr.hasNext()){
			pgFromList  = ((ClipboardProperty) itr.next()).getPageValue();
			//Check if parentInsKey match
			String pyClassAndKeys = pgFromList.getString("pzInsKey");
			
			// Entries with an empty key count as a match only when the level being scanned has no
			// parent, which is the top of the tree; elsewhere they are skipped.
			if (pyClassAndKeys.equals(null) || pyClassAndKeys.equals(""))
			{
				// an entry without key is taken as parent at the top of the page hierarchy
				if (pgParentPage.getParentPage() == null)
				{
					pg_actualParent = pgFromList;
					found = true;
					break;
				}
				continue;
			}
			
			// Exact, case-sensitive comparison, unlike the caller check in
			// pushTraversedRulesToClipboard.
			if(pgFromList.getString("pzInsKey").equals(parentInsKey)){
				pg_actualParent =  pgFromList;
				found = true;
				break;
				
				}
			}
			
		//if no match loop on parent 	
			if(!found)
			pgParentPage = pgParentPage.getParentPage();
		}
		
		return pg_actualParent;
		
	}
	
	/**
	 * Unlike getParentPage, this follows only the chain of parent pages and never looks into
	 * pxResults lists; it returns null when no ancestor has the key.
	 */
	public ClipboardPage getParentPageFromList(ClipboardPage pg_ruleTraversed, String ParentInsKey) {

		ClipboardPage pg_intermediate = null;

		// start from parent page
		for (pg_intermediate = pg_ruleTraversed.getParentPage(); pg_intermediate != null; pg_intermediate = pg_intermediate.getParentPage()) {
			// check if page matches key
			if (pg_intermediate.getString("pzInsKey").equals(ParentInsKey))
				break;

		} // for loop

		return pg_intermediate;
	}
	/**
	 * Populates rule information to be displayed on UI. Embeds reference to pxResults clipboard page which contains component related information.
	 * 
	 * @param pg_ruleTraversed : Page for the rule instance on which information to be populated.
	 * @param traversedRule :  ITraversalReportItem object for the current rule.
	 * @param formatRuleSet : boolean to indicate if ruleset needs to be formatted.
	 */
	private void populateRuleDisplayFields(ClipboardPage pg_ruleTraversed, ITraversalReportItem traversedRule, boolean formatRuleSet)
	{

		// get components for current rule
		Collection<IComponent> components = traversedRule.getComponents3();
		
		// set pxObjClass
		pg_ruleTraversed.putString("pxObjClass", "@baseclass");
		
		String ruleClass = traversedRule.getObjClass();

		// The displayed rule type is the dictionary label of the rule's class, not the class name.
		pg_ruleTraversed.putString("pyRuleType", tools.getDictionary().fromDefinition(ruleClass, "pyLabel"));

		pg_ruleTraversed.putString("pyRuleName", traversedRule.getRuleName());

		pg_ruleTraversed.putString("pxInsName", traversedRule.getInsName());

		pg_ruleTraversed.putString("pzInsKey",traversedRule.getInsKey());

		// When formatRuleSet is false, the ruleset is written as an empty string.
		pg_ruleTraversed.putString("pyRuleSet", (formatRuleSet ? traversedRule.getRuleset() : ""));

		// add components to rulesTraversedPage 
		if (components.size() > 0){
			// Components go into the same pxResults list as child rules, so child rules and
			// components are siblings under the rule page.
			addComponentsForParentToRulesTraversedPage(components, pg_ruleTraversed);
			}
		}
	

	/**
	 * Adds component information to Parent pxResults.
	 * 
	 * @param aComponents : Collection of components for the current rule instance.
	 * @param parentPage : Page on which information to be populated.
	 */
	private void addComponentsForParentToRulesTraversedPage(Collection<IComponent> aComponents, ClipboardPage parentPage)

	{

		Iterator<IComponent> compItr = aComponents.iterator();

		ClipboardProperty cp_results = parentPage.getProperty("pxResults");
		// a component used multiple times is reported with its usage count

		String ComponentPostfixText = "";
		while (compItr.hasNext())
		{

			IComponent component = compItr.next();


			// Each component gets its own page appended to pxResults; duplicates are not merged
			// here.
			ClipboardPage pg_component =   cp_results.getPageValue(-1);

			pg_component.putString("pxObjClass", "Rule-UIComponent-Definition");

			pg_component.putString("pzInsKey", component.uiComponentDefinitionPzInsKey());

			pg_component.putString("pyPurpose",component.uiComponentDefinitionPyPurpose());
			
			// pyName is filled from the purpose as well, the same value as pyPurpose.
			pg_component.putString("pyName",component.uiComponentDefinitionPyPurpose());
			
			pg_component.putString("pyCategory", component.uiComponentDefinitionPyCategory());

			Integer mCount = component.getUsedCount();
			
			// A count of exactly 1 gets the singular text; every other count gets the plural.
			ComponentPostfixText = mCount == 1 ? " component used" : " components used";

			String ruleType = component.uiComponentDefinitionPyPurpose();
			
			// A component without a purpose is shown by its id marked with "*".
			if (ruleType == null) ruleType = component.id() + "*";
			
			// For example, purpose "Button" with count 3 gives "Button (3 components used)".
			ruleType = ruleType.concat(" (" + mCount + ComponentPostfixText + ")"); 
			
			pg_component.putString("pyRuleType", ruleType);
		}

	}

	/**
	 * Helper method to create clipboard page used to host rule traversal information.
	 */
	private void createContentInfoPage()
	{
		if (this.contentInfoPage == null)
		{
			// An existing UIContentInfo page is reused before a new one is created.
			this.contentInfoPage = tools.findPage("UIContentInfo", true);
			if (this.contentInfoPage == null)
			{
				this.contentInfoPage = tools.createPage("Data-Admin-StaticContent-OptimizedInfo", "UIContentInfo");
			}
		}
	}

	/**
	 * This method creates the data structure that represents page that hosts traversal information
	 */
	private void createRulesTraversedPage()
	{

		/* 1. check existing pyRulesTraversed and remove property */
		if (contentInfoPage != null)
		{
			// Removes the older property name pyRulesTraversed; the list itself is replaced when
			// pyJSRulesTraversed is moved in below.
			ClipboardProperty rulesTraversedProp = contentInfoPage.getIfPresent("pyRulesTraversed");
			if (rulesTraversedProp != null)
				contentInfoPage.remove(rulesTraversedProp);

		}
		/* 2. add pyJSRulesTraversed page */
		contentInfoPage.movePage("pyJSRulesTraversed", tools.createPage("Code-Pega-List", "pyJSRulesTraversed"));
		
		rulesTraversedPage = contentInfoPage.getPage("pyJSRulesTraversed");

		// Reset together with the list so that duplicate tracking always matches the list that is
		// currently built.
		traversedRuleMap = new HashMap();
		PrevCallerInsKey = null;

	}

	/**
	 * Logs rule and component information captured during traversal 
	 * 
	 * @param rulesTraversed : ITraversalReport object that hosts the traversal information.
	 */
	private void logTraversedRulesandComponents(ITraversalReport rulesTraversed)
	{
		Iterator<ITraversalReportItem> rtItr = rulesTraversed.iterator1();
		// Only logs output; it changes no state.
		oLog.debug("*********** Rule Traversal***********");
		while (rtItr.hasNext())
		{
			ITraversalReportItem traversedRule = rtItr.next();
			oLog.debug(traversedRule.getObjClass() + " - " + traversedRule.getRuleset() + " " + traversedRule.getInsName() + " <--" + traversedRule.getCallingRule());

			oLog.debug("\t calling:" + traversedRule.getCallingRule());
			Collection<IComponent> componentList = traversedRule.getComponents3();
			Iterator<IComponent> compItr = componentList.iterator();
			while (compItr.hasNext())
			{
				oLog.debug("\t\t ->" + compItr.next());
			}
		}
	}

} // class RuleTraversalInfo
