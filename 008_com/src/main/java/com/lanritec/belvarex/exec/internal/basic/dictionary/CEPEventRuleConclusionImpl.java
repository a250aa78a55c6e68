/*
 * Keeps an in-memory cache of CEP event rules for one primary work type, loaded from non-withdrawn
 * setup instances in the database. initialize runs that query, with the tenant added as a filter
 * when multi-tenant. It passes each returned page to addEventRuleToCEPEventRuleConclusionCache,
 * which parses the page into an EventRule and files it in mEventInfo by event type, then by
 * generated activity name. The query methods find a rule by event type and activity; their
 * "active" forms keep only rules whose end date is null or after a base date, and merge those
 * rules' property sets and maps. updateCEPEventConclusionCache adds or removes single rules on a
 * given instance. cloneInstance makes a deep copy by serialization, so writeObject, readObject and
 * the Serializable inner types must stay in step.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.apache.commons.lang.SerializationUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cache conclusion that holds two map levels: event type to EventType, and inside each
 * EventType, generated activity name to EventRule. Callers get an instance through
 * getCEPEventInfoConclusion or the conclusion cache, never by filling the maps directly.
 */
public class CEPEventRuleConclusionImpl extends ConclusionBase implements CEPEventInfoConclusion
{
  /**
   * Compared, ignoring case, with the page prefix of a tracked property reference. The literal is
   * matched exactly as written, so setup data must use the same spelling.
   */
  private static final String ASSIGNMNET_PAGE = "ASSIGNMNET";
  private static final String ATTACHMENT_PAGE_NAME = "ATTACHMENT";
  /**
   * Event type value that sends CURRENT-page references to the primary new-value set instead of to
   * a secondary work type.
   */
  private static final String PX_INSTANCE_UPDATED = "pxInstanceUpdated";
  /**
   * Page prefix that marks a tracked property as an old value, whatever the event type.
   */
  private static final String PREVIOUS_PAGE_NAME = "PREVIOUS";
  private static final String CURRENT_PAGE_NAME = "CURRENT";
  private static final String PY_ACTIONS = "pyActions";
  private static final String PY_REPORT_CONDITION="pyReportCondition";
  /**
   * Property names read from a setup page and from its embedded action, parameter and report
   * pages; the same names are reused when cached data is written back into pages.
   */
  public static final String PY_SECONDARY_CLASSES = "pySecondaryClasses";
  public static final String PY_IS_RULE_ENABLED="pyIsRuleEnabled";
  public static final String PY_PRIMARY_WORK_TYPE="pyPrimaryWorkType";
  public static final String PY_SECONDARY_WORK_TYPE="pyWorkType";
  public static final String PEGA_ACCEL_CEP_SETUP="PegaAccel-CEPSetup";
  public static final String PX_GENERATED_ACTIVITY_NAME="pxGeneratedActivityName";
  public static final String PZ_OLD_VALUES="pzOldValues";
  public static final String PZ_NEW_VALUES="pzNewValues";
  public static final String PY_EVENT_RULE_TYPE="pyEventRuleType";
  public static final String PY_EVENT_RULE_START_DATE="pyEnableStartDate";
  public static final String PY_EVENT_RULE_END_DATE="pyEnableEndDate";
  /**
   * Class names stamped into the pages built by convertObjectToClipboardPage and
   * convertReportToClipboardPage.
   */
  public static final String EMBED_CEP_SETUP_ACTIONS="Embed-CEPSetup-Actions";
  public static final String EMBED_CEP_SETUP_REPORT="Embed-CEPSetup-Report";
  public static final String PY_ACTION_PARAM_VALUE="pyActionParamValue";
  public static final String PY_ACTION_PARAM_NAME="pyActionParamName";
  public static final String PY_ACTION_PARAM_DESC="pyActionParamDesc";
  public static final String PY_ACTION_PARAMS="pyActionParams";
  
  
  public static final String PY_PERSIST_ACTION="pyPersistAction";
  public static final String PY_ACTION_TYPE="pyActionType";
  public static final String PY_ACTION_NAME="pyActionName";
  public static final String PY_EVENT_RULENAME="pyEventRuleName";
  public static final String PY_EVENT_RULE_DESC="pyEventRuleDesc";
  public static final String PX_WORK_TYPE_LABEL="pxWorkTypeLabel";

  public static final String PY_REPORT_NAME="pyReportName";
  public static final String PY_REPORT_TYPE="pyReportType";
  public static final String PY_REPORT_ROW_COUNT="pyReportRowCount";
  public static final String PY_REPORT_COMPARATOR="pyReportComparator";
  public static final String PY_REPORT_WAIT_INTERVAL="pyReportWaitInterval";
  public static final String PY_REPORT_ENABLED="pyReportEnabled";
  public static final String PY_REPORT_OWNER="pyReportOwner";
  public static final String PY_REPORT_RETRIES="pyReportRetries";
  public static final String PY_REPORT_PARAMS="pyReportParams";
  public static final String PY_REPORT_ACCESS_GROUP="pyReportAccessGroup";

  /**
   * Registers the source identifier with ModuleVersion when the class is loaded; the field is not
   * read anywhere in this class.
   */
  private static final String VERSION =
    ModuleVersion.register("$Id: CEPEventRuleConclusionImpl.java 151016 2015-08-28 08:46:16Z jdoe $");

  static final LogHelper oLog = new LogHelper(CEPEventRuleConclusionImpl.class);

  private static final long serialVersionUID = 156789346L;
  private String mWorkTypeName;
  private String mName;
  
  /**
   * Filled only through addEventRuleToEventType. An entry is dropped by deleteEventRuleToEventType
   * once its last activity is removed, so every key here has at least one rule.
   */
  private Map<String,EventType> mEventInfo; // eventType -> (generatedActivityName, eventTypeActions) 

  /**
   * Exactly one slot, set in initialize. getDependencies returns this same array, so the cache
   * sees the key that initialize derived.
   */
  private String [] mDependencyKeyList = new String[1];
  /**
   * Version passed to getOrCreate together with sTypeID; an entry cached under a different version
   * string is not the one returned.
   */
  public static final String sVersion = "11";
  /**
   * Runs at class load: a prototype instance is registered and the returned id is kept for
   * getTypeID and getCEPEventInfoConclusion. The constructor only builds an empty map, so it does
   * not rely on static fields set later in this list.
   */
  public static final int sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(
    new CEPEventRuleConclusionImpl());

  public static final String sType = "CEPEvent";
  /**
   * Stays -1 until initialize stamps it with the current time in milliseconds.
   */
  private long mCreationTime = -1L;
  private String mTenantName;
  
  /**
   * Set to true by initialize when the setup query returns no rows, including when the query fails
   * and nothing was collected.
   */
  private boolean isNullObject = false;

  /**
   * Used for the registration prototype and by newInstance; the name, tenant and dependency key
   * stay unset until initialize runs.
   */
  public CEPEventRuleConclusionImpl()
  {
    mEventInfo = new HashMap<String,EventType>();
  }

  /**
   * Get-or-create for the event type bucket. Adding a rule under an activity name that is already
   * present replaces the earlier rule.
   */
  private void addEventRuleToEventType(String aEventType, String aActivityName, EventRule actionInfo)
  {
    EventType eventType = (EventType)mEventInfo.get(aEventType);
    if(eventType == null) {
      eventType = new EventType(this);
      mEventInfo.put(aEventType, eventType);
    }
    eventType.addActivity(aActivityName, actionInfo);
  }

