package com.lanritec.belvarex.exec.internal.basic.dictionary;

import org.apache.commons.lang.SerializationUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CEP Event rule conclusion is a caching of information for a particular primary work type that there is a CEP based Event rule defined.
 * 
 * This conclusion will hold information associated with a particular primary work type.
 * It holds a map of event types, each holding a map of generated activity names to event rules.
 * 
 * Event Rule names will be taken from EventTypeName, when an Event rule row 
 * gets edited, 
 * - when (Status == 'New') 
 * 		this is the New Event Rule added for that work type <br/>
 * Corresponding add call is made to the class, to update the Activity to 
 * EventRule mapping for that event type
 * 
 * - else (Status != 'New')
 * 	  this is a delete call on an existing event rule, 
 *  this will be added to the conclusion as delete call on the conclusion class for the
 *  activity name corresponding to that event type
 *  
 *  Conclusion key will be Primary work type name
 *  
 * @see Conclusion 
 * @see EventRule 
 * @see EventType 
 */
public class CEPEventRuleConclusionImpl extends ConclusionBase implements CEPEventInfoConclusion
{
	private static final String ASSIGNMNET_PAGE = "ASSIGNMNET";
	private static final String ATTACHMENT_PAGE_NAME = "ATTACHMENT";
	private static final String PX_INSTANCE_UPDATED = "pxInstanceUpdated";
	private static final String PREVIOUS_PAGE_NAME = "PREVIOUS";
	private static final String CURRENT_PAGE_NAME = "CURRENT";
	private static final String PY_ACTIONS = "pyActions";
	private static final String PY_REPORT_CONDITION = "pyReportCondition";
	public static final String PY_SECONDARY_CLASSES = "pySecondaryClasses";
	public static final String PY_IS_RULE_ENABLED = "pyIsRuleEnabled";
	public static final String PY_PRIMARY_WORK_TYPE = "pyPrimaryWorkType";
	public static final String PY_SECONDARY_WORK_TYPE = "pyWorkType";
	public static final String PEGA_ACCEL_CEP_SETUP = "PegaAccel-CEPSetup";
	public static final String PX_GENERATED_ACTIVITY_NAME = "pxGeneratedActivityName";
	public static final String PZ_OLD_VALUES = "pzOldValues";
	public static final String PZ_NEW_VALUES = "pzNewValues";
	public static final String PY_EVENT_RULE_TYPE = "pyEventRuleType";
	public static final String PY_EVENT_RULE_START_DATE = "pyEnableStartDate";
	public static final String PY_EVENT_RULE_END_DATE = "pyEnableEndDate";
	public static final String EMBED_CEP_SETUP_ACTIONS = "Embed-CEPSetup-Actions";
	public static final String EMBED_CEP_SETUP_REPORT = "Embed-CEPSetup-Report";
	public static final String PY_ACTION_PARAM_VALUE = "pyActionParamValue";
	public static final String PY_ACTION_PARAM_NAME = "pyActionParamName";
	public static final String PY_ACTION_PARAM_DESC = "pyActionParamDesc";
	public static final String PY_ACTION_PARAMS = "pyActionParams";
	public static final String PY_PERSIST_ACTION = "pyPersistAction";
	public static final String PY_ACTION_TYPE = "pyActionType";
	public static final String PY_ACTION_NAME = "pyActionName";
	public static final String PY_EVENT_RULENAME = "pyEventRuleName";
	public static final String PY_EVENT_RULE_DESC = "pyEventRuleDesc";
	public static final String PX_WORK_TYPE_LABEL = "pxWorkTypeLabel";
	public static final String PY_REPORT_NAME = "pyReportName";
	public static final String PY_REPORT_TYPE = "pyReportType";
	public static final String PY_REPORT_ROW_COUNT = "pyReportRowCount";
	public static final String PY_REPORT_COMPARATOR = "pyReportComparator";
	public static final String PY_REPORT_WAIT_INTERVAL = "pyReportWaitInterval";
	public static final String PY_REPORT_ENABLED = "pyReportEnabled";
	public static final String PY_REPORT_OWNER = "pyReportOwner";
	public static final String PY_REPORT_RETRIES = "pyReportRetries";
	public static final String PY_REPORT_PARAMS = "pyReportParams";
	public static final String PY_REPORT_ACCESS_GROUP = "pyReportAccessGroup";

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register( "$Id: CEPEventRuleConclusionImpl.java 0 2019-10-10 14:58:58Z - $" );

	static final LogHelper oLog = new LogHelper(CEPEventRuleConclusionImpl.class);
	private static final long serialVersionUID = 156789346L;
	
