package com.lanritec.belvarex.priv.ui.componentusage;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.component.BaseProcessor;
import com.lanritec.belvarex.priv.ui.componentusage.component.IComponent;
import com.lanritec.belvarex.priv.ui.componentusage.crawler.HelperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The AppDiscovery class implements all API functions.
 * <br><br>
 * The intended calling sequence is: new, then processAll(), then the getter functions.  
 *
 */
public class AppDiscovery
implements IAppDiscovery
{
	private static final LogHelper oLog = new LogHelper(AppDiscovery.class);
	/**
	 * Initial capacity for the processed-rules list and the traversal report.
	 */
	protected static final int CAPACITY = 200;// arbitrary size
	protected ComponentStore store = null;
	protected TraversalReport trReport = null;
	protected Map<String, Object> modelGlobals = null;
	protected HelperFactory helpFactory = null;
	protected List<String> processedRules = null;

	public AppDiscovery()
	{
		// Passing false keeps framework components in the store.
		initialise(false);// allow framework / RE components
	}

	// for internal use
	AppDiscovery(boolean skipFrmwkCmpnts)
	{
		initialise(skipFrmwkCmpnts);
	}

	private void initialise(boolean skipFrmwkCmpnts)
	{
		try
		{
			store = new ComponentStore(skipFrmwkCmpnts);
		}
		catch(Exception e)// no recovery possible
		{
			oLog.error("Store creation failed");
			e.printStackTrace();
			// A null store makes processAll return null at once, so a failed construction shows up
			// on every call.
			store = null;// caller will have to assume this
		}
		// The same list, report and globals map are handed to the HelperFactory, so the helpers
		// fill exactly the objects that the getters return.
		processedRules = new ArrayList<String>(CAPACITY);
		trReport = new TraversalReport(CAPACITY);
		modelGlobals = new HashMap<String, Object>(2);// we have two booleans
		helpFactory = new HelperFactory(store, processedRules, trReport, modelGlobals);
	}

	// ****************************************************************************
	// ******************************* Inquiry functions ***/
	// ****************************************************************************

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.ui.componentusage.IAppDiscovery#getStore()
	 */
	@Override
	public ComponentStore getStore()
	{
		return(this.store);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.ui.componentusage.IAppDiscovery#getPathReport()
	 */
	@Override
	public ITraversalReport getPathReport()
	{
		return(this.trReport);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.ui.componentusage.IAppDiscovery#getContext()
	 */
	@Override
	public Map<String, Object> getContext()
	{
		return(modelGlobals);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.priv.ui.componentusage.IAppDiscovery#getStoreAndTraversalIntersectionReport()
	 */
	@Override
	public IComponentStore getStoreAndTraversalIntersectionReport()
	{
		// augment store with report info
		return(enhanceStore(this.store, this.trReport));
	}
	
	/**
	 * The main entry point into the Application Discovery functionality; it performs the component usage calculations for all components and
	 * for all the information provided in the input collection of call options. Previous state is removed for the fresh processing run, so that
	 * in the end the getter functions will reflect only the results of this current run.
	 * The key of each option identifies the type of rule being passed on, and the value specifies the actual rule to use for the option. 
	 * Options may carry an index suffix after an underscore, so that several options of the same type can be given.
	 * Options with the key 'doNotCrawl' identify blacklisted rules or components, which are excluded from the crawling during processing.
	 * The following are supported :<br>
	 * 
	 * <br><b>casetypeName</b> the name of a class whose pyDefault rule is processed - Rule-Obj-Class
	 * <br><b>casetypeKey</b> a pzInsKey of a casetype rule
	 * <br><b>accessgroupName</b> the name of an access group - Data-Admin-Operator-AccessGroup
	 * <br><b>portalKey</b> a pzInsKey of a portal rule
	 * <br><b>portalName</b> the name of a portal rule
	 * <br><b>surveyKey</b> a pzInsKey of a survey rule - Rule-Survey
	 * <br><b>flowKey</b> a pzInsKey of a flow rule - Rule-Flow
	 * <br><b>flowInsName</b> the name of a flow in the format className!flowName - Rule-Flow
	 * <br><b>harnessKey</b> a pzInsKey of a harness rule
	 * <br><b>harnessInsName</b> the name of a harness rule in the format className!harnessName
	 * <br><b>sectionKey</b> a pzInsKey of a section rule - Rule-HTML-Section
	 * <br><b>sectionInsName</b> the name of a section rule in the format className!sectionName - Rule-HTML-Section
	 * <br><b>navruleKey</b> a pzInsKey of a navigation rule - Rule-Navigation
	 * <br><b>navruleInsName</b> the name of a navigation rule in the format className!navruleName - Rule-Navigation
	 * <br><b>flowactionKey</b> a pzInsKey of a flowaction rule - Rule-Obj-FlowAction - NOTE the workclass used for this processing must be specified in the optional key "workClass" of the call options
	 * <br><b>flowactionInsName</b> the name of a flowaction rule in the format className!flowactionName - Rule-Obj-FlowAction
	 * <br><b>ClassAsRootName</b> the name of a work class to be processed - Rule-Obj-Class
	 * <br><br>
	 * Any invalid option will generate a LOG error, stop the processing of further options and make this call return null.
	 * <br><br>
	 * NOTE: Depending on the number of rules and components this function may run for several minutes of time!
	 * If all goes well you will see the line "processAll() ... done" appear as the last message.

	 * @param options input collection that contains various options.
	 * @return ComponentStore with component usage summary. A null store with logged error indicating the invalid option is returned when it is found during parsing. 
	 * A returned null also means there was an unrecoverable execution error during construction. 
	 */
	@Override
	public ComponentStore processAll(Map<String, String> options)
	{
		oLog.info("processAll()");
		// Calls toString on options, so a null map throws here.
		oLog.info("options=" + options.toString());
		if(this.store == null)
		{
			oLog.error("store is null, cannot proceed. An error occured previously during construction");
			return(null);
		}
		// remove existing data from object -> if it exists
		this.store.reset();
		// State is cleared in place instead of being replaced, because the helpers hold references
		// to these objects.
		this.trReport.clear();
		this.modelGlobals.clear();
		processedRules.clear();

		// Set to null by the first unknown option, which ends the loop; helpers run for earlier
		// options have already filled the store.
		ComponentStore returnValue = this.store;// we shall reset this as we enter the loop body for all invalid calloptions
		// process blacklisted providers / rules and add to processedRules first
		extractBlacklist(options, store);
		
		oLog.info("blacklist:" + processedRules.toString());

		// work class used for flowaction processing
		String workClass = options.get("workClass");

		// allow for multiple options of the same type via an index suffix after an underscore, e.g. sectionKey_1 / sectionKey_2
		Iterator<Map.Entry<String, String>> it1 = options.entrySet().iterator();
		while(it1.hasNext() && (returnValue != null))
		{
			Map.Entry<String, String> item = it1.next();
			String key = item.getKey();
			if(key != null)
			{
				if(key.contains("_"))
				{
					// Only the text before the first underscore selects the option, for example
					// "flowKey_2" becomes "flowKey".
					key = key.substring(0, key.indexOf("_"));
				}
				String value = item.getValue();
				String[] keys = null;

				switch(key)
				{
				case "flowInsName":// this is the flow name in the format classname!insname
					keys = parseKeys(value);
					// A malformed class!name value is logged in parseKeys and skipped; it does not
					// make the call return null.
					if(keys != null)
					{
						helpFactory.getHelper("FlowHelper").processByName(keys[0], keys[1], null);
					}
					break;
				case "flowKey":// this is the flow pzInsKey
					helpFactory.getHelper("FlowHelper").processByKey(value);
					break;
				case "sectionInsName":// this is the section name in the format classname!insname
					keys = parseKeys(value);
					if(keys != null)
					{
						helpFactory.getHelper("SectionHelper").processByName(keys[0], keys[1], null);
					}
					break;
				case "sectionKey":// this is the section pzInsKey
					helpFactory.getHelper("SectionHelper").processByKey(value);
					break;
				case "harnessInsName":// this is the harness name in the format classname!insname
					keys = parseKeys(value);
					if(keys != null)
					{
						helpFactory.getHelper("HarnessHelper").processByName(keys[0], keys[1], null);
					}
					break;
				case "flowactionInsName":// this is the action name in the format classname!insname
					keys = parseKeys(value);
					if(keys != null)
					{
						helpFactory.getHelper("FlowactionHelper").processByName(keys[0], keys[1], null);
					}
					break;
				case "casetypeName":// this is the name of the class, the pyDefault rule will be used
					// A case type given by name always uses the pyDefault rule of that class.
					helpFactory.getHelper("CasetypeHelper").processByName(value, "pyDefault", null);
					break;
				case "casetypeKey":// this is the casetype pzInsKey
					helpFactory.getHelper("CasetypeHelper").processByKey(value);
					break;
				case "surveyKey":// this is the survey pzInsKey
					helpFactory.getHelper("SurveyHelper").processByKey(value);
					break;
				case "harnessKey":// this is the harness pzInsKey
					helpFactory.getHelper("HarnessHelper").processByKey(value);
					break;
				case "flowactionKey":// this is the flowaction pzInsKey, the workClass from call options will be used
					helpFactory.getHelper("FlowactionHelper").processByKey(value, workClass);
					break;
				case "portalKey":// this is the portalKey pzInsKey
					helpFactory.getHelper("PortalHelper").processByKey(value);
					break;
				case "portalName":// this is the name of the portal rule
					helpFactory.getHelper("PortalHelper").processByName(value, null);
					break;
				case "accessgroupName":// this is the name of the accessgroup
					helpFactory.getHelper("AccessgroupHelper").processByName(value, null);
					break;
				case "doNotCrawl":
					// handled in extractBlacklist
					break;
				case "workClass":
					// read above
					break;
				case "navruleInsName":// this is the navrule name in the format classname!insname
					keys = parseKeys(value);
					if(keys != null)
					{
						helpFactory.getHelper("NavRuleHelper").processByName(keys[0], keys[1], null);
					}
					break;
				case "navruleKey":// this is the navrule pzInsKey
					helpFactory.getHelper("NavRuleHelper").processByKey(value);
					break;
				case "ClassAsRootName":// this is the name of a workclass which should be processed 
					helpFactory.getHelper("RuleObjClassHelper").processByName(value, null);
					break;
				default:
					oLog.error("Invalid option '" + key + "' in call options");
					returnValue = null;// invalid option identified, reject the entire processing request
				}// switch
			}// non-null key check
		}// options loop
		if(returnValue != null)
		{
			// post processing to finalize handling of parameters used in calculation
			processGlobals();
		}// rejected calloptions case of return value check
		oLog.info("processAll() ... done");
		return(returnValue);
	}// processAll

	// derives the offlineenabled flag from the globals collected by the helpers
	protected void processGlobals()
	{
		// Offline is enabled only when both the access group flag and the case type flag were
		// recorded by the helpers; only key presence is checked, not the values.
		if(modelGlobals.containsKey("accessgroup.pyIsOfflinable") && modelGlobals.containsKey("casetype.pyOfflineEnabled"))
		{
			modelGlobals.put("offlineenabled", true);
		}
		else
		{
			modelGlobals.put("offlineenabled", false);
		}
		// clean up not needed globals generated by certain helpers
		if(modelGlobals.containsKey("accessgroup.pyIsOfflinable"))
		{
			modelGlobals.remove("accessgroup.pyIsOfflinable");
		}
		if(modelGlobals.containsKey("casetype.pyOfflineEnabled"))
		{
			modelGlobals.remove("casetype.pyOfflineEnabled");
		}
	}

	/**
	 * Enhances the store components with the rules of the traversal report that use them,
	 * including the rules per CSS format of a component.
	 * @param store the component store to enhance
	 * @param trReport the traversal report
	 * @return the enhanced store, or null if the store or the report is null
	 */
	private IComponentStore enhanceStore(IComponentStore store, ITraversalReport trReport)
	{
		oLog.info("enhanceStore()");
		// Expects a ComponentStore and TraversalItem items; other implementations fail on the
		// casts below.
		if((trReport != null) && (store != null))
		{
			Iterator<ITraversalReportItem> rptItemIt = trReport.iterator1();
			while(rptItemIt.hasNext())
			{
				TraversalReportItem rptItem = (TraversalReportItem) rptItemIt.next();
				oLog.info("on report item (rule) " + rptItem.getInsKey());
				Iterator<IComponent> cmpntIt = rptItem.getComponents3().iterator();
				while(cmpntIt.hasNext())
				{
					IComponent rptCmpnt = cmpntIt.next();
					oLog.info("on component " + rptCmpnt.id());
					// now get store component
					IComponent storeCmpnt = ((ComponentStore) store).getComponentByID(rptCmpnt.id());
					// The rule is linked to the store's copy of the component, looked up by id,
					// not to the report's copy.
					if(storeCmpnt != null)
					{
						((BaseProcessor) storeCmpnt).addRule(rptItem.createRule());
					}
					else
					{
						oLog.error("enhanceStore() component id=" + rptCmpnt.id() + ", category=" + rptCmpnt.getCategory() + " not found in store");
					}
					// for properties with multiple format rules
					Iterator<String> fmtIt = rptCmpnt.getCSSFormats().iterator();
					// One format-rule link is added for each CSS format of the component, with a
					// new rule object each time.
					while(fmtIt.hasNext())
					{
						String format = fmtIt.next();
						oLog.info("on format " + format);
						// now get store component
						storeCmpnt = ((ComponentStore) store).getComponentByID(rptCmpnt.id());
						if(storeCmpnt != null)
						{
							((BaseProcessor) storeCmpnt).addFormatRule(format, rptItem.createRule());
						}
						else
						{
							oLog.error("enhanceStore() component id=" + rptCmpnt.id() + ", category=" + rptCmpnt.getCategory() + " not found in store");
						}
					}
				}
			}
			oLog.info("enhanceStore() ... done");
			return(store);
		}// if
		else
		{
			oLog.error("enhanceStore() null report or store passed in, store=" + ((store == null) ? "null" : "OK") + ", report=" + ((trReport == null) ? "null" : "OK"));
			return(null);
		}
	}// enhanceStore

	// extracts any blacklisted directives from the call options data and adds them to processedRules
	void extractBlacklist(Map<String, String> options, IComponentStore store)
	{
		Iterator<Map.Entry<String, String>> it1 = options.entrySet().iterator();
		while(it1.hasNext())
		{
			Map.Entry<String, String> item = it1.next();
			String key = item.getKey();
			String value = item.getValue();
			if((key != null) && (value != null))
			{
				// The same prefix-before-underscore rule as in processAll, so "doNotCrawl_3" is
				// treated as doNotCrawl.
				String action = key.contains("_") ? key.substring(0, key.indexOf("_")) : key;
				if("doNotCrawl".equals(action))
				{
					// A component blacklist entry holds the class, a space, and then class!name
					// keys; everything after the first space goes to parseKeys.
					if(value.startsWith("Rule-UIComponent-Definition"))// a component blacklisting
					{
						int idx = value.indexOf(" ");
						// keys
						store.blackListComponent(parseKeys(value.substring(idx + 1)));
					}
					else
						processedRules.add(value.toUpperCase().replaceAll("!", " "));
				}
			}
			else
			{
				// Entries with a null key or value are only logged; they do not reject the call.
				oLog.error("Invalid option specified '" + key + "', '" + value + "'");
			}
		}
	}

	// simple helper to parse two keys separated by '!'
	String[] parseKeys(String insName)
	{
		// Exactly one "!" is required; any other count returns null after logging.
		String[] keys = insName.split("!");// [0] classname, [1] rulename
		if(keys.length != 2)
		{
			oLog.error("Invalid insName '" + insName + "' in call options values"); keys = null;
		}
		return(keys);
	}// parseKeys

}// Class