  /**
   * Returns true whenever the event type exists, even if the activity was not in it. The event
   * type is removed once its map is empty, which is what lets updateCEPEventConclusionCache test
   * getEventTypes().size().
   */
  private boolean deleteEventRuleToEventType(String aEventType, String aActivityName)
  {
   EventType eventType = (EventType)mEventInfo.get(aEventType);
   if(eventType != null){
     eventType.removeActivity(aActivityName);
     if(((eventType.eventRuleForEventType)).size() == 0){
       mEventInfo.remove(aEventType);
     }
     return true;
   }
   return false;

  }


  /**
   * Writes exactly five fields in a fixed order that readObject must read back in the same order.
   * The creation time and the null-object flag are not part of the stream.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.writeObject(mWorkTypeName);
    out.writeObject(mDependencyKeyList);
    out.writeObject(mEventInfo);
    out.writeObject(mName);
    out.writeObject(mTenantName);
  }

  /**
   * Casts each object in the order writeObject wrote it; a mismatch in count or type fails here
   * with ClassCastException or an I/O error.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    mWorkTypeName = (String)in.readObject();
    this.mDependencyKeyList = (String[])in.readObject();
    mEventInfo = (Map)in.readObject();
    mName = (String)in.readObject();
    mTenantName = (String)in.readObject();
    
  }

  /**
   * Sets the name and tenant, derives the dependency key, loads every matching setup instance and
   * parses each one. The name is both the cache key and the primary work type value used in the
   * query.
   */
  @Override
  public void initialize(String aName, TenantIdentifier aTenant)
  {
    mName = aName;
    boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
    // A null tenant falls back to the default shared tenant, and the tenant-hash filter below uses
    // the same fallback.
    if(null != aTenant) {
      mTenantName = aTenant.getTenantName();
    } else {
      mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
    }
    
    mCreationTime = System.currentTimeMillis();
    // Work type is the part before the last '!': "Assign-Worklist!X" gives "Assign-Worklist", and
    // a name with no '!' is used whole. The query below still filters on the full aName.
    int nComposIndex = aName.lastIndexOf('!');
    mWorkTypeName = (nComposIndex != -1) ? aName.substring(0, nComposIndex) : aName;

    // Temporary page carrying only the class and primary work type, which is all that
    // deriveDependencyKeyForCEPEventRules is given to build the key from.
    ClipboardPage eventDefPage = ClipboardPageFactory.acquire();
    eventDefPage.putString("pxObjClass", "PegaAccel-CEPSetup");
    eventDefPage.putString("pyPrimaryWorkType", aName);

    // getNameFromDependency later reverses this mapping by reading pyPrimaryWorkType back from a
    // changed instance's keys.
    mDependencyKeyList[0] =
    		PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyForCEPEventRules(eventDefPage);

    // The current thread supplies both the database used for the list query here and the one used
    // for the subscription lookup in the parse step.
    IPRThread thread = (IPRThread)ThreadContainer.get();
    ResultIteratorResultPackager resultPackager = null;
    List<ClipboardPage> listResults = new ArrayList<ClipboardPage>();
    try
    {
      // Query on the setup class, keeping rows for this primary work type whose status is anything
      // other than Resolved-Withdrawn.
      BasicListSpecification listSpec = PREngineProvider.getData().ctorBasicListSpecification("PegaAccel-CEPSetup", null, false,
          false, thread.getDatabase());
      listSpec.addEqualsCondition(PY_PRIMARY_WORK_TYPE, aName);
      listSpec.addCondition("pyStatusWork", ListCondition.Operator.NOT_EQUAL, "Resolved-Withdrawn");

      // In a multi tenant environment, filter explicitly by the tenant hash instead of the automatic tenant qualifier
      if (isMT) {
          // With the automatic qualifier off, the explicit pzTenantId equality is the only tenant
          // filter, so each tenant's instance sees only its own rows.
          listSpec.disableTenantQualifier();
          listSpec.addEqualsCondition("pzTenantId",
              (null != aTenant ? aTenant : TenantIdentifier.oDefaultShared).getTenantHash());
      }

      // The inner finally closes the packager even if iteration throws. The outer catch logs a
      // DatabaseException and goes on with whatever pages were already collected.
      try {
        resultPackager = listSpec.getResultIteratorPackager();
        ((EngineDatabase)thread.getDatabase()).list(listSpec, resultPackager);
        ResultPageIterator resultIter = resultPackager.getResultIter();
        // Every page is copied into a list before the packager is closed, so parsing happens after
        // the database resources are released.
        while (resultIter.hasNext()) {
          listResults.add((ClipboardPage)resultIter.next());
        }
      } finally {
        if (resultPackager != null) {
          resultPackager.close();
        }
      }
    }catch (DatabaseException ex) {
      oLog.warn(
          "Ignoring an error that occured while initializing CEP conclusion instance -  "+
          ex.getMessage());
    }
    // No rows means a null object; a failed query that collected nothing also ends up here.
    if (listResults.size() > 0) {
      Iterator<ClipboardPage> iterator = listResults.iterator();
      while(iterator.hasNext()){
        ClipboardPage eventPage = (ClipboardPage)iterator.next();
        // Initial loading uses the same parse path as later incremental adds from
        // updateCEPEventConclusionCache.
        addEventRuleToCEPEventRuleConclusionCache(eventPage);
      }
    } else {
      isNullObject = true;
    }
  }
  