	public static final String sVersion = "11";
	private String mWorkTypeName;
	private String mName;
	private Map<String, EventType> mEventInfo;
	private String[] mDependencyKeyList = new String[1];
	/**
	 * Registering the type builds a throwaway instance during class initialization, so the
	 * no-argument constructor must not depend on any engine state beyond this call.
	 */
	public static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new CEPEventRuleConclusionImpl());
	public static final String sType = "CEPEvent";
	private long mCreationTime = -1L;
	private String mTenantName;
	private boolean isNullObject = false;

	public CEPEventRuleConclusionImpl()
	{
	    mEventInfo  = new HashMap<String, EventType>();
	}


	/**
	 * Add the event rule information to conclusion.
	 * 
	 * If there does not exist an event type defined, then it will be added
	 * to the event type and the EventRule object will be created if it did not exist
	 * before and corresponding entries will be created 
	 * for the list of Actions and the properties that need to be tracked.
	 * 	
	 * @param aEventType
	 * @param aActivityName
	 * @param actionInfo
	 */
	private void addEventRuleToEventType(String aEventType, String aActivityName, EventRule actionInfo)
	{
		EventType eventType = mEventInfo.get(aEventType);
		
		if (eventType == null) {
			eventType = new EventType();
			mEventInfo.put(aEventType, eventType);
		}
		eventType.addActivity(aActivityName,actionInfo);
	}

	/**
	 * Delete the event rule to the event type.
	 * 
	 * If there does not exist an event type defined, then it will return
	 * If the Event Type exists then it will find the EventRule for the corresponding activity name
	 * and remove that from the event type
	 * @param aEventType
	 * @param aActivityName
	 */
	private boolean deleteEventRuleToEventType(String aEventType, String aActivityName) 
	{
		EventType eventType = mEventInfo.get(aEventType);
		if (eventType != null) 
		{
			eventType.removeActivity(aActivityName);
			// Dropping an empty type keeps getEventTypes and getActiveEventTypes free of types
			// with no rules.
			if(eventType.mEventRulesForEventType.size() == 0) 
			{
				mEventInfo.remove(aEventType);
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The field order here must match readObject exactly. mCreationTime and isNullObject are
		// not written, so a deserialized copy, including one from cloneInstance, has a creation
		// time of -1 and isNullObject false.
		out.writeObject(mWorkTypeName);
		out.writeObject(mDependencyKeyList);
		out.writeObject(mEventInfo);
		out.writeObject(mName);
		out.writeObject(mTenantName);

	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Reads back in the same order writeObject wrote.
		mWorkTypeName = (String) in.readObject();
		mDependencyKeyList = (String[]) in.readObject();
		mEventInfo = (Map<String, EventType>) in.readObject();
		mName = (String) in.readObject();
		mTenantName = (String) in.readObject();

	}

	
    /**
     * To initialize  the conclusion with the event rules for the  work type, 
     * we are reading data directly using DB call from  
     * PegaAccel-CEPSetup
     * 
     */
    @Override
    public void initialize(String aName, TenantIdentifier aTenant)
    {
		// The cache name may carry a suffix after the last '!', and only the part before it is the
		// work type. For example "Work-Loan!X" gives the work type "Work-Loan", and a name with no
		// '!' is used whole. The query and the dependency key below still use the full name.
		mName = aName;
		boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
		if(null != aTenant)
			mTenantName = aTenant.getTenantName();
		else
			mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
		
		mCreationTime = System.currentTimeMillis();
		int nComposIndex = aName.lastIndexOf('!');
		mWorkTypeName = (nComposIndex != -1) ? aName.substring(0,nComposIndex): aName;
		
		ClipboardPage eventDefPage = ClipboardPageFactory.acquire();
		eventDefPage.putString("pxObjClass",PEGA_ACCEL_CEP_SETUP);
		eventDefPage.putString(PY_PRIMARY_WORK_TYPE ,aName);
		// Single dependency key, derived from a page shaped like a PegaAccel-CEPSetup row for this
		// name. getNameFromDependency maps such rows back to the name.
		mDependencyKeyList[0] = PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForCEPEventRules(eventDefPage);
		
		IPRThread thread= (IPRThread) ThreadContainer.get();
		
		ResultIteratorResultPackager resultPackager = null;
		List<ClipboardPage> listResults = new ArrayList<ClipboardPage>();		
		
		try
		{
			BasicListSpecification listSpec = PREngineProvider.getData().ctorBasicListSpecification(
				PEGA_ACCEL_CEP_SETUP, null, false, false, thread.getDatabase());			
			listSpec.addEqualsCondition(PY_PRIMARY_WORK_TYPE,aName);   
			// First time conclusion is getting loaded to memory and event rules for that work type is resolved
			// and status work is not equal to resolved then it is added to the memory
			listSpec.addCondition("pyStatusWork", ListCondition.Operator.NOT_EQUAL, "Resolved-Withdrawn");

			// In a multitenant system the default tenant qualifier is turned off and replaced with
			// an explicit match on the tenant hash, with the same default-shared fallback as above.
			if(isMT)
			{
				listSpec.disableTenantQualifier();
				listSpec.addEqualsCondition("pzTenantId", (null != aTenant ? aTenant : TenantIdentifier.oDefaultShared).getTenantHash());
			}

			try
			{
			   resultPackager = listSpec.getResultIteratorPackager();
			   ((EngineDatabase)thread.getDatabase()).list(listSpec,resultPackager);
			   ResultPageIterator resultIter = resultPackager.getResultIter();
			   while (resultIter.hasNext())
			   {
				  listResults.add( (ClipboardPage) resultIter.next() );
			   }

			}
			finally
			{
			   // The packager is closed whether or not listing or iteration throws.
			   if ( resultPackager != null )
			   {
				  resultPackager.close();
			   }
			}

		}
		catch( DatabaseException ex )
		{
			// A database failure is only logged. The conclusion then continues with whatever rows
			// were read before the failure, possibly none.
			oLog.warn("Ignoring an error that occured while initializing CEP conclusion instance -  " + ex.getMessage());			
		}

		
		// No rows marks this instance as a null object, which isNullObject reports. An instance
		// with rows stays a normal conclusion even if every row is then filtered out as disabled.
		if( listResults.size() > 0 ) {
			//add to the conclusion new EventRule for the work type for which the row is added
			for (ClipboardPage aEventPage : listResults) {
				addEventRuleToCEPEventRuleConclusionCache(aEventPage);
			}
		} else {
			isNullObject = true;
		}		
		
    }	
    
    /*
     * Adds the eventPage to the CEPConclusionCache
     */
	public void addEventRuleToCEPEventRuleConclusionCache(ClipboardPage aEventPage) {

		// Builds an EventRule from one PegaAccel-CEPSetup page and stores it under its event type
		// and generated activity name. A page that is disabled, withdrawn or has a blank generated
		// activity name is ignored. Adding a name that already exists replaces the earlier rule.
		IPRThread thread= (IPRThread) ThreadContainer.get();
		// only enabled rules that are not withdrawn are added to the cache
		if (aEventPage.getBoolean(PY_IS_RULE_ENABLED)
				&& !aEventPage.getStringIfPresent("pyStatusWork").equalsIgnoreCase("Resolved-Withdrawn")) {
			// this gives us a unique name for the activity
			String activityName = aEventPage.getStringIfPresent(PX_GENERATED_ACTIVITY_NAME);
			if(activityName != null && !activityName.trim().equals("")) {
				String eventType = aEventPage.getStringIfPresent(PY_EVENT_RULE_TYPE);
				EventRule eventRule = new EventRule();

				// add the secondary work type into the collection
				String secondaryWorkType = aEventPage.getStringIfPresent(PY_SECONDARY_WORK_TYPE);
				if (secondaryWorkType != null) {
					eventRule.addSecondaryWorkType(secondaryWorkType);
				}
				
				// Link-Attachment and assignment work types always track these previous values,
				// whatever the page lists.
				if(mWorkTypeName.equalsIgnoreCase("Link-Attachment")) {
					eventRule.addOldValueProperty("pxLinkedClassFrom");
				}
				
				if(mWorkTypeName.equalsIgnoreCase("Assign-Worklist") || mWorkTypeName.equalsIgnoreCase("Assign-WorkBasket")) {
					eventRule.addOldValueProperty("pxGoalExecute");
					eventRule.addOldValueProperty("pxDeadlineExecute");					
				}
				
				// add secondary classes into the collection
				ClipboardProperty secondaryClasses = aEventPage.getProperty(PY_SECONDARY_CLASSES);

				if (secondaryClasses != null) {
					// Clipboard page lists are indexed from 1. An entry with a blank pyPrefix is
					// skipped entirely, because the prefix is the page name used as the key in
					// both maps.
					for (int i = 1; i <= secondaryClasses.size(); i++) {
						ClipboardPage secondaryClass = secondaryClasses.getPageValue(i);
						if (secondaryClass.getStringIfPresent("pyPrefix") != null
								&& secondaryClass.getStringIfPresent("pyPrefix").trim().length() != 0) {
							if (secondaryClass.getStringIfPresent("pyClass") != null
									&& secondaryClass.getStringIfPresent("pyClass").trim().length() != 0){
								eventRule.addSecondaryWorkTypePageAndClass(secondaryClass
										.getStringIfPresent("pyPrefix"), 
										secondaryClass.getStringIfPresent("pyClass"));
							}
							
							if (secondaryClass.getStringIfPresent("pyAppliesToClass") != null
									&& secondaryClass.getStringIfPresent("pyAppliesToClass").trim().length() != 0){
								// Stored as applies-to class and access group joined by '$'. For
								// example "Work-B" with access group "AG:Users" becomes
								// "Work-B$AG:Users".
								eventRule.addSecondaryWorkTypeAssociationApplieToClasses(
										secondaryClass.getStringIfPresent("pyPrefix"),
												secondaryClass.getStringIfPresent("pyAppliesToClass")
												+ "$" +
												secondaryClass.getStringIfPresent("pyAccessGroup"));		
							}
						}
					}
				}
				// add the property names into the collection
				ClipboardProperty propList = aEventPage.getProperty(PZ_NEW_VALUES);

				// Secondary classes must be registered before this loop runs, because the last
				// branch looks up the class for a page name in the map filled above. A page name
				// with no registered class is stored under a null key.
				for (int i = 0; i < propList.size(); i++) {
					String propertyName = propList.getStringValue(i + 1);
					// Entries look like "\"CURRENT.pyStatus\"". Quotes are stripped and the text
					// is split at the first dot, giving page "CURRENT" and property "pyStatus". An
					// entry without a dot is skipped.
					propertyName = propertyName.replaceAll("\"", "");
					int dotIndex = propertyName.indexOf('.');

					if (dotIndex > -1) {
						String pageName = propertyName.substring(0, dotIndex);
						propertyName = propertyName.substring(dotIndex + 1);
					
					if(pageName.equalsIgnoreCase(CURRENT_PAGE_NAME))
					{
					    // For pxInstanceUpdated a CURRENT property is a new value of the primary
					    // instance. For other event types it is tracked under the secondary work
					    // type, which may be null.
					    if(eventType.equals(PX_INSTANCE_UPDATED))
					    {
					        eventRule.addNewValueProperty(propertyName);
					    }
					    else
					    {
					        eventRule.addSecondaryWorkTypeProperty(secondaryWorkType, propertyName);
					    }
					}
					else if(pageName.equalsIgnoreCase(PREVIOUS_PAGE_NAME))
					{
					    eventRule.addOldValueProperty(propertyName);
					}
					// Code in the condition will be executed for embed properties only.
					else if(!eventType.equals(PX_INSTANCE_UPDATED) && (pageName.equalsIgnoreCase(ATTACHMENT_PAGE_NAME) || pageName.equalsIgnoreCase(ASSIGNMNET_PAGE)))
					{
					    eventRule.addNewValueProperty(propertyName);
					}
					else
					{
					    eventRule.addSecondaryWorkTypeProperty(eventRule.getSecondaryWorkTypeClass(pageName), propertyName);
					}
				}
				}
				
				List<Action> actionListForEventRule = new ArrayList<Action>();
				ClipboardProperty actionPagesPropertyPageList = aEventPage.getProperty(PY_ACTIONS);
				for (int i = 1; i <= actionPagesPropertyPageList.size(); i++) {
					ClipboardPage actionPage = actionPagesPropertyPageList.getPageValue(i);
					Action action = new Action();
					action.setActionName(actionPage.getStringIfPresent(PY_ACTION_NAME));
					action.setActionType(actionPage.getStringIfPresent(PY_ACTION_TYPE));

					ClipboardProperty paramPagesPropertyPageList = actionPage.getProperty(PY_ACTION_PARAMS);
					List<ActionParam> actionParametersList = new ArrayList<ActionParam>();

					for (int j = 1; j <= paramPagesPropertyPageList.size(); j++) {
						ClipboardPage actionParamPage = paramPagesPropertyPageList.getPageValue(j);
						ActionParam actionParam = new ActionParam();
						actionParam.setActionParamDesc(actionParamPage.getStringIfPresent(PY_ACTION_PARAM_DESC));
						actionParam.setActionParamName(actionParamPage.getStringIfPresent(PY_ACTION_PARAM_NAME));
						actionParam.setActionParamValue(actionParamPage.getStringIfPresent(PY_ACTION_PARAM_VALUE));
						actionParametersList.add(actionParam);
					}
					action.setActionParametersList(actionParametersList);
					actionListForEventRule.add(action);
				}
				eventRule.setActions(actionListForEventRule);

				Report report = new Report();
				ClipboardPage reportPage = aEventPage.getProperty(PY_REPORT_CONDITION).getPageValue();
				report.setReportComparator(reportPage.getStringIfPresent(PY_REPORT_COMPARATOR));
				report.setReportEnabled(reportPage.getBoolean(PY_REPORT_ENABLED));
				report.setReportName(reportPage.getStringIfPresent(PY_REPORT_NAME));
				report.setReportType(reportPage.getStringIfPresent(PY_REPORT_TYPE));
				report.setReportRowCount(reportPage.getInteger(PY_REPORT_ROW_COUNT));
				report.setReportWaitInterval(reportPage.getInteger(PY_REPORT_WAIT_INTERVAL));
				report.setReportAccessGroup(reportPage.getStringIfPresent(PY_REPORT_ACCESS_GROUP));
				// Retries default to 1 when the report page has no value, which matches the Report
				// field default.
				report.setReportRetries(reportPage.getIfPresent(PY_REPORT_RETRIES) != null ? reportPage.getIfPresent(PY_REPORT_RETRIES).toInteger() : 1);
				report.setReportOwner(reportPage.getStringIfPresent(PY_REPORT_OWNER));

				ClipboardProperty paramPagesPropertyPageList = reportPage.getProperty(PY_REPORT_PARAMS);
				List<ActionParam> reportParametersList = new ArrayList<ActionParam>();

				for (int j = 1; j <= paramPagesPropertyPageList.size(); j++) {
					ClipboardPage reportParamPage = paramPagesPropertyPageList.getPageValue(j);
					ActionParam reportParam = new ActionParam();
					reportParam.setActionParamDesc(reportParamPage.getStringIfPresent(PY_ACTION_PARAM_DESC));
					reportParam.setActionParamName(reportParamPage.getStringIfPresent(PY_ACTION_PARAM_NAME));
					reportParam.setActionParamValue(reportParamPage.getStringIfPresent(PY_ACTION_PARAM_VALUE));
					reportParametersList.add(reportParam);
				}

				report.setReportParams(reportParametersList);
				eventRule.setReport(report);
				
				if (aEventPage.getIfPresent(PY_EVENT_RULE_START_DATE) != null){
					Date startDate = aEventPage.getDate(PY_EVENT_RULE_START_DATE);
					// The fallback date stands for an unset date and leaves the bound null, so
					// isActiveRule treats that side as open.
					if (!PRStringFormat.oFallbackDate.equals(startDate)){
						eventRule.setRuleStartDate(startDate);
					}
				}
				if (aEventPage.getIfPresent(PY_EVENT_RULE_END_DATE) != null) {
					Date endDate = aEventPage.getDate(PY_EVENT_RULE_END_DATE);
					if (!PRStringFormat.oFallbackDate.equals(endDate)){
						eventRule.setRuleEndDate(endDate);
					}
				}
				eventRule.setIsActionPersisted(aEventPage.getBoolean(PY_PERSIST_ACTION));
				eventRule.setEventRuleDescription(aEventPage.getStringIfPresent(PY_EVENT_RULE_DESC));
				eventRule.setEventRuleName(aEventPage.getStringIfPresent(PY_EVENT_RULENAME));
				eventRule.setWorkTypeLabel(aEventPage.getStringIfPresent(PX_WORK_TYPE_LABEL));

				//Extract the subscription id corresponding to the Event rule
				String eventRuleID = activityName.substring(activityName.indexOf('_')+1);
				
				boolean debugEnabled = false;
				// check DB if this rule id has subscription such that debug is enabled
				ClipboardPage results = thread.createPage( "Code-Pega-List","pySubscriptionInstances");
				ClipboardProperty pyPreparedValues = results.getProperty("pyPreparedValues");
				// Debug is on when at least one subscription row has this rule id and
				// pyEventWatchOn "true". One record is enough, so the query is capped at 1.
				results.putString("pyMaxRecords","1");
				results.putString("pyObjClass","Pega-CEP-Subscription");
				pyPreparedValues.add(eventRuleID);
				pyPreparedValues.add("true");
				
				String linkSQL ="select pzInsKey from {Class:Pega-CEP-Subscription} where " + 
						"pxEventRuleID = {pySubscriptionInstances.pyPreparedValues(1)} AND pyEventWatchOn = {pySubscriptionInstances.pyPreparedValues(2)}";
				
				boolean disableTenantQualifier = false;
				// Any failure of the lookup is logged and leaves debug off. The rule is still
				// added.
				try{
					if (((EngineDatabase)thread.getDatabase()).executeRDB (linkSQL,
						      results,
						      false,
							  disableTenantQualifier)>0)
							debugEnabled = true;
				}catch (Exception e) {
					oLog.warn("Ignoring an error that occured while initializing CEP conclusion instance -  " + e.getMessage());			
				}
				
					
				eventRule.setIsDebugOn(new Boolean(debugEnabled ));
				addEventRuleToEventType(eventType, activityName, eventRule);
				// The temporary list page is dropped after every rule so these pages do not pile
				// up on the clipboard.
				results.removeFromClipboard();
			}
		}
	}

    @Override
    public void initialize(String aName, Map aInitParams, TenantIdentifier tenant) {
    	initialize(aName, tenant);
    }

	public Conclusion newInstance()
    {

    	return new CEPEventRuleConclusionImpl();

    }

    @Override
    public void dump(PrintWriter aWriter)
    {
    	aWriter.println("CEP Event rule details:");
    	// The header lines repeat for each event type. The first type with no EventType ends the
    	// dump early.
    	for (String eventType:mEventInfo.keySet())
    	{
			aWriter.println("name:" + mName);
			aWriter.println("work type:" + mWorkTypeName);			
			aWriter.println("Event Type:" + eventType);
			boolean isFirst = true;
			EventType eventInfo = mEventInfo.get(eventType);
			if (eventInfo == null) {
				return;
			}
			
			isFirst = true;
			StringBuilder actions = StringBuilderFactory.acquire();
			actions.append("  Generated activities, properties tracked and actions:");
			for (String activity:eventInfo.getEventRuleForEventType().keySet()) {
				if (isFirst) {
					isFirst = false;
				} else {
					actions.append(",");
				}
				actions.append(activity);
				actions.append(" -->  Actions: ");
				EventRule actionInfo = eventInfo.getEventRuleForEventType().get(activity);
				if (actionInfo != null) {
					for (Action action : actionInfo.getActions())
					{
						actions.append(action.getActionName());
						actions.append(" ");
					}
					
					
					//Report 
					actions.append("Report properties: ");
					Report rep = actionInfo.getReport();
					actions.append(rep.getReportName()).append(" ").append(rep.getReportType()).append(" ");
					
					actions.append("Old Value properties: ");
					isFirst = true;
					for (String property : actionInfo.getOldValueProperties()) {
						if (isFirst) {
							isFirst = false;
						} else {
							actions.append(",");
						}
						actions.append(property);
					}
					
					actions.append("New Value properties: ");
					isFirst = true;
					for (String property : actionInfo.getNewValueProperties()) {
						if (isFirst) {
							isFirst = false;
						} else {
							actions.append(",");
						}
						actions.append(property);
					}

				}
			}
			aWriter.println(StringBuilderFactory.exchangeForString(actions));
    	}
    }
 

    @Override
    public String getName()
    {
    	return mName;
    }
    
    public String getWorkTypeName() {
    	return mWorkTypeName;
    }
    
    @Override
    public String getTypeName()
    {
    	return sType;
    }

    @Override
    public int getTypeID()
    {
    	return sTypeID;
    }

    @Override
    public String getVersion()
    {
    	return sVersion;
    }
	
	public int getAbsoluteMinSize()
	{
		// TODO estimate more accurately
		return 1500;
	}

    @Override
    public String[] getDependencies()
    {
    	return mDependencyKeyList;
    }

    /**
     * return the name portion of the key if the dependency matches this conclusion, else null.
     */
    public String getNameFromDependency(StringMap aPotentialDependencyKeys)
    {
    	// Returns the primary work type of a CEP setup row as the conclusion name, and null for
    	// any other class.
    	if (aPotentialDependencyKeys.getString("pxObjClass").equals(PEGA_ACCEL_CEP_SETUP))
		{
    		return aPotentialDependencyKeys.getString(PY_PRIMARY_WORK_TYPE);
		}
    	return null;
    }

	public boolean validate(PRThread aThread, PrintWriter aWriter)
	{
		return true;
	}

	@Override
	public long getCreationTime()
	{
		return mCreationTime;
	}

	public static CEPEventInfoConclusion getCEPEventInfoConclusion(String aKey)
	{
		return (CEPEventInfoConclusion)PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aKey, sVersion);		
	}


	/**
	 * One event type: generated activity names mapped to their event rules. The active-rule
	 * queries below all filter with isActiveRule.
	 */
	private class EventType implements Serializable
	{
		private static final long serialVersionUID = 969966408982075158L;
		private Map<String, EventRule> mEventRulesForEventType;

		public EventType() {
			mEventRulesForEventType  = new HashMap<String, EventRule>();
		}

		/**
		 * Adds the activity for the event rule corresponding to the work type.
		 * @param aGeneratedActivityNameForEventRule
		 * @param aEventRule
		 */
		public void addActivity(String aGeneratedActivityNameForEventRule,EventRule aEventRule) {
			mEventRulesForEventType.put(aGeneratedActivityNameForEventRule,aEventRule);
		}

		public void removeActivity(String aGeneratedActivityNameForEventRule) {
			mEventRulesForEventType.remove(aGeneratedActivityNameForEventRule);
		}

		/**
		 * Gets the activities and their event rules for the event type.
		 */
		public Map<String, EventRule> getEventRuleForEventType() {
	        return mEventRulesForEventType;			
		}

		public EventRule getEventRule(String aGeneratedActivityNameForEventRule) {
			return mEventRulesForEventType.get(aGeneratedActivityNameForEventRule);
		}

		/**
		 * This function gets all the Activities/Event Rules for which the current time is 	
		 * between enable start date and enable end date
		 * If enable start date is empty then only current time should be <= enable end date 
		 * If enable end date is empty then only current time should be >= enable start date
		 * 
		 * @param aBasedate
		 * @return 
		 */
		public List<String> getActiveEventTypeActivities(Date aBasedate) {
			// Returns a name only if its rule is active at the given date. The list is empty,
			// never null, when none are active.
			List<String> enabledActivities= new ArrayList<String>();

			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule actionInfo = getEventRule(activityname);
				if ((actionInfo != null) && (isActiveRule(aBasedate, actionInfo))) {
					enabledActivities.add(activityname);
				}
			}

			return enabledActivities;
		}

		/**
		 * This function gets all the old values properties for which the current time is 
		 * between enable start date and enable end date
		 * If enable start date is empty then only current time should be <= enable end date 
		 * If enable end date is empty then only current time should be >= enable start date
		 * 
		 * @return
		 */
		public Set<String> getActiveEventTypeOldValueProperties(Date aCurrentDate) {
			Set<String> oldValueProps= new HashSet<String>();

			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule eventRule = getEventRule(activityname);
				if ((eventRule != null) && (isActiveRule(aCurrentDate, eventRule))) {
					oldValueProps.addAll(eventRule.getOldValueProperties());
				}
			}
			return oldValueProps;
		}

		/**
		 * This function gets all the new values properties for which the current time is 	
		 * between enable start date and enable end date
		 * If enable start date is empty then only current time should be <= enable end date 
		 * If enable end date is empty then only current time should be >= enable start date
		 * 
		 * @param aCurrentDate
		 * @return 
		 */
		public Set<String> getActiveEventTypeNewValueProperties(Date aCurrentDate) {
			Set<String> newValueProps= new HashSet<String>();
			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule eventRule = getEventRule(activityname);
				if ((eventRule != null) && (isActiveRule(aCurrentDate, eventRule))) {
					newValueProps.addAll(eventRule.getNewValueProperties());
				}
			}

			return newValueProps;
		}

		/**
		 * This function gets all the Secondary Work Types for which the current time is 	
		 * between enable start date and enable end date
		 * If enable start date is empty then only current time should be <= enable end date 
		 * If enable end date is empty then only current time should be >= enable start date
		 * 
		 * @param aCurrentDate
		 * @return 
		 */
		public Set<String> getActiveEventTypeSecondaryWorkTypes(Date aCurrentDate) {
			Set<String> secondaryWorkTypes= new HashSet<String>();
			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule eventRule = getEventRule(activityname);
				if ((eventRule != null) && (isActiveRule(aCurrentDate, eventRule))) {
					secondaryWorkTypes.addAll(eventRule.getSecondayWorkTypes());
				}
			}

			return secondaryWorkTypes;
		}

		/**
		 * This function gets all the Secondary Work Type Properties for which the current time is 	
		 * between enable start date and enable end date
		 * If enable start date is empty then only current time should be <= enable end date 
		 * If enable end date is empty then only current time should be >= enable start date
		 * 
		 * @param aCurrentDate
		 * @return 
		 */
		public Map<String, Set<String>> getActiveEventTypeSecondaryWorkTypeNewProperties(Date aCurrentDate) {
			Map<String, Set<String>> secondaryWorkTypeProperties = new HashMap<String, Set<String>>();

			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule eventRule = getEventRule(activityname);

				if ((eventRule != null) && (isActiveRule(aCurrentDate, eventRule))) {
					for (String key : eventRule.getSecondaryWorkTypeProperties().keySet()) {
						// Per-rule sets are merged by secondary work type key. The first rule's
						// set for a key is placed into the result map itself, and later rules are
						// added into it.
						if (secondaryWorkTypeProperties.get(key) != null) {
							secondaryWorkTypeProperties.get(key).addAll(
									eventRule.getSecondaryWorkTypeProperties().get(key));
						} else {
							secondaryWorkTypeProperties.put(key, eventRule.getSecondaryWorkTypeProperties().get(key));
						}
					}
				}
			}
			return secondaryWorkTypeProperties;
		}

		/**
		 * This function gets all the Secondary Work Type Pages and Classes for which the current time is 	
		 * between enable start date and enable end date
		 * If enable start date is empty then only current time should be <= enable end date 
		 * If enable end date is empty then only current time should be >= enable start date
		 * 
		 * @param aCurrentDate
		 * @return 
		 */
		public Map<String, String> getActiveEventTypeSecondaryWorkTypePagesAndClasses(Date aCurrentDate) {
			Map<String, String> secondaryWorkTypePagesAndClasses = new HashMap<String, String>();

			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule eventRule = getEventRule(activityname);
				if ((eventRule != null) && (isActiveRule(aCurrentDate, eventRule))) {
					Map<String, String> pagesAndClasses = eventRule.getSecondaryWorkTypePagesAndClasses();
					if (pagesAndClasses != null) {
						// When two active rules use the same page name, the one iterated later
						// wins. HashMap order decides which that is.
						secondaryWorkTypePagesAndClasses.putAll(pagesAndClasses);
					}
				}
			}

			return secondaryWorkTypePagesAndClasses;
		}
		
		/**
		 * This function gets all the Secondary Work Pages and applies to class for which the current time is 	
		 * between enable start date and enable end date
		 */
		public Map<String, String> getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(Date aCurrentDate) {
			Map<String, String> secondaryWorkTypeLinkingConditions = new HashMap<String, String>();

			for (String activityname:mEventRulesForEventType.keySet()) {
				EventRule eventRule = getEventRule(activityname);
				if ((eventRule != null) && (isActiveRule(aCurrentDate, eventRule))) {
					Map<String, String> appliesToClasses = eventRule.getSecondaryWorkTypeAssociationApplieToClasses();

					if (appliesToClasses != null) {
						secondaryWorkTypeLinkingConditions.putAll(
								eventRule.getSecondaryWorkTypeAssociationApplieToClasses());
					}		
				}
			}

			return secondaryWorkTypeLinkingConditions;
		}
		
		/**
		 * Both bounds are inclusive and a missing bound is open. A rule with no dates is always
		 * active.
		 */
		private boolean isActiveRule(Date aCurrentDate, EventRule aEventRule) {
			boolean onOrAfterStart;
			if (aEventRule.getRuleStartDate() != null) {
				// aCurrentDate >= aEventRule.getRuleStartDate()
				// not aCurrentDate < aEventRule.getRuleStartDate()
				onOrAfterStart = !aCurrentDate.before(aEventRule.getRuleStartDate());
			} else {
				onOrAfterStart = true;
			}
			boolean onOrBeforeEnd;
			if (aEventRule.getRuleEndDate() != null) {
				// aCurrentDate <= aEventRule.getRuleEndDate()
				// not aCurrentDate > aEventRule.getRuleEndDate()
				onOrBeforeEnd = !aCurrentDate.after(aEventRule.getRuleEndDate());
			} else {
				onOrBeforeEnd = true;
			}
			
			return (onOrAfterStart && onOrBeforeEnd);
		}

	}

	/**
	 * One enabled event rule, holding the tracked properties, secondary work types and pages,
	 * actions, report condition, enable dates and debug flag.
	 */
	private class EventRule implements Serializable {
		private static final long serialVersionUID = 1166702586994205523L;
		private Date mRuleStartdate;
		private Date mRuleEndDate;
		private Set<String> mOldValueProperties;
		private Set<String> mNewValueProperties;
		private Map<String, Set<String>> mSecondaryWorkTypeProperties;
		private Map<String, String> mSecondaryWorkTypePagesAndClasses;
		private Map<String, String> mSecondaryWorkTypeAssociationApplieToClasses;
		private Set<String> mSecondayWorkTypes;
		private List<Action> mActions;
		private Report mReport;
		private Boolean mIsActionPersisted;
		private String mWorkTypeLabel;
		private String mEventRuleName;
		private String mEventRuleDescription;
		private Integer mWaitInterval;
		private Integer mRetries;
		private Boolean mIsDebugOn;

		public EventRule() {
			mActions = new ArrayList<Action>();
			mReport = new Report();
			mOldValueProperties = new HashSet<String>();
			mNewValueProperties = new HashSet<String>();
			mSecondayWorkTypes = new HashSet<String>();
			mSecondaryWorkTypeProperties = new HashMap<String, Set<String>>();
			mSecondaryWorkTypePagesAndClasses = new HashMap<String, String>();
			mSecondaryWorkTypeAssociationApplieToClasses = new HashMap<String, String>();
		}

		public Date getRuleStartDate() {
			return mRuleStartdate;
		}
		
		public void setRuleStartDate(Date startdate) {
			this.mRuleStartdate = startdate;
		}

		public Map<String, String> getSecondaryWorkTypePagesAndClasses() {
			return mSecondaryWorkTypePagesAndClasses;
		}
		public String getSecondaryWorkTypeClass(String aPageName) {
			return mSecondaryWorkTypePagesAndClasses.get(aPageName);
		}

		public Map<String, String> getSecondaryWorkTypeAssociationApplieToClasses() {
			return mSecondaryWorkTypeAssociationApplieToClasses;
		}

		public Date getRuleEndDate() {
			return mRuleEndDate;
		}
		
		public void setRuleEndDate(Date endDate) {
			this.mRuleEndDate= endDate;
		}

		public List<Action> getActions() {
			return mActions;
		}

		public void setActions(List<Action> aActions) {
			this.mActions = aActions;
		}

		public Report getReport() {
			return mReport;
		}

		public void setReport(Report aReport) {
			this.mReport = aReport;
		}

		public void addOldValueProperty(String aPropertyName) {
			mOldValueProperties.add(aPropertyName);
		}

		public void addNewValueProperty(String aPropertyName) {
			mNewValueProperties.add(aPropertyName);
		}

		public void addSecondaryWorkType(String aWorkType) {
			mSecondayWorkTypes.add(aWorkType);
		}

		public void addSecondaryWorkTypeProperty(String aWorkPageName, String aPropertyName) {
			Set<String> properties = mSecondaryWorkTypeProperties.get(aWorkPageName);
			if (properties == null) {
				properties = new HashSet<String>();
				mSecondaryWorkTypeProperties.put(aWorkPageName, properties);
			}

			properties.add(aPropertyName);
		}

		public void addSecondaryWorkTypePageAndClass(String aWorkPageName, String aClassName) {
			mSecondaryWorkTypePagesAndClasses.put(aWorkPageName, aClassName);
		}

		public void addSecondaryWorkTypeAssociationApplieToClasses(String aWorkPageName, String aCondition) {
			mSecondaryWorkTypeAssociationApplieToClasses.put(aWorkPageName, aCondition);
		}

		public Set<String> getOldValueProperties() {
			return mOldValueProperties;
		}

		public Set<String> getNewValueProperties() {
			return mNewValueProperties;
		}

		public Map<String, Set<String>> getSecondaryWorkTypeProperties() {
			return mSecondaryWorkTypeProperties;
		}

		public Set<String> getSecondayWorkTypes() {
			return mSecondayWorkTypes;
		}

		public String getWorkTypeLabel() {
			return mWorkTypeLabel;
		}

		public void setWorkTypeLabel(String aWorkTypeLabel) {
			this.mWorkTypeLabel = aWorkTypeLabel;
		}

		public String getEventRuleName() {
			return mEventRuleName;
		}

		public void setEventRuleName(String aEventRuleName) {
			this.mEventRuleName = aEventRuleName;
		}

		public String getEventRuleDescription() {
			return mEventRuleDescription;
		}

		public void setEventRuleDescription(String aEventRuleDescription) {
			this.mEventRuleDescription = aEventRuleDescription;
		}

		public Boolean isActionPersisted() {
			return mIsActionPersisted;
		}

		public void setIsActionPersisted(Boolean aIsActionPersisted) {
			this.mIsActionPersisted = aIsActionPersisted;
		}

		public List<ClipboardPage> convertObjectToClipboardPage()
		{
			List<ClipboardPage> cepSetupActionsPageList = new ArrayList<ClipboardPage>();
			for (Action action : this.mActions) {
				ClipboardPage actionDefPage = ClipboardPageFactory.acquire();
				actionDefPage.putString("pxObjClass",EMBED_CEP_SETUP_ACTIONS);
				actionDefPage.putString(PY_ACTION_NAME ,action.getActionName());
				actionDefPage.putString(PY_ACTION_TYPE ,action.getActionType());
				ClipboardProperty actionParamsProperty = actionDefPage.getProperty("pyActionParams");
				int pageIndex = 1;
				for (ActionParam actionParam : action.getActionParams()) {
					// Page list indexes start at 1, so the counter starts there and each parameter
					// gets its own embedded page.
					ClipboardPage actionParamPage = actionParamsProperty.getPageValue(pageIndex++);
					actionParamPage.putString(PY_ACTION_PARAM_DESC,actionParam.getActionParamDesc());					
					actionParamPage.putString(PY_ACTION_PARAM_NAME,actionParam.getActionParamName());
					actionParamPage.putString(PY_ACTION_PARAM_VALUE,actionParam.getActionParamValue());
				}
				cepSetupActionsPageList.add(actionDefPage);
			}
			return cepSetupActionsPageList;
		}

		public ClipboardPage convertReportToClipboardPage()
		{
			ClipboardPage reportDefPage = ClipboardPageFactory.acquire();
			reportDefPage.putString("pxObjClass",EMBED_CEP_SETUP_REPORT);
			reportDefPage.putString(PY_REPORT_NAME ,this.mReport.getReportName());
			reportDefPage.putString(PY_REPORT_TYPE ,this.mReport.getReportType());
			reportDefPage.putString(PY_REPORT_COMPARATOR ,this.mReport.getReportComparator());
			reportDefPage.putString(PY_REPORT_ROW_COUNT ,this.mReport.getReportRowCount()+"");
			reportDefPage.putString(PY_REPORT_ENABLED ,this.mReport.isReportEnabled()+"");
			reportDefPage.putString(PY_REPORT_WAIT_INTERVAL ,this.mReport.getReportWaitInterval()+"");
			reportDefPage.putString(PY_REPORT_OWNER,this.mReport.getReportOwner());
			reportDefPage.putString(PY_REPORT_ACCESS_GROUP,this.mReport.getReportAccessGroup());
			reportDefPage.putString(PY_REPORT_RETRIES,this.mReport.getReportRetries()+"");

			ClipboardProperty reportParamsProperty = reportDefPage.getProperty(PY_REPORT_PARAMS);
			int pageIndex = 1;
			for (ActionParam reportParam : this.mReport.getReportParams()) {
				// Same 1-based indexing as for action parameters.
				ClipboardPage reportParamPage = reportParamsProperty.getPageValue(pageIndex++);
				reportParamPage.putString(PY_ACTION_PARAM_DESC,reportParam.getActionParamDesc());					
				reportParamPage.putString(PY_ACTION_PARAM_NAME,reportParam.getActionParamName());
				reportParamPage.putString(PY_ACTION_PARAM_VALUE,reportParam.getActionParamValue());
			}
			return reportDefPage;
		}

		public Boolean isDebugOn() {
			return mIsDebugOn;
		}

		public void setIsDebugOn(Boolean aIsDebugOn) {
			this.mIsDebugOn = aIsDebugOn;
		}

	}

	private class Action  implements Serializable {

		private static final long serialVersionUID = 599288024574887738L;
		private String mActionName;
		private String mActionType;
		private List<ActionParam> mActionParams;

		public Action() {
		}

		public String getActionName() {
			return mActionName;
		}

		public void setActionName(String aActionName) {
			this.mActionName = aActionName;
		}

		public String getActionType() {
			return mActionType;
		}

		public void setActionType(String aActionType) {
			this.mActionType = aActionType;
		}

		public List<ActionParam> getActionParams() {
			return mActionParams;
		}

		public void setActionParametersList(List<ActionParam> aActionParams) {
			this.mActionParams = aActionParams;
		}
	}

	private class Report  implements Serializable{
		private static final long serialVersionUID = -1633003068065346686L;
		private String mReportName;
		private String mReportType;
		private boolean mReportEnabled;
		private int mReportRowCount;
		private String mReportComparator;
		private int mReportWaitInterval;
		private String mReportAccessGroup;
		/**
		 * Defaults to 1 retry when the page gives no value.
		 */
		private int mReportRetries = 1;
		private String mReportOwner;
		private List<ActionParam> mReportParams;

		public Report() {
		}

		public String getReportName() {
			return mReportName;
		}

		public void setReportName(String aReportName) {
			this.mReportName = aReportName;
		}

		public String getReportType() {
			return mReportType;
		}

		public void setReportType(String aReportType) {
			this.mReportType = aReportType;
		}

		public boolean isReportEnabled() {
			return mReportEnabled;
		}

		public void setReportEnabled(boolean aReportEnabled) {
			this.mReportEnabled = aReportEnabled;
		}

		public int getReportRowCount() {
			return mReportRowCount;
		}

		public void setReportRowCount(int aReportRowCount) {
			this.mReportRowCount = aReportRowCount;
		}

		public String getReportComparator() {
			return mReportComparator;
		}

		public void setReportComparator(String aReportComparator) {
			this.mReportComparator = aReportComparator;
		}

		public int getReportWaitInterval() {
			return mReportWaitInterval;
		}

		public void setReportWaitInterval(int aReportWaitInterval) {
			this.mReportWaitInterval = aReportWaitInterval;
		}

		public int getReportRetries() {
			return mReportRetries;
		}

		public void setReportRetries(int aReportRetries) {
			this.mReportRetries = aReportRetries;
		}

		public String getReportOwner() {
			return mReportOwner;
		}

		public void setReportOwner(String aReportOwner) {
			this.mReportOwner = aReportOwner;
		}

		public String getReportAccessGroup() {
			return mReportAccessGroup;
		}

		public void setReportAccessGroup(String aReportAccessGroup) {
			this.mReportAccessGroup = aReportAccessGroup;
		}

		public List<ActionParam> getReportParams() {
			return mReportParams;
		}

		public void setReportParams(List<ActionParam> aReportParams) {
			this.mReportParams = aReportParams;
		}
	}

	private class ActionParam  implements Serializable{

		private static final long serialVersionUID = 887640191348004269L;
		private String mActionParamDesc;
		private String mActionParamName;
		private String mActionParamValue;

		public ActionParam() {
		}

		public String getActionParamDesc() {
			return mActionParamDesc;
		}

		public void setActionParamDesc(String aActionParamDesc) {
			this.mActionParamDesc = aActionParamDesc;
		}

		public String getActionParamName() {
			return mActionParamName;
		}

		public void setActionParamName(String aActionParamName) {
			this.mActionParamName = aActionParamName;
		}

		public String getActionParamValue() {
			return mActionParamValue;
		}

		public void setActionParamValue(String aActionParamValue) {
			this.mActionParamValue = aActionParamValue;
		}
	}	

	/**
	 * Returns the clipboard pages where the number of
	 * pages is the number of tasks that a particular event type has and
	 * the pages that are with properties pyActions -> pyActionName ,pyActionType and a property pyActionParams having page
	 * iterating over each page of that will give the list of parameters which is having 
	 * pyActionParamDesc-> description for the parameter
	 * ,pyActionParamName -> name of the parameter
	 * pyActionParamValue = value of that parameter
	 *
	 * Action details   
	 */
	public List<ClipboardPage> getEventTypeActions(String aEventType, String aActivityName) {
		// Returns null when either the event type or the activity is unknown. A new list of pages
		// is built on each call.
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		EventRule actionInfo = eventType.getEventRule(aActivityName);
		if(actionInfo == null) {
			return null;
		}
		return actionInfo.convertObjectToClipboardPage();
	}

	/**
	 * Returns the task cases for the entire event type
	 *   
	 */
	public Set<String> getEventTypeActivities(String aEventType)
	{
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		// This is the live key set of the event type's map, so later adds and deletes show through
		// it.
		return eventType.getEventRuleForEventType().keySet();
		
	}
	
	public List<String> getActiveEventTypeActivities(String aEventType, Date aCurrentDate)
	{
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeActivities(aCurrentDate);
		
	}
	

	/**
	 * For the entire work type return all the event type names
	 *  
	 */
	public Set<String> getEventTypes() {
		//get all the event type names & return 
		return mEventInfo.keySet();
	}
	
	/**
	 * A null date means now. The result is never null: with no active types it is an immutable
	 * empty list.
	 */
	public List<String> getActiveEventTypes(Date aBasedate) {
		List<String> eventTypes= null;
		
		// if nothing defined
		if (!mEventInfo.isEmpty()) {
			if (aBasedate == null) {
				aBasedate = new Date(); // TODO timezone?
			}
			
			for (String eventType :mEventInfo.keySet()) {
				List<String> activities = getActiveEventTypeActivities(eventType, aBasedate);
				if ((activities != null) && (activities.size() > 0)) {
					if (eventTypes == null)
					{
						eventTypes = new ArrayList<String>();
					}
						
					eventTypes.add(eventType);
				}
			}
		}
		
		if (eventTypes == null)
		{
			eventTypes = Collections.emptyList();
		}
		
		return eventTypes;
	}
	
	/**
	 * Get all the old value properties for which tracking is currently enabled.
	 * @param aEventType
	 * @param aCurrentDate
	 * @return
	 */
	public Set<String> getActiveEventTypeOldValueProperties(String aEventType, Date aCurrentDate){
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeOldValueProperties(aCurrentDate);
	}
	
	/**
	 * Get all the new value properties for which tracking is currently enabled.
	 * @param aEventType
	 * @param aCurrentDate
	 * @return
	 */
	public Set<String> getActiveEventTypeNewValueProperties(String aEventType, Date aCurrentDate) {
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeNewValueProperties(aCurrentDate);
	}
	
	/**
	 * Get all the secondary values for which tracking is currently enabled.
	 * @param aEventType
	 * @param aCurrentDate
	 * @return
	 */
	public Set<String> getActiveEventTypeSecondaryWorkTypes(String aEventType, Date aCurrentDate) {
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeSecondaryWorkTypes(aCurrentDate);
	}
	
	/**
	 * Get all the secondary value properties for which tracking is currently enabled.
	 * @param aEventType
	 * @param aCurrentDate
	 * @return
	 */
	public Map<String, Set<String>> getActiveEventTypeSecondaryWorkTypeNewProperties(String aEventType, Date aCurrentDate) {
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeSecondaryWorkTypeNewProperties(aCurrentDate);
	}
	
	/**
	 * Get all the secondary value work types and class names definitions for which tracking is currently enabled.
	 * @param aEventType
	 * @param aCurrentDate
	 * @return
	 */
	public Map<String, String> getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(String aEventType, Date aCurrentDate) {
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(aCurrentDate);
	}
	
	/**
	 * Get all the secondary value pages and classes definitions for which tracking is currently enabled.
	 * @param aEventType
	 * @param aCurrentDate
	 * @return
	 */
	public Map<String, String> getActiveEventTypeSecondaryWorkTypePagesAndClasses(String aEventType, Date aCurrentDate) {
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		return eventType.getActiveEventTypeSecondaryWorkTypePagesAndClasses(aCurrentDate);
	}

	/**
	 * For a particular event type returns all the old value properties that are used and tracked
	 *  
	 */
	public Set<String> getEventTypeOldValueProperties(String eventName)
	{
		// Despite the name, only rules active at this moment are included. Returns null for an
		// unknown event type.
		return getActiveEventTypeOldValueProperties(eventName, new Date());
	}
	
	/**
	 * For a particular event type returns all the new value properties that are used and tracked
	 *  
	 */
	public Set<String> getEventTypeNewValueProperties( String eventName)
	{
		return getActiveEventTypeNewValueProperties(eventName, new Date());
	}
	
	/**
	 * For a given event type and activity name gets the event rule start date
	 */
	public Date getEventRuleStartDate(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			return mEventInfo.get(aEventType).getEventRule(aActivityName).getRuleStartDate();
		} 
		return null;
	}

	
	/**
	 * For a given event type and activity name gets the event rule end date
	 */
	public Date getEventRuleEndDate(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			return mEventInfo.get(aEventType).getEventRule(aActivityName).getRuleEndDate();
		} 
		return null;
	}

	
	/**
	 * For a given event type and activity name gets if action is persisted
	 */
	public boolean isActionPersisted(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			// Unboxes the stored Boolean. Rules built by addEventRuleToCEPEventRuleConclusionCache
			// always have it set from pyPersistAction.
			return mEventInfo.get(aEventType).getEventRule(aActivityName).isActionPersisted();
		} 
		return false;
	}

	/**
	 * For a given event type and activity name gets if debug is on
	 */
	public boolean isDebugOn(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			// Unboxes the stored flag, which addEventRuleToCEPEventRuleConclusionCache always
			// sets.
			return mEventInfo.get(aEventType).getEventRule(aActivityName).isDebugOn();
		} 
		return false;
	}

	
	/**
	 * For a given event type and activity name gets the event rule description
	 */
	public String getEventRuleDescription(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			return mEventInfo.get(aEventType).getEventRule(aActivityName).getEventRuleDescription();
		} 
		return null;
	}
	

	/**
	 * For a given event type and activity name gets get the event rule name
	 */
	public String getEventRuleName(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			return mEventInfo.get(aEventType).getEventRule(aActivityName).getEventRuleName();
		} 
		return null;
	}
	
	

	/**
	 * For a given event type and activity name gets the work type label
	 */
	public String getWorkTypeLabel(String aEventType, String aActivityName) {
		if ((mEventInfo.get(aEventType) != null) && (mEventInfo.get(aEventType).getEventRule(aActivityName) != null)) {
			return mEventInfo.get(aEventType).getEventRule(aActivityName).getWorkTypeLabel();
		} 
		return null;
	}
	

	/**
	 * For a given event type and activity name returns the clip board page for report
	 *  has page name and other parameters 
	 */
	public ClipboardPage getEventTypeReportCondition(String aEventType,String aActivityName)	{
		EventType eventType = mEventInfo.get(aEventType);
		if(eventType == null) {
			return null;
		}
		EventRule reportInfo = eventType.getEventRule(aActivityName);
		if(reportInfo == null) {
			return null;
		}
		return reportInfo.convertReportToClipboardPage();
	}
	
	
	/**
	 * Deep copy by Java serialization, so writeObject and readObject decide what is copied.
	 * Elapsed time is logged in nanoseconds at debug level.
	 */
	public CEPEventRuleConclusionImpl cloneInstance() {
		long startTimer = System.nanoTime();
		CEPEventRuleConclusionImpl cloneInstance = (CEPEventRuleConclusionImpl)SerializationUtils.clone(this);
		long endTimer = System.nanoTime();

		oLog.debug("Serialization :Total time taken to clone CEP conclusion cache :" + (endTimer - startTimer) + " nano seconds");

		return cloneInstance;
	}

	/**
	 * Removes by event type and generated activity name. An event type left empty is removed, so
	 * getEventTypes lists only types that still hold rules.
	 */
	public void deleteEventRuleFromCEPEventRuleConclusionCache(ClipboardPage aEventPage) {
		boolean success = deleteEventRuleToEventType(aEventPage.getString(PY_EVENT_RULE_TYPE) ,
				aEventPage.getString(PX_GENERATED_ACTIVITY_NAME));
		
		if(oLog.isDebugEnabled())
			oLog.debug("Event definition " +  aEventPage.getStringIfPresent(PY_EVENT_RULENAME) + " deleted : " + success );
					
	}
	
	public boolean checkIfDependentRule(String aClassName) {
		return PEGA_ACCEL_CEP_SETUP.equals(aClassName);
	}

	/**
	 * Only PegaAccel-CEPSetup rows are applied. A row with status "New" is added or replaces an
	 * existing one, and any other status deletes the rule from originalInstance.
	 */
	public void updateCEPEventConclusionCache(CEPEventRuleConclusionImpl originalInstance, StringMap aKeys) {
		String objClass = (aKeys != null) ? aKeys.getString("pxObjClass") : "";
		if(originalInstance == null || aKeys == null || !PEGA_ACCEL_CEP_SETUP.equals(objClass))
			return;
		
		ClipboardPage eventPage = (ClipboardPage) aKeys;
		if("New".equals(eventPage.getString("pyStatusWork"))) 
		{
			originalInstance.addEventRuleToCEPEventRuleConclusionCache(eventPage);
		} else 
		{
			originalInstance.deleteEventRuleFromCEPEventRuleConclusionCache(eventPage);
			if(originalInstance.getEventTypes().size() == 0)
				originalInstance = null;
		}
	
	}
	
	/**
	 * Overriding to explicitly get the StringMap for conclusion by opening the instance for the keys
	 */
	@Override
	public StringMap createKeys(ClassDefinition aClassDef, String aFirstKey, String aSecondKey, String aThirdKey)
	{
		// Returns the opened PegaAccel-CEPSetup instance itself as the key map, so callers get the
		// full row, including status and generated activity name. If the open fails, the error is
		// logged and null is returned.
		StringMap keys = super.createKeys(aClassDef, aFirstKey, aSecondKey, aThirdKey);

		IPRThread thread= (IPRThread) ThreadContainer.get();
		ClipboardPage eventPage = null;
		try{
			eventPage = thread.getDatabase().open(keys,false);
		}catch(DatabaseException ex){
			oLog.error(ex.getMessage());
		}
		
		return (StringMap)eventPage;
	}
	
	/**
	 * After invalidation this conclusion is added back to the cache, and
	 * updateCEPEventConclusionCache applies single-row changes to it.
	 */
	public boolean isAddToCacheAfterInvalidation() {
		return true;
	}

	@Override
	public String getTenantName() {
		return mTenantName;
	}

	@Override
	public boolean isNullObject() {
		return isNullObject;
	}
	
	public ConclusionSearchOrder getSearchOrder()
	{
		return ConclusionSearchOrder.CURRENT_CONTEXT_ONLY;
	}

	public boolean canResolveKeyFromDependentRule() {
		return true;
	}
	
	public boolean isUpdatable() {
		return true;
	}
}