  /**
   * Parses one setup page into an EventRule and stores it under its event type and generated
   * activity name. It returns without storing anything for disabled or withdrawn rules, or when
   * the activity name is missing or blank.
   */
  @Override
  public void addEventRuleToCEPEventRuleConclusionCache(ClipboardPage aEventPage){
    
    IPRThread thread = (IPRThread)ThreadContainer.get();
    // if the event rule is not enabled or rule is withdrawn then return back directly
    if(  aEventPage.getBoolean(PY_IS_RULE_ENABLED) == false || aEventPage.getStringIfPresent("pyStatusWork").equalsIgnoreCase("Resolved-Withdrawn"))
      return;

    
    // The activity name is the inner map key and the source of the subscription id below, so
    // without it the rule cannot be stored.
    String activityName = (String)(aEventPage.getStringIfPresent(PX_GENERATED_ACTIVITY_NAME));
    if(activityName == null || activityName.trim().equals(""))
      return;
    
    // The event type is the outer map key, and it decides where CURRENT-page references go in the
    // property loop.
    String eventType = (String)(aEventPage.getStringIfPresent(PY_EVENT_RULE_TYPE));
    EventRule eventRule = new EventRule();
    
    
    // The secondary work type is stored as-is and also serves as the map key for CURRENT
    // references when the event type is not pxInstanceUpdated.
    String secondaryWorkType = (String)(aEventPage.getStringIfPresent(PY_SECONDARY_WORK_TYPE));
    if(secondaryWorkType != null )
      eventRule.addSecondaryWorkType(secondaryWorkType);
    
    
    // Add additional properties which need to be tracked by CEP:
    // the linked class for Link-Attachment, and the goal and deadline
    // execution for Assign-Worklist and Assign-WorkBasket.
    if(mWorkTypeName.equalsIgnoreCase("Link-Attachment")){
      // These properties are added before the setup's own list is parsed, so they are always
      // tracked as old values for these work types.
      eventRule.addOldValueProperty("pxLinkedClassFrom");
    }
    if(mWorkTypeName.equalsIgnoreCase("Assign-Worklist") ||
       mWorkTypeName.equalsIgnoreCase("Assign-WorkBasket")){
      eventRule.addOldValueProperty("pxGoalExecute");
      eventRule.addOldValueProperty("pxDeadlineExecute");
    }
    // Embedded pages are read from index 1. Entries without a prefix are skipped, and each prefix
    // maps to a class and to "appliesTo$accessGroup"; for example, Work-X with AG gives
    // "Work-X$AG".
    ClipboardProperty secondaryClasses = aEventPage.getProperty(PY_SECONDARY_CLASSES);
    if(secondaryClasses != null){
    
      for(int i = 1; i <=secondaryClasses.size(); i++ )
      {
        ClipboardPage secondaryClass = secondaryClasses.getPageValue(i);
        if(secondaryClass.getStringIfPresent("pyPrefix")==null || secondaryClass.getStringIfPresent("pyPrefix").trim().length()==0)
          continue;
        
        if(secondaryClass.getStringIfPresent("pyClass")!=null && secondaryClass.getStringIfPresent("pyClass").trim().length()!=0)
          eventRule.addSecondaryWorkTypePageAndClass(secondaryClass.getStringIfPresent("pyPrefix"), secondaryClass.getStringIfPresent("pyClass"));

        if(secondaryClass.getStringIfPresent("pyAppliesToClass")!=null && secondaryClass.getStringIfPresent("pyAppliesToClass").trim().length()!=0)
          eventRule.addSecondaryWorkTypeAssociationApplieToClasses(secondaryClass.getStringIfPresent("pyPrefix"), secondaryClass.getStringIfPresent("pyAppliesToClass")+"$"+secondaryClass.getStringIfPresent("pyAccessGroup"));
      }
    }
    
    // Each entry is read as index i+1 because the page list is indexed from 1. Quote characters
    // are stripped, and entries with no dot are ignored.
    ClipboardProperty propList = aEventPage.getProperty(PZ_NEW_VALUES);
    int dotIndex;
    for (int i=0; i<propList.size(); i++){
      String propertyName = propList.getStringValue(i+1);
      propertyName = propertyName.replaceAll("\"", "");
      // Only the first dot splits: "CURRENT.Page.Prop" gives page CURRENT and property
      // "Page.Prop".
      dotIndex = propertyName.indexOf((int)'.');
      if (dotIndex > -1){
        String pageName = propertyName.substring(0,dotIndex);
        propertyName = propertyName.substring(dotIndex+1);
        // Trace: "CURRENT.pyStatus" goes to the new values on pxInstanceUpdated, and otherwise to
        // the secondary work type's set. "PREVIOUS.x" always becomes an old value.
        if (pageName.equalsIgnoreCase(CURRENT_PAGE_NAME)){
          if (eventType.equals(PX_INSTANCE_UPDATED)){
            eventRule.addNewValueProperty(propertyName);
          }
          else
          {
              eventRule.addSecondaryWorkTypeProperty(secondaryWorkType, propertyName);
          }
          
        }else if (pageName.equalsIgnoreCase(PREVIOUS_PAGE_NAME)){
          eventRule.addOldValueProperty(propertyName);
        }else {
          // ASSIGNMNET or ATTACHMENT prefixes on any other event type become new values. Any other
          // prefix, or those two on pxInstanceUpdated, is filed under the class mapped from that
          // prefix, which is why the secondary classes loop runs first.
          if (!eventType.equals(PX_INSTANCE_UPDATED) && (
              pageName.equalsIgnoreCase( ATTACHMENT_PAGE_NAME )
              ||
              pageName.equalsIgnoreCase( ASSIGNMNET_PAGE )
              )
             )
            eventRule.addNewValueProperty(propertyName);
          else
            eventRule.addSecondaryWorkTypeProperty(eventRule.getSecondaryWorkTypeClass(pageName), propertyName);
        }      
      }
    }
    
    // Each action page from index 1 becomes an Action holding its name, type and an ordered list
    // of parameters; that order is kept when the actions are written back by
    // convertObjectToClipboardPage.
    List<Action> actionListForEventRule = new ArrayList<Action>();
    ClipboardProperty actionPagesPropertPagesList = aEventPage.getProperty(PY_ACTIONS);
    for(int i = 1; i <= actionPagesPropertPagesList.size(); i++ )
    {
      ClipboardPage actionPage = actionPagesPropertPagesList.getPageValue(i);
      Action action = new Action(this);
      action.setActionName(actionPage.getStringIfPresent(PY_ACTION_NAME));
      action.setActionType(actionPage.getStringIfPresent(PY_ACTION_TYPE));
      ClipboardProperty paramPagesPropertyPageList = actionPage.getProperty(PY_ACTION_PARAMS);
      List<ActionParam> actionParametersList = new ArrayList<ActionParam>();
      for( int j = 1; j <= paramPagesPropertyPageList.size(); j++ ) {
        ClipboardPage actionParamPage = paramPagesPropertyPageList.getPageValue(j);
        ActionParam actionParam = new ActionParam(this);
        actionParam.setActionParamDesc(actionParamPage.getStringIfPresent(PY_ACTION_PARAM_DESC));
        actionParam.setActionParamName(actionParamPage.getStringIfPresent(PY_ACTION_PARAM_NAME));
        actionParam.setActionParamValue(actionParamPage.getStringIfPresent(PY_ACTION_PARAM_VALUE));
        actionParametersList.add(actionParam);
      }          
      action.setActionParametersList(actionParametersList);
      actionListForEventRule.add(action);
    }    
    eventRule.setActions(actionListForEventRule);
    
    

    // The report is built from the single embedded report-condition page and replaces the default
    // Report made by the EventRule constructor.
    Report report = new Report(this); 
    ClipboardPage reportPage = aEventPage.getProperty(PY_REPORT_CONDITION).getPageValue();
    report.setReportComparator(reportPage.getStringIfPresent(PY_REPORT_COMPARATOR));
    report.setReportEnabled(reportPage.getBoolean(PY_REPORT_ENABLED));
    report.setReportName(reportPage.getStringIfPresent(PY_REPORT_NAME));
    report.setReportType(reportPage.getStringIfPresent(PY_REPORT_TYPE));
    report.setReportRowCount(reportPage.getInteger(PY_REPORT_ROW_COUNT));
    report.setReportWaitInterval(reportPage.getInteger(PY_REPORT_WAIT_INTERVAL));
    report.setReportAccessGroup(reportPage.getStringIfPresent(PY_REPORT_ACCESS_GROUP));
    // Retries default to 1 when the property is absent; otherwise the stored value is converted to
    // an integer.
    report.setReportRetries(reportPage.getIfPresent(PY_REPORT_RETRIES)!=null?reportPage.getIfPresent(PY_REPORT_RETRIES).toInteger():1);
    
    report.setReportOwner(reportPage.getStringIfPresent(PY_REPORT_OWNER));
    ClipboardProperty paramPagesPropertyPageList = reportPage.getProperty(PY_REPORT_PARAMS);
    List<ActionParam> reportParametersList = new ArrayList<ActionParam>();
    for( int j = 1; j <= paramPagesPropertyPageList.size(); j++ ) {
      ClipboardPage reportParamPage = paramPagesPropertyPageList.getPageValue(j);
      ActionParam reportParam = new ActionParam(this);
      reportParam.setActionParamDesc(reportParamPage.getStringIfPresent(PY_ACTION_PARAM_DESC));
      reportParam.setActionParamName(reportParamPage.getStringIfPresent(PY_ACTION_PARAM_NAME));
      reportParam.setActionParamValue(reportParamPage.getStringIfPresent(PY_ACTION_PARAM_VALUE));
      reportParametersList.add(reportParam);
    }            
    report.setReportParams(reportParametersList);
    
    eventRule.setReport(report);
    
    // Only dates other than the fallback date are taken over
    if(aEventPage.getIfPresent(PY_EVENT_RULE_START_DATE)!=null){
    	  Date startDate=aEventPage.getDate(PY_EVENT_RULE_START_DATE);
    	  if(!PRStringFormat.oFallbackDate.equals(startDate)){
    		  eventRule.setRuleStartDate(startDate);
    	  }
    }
    
    if(aEventPage.getIfPresent(PY_EVENT_RULE_END_DATE)!=null){
    	  Date endDate=aEventPage.getDate(PY_EVENT_RULE_END_DATE);
    	  if(!PRStringFormat.oFallbackDate.equals(endDate)){
    		  eventRule.setRuleEndDate(endDate);
    	  }
    }
    
    eventRule.setIsActionPersisted(aEventPage.getBoolean(PY_PERSIST_ACTION));
    
    eventRule.setEventRuleDescription(aEventPage.getStringIfPresent(PY_EVENT_RULE_DESC));
    eventRule.setEventRuleName(aEventPage.getStringIfPresent(PY_EVENT_RULENAME));
    
    eventRule.setWorkTypeLabel(aEventPage.getStringIfPresent(PX_WORK_TYPE_LABEL));
    // The rule id is the text after the first underscore: "Act_1234" gives "1234". With no
    // underscore, indexOf returns -1 and the whole name is used.
    String eventRuleID = activityName.substring(activityName.indexOf('_')+1);
    
    // Debug stays off unless a subscription row exists for this rule id with the watch flag
    // "true".
    boolean debugEnabled = false;
		// Temporary list page whose prepared values are referenced by position in the SQL, so the
		// id must be added first and "true" second.
		ClipboardPage results = thread.createPage("Code-Pega-List", "pySubscriptionInstances");
		ClipboardProperty pyPreparedValues = results.getProperty("pyPreparedValues");
		results.putString("pyMaxRecords", "1");
		results.putString("pyObjClass", "Pega-CEP-Subscription");
		pyPreparedValues.add(eventRuleID);
		pyPreparedValues.add("true");
		
		String linkSQL = "select pzInsKey from {Class:Pega-CEP-Subscription} where pxEventRuleID = {pySubscriptionInstances.pyPreparedValues(1)}"+ 
				" AND pyEventWatchOn = {pySubscriptionInstances.pyPreparedValues(2)}";
		// Passing false keeps the automatic tenant qualifier on this lookup, unlike the initialize
		// query in multi-tenant mode.
		boolean disableTenantQualifier = false;
		// Any exception is logged and leaves debug off; the rule is still stored below.
		try {
			if(((EngineDatabase)thread.getDatabase()).executeRDB(linkSQL, results, false, disableTenantQualifier) > 0)
			{
		      debugEnabled = true;
			}
		}
		catch(Exception e) {
			oLog.warn(
          "Ignoring an error that occured while initializing CEP conclusion instance -  "+ e.getMessage());
		}
    eventRule.setIsDebugOn(new Boolean(debugEnabled));
    // Storing last means a rule is cached only after every part above has parsed; a second page
    // with the same activity replaces the first.
    addEventRuleToEventType(eventType, activityName, eventRule);
    // Removes the temporary list page from the clipboard once the lookup is done.
    results.removeFromClipboard();
  }


  /**
   * The initialization parameters are not used; this delegates to the two-argument form.
   */
  @Override
  public void initialize(String aName, Map aInitParams, TenantIdentifier tenant)
  {
    initialize(aName, tenant);
  }


  /**
   * Returns an empty instance that the cache is expected to initialize before use.
   */
  @Override
  public Conclusion newInstance()
  {
    return new CEPEventRuleConclusionImpl();
  }

  /**
   * Prints the name, work type and event type for each event type, then one line listing each
   * activity with its actions, report name and type, and its old and new properties.
   */
  @Override
  public void dump(PrintWriter aWriter)
  {
    aWriter.println("CEP Event rule details:");
    Iterator<String> eventTypeIter = mEventInfo.keySet().iterator();
    
    while( eventTypeIter.hasNext()) {
    
     String eventType = (String)eventTypeIter.next();
     aWriter.println("name:" + mName);
     aWriter.println("work type:" + mWorkTypeName );
     aWriter.println("Event Type:" + eventType);
     boolean isFirst = true;
     EventType eventInfo = (EventType)mEventInfo.get(eventType);
  
     // The map never holds null values, so in practice this early return is not reached for a key
     // taken from keySet.
     if(eventInfo == null){
       return;
     }
  
     isFirst = true;
     // The builder comes from the factory and goes back through exchangeForString, which also
     // yields the printed text.
     StringBuilder actions = StringBuilderFactory.acquire();
     actions.append("  Generated activities, properties tracked and actions:");
  
     Iterator<String> activites = eventInfo.getEventRuleForEventType().keySet().iterator();
     while(activites.hasNext()){
       String activity = (String)activites.next();
       if(isFirst){
         isFirst = false;
       } else {
         actions.append(",");
       }
     
       actions.append(activity);
       actions.append(" -->  Actions: ");
  
       EventRule actionInfo = (EventRule)eventInfo.getEventRuleForEventType().get(activity);
       if(actionInfo == null){
         continue;
       }
       
      
       
       
       //iterate the actions
       Iterator<Action> eventActions =  actionInfo.getActions().iterator();
       while(eventActions.hasNext()){
         Action action = (Action)eventActions.next();
         actions.append((action).getActionName());
         actions.append(" ");
       }
       
       actions.append("Report properties: ");
       Report rep = actionInfo.getReport();
       actions.append(rep.getReportName() + " " + rep.getReportType() + " ");
       
  
       // List of property values which need to be tracked 
       actions.append("Old Value properties: ");
       // isFirst is reset so that each property list gets its own comma separation, independent of
       // the activity list.
       isFirst = true;
       Iterator<String> typeOldPropertyIter = actionInfo.getOldValueProperties().iterator();
       while(typeOldPropertyIter.hasNext()){
         String property = (String)typeOldPropertyIter.next();
         if(isFirst){
           isFirst = false;
         } else {
           actions.append(",");
         }
         actions.append(property);
       }
      
       actions.append("New Value properties: ");
       isFirst = true;
       Iterator<String> typeNewPropertyIter = actionInfo.getNewValueProperties().iterator();
       while(typeNewPropertyIter.hasNext()){
         String property = (String)typeNewPropertyIter.next();
         if(isFirst){
           isFirst = false;
         } else {
           actions.append(",");
         }
         actions.append(property);
       }
      
       
      
     }
     aWriter.println(StringBuilderFactory.exchangeForString(actions));
   }

 }

@Override
public String getName() {
  return mName;
}

@Override
public String getWorkTypeName() {
    return mWorkTypeName;
}

@Override
public String getTypeName() {
    return sType;
}

@Override
public int getTypeID() {
  return sTypeID;
}

@Override
public String getVersion() {
  return sVersion;
}

@Override
public int getAbsoluteMinSize() {
  return 1500;
}

/**
 * Returns the field itself rather than a copy, so a caller that writes into it changes this
 * instance's dependency.
 */
@Override
public String[] getDependencies() {
  return mDependencyKeyList;
}

/**
 * Only instances of the setup class map back to a conclusion name, namely their primary work type;
 * any other class yields null.
 */
@Override
public String getNameFromDependency(StringMap aPotentialDependencyKeys) {
  String nameFromDependency = null;
  if(aPotentialDependencyKeys.getString("pxObjClass").equals(PEGA_ACCEL_CEP_SETUP))
    nameFromDependency = aPotentialDependencyKeys.getString(PY_PRIMARY_WORK_TYPE);
  return nameFromDependency;
}

/**
 * Always reports valid; no checking is done.
 */
@Override
public boolean validate(PRThread aThread, PrintWriter aWriter) {
  return true;
}

@Override
public long getCreationTime() {
  return mCreationTime;
}
/**
 * Static entry point: returns the cached conclusion for aKey under this type id and version,
 * creating it through the cache if it is missing.
 */
public static CEPEventInfoConclusion getCEPEventInfoConclusion(String aKey)
{
  return (CEPEventInfoConclusion)PREngineProvider.getExec().getConclusionCache().getOrCreate(sTypeID, aKey, sVersion);
}


/**
 * Parsed form of one setup page. As a non-static inner class, each instance holds a reference to
 * its enclosing conclusion, which serialization writes as well.
 */
private class EventRule implements Serializable
{
  
  private static final long serialVersionUID = 1166702586994205523L;
  private Date mRuleStartdate;
  private Date mRuleEndDate;
  private Set<String> mOldValueProperties;
  private Set<String> mNewValueProperties;
  /**
   * Keyed either by the secondary work type string or by the class resolved from a page prefix,
   * depending on the routing in the parse loop.
   */
  private Map<String,Set<String>> mSecondaryWorkTypeProperties;
  
  /**
   * Maps a page prefix to its class, one class per prefix; a later entry with the same prefix
   * replaces the earlier one.
   */
  private Map<String,String> mSecondaryWorkTypePagesAndClasses;
  /**
   * Maps a page prefix to "appliesToClass$accessGroup", as built in the secondary classes loop.
   */
  private Map<String,String> mSecondaryWorkTypeAssociationApplieToClasses;
  
  private Set<String> mSecondayWorkTypes;
  private List<Action> mActions = new ArrayList<Action>();
  
  private Report mReport;
  
  private Boolean mIsActionPersisted;
  private String mWorkTypeLabel;
  private String mEventRuleName;
  private String mEventRuleDescription;
  
  private Integer mWaitInterval;
  private Integer mRetries;
  private Boolean mIsDebugOn;

  
  /**
   * The default report is replaced by setReport during parsing. The sets and maps start empty so
   * the add methods never see null.
   */
  public EventRule()
  {
	  mReport = new Report(CEPEventRuleConclusionImpl.this);
    mOldValueProperties = new HashSet<String>();
    mNewValueProperties = new HashSet<String>();
    mSecondayWorkTypes = new HashSet<String>();
    mSecondaryWorkTypeProperties= new HashMap<String,Set<String>>() ;
    
    mSecondaryWorkTypePagesAndClasses = new HashMap<String,String>();
    mSecondaryWorkTypeAssociationApplieToClasses = new HashMap<String,String>();
  }

  public Date getRuleStartDate()
  {
    return mRuleStartdate;
  }
  public void setRuleStartDate(Date startdate)
  {
    mRuleStartdate = startdate;
  }
  
  public Map<String,String> getSecondaryWorkTypePagesAndClasses(){
  	return mSecondaryWorkTypePagesAndClasses;
  }
  /**
   * Exact-key lookup; a prefix with no mapping gives null, and properties under that prefix are
   * then filed under a null key.
   */
  public String getSecondaryWorkTypeClass(String aPageName){
  	return (String)mSecondaryWorkTypePagesAndClasses.get(aPageName);
  }

  public Map<String,String> getSecondaryWorkTypeAssociationApplieToClasses(){
    return mSecondaryWorkTypeAssociationApplieToClasses;
  }
  
  public Date getRuleEndDate()
  {
    return mRuleEndDate;
  }
  public void setRuleEndDate(Date endDate)
  {
    mRuleEndDate = endDate;
  }
  
  public List<Action> getActions()
  {
    return mActions;
  }
  public void setActions(List<Action> aActions)
  {
    mActions = aActions;
  }
  public Report getReport()
  {
    return mReport;
  }
  public void setReport(Report aReport)
  {
    mReport = aReport;
  }

  
  public void addOldValueProperty(String aPropertyName){
   mOldValueProperties.add(aPropertyName);
  }
  
  public void addNewValueProperty(String aPropertyName){
    mNewValueProperties.add(aPropertyName);
   }
  
  public void addSecondaryWorkType(String aWorkType){
    mSecondayWorkTypes.add(aWorkType);
   }
  
  /**
   * Get-or-create for the property set of a work page, so repeated calls for the same key build up
   * one set.
   */
  public void addSecondaryWorkTypeProperty(String aWorkPageName, String aPropertyName){
    Set<String> properties;
    properties = (Set<String>)mSecondaryWorkTypeProperties.get(aWorkPageName);
    if(properties==null)
    {
      properties = new HashSet<String>();
      mSecondaryWorkTypeProperties.put(aWorkPageName, properties);
    }
    properties.add(aPropertyName);
  }
  
 public void addSecondaryWorkTypePageAndClass(String aWorkPageName,String aClassName){
   mSecondaryWorkTypePagesAndClasses.put(aWorkPageName, aClassName);
 }
  
 public void addSecondaryWorkTypeAssociationApplieToClasses(String aWorkPageName,String aCondition){
   mSecondaryWorkTypeAssociationApplieToClasses.put(aWorkPageName, aCondition);
 }
 
  public Set<String> getOldValueProperties(){
    return mOldValueProperties;
   }
  
  public Set<String> getNewValueProperties(){
    return mNewValueProperties;
   }
  
  public Map<String,Set<String>> getSecondaryWorkTypeProperties(){
    return mSecondaryWorkTypeProperties;
   }
  
  public Set<String> getSecondayWorkTypes(){
    return mSecondayWorkTypes;
   }
  
  public String getWorkTypeLabel(){
    return mWorkTypeLabel;
  }
  
  public void setWorkTypeLabel(String aWorkTypeLabel){
    mWorkTypeLabel = aWorkTypeLabel;
  }
  
  public String getEventRuleName(){
    return mEventRuleName;
  }
  
  public void setEventRuleName(String aEventRuleName){
    mEventRuleName = aEventRuleName;
  }
  
  public String getEventRuleDescription(){
    return mEventRuleDescription;
  }
  
  public void setEventRuleDescription(String aEventRuleDescription){
    mEventRuleDescription = aEventRuleDescription;
  }
  
  public Boolean isActionPersisted(){
    return mIsActionPersisted;
  }

  public void setIsActionPersisted(Boolean aIsActionPersisted){
    mIsActionPersisted = aIsActionPersisted;
  }

  /**
   * Builds new pages on each call, one per action in list order. Parameter pages are addressed
   * from index 1 in the same order the parameters were parsed.
   */
  public List<ClipboardPage> convertObjectToClipboardPage()
  {
   
    List<ClipboardPage> cepSetupActionsPageList = new ArrayList<ClipboardPage>();

    Iterator i = mActions.iterator();
    while(i.hasNext())
    {
      Action action = (Action)i.next();
      ClipboardPage actionDefPage = ClipboardPageFactory.acquire();
      actionDefPage.putString("pxObjClass",EMBED_CEP_SETUP_ACTIONS);
      actionDefPage.putString("pyActionName", action.getActionName());
      actionDefPage.putString("pyActionType", action.getActionType());

      ClipboardProperty actionParamsProperty = actionDefPage.getProperty("pyActionParams");   
      int pageIndex = 1;

      Iterator j = action.getActionParams().iterator();

      while(j.hasNext())
      {
        ActionParam actionParam = (ActionParam)j.next();
        ClipboardPage actionParamPage = actionParamsProperty.getPageValue(pageIndex++);
        actionParamPage.putString("pyActionParamDesc", actionParam.getActionParamDesc());
        actionParamPage.putString("pyActionParamName", actionParam.getActionParamName());
        actionParamPage.putString("pyActionParamValue", actionParam.getActionParamValue());
      }
      
      cepSetupActionsPageList.add(actionDefPage);
    }

    return cepSetupActionsPageList;
  }
  

  /**
   * Numbers and the boolean are written as strings through concatenation; for example, a row count
   * of 5 becomes "5" and enabled becomes "true".
   */
  public ClipboardPage convertReportToClipboardPage()
  {
    
    ClipboardPage reportDefPage = ClipboardPageFactory.acquire();
    reportDefPage.putString("pxObjClass",EMBED_CEP_SETUP_REPORT);
    reportDefPage.putString("pyReportName", mReport.getReportName());
    reportDefPage.putString("pyReportType", mReport.getReportType());
    reportDefPage.putString("pyReportComparator", mReport.getReportComparator());
    reportDefPage.putString("pyReportRowCount", ""+mReport.getReportRowCount());
    reportDefPage.putString("pyReportEnabled", ""+mReport.isReportEnabled());
    reportDefPage.putString(PY_REPORT_WAIT_INTERVAL, ""+mReport.getReportWaitInterval());
    reportDefPage.putString(PY_REPORT_OWNER,mReport.getReportOwner());
    reportDefPage.putString(PY_REPORT_ACCESS_GROUP,mReport.getReportAccessGroup());
    reportDefPage.putString(PY_REPORT_RETRIES,mReport.getReportRetries()+"");

    ClipboardProperty reportParamsProperty = reportDefPage.getProperty("pyReportParams");   
    int pageIndex = 1;

    Iterator j = mReport.getReportParams().iterator();

    while(j.hasNext())
    {
      ActionParam reportParam = (ActionParam)j.next();
      ClipboardPage reportParamPage = reportParamsProperty.getPageValue(pageIndex++);
      reportParamPage.putString("pyActionParamDesc", reportParam.getActionParamDesc());
      reportParamPage.putString("pyActionParamName", reportParam.getActionParamName());
      reportParamPage.putString("pyActionParamValue", reportParam.getActionParamValue());
    }
      
    
    return reportDefPage;
  }

  
  public Boolean isDebugOn(){
    return mIsDebugOn;
  }

  public void setIsDebugOn(Boolean aIsDebugOn){
    mIsDebugOn = aIsDebugOn;
  }

}

/**
 * Bucket for one event type, mapping generated activity name to EventRule. The getActive* methods
 * filter this map against a base date.
 */
private class EventType implements Serializable
{
  private CEPEventRuleConclusionImpl mParentCache;
  public EventType(CEPEventRuleConclusionImpl aCache)
  {
    mParentCache = aCache;
  }
  
  private Map<String, EventRule> eventRuleForEventType = new HashMap<String, EventRule>();
  
  public Map<String, EventRule> getEventRuleForEventType(){
    return eventRuleForEventType;
  }
  
  public void addActivity(String aActivityName, EventRule aEventRule){
    eventRuleForEventType.put(aActivityName,   aEventRule);
  }
  
  public void removeActivity(String aActivityName){
    if(eventRuleForEventType!= null)
      eventRuleForEventType.remove(aActivityName);
  }
  
  public EventRule getEventRule(String aActivityName){
    return eventRuleForEventType.get(aActivityName);
  }
  		/**
  		 * A rule is active when its end date is null or strictly after the base date; the start
  		 * date is not checked. The result is null both when the map is empty and when no rule is
  		 * active.
  		 */
  		public List<String> getActiveEventTypeActivities(Date aBasedate)
		{
  		if(eventRuleForEventType.isEmpty()){
  		  return null;
  		}
			
			Set<String> activityIter = this.getEventRuleForEventType().keySet();
			Iterator<String> iter = activityIter.iterator();

			List<String> activityList = null;
    		while (iter.hasNext())
    		{
    			String activityName = (String)iter.next();
    			EventRule actionInfo = (EventRule)this.getEventRuleForEventType().get(activityName);
        Date toDate = actionInfo.getRuleEndDate();
        if(toDate == null || toDate.after(aBasedate)){
        	if(activityList == null){
        		activityList = new ArrayList<String>();
        	}
        	activityList.add(activityName);
        }
      }
  		return activityList;
  }
  		
  		
	/**
	 * Union of old-value properties over the active rules. The returned set is new, or the
	 * immutable empty set when nothing matches.
	 */
	public Set<String> getActiveEventTypeOldValueProperties(Date aBasedate)
	{
		Set<String> oldValueProps = null;

		List<String> activityList = getActiveEventTypeActivities(aBasedate);
		if (activityList == null || activityList.isEmpty()) {
			return Collections.EMPTY_SET;
		}

		Iterator<String> activities = activityList.iterator();
		while (activities.hasNext()) {
			String activityName = (String) activities.next();
			EventRule actionInfo = (EventRule) this.getEventRuleForEventType().get(activityName);
			Date toDate = actionInfo.getRuleEndDate();
			if (toDate == null || toDate.after(aBasedate)) {
				if (oldValueProps == null) {
					oldValueProps = new HashSet<String>();
				}
				oldValueProps.addAll(actionInfo.getOldValueProperties());
			}
		}
		return oldValueProps == null ? Collections.EMPTY_SET : oldValueProps;
	}
  
  /**
   * Same as the old-value method but for new-value properties; callers must not write into the
   * shared empty-set result.
   */
  public Set<String> getActiveEventTypeNewValueProperties(Date aBasedate) {
		Set<String> newValueProps = null;

		List<String> activityList = getActiveEventTypeActivities(aBasedate);
		if (activityList == null || activityList.isEmpty()) {
			return Collections.EMPTY_SET;
		}

		Iterator<String> activities = activityList.iterator();
		while (activities.hasNext()) {
			String activityName = (String) activities.next();
			EventRule actionInfo = (EventRule) this.getEventRuleForEventType().get(activityName);
			Date toDate = actionInfo.getRuleEndDate();
			if (toDate == null || toDate.after(aBasedate)) {
				if (newValueProps == null) {
					newValueProps = new HashSet<String>();
				}
				newValueProps.addAll((actionInfo.getNewValueProperties()));
			}
		}
		return newValueProps == null ? Collections.EMPTY_SET : newValueProps;
  }
  
  
  /**
   * Union of the secondary work types of the active rules, with the same empty and null handling
   * as the sibling methods.
   */
  public Set<String> getActiveEventTypeSecondaryWorkTypes(Date aBasedate) {
		Set<String> secondayWrkTypes = null;
		List<String> activityList = getActiveEventTypeActivities(aBasedate);
		if (activityList == null || activityList.isEmpty()) {
			return Collections.EMPTY_SET;
		}
		Iterator<String> activities = activityList.iterator();
		while (activities.hasNext()) {
			String activityName= (String) activities.next();
			EventRule actionInfo = (EventRule) this.getEventRuleForEventType().get(activityName);

			Date toDate = actionInfo.getRuleEndDate();
			if (toDate == null || toDate.after(aBasedate)) {
				if (secondayWrkTypes == null) {
					secondayWrkTypes = new HashSet<String>();
				}
				secondayWrkTypes.addAll(actionInfo.getSecondayWorkTypes());
			}
		}
		return secondayWrkTypes == null ? Collections.EMPTY_SET : secondayWrkTypes;
	}
  
  /**
   * Merges per-key sets into fresh sets, so the rules' own sets stay unchanged. For example, A
   * {W:{a}} and B {W:{b}} give {W:{a,b}}.
   */
  public Map<String, Set<String>> getActiveEventTypeSecondaryWorkTypeNewProperties(Date aBasedate) {
		Map<String, Set<String>> secondaryWorkTypeProperties = null;
		List<String> activityList = getActiveEventTypeActivities(aBasedate);
		if (activityList == null || activityList.isEmpty()) {
			return Collections.EMPTY_MAP;
		}
		Iterator<String> activities = activityList.iterator();
		while (activities.hasNext()) {
			String activityName = (String) activities.next();
			EventRule actionInfo = (EventRule) this.getEventRuleForEventType().get(activityName);
			Date toDate = actionInfo.getRuleEndDate();
			if (toDate == null || toDate.after(aBasedate)) {
				if (secondaryWorkTypeProperties == null) {
					secondaryWorkTypeProperties = new HashMap<String, Set<String>>();
				}
				Map<String, Set<String>> actionProperties = actionInfo.getSecondaryWorkTypeProperties();
				Iterator<String> secondaryWTIter = actionProperties.keySet().iterator();
				while (secondaryWTIter.hasNext()) {
					String secWorkTypeName = (String) secondaryWTIter.next();
					Set<String> propertySet = null;
					propertySet = (Set<String>) secondaryWorkTypeProperties.get(secWorkTypeName);
					if (propertySet == null) {
						propertySet = new HashSet<String>();
					}
					propertySet.addAll(actionInfo.getSecondaryWorkTypeProperties().get(secWorkTypeName));
					secondaryWorkTypeProperties.put(secWorkTypeName, propertySet);
				}
			}
		}
		return secondaryWorkTypeProperties == null ? Collections.EMPTY_MAP : secondaryWorkTypeProperties;
	}
  
	/**
	 * putAll means that when two active rules share a prefix, the rule visited later wins, and the
	 * order of visits follows the HashMap key order.
	 */
	public Map<String, String> getActiveEventTypeSecondaryWorkTypePagesAndClasses(Date aBasedate) {
		Map<String, String> secondaryWorkTypePagesAndclasses = null;

		List<String> activityList = getActiveEventTypeActivities(aBasedate);
		if (activityList == null || activityList.isEmpty()) {
			return Collections.EMPTY_MAP;
		}

		Iterator<String> activities = activityList.iterator();
		while (activities.hasNext()) {
			String activityName = (String) activities.next();
			EventRule actionInfo = (EventRule) this.getEventRuleForEventType().get(activityName);
			Date toDate = actionInfo.getRuleEndDate();
			if (toDate == null || toDate.after(aBasedate)) {
				if (secondaryWorkTypePagesAndclasses == null) {
					secondaryWorkTypePagesAndclasses = new HashMap<String, String>();
				}
				Map<String, String> pagesAndClasses = null;
				pagesAndClasses = (Map<String, String>) actionInfo.getSecondaryWorkTypePagesAndClasses();
				secondaryWorkTypePagesAndclasses.putAll(pagesAndClasses);
			}
		}
		return secondaryWorkTypePagesAndclasses == null ? Collections.EMPTY_MAP : secondaryWorkTypePagesAndclasses;
	}
  /**
   * Same merge as the pages-and-classes method, over the "appliesTo$accessGroup" maps; a duplicate
   * prefix keeps the last value visited.
   */
  public Map<String, String> getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(Date aBasedate)
{
  Map<String, String> secondaryWorkTypeAssociationApplieToClasses = null;
  List<String> activityList = getActiveEventTypeActivities(aBasedate);
  if (activityList == null || activityList.isEmpty()) {
    return Collections.EMPTY_MAP;
  }
  Iterator<String> activities = activityList.iterator();
  while (activities.hasNext()) {
    String activityName =(String) activities.next();
    EventRule actionInfo = (EventRule) this.getEventRuleForEventType().get(activityName);

    Date toDate = actionInfo.getRuleEndDate();
    if (toDate == null || toDate.after(aBasedate)) {
      if (secondaryWorkTypeAssociationApplieToClasses == null) {
        secondaryWorkTypeAssociationApplieToClasses = new HashMap<String, String>();
      }
      Map<String, String> attachmentAssociationAppliesToClasses = null;
      attachmentAssociationAppliesToClasses = (Map<String, String>) actionInfo.getSecondaryWorkTypeAssociationApplieToClasses();
      secondaryWorkTypeAssociationApplieToClasses.putAll(attachmentAssociationAppliesToClasses);
    }

  }
  return secondaryWorkTypeAssociationApplieToClasses == null ? Collections.EMPTY_MAP
      : secondaryWorkTypeAssociationApplieToClasses;
}
}

/**
 * Returns null when either the event type or the activity is unknown; otherwise returns new pages
 * for the rule's actions.
 */
@Override
public List<ClipboardPage> getEventTypeActions(String aEventType, String aActivityName)
{
  EventType eventType = (EventType)mEventInfo.get(aEventType);
  if(eventType == null)
    return null;
  EventRule actionInfo = eventType.getEventRule(aActivityName);
  if(actionInfo == null)
    return null;
  
  return actionInfo.convertObjectToClipboardPage();
}

  /**
   * Returns the live key set view of the activity map, so removing from it removes rules from the
   * cache.
   */
  @Override
  public Set<String> getEventTypeActivities(String aEventType) {
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;
		return eventType.getEventRuleForEventType().keySet();
	}

  @Override
  public List<String> getActiveEventTypeActivities(String aEventType, Date aCurrentDate) {		
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;

	  return eventType.getActiveEventTypeActivities(aCurrentDate);
	}

  @Override
  public Set<String> getEventTypes()
  {
    return mEventInfo.keySet();
  }
  
	/**
	 * A null base date means now. An event type is listed when at least one of its rules is
	 * active, and the result is the immutable empty list when none are.
	 */
	@Override
	public List<String> getActiveEventTypes(Date aBasedate)
	{
		List<String> eventTypes = null;
		if (!mEventInfo.isEmpty()) {
			if (aBasedate == null)
				aBasedate = new Date();
			
			Iterator<String> eventTypesIter = mEventInfo.keySet().iterator();
			while (eventTypesIter.hasNext()) 
			{
				String eventType = (String)eventTypesIter.next();
				List<String> activities = getActiveEventTypeActivities(eventType, aBasedate);
				if (activities != null && activities.size() > 0) {
					if (eventTypes == null) {
						eventTypes = new ArrayList<String>();
					}
					eventTypes.add(eventType);
				}
			}
		}
		return eventTypes == null ? Collections.EMPTY_LIST : eventTypes;
	}
  
  @Override
  public Set<String> getActiveEventTypeOldValueProperties(String aEventType, Date aCurrentDate){
    EventType eventType = (EventType)mEventInfo.get(aEventType);
    if(eventType == null)
      return null;
    return eventType.getActiveEventTypeOldValueProperties(aCurrentDate);
  }  
  
  @Override
  public Set<String> getActiveEventTypeNewValueProperties(String aEventType, Date aCurrentDate) {
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;
		return eventType.getActiveEventTypeNewValueProperties(aCurrentDate);
	}
  
  @Override
  public Set<String> getActiveEventTypeSecondaryWorkTypes(String aEventType, Date aCurrentDate) {
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;
		return eventType.getActiveEventTypeSecondaryWorkTypes(aCurrentDate);
	}
  
  @Override
  public Map<String, Set<String>> getActiveEventTypeSecondaryWorkTypeNewProperties(String aEventType, Date aCurrentDate) {
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;
		return eventType.getActiveEventTypeSecondaryWorkTypeNewProperties(aCurrentDate);
	}
  
	@Override
	public Map<String, String> getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(String aEventType,
	      Date aCurrentDate) {
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;
		return eventType.getActiveEventTypeSecondaryWorkTypeAssociationApplieToClasses(aCurrentDate);
	}

  @Override
  public Map<String, String> getActiveEventTypeSecondaryWorkTypePagesAndClasses(String aEventType, Date aCurrentDate) {
		EventType eventType = (EventType) mEventInfo.get(aEventType);
		if (eventType == null)
			return null;
		return eventType.getActiveEventTypeSecondaryWorkTypePagesAndClasses(aCurrentDate);
	}

  /**
   * Uses the current time as the base date, so rules whose end date has passed are left out.
   */
  @Override
  public Set<String> getEventTypeOldValueProperties(String eventName) {
	return getActiveEventTypeOldValueProperties(eventName,new Date());
  }

  @Override
  public Set<String> getEventTypeNewValueProperties(String eventName) {
    return getActiveEventTypeNewValueProperties(eventName, new Date());
  }

  /**
   * Null both when nothing matches and when the rule has no start date other than the fallback
   * date.
   */
  public Date getEventRuleStartDate(String aEventType, String aActivityName)
  {
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).getRuleStartDate();
    }
    return null;
  }
  
  public Date getEventRuleEndDate(String aEventType, String aActivityName)
  {
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).getRuleEndDate();
    }
    return null;
  }
  
  /**
   * Returns false when no rule matches; otherwise unboxes the stored flag, which comes from
   * getBoolean during parsing.
   */
  @Override
  public boolean isActionPersisted(String aEventType, String aActivityName){
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).isActionPersisted();
    }
    return false;
  }

  /**
   * The stored flag is set from the subscription lookup made when the rule was parsed; it is not
   * rechecked here.
   */
  @Override
  public boolean isDebugOn(String aEventType, String aActivityName){
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).isDebugOn();
    }
    return false;
  }
  
  @Override
  public String getEventRuleDescription(String aEventType, String aActivityName){
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).getEventRuleDescription();
    }
    return null;
  }

  @Override
  public String getEventRuleName(String aEventType, String aActivityName){
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).getEventRuleName();
    }
    return null;

  }

  @Override
  public String getWorkTypeLabel(String aEventType, String aActivityName){
    if (mEventInfo.get(aEventType) != null && mEventInfo.get(aEventType).getEventRule(aActivityName) != null)
    {
      return mEventInfo.get(aEventType).getEventRule(aActivityName).getWorkTypeLabel();
    }
    return null;
  }
  
  /**
   * Returns null when either key is unknown; otherwise returns a new page rebuilt from the parsed
   * Report.
   */
  @Override
  public ClipboardPage getEventTypeReportCondition(String aEventType, String aActivityName)
{
  EventType eventType = (EventType)mEventInfo.get(aEventType);
  if(eventType == null)
    return null;
  EventRule reportInfo = eventType.getEventRule(aActivityName);
  if(reportInfo == null)
    return null;
  
  return reportInfo.convertReportToClipboardPage();
}

/**
 * Deep copy through serialization, so the clone shares no maps or rules with this instance. The
 * time taken is logged at debug level.
 */
public CEPEventRuleConclusionImpl cloneInstance()
{
  long startTimer = System.nanoTime();
  CEPEventRuleConclusionImpl cloneInstance = (CEPEventRuleConclusionImpl)SerializationUtils.clone(this);
  long endTimer = System.nanoTime();
  oLog.debug("Serialization :Total time taken to clone CEP conclusion cache :" +
      (endTimer -  startTimer) + " nano seconds");
  
  return cloneInstance;
}


/**
 * Reads the event type and activity name with getString to find the entry, then logs whether the
 * event type existed.
 */
public void deleteEventRuleFromCEPEventRuleConclusionCache(ClipboardPage aEventPage){
	boolean success = deleteEventRuleToEventType(aEventPage.getString("pyEventRuleType"),
			  aEventPage.getString("pxGeneratedActivityName") );
	if(oLog.isDebugEnabled())
		oLog.debug("Event definition " + aEventPage.getStringIfPresent("pyEventRuleName")+" deleted : "+success);
}

/**
 * Only changes to setup class instances count as dependencies of this conclusion.
 */
@Override
public boolean checkIfDependentRule(String aClassName)
{
  return PEGA_ACCEL_CEP_SETUP.equals(aClassName);
	
}

/**
 * Routes a changed setup instance: the status "New" adds or replaces the rule, and any other
 * status removes it. The add path checks again for enabled and withdrawn rules.
 */
public void updateCEPEventConclusionCache(CEPEventRuleConclusionImpl aCacheInstance,StringMap aKeys)
{
  // consider it as key instance, even though it is of StringMap.
  String objClass = (aKeys != null) ? aKeys.getString("pxObjClass") : "";
  // Does nothing for a missing instance, missing keys, or keys of another class.
  if((aCacheInstance == null) || (aKeys == null) || !PEGA_ACCEL_CEP_SETUP.equals(objClass)) {
    return;
  }
  // The cast relies on the keys being a full page, as createKeys returns.
  ClipboardPage eventPage = (ClipboardPage)aKeys;

  if("New".equals(eventPage.getString("pyStatusWork"))) {
    aCacheInstance.addEventRuleToCEPEventRuleConclusionCache(eventPage);
  } else {
    aCacheInstance.deleteEventRuleFromCEPEventRuleConclusionCache(eventPage);
    if(aCacheInstance.getEventTypes().size() == 0){
      aCacheInstance = null;
    }
  }

}

/**
 * Opens the instance from the database and returns the page itself as the key map, so the update
 * path can read every property. On DatabaseException it logs the error and returns null.
 */
@Override
public StringMap createKeys(ClassDefinition aClassDef, String aFirstKey, String aSecondKey, String aThirdKey) {
  StringMap keys = super.createKeys(aClassDef, aFirstKey, aSecondKey, aThirdKey);
  IPRThread thread = (IPRThread)ThreadContainer.get();
  ClipboardPage eventPage = null;
  try {
    eventPage =  (ClipboardPage) thread.getDatabase().open(keys,false);
  } catch (DatabaseException e) {
   oLog.error(e.getMessage());
  }
  return (StringMap) eventPage;
}

@Override
public boolean isAddToCacheAfterInvalidation(){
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

/**
 * Lookups use the current context only.
 */
@Override
public ConclusionSearchOrder getSearchOrder() {
	return ConclusionSearchOrder.CURRENT_CONTEXT_ONLY;
}

@Override
public boolean canResolveKeyFromDependentRule() {
	return true;
}

@Override
public boolean isUpdatable() {
	return true;
}
}
