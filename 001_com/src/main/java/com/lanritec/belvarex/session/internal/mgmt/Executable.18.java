package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ExtractUtils;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PushNotificationsUtils;
import com.lanritec.belvarex.priv.database.legacyreports.IContentBuilder;
import com.lanritec.belvarex.priv.management.api.PegaManagement;
import com.lanritec.belvarex.priv.mgmt.lookuplist.LookupListCacheUtils;
import com.lanritec.belvarex.priv.reports.utility.IRDCommonUtils;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.ITamperingUtils;
import com.lanritec.belvarex.priv.search.nextgen.IndexerAgentType;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.ui.staticcontentagcache.IStaticContentAGCache;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PRThreadLockException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.SAMLUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.currency.CurrencyProperties;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.businesscalendar.BusinessCalendarUtility;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPIContainer;
import com.lanritec.belvarex.session.internal.engineinterface.service.ThreadSwitchHelper;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.TamperingUtils;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.PackageRuntime;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.session.internal.mgmt.util.StaticContentAGCache;
import com.lanritec.belvarex.storage.LookupList.LookupListCacheUtilsImpl;
import com.lanritec.platform.modules.PRModulesProvider;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
  /***************************************************************************************
   * Constants and static fields
   ***************************************************************************************/

  protected static final LogHelper oLog = new LogHelper (Executable.class);

  /***************************************************************************************
   * Instance fields
   ***************************************************************************************/

  /**
   * The thread associated with this executable
   */
  protected final IPRThread mThread;

  /**
   * The tracer for this session
   */
  protected TracerSession mTracer;

  /**
   * The tracer for background logging
   */
  protected TracerSession mBackgroundTracer;

  // Library utility instance required for resolving method call
  private LibraryUtility libUtility = null;

  // Binary value to determine whether enabling tracing for repeating grid Rows
  private boolean mTrackRuleForCollection = false;

  // Tracing Info for repeating grid rows
  private RuleTraceInfo mRuleTraceInfoForCollection;

  private static final ThreadSwitchHelper threadSwitchHelper;

  /***************************************************************************************
   * Instance methods
   ***************************************************************************************/

  @Override
  public ClipboardPage findDataPage(String aPageName, boolean aIfPresent, String... aParams)
  {
    ClipboardPage dataPage = null;

    // Parameters must come as name/value pairs. For example, ("id","7","type","A") gives id=7 and
    // type=A. An odd count is rejected with an exception, and no parameters means the
    // unparameterised page.
    if (aParams.length == 0)
    {
      dataPage = findPage(aPageName, null, aIfPresent, true);
    }
    else if (aParams.length % 2 == 0) // check whether length is even (evenly divisible by 2)
    {
      ParameterPage paramPage = new StringParameterPage();

      for (int idx = 0; idx < aParams.length; idx += 2)
      {
        paramPage.putParamValue(aParams[idx], aParams[idx + 1]);
      }

      dataPage = findPage(aPageName, paramPage, aIfPresent, true);
    }
    else
    {
      // The whole parameter array is included in the message to help diagnose an unpaired name.
      throw new InvalidReferenceException(aPageName, "Incorrect parameter collection passed to findDataPage: <" + Arrays.toString(aParams) + ">");
    }

    // In case we didn't find the data page and want to throw our own exception message
    if (!aIfPresent && dataPage == null)
    {
      throw new InvalidReferenceException(aPageName, "Declare page not available");
    }

    return dataPage;
  }

  /**
   * Rejects a blank thread name, empty keys, a blank class or activity name, and a thread name
   * that the requestor does not hold. All of these fail with IllegalArgumentException before any
   * thread state is touched.
   */
  private void validate(String aThreadName, StringMap aKeys)
   {
    if (StringUtils.isBlank(aThreadName)) {
       throw new IllegalArgumentException ("Thread Name must be provided");
     }

    if (aKeys == null || aKeys.size() == 0) {
      throw new IllegalArgumentException ("Activity Keys must be provided");
    }

    String className = aKeys.getString("pyClassName");
   if (StringUtils.isBlank(className)) {
       throw new IllegalArgumentException ("Class Name must be provided");
     }
    String activityName = aKeys.getString("pyActivityName");
    if (StringUtils.isBlank(activityName)) {
      throw new IllegalArgumentException ("Activity Name must be provided");
    }

    IPRRequestor requestor = mThread.getRequestor();
    IPRThread context = (IPRThread) requestor.getThreadWithoutLock(aThreadName);
    if (context == null) {
      throw new IllegalArgumentException ("Thread " + aThreadName + "does not exist in the requestor " + requestor.getId ());
    }

  }

  @Override
  public boolean isMixedModeInUsed() {
    return false;
  }

  @Override
  public ClipboardPage findDataPageByInsKey(String aInsKey, ParameterPage aParameterPage) {
    return mThread.getDataPageByInsKey(aInsKey, aParameterPage);
  }


  /**
   * This method validates whether the data classes and pages associated with the decision table
   * instance are available within the given ruleset context.
   * @param page Clipboard page which represent the instance of the DT.
   */
  @Override
  public void validatePagesAndClasses(ClipboardPage page) {
    // A DatabaseException is only logged, so callers get no signal that validation failed.
    try
    {
      // Get the ruleSetContext from the specific page.
      RulesetContext ruleSetContext = ((ClipboardPageAPI) page).getRulesetContext();
      // Validate the pages and classes.
      ruleSetContext.validatePagesAndClasses(page.getProperty("pyPagesAndClasses"), page.getProperty("pyParameters"));
    }
    catch (DatabaseException e)
    {
      oLog.error("Caught exception while trying to validate pages & classes ", e);
    }
  }

  /**
   * Consumer passed in a char. No Validation is done on the character
   *@param aCharacter
   */
 @Override
 public boolean isAsciiEncodable(char aCharacter){

   // A new encoder is created on each call, because a CharsetEncoder is not safe to share between
   // threads.
   CharsetEncoder asciiEncoder =   Charset.forName("US-ASCII").newEncoder();
    if (! asciiEncoder.canEncode(aCharacter)){
     if(oLog.isDebugEnabled()){
       oLog.debug("The character" + aCharacter + " is not an ASCII character");
     }
      return false;
    } else
      return true;
  }
  /**
   * Get lookup list cache utility object to share lookup list with other apps
   * @return Lookup list cache utility object
   */
  @Override
  public LookupListCacheUtils getLookupListCacheUtils()
  {
    return LookupListCacheUtilsImpl.getInstance();
  }


  @Override
  public String getDataPageNameFromInlineSyntax(String aPageName) {
    return PREngineProvider.getGen().removeDeclarativePageParameters(aPageName);
  }

  @Override
  public CurrencyProperties getCurrencyProperties(String aCurrencyCode)
  {
    // Null and empty codes are rejected before the engine lookup is made.
    if(aCurrencyCode == null || aCurrencyCode.isEmpty())
    {
      oLog.error("Currency code cannot be a NULL or Empty : " + aCurrencyCode);
      throw new IllegalArgumentException("Currency code cannot be a NULL or Empty");
    }
    return PREngineProvider.getExec().getCurrencyProperties(aCurrencyCode);
  }

  @Override
  public CurrencyProperties getCurrencyProperties(Locale aLocale)
  {
    if(aLocale == null)
    {
      oLog.error("Locale cannot be NULL : " + aLocale);
      throw new IllegalArgumentException("Locale cannot be NULL");
    }
    return PREngineProvider.getExec().getCurrencyProperties(aLocale);
  }

  @Override
  public Map<String, List<ClipboardPage>> loadCalendarCache(String calendarName) {
    return BusinessCalendarUtility.loadCalendarCache(calendarName);
  }

/**
   * Method which execute a report page by running the database query on the database
   * @param contentPage Clipboard page which represent the instance of the report definition
   * @param paramPage parameter page with the values of parameters which are required to execute the report
   */
  @Override
  public void executeReport(ClipboardPage contentPage, ParameterPage paramPage)
  {
    PREngineProvider.getData().executeReport(contentPage, paramPage, getThread());
  }

  /**
   * Gets the Report Definition Common utils used by the framework for getting important details
   * @return RDCommonUtils object
   */
  @Override
  public IRDCommonUtils getRDCommonUtils()
  {
    return PREngineProvider.getData().getRDCommonUtils();
  }

  /**
   * Used by Report report definition framework to generate the JSON contents
   * @return IContentBuilder
   */
  @Override
  public IContentBuilder getContentBuilder()
  {
    return PREngineProvider.getData().getContentBuilder();
  }

  /**
   * Method which sets the UseNoCache header through thread
   * @param aValue : taking boolean value , we set the value as string internally
   */
  @Override
  public void setUseNoCacheHeader(boolean aValue)
  {
    ClipboardPage threadPage = mThread.getThreadPage();

    // The flag is stored on the thread page as the string "true" or "false".
    threadPage.putString("pyUseNoCacheHeader", String.valueOf(aValue));
  }

  /**
   * Get SAMLUtils associated with the thread
   * @return SAMLUtils
   */
  @Override
  public SAMLUtils getSAMLUtils() {
    return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorPRSAMLUtils(getTools());
  }

  /**
   * Add a guardrail violation message to a clipboard property
   * @param aAddToProperty  - The clipboard property to which guardrail message is to be added
   * @param aRuleMessageName - The name of the guardrail message to be added
   * @param aMessageParameters - The parameters to be used to evaluate the guardrail message
   */
  @Override
  public void addGuardrailMessage(ClipboardProperty aAddToProperty, String aRuleMessageName, StringMap aMessageParameters){
    PREngineProvider.getExec().addGuardrailMessage(aAddToProperty, aRuleMessageName, aMessageParameters, this);
  }

  /**
   * Checks the guardrails of the given Report Definition instance.
   * @param contentPage Clipboard page which represent the instance of the report definition.
   */
  @Override
  public void checkReportGuardrails(ClipboardPage contentPage, PRThread thread) {
    PREngineProvider.getData().checkReportGuardrails(contentPage, thread);
  }

  /*
   * Gets a rule message instance page.
   * Does not localize the rule message for the thread's access group or locale.
   */
  @Override
  public ClipboardPage getUnlocalizedRuleMessage(String aStrClassName, String aRuleMessageName){
    return  PREngineProvider.getExec().getUnlocalizedRuleMessage(aStrClassName, aRuleMessageName, this);
  }

  /*
   * Gets the string form of a rule message, evaluated with the given parameters.
   */
  @Override
  public String getStringFormOfRuleMessage(ClipboardPage aMessagePage, StringMap aMessageParameters) {
    return PREngineProvider.getExec().getStringFormOfRuleMessage(aMessagePage, aMessageParameters);
  }

  /**
   * This method is used to get pega Management
   * @return pega Management
   */
  @Override
  public PegaManagement getManagementAPI(){
    return PREngineProvider.getManagement().getManagement();
  }

  /**  This method returns whether the rule assembly of the given class is sensitive to
   * property changes.
   *
   *@return boolean retValue
   */
  @Override
  public boolean isRuleAssemblySensitiveToPropertyChanges(String aClassName)
  {
    return PREngineProvider.getGen().getFUAHelper().isRuleAssemblySensitiveToPropertyChanges(aClassName);
  }

  /**
   * Method used for removing the given instance from the node cache
   * @param aInstancePage the instance page to be removed
   */
  @Override
  @Deprecated
  public void removeFromNodeCache(ClipboardPage aInstancePage) { PREngineProvider.getGen().noteChange(getThread().getDatabase(), aInstancePage, false); }

  /**
   * Invalidates the assembly for the given rule instance.
   * @param aInstancePage
   */
  @Override
  public void noteChange(ClipboardPage aInstancePage){
    // A failed invalidation is logged with the rule's pzInsKey and not propagated.
    try
      {
        PREngineProvider.getGen().invalidateAssemblyForRule(aInstancePage, getThread());
      }
      catch (PRException exception)
      {
        oLog.error(String.format("Unable to note change for <%s> due to: ", aInstancePage.getString("pzInsKey")), exception);
      }
  }

  /**
   * Method used for note change for rule using instance key; forces invalidation of that rule.
   */
  @Override
  public void noteChangeUsingInsKey(String pzInsKey){
    PREngineProvider.getGen().forceInvalidation(this, pzInsKey);
  }

  /**
   * Every value is stored through toString(), so a null value in aKeys would fail here. Null keys
   * produce an empty page.
   */
  private ClipboardPage getPageFromStringMap(StringMap aKeys){
    ClipboardPage aPage=ClipboardPageFactory.acquire ();
    if(aKeys!=null){
      for (Object key : aKeys.keySet()) {
        // Keys and values become string properties.
        aPage.putString(key.toString(), aKeys.get(key).toString());
      }
    }
    return aPage ;
 }

  /**
   * This method is called to find whether the property changes allowed for an activity:
   * @return boolean: true or false
   */
  @Override
  public boolean isAllowPropertyTypeChange()
  {
    return PREngineProvider.getGen().getFUAHelper().isAllowPropertyTypeChange();
  }

  /**
   * Runs an activity, identified by pyClassName and pyActivityName in aKeys, on another named
   * thread of the same requestor. It then returns the named page (or data page) from that thread,
   * or null when aPageName is blank or the page is not found.
   */
  @Override
  public ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage aParams, String aPageName, boolean aEnableDeclarativeProcessing) {
    ClipboardPage page =  null;
    validate (aThreadName, aKeys);
    String className = aKeys.getString("pyClassName");
    String activityName = aKeys.getString("pyActivityName");
    boolean aEnableDeclaratives = aEnableDeclarativeProcessing;
    IPRRequestor requestor = mThread.getRequestor();
    IPRThread context = (IPRThread) requestor.getThreadWithoutLock(aThreadName);
    HttpAPI httpApi = HttpAPIContainer.get();
    ClipboardPage reqPage = null;
    ClipboardPage httpAPIRequestorPage = null;

    PRThread currentThread = ThreadContainer.get();

    try {
       // When the named thread is the one already running, the activity runs in place with no
       // switch. The result page is then returned uncopied, because it belongs to the caller's own
       // thread.
       if (currentThread != null && currentThread.getName().equalsIgnoreCase(aThreadName)) {
          currentThread.getPublicAPI().doActivity(aKeys, null, aParams);
          page = getPageToBeReturned(aPageName, context, false);
        } else {
            try {
            // A multi-thread requestor keeps a thread-local copy of the requestor page. That copy
            // and the HTTP API's requestor page are captured here, and local changes are merged
            // back to the requestor, so the target thread sees them and the outer finally can
            // restore them.
            if (requestor.isMultiThreadRequestor()) {
              httpAPIRequestorPage = httpApi.getRequestorPage();
              reqPage = mThread.getRequestorPage();
              threadSwitchHelper.mergeThreadLocalChangesToRequestor(mThread);
            }

            // Switches the active context to the target thread before its activity is queued;
            // every change made below is undone in the inner finally, which runs even when the
            // activity throws.
            threadSwitchHelper.switchThread(context, 0xA0, 2000, false);

            // Declarative processing on the target clipboard is suspended only for this call. It
            // is restored in the finally block with the same condition.
            if(!aEnableDeclaratives) {
                context.disableClipboardDeclarativeProcessing();
            }
            // Saves the message evaluator's prior flag so it can be restored afterwards. If the
            // evaluator is not a MessageEvaluator, its state cannot be read, so false is restored
            // instead.
            boolean originalState = false;
            if(context.getMessageEvaluator() instanceof MessageEvaluator){
              originalState = ((MessageEvaluator)context.getMessageEvaluator()).isRuleMessageDisabled();
            }
            context.getMessageEvaluator().setDisableRuleMessage(true);
            try {
              context.appendActivity(1,
                                       className, activityName, null, aParams, true);
              context.runActivitiesAlt();
              // The page is copied because it lives on another thread's clipboard, which may
              // change once the context is released.
              page = getPageToBeReturned(aPageName, context, true);
            } finally {
              // Copies whatever the target thread wrote to its requestor page back into the
              // captured copy. This runs before the thread context is reset, so those values are
              // not lost.
              if(requestor.isMultiThreadRequestor() && reqPage != null) {
                ClipboardPage threadLocalReqPage = context.getRequestorPage();
                reqPage.putAll(threadLocalReqPage);
              }
              if(!aEnableDeclaratives) {
                  context.restoreClipboardDeclarativeProcessing();
              }
              context.getMessageEvaluator().setDisableRuleMessage(originalState);
              threadSwitchHelper.resetThreadContext(context, ThreadInEtier.getSession());
            }
          } finally {
           // Runs after the inner cleanup has reset the target context. It reinstates the captured
           // requestor pages, registers change tracking on the requestor page and makes the
           // calling thread the requestor's processing thread again. The reinstatement happens
           // even if the switch itself failed.
           if (requestor.isMultiThreadRequestor()) {
              if (reqPage != null) {
                mThread.setThreadLocalRequestorPage(reqPage);
              }
              httpApi.setRequestorPage(httpAPIRequestorPage);
              MultiThreadHelper.addChangeTracker(mThread, reqPage);
              requestor.setProcessingThread(mThread);
           }
        }
      }
    } finally {
      // The thread switch replaces the ThreadContainer entry, so the caller's thread is put back
      // on every exit path. If no thread was registered on entry, nothing is restored.
      if(currentThread != null) {
        ThreadContainer.put(currentThread);
      }
    }
    return page;
  }

  @Override
  public ClipboardPage executeActivityInContext(String aThreadName, StringMap aKeys, ParameterPage aParams, String aPageName) throws PRThreadLockException {
    return executeActivityInContext(aThreadName, aKeys, aParams, aPageName, false);
  }

  /**
   * A dotted data page name is split at the first dot. For example, "D_Cust.Address" looks up
   * "D_Cust" without loading it and then takes ".Address" from that page. Data pages are only
   * looked up here, never loaded. A missing page yields null.
   */
  private ClipboardPage getPageToBeReturned(String aPageName, IPRThread context, boolean copy) {
    ClipboardPage page = null;
    if (!StringUtils.isBlank(aPageName)) {
        if(PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName)) {
          if(aPageName.contains(".")) {
            int firstDotIndex = aPageName.indexOf(".");
            String topPageName = aPageName.substring(0, firstDotIndex);
            ClipboardPage topLevelPage = context.findDataPageWithoutLoading(topPageName);
            if(topLevelPage != null) {
              page = topLevelPage.getPage(aPageName.substring(firstDotIndex));
            }
          } else {
            page = context.findDataPageWithoutLoading(aPageName);
          }
        } else {
         page = context.getPage(aPageName, null, false);
        }
       if (page != null && copy) {
        page = page.copy();
       }
     }
    return page;
  }

  /**
   * Old tracer sessions are purged first, so that a stale session is not reported as active. The
   * result is returned as the string "true" or "false" and also updates mTracer.
   */
  @Override
  public String isActiveTracerSessionAvailable()
  {
    PREngineProvider.getMon().getTracerSessionRack().deleteOldSessions();

    mTracer = getOrCreateTracerSession (mThread);

    return Boolean.toString(mTracer != null);
  }

  @Override
  public boolean isActiveBackgroundTracerSessionAvailable()
  {
    return mBackgroundTracer != null;
  }

  /**
   * This relies on mTracer having been set by isActiveTracerSessionAvailable; it is not
   * null-checked here.
   */
  @Override
  public String getIdOfOperatorTracingThisSession()
  {
    return mTracer.getSourceOperatorId();
  }


  @Override
  public ITamperingUtils getTamperingUtils() {
    return TamperingUtils.getInstance(this, mThread);
  }

  @Override
  public ParameterPage createPopulatedParameterPage(String aJSONRepresentation)
  {
    // Filtered text is restored before parsing. Malformed JSON is reported as an
    // InvalidParameterException that carries the restored text.
    aJSONRepresentation = StringUtils.restoreFilteredString(aJSONRepresentation);

    ClipboardPage page = getThread().createPage("", "");

    try
    {
      page.adoptJSONObject(aJSONRepresentation);
    }
    catch (InvalidStreamError ise)
    {
      throw new InvalidParameterException("Invalid JSON: " + aJSONRepresentation, "Executable", "createPopulatedParmaterPage", "aJSONRepresentation", ise);
    }

    String[] keyArray;
    String[] valueArray;
    // pxObjClass is a page property rather than a parameter, so it is left out of the arrays. For
    // example, a page holding pxObjClass, a and b gives arrays of length 2.
    int arraySize = (page.containsKey("pxObjClass") ? page.size()-1 : page.size());
    keyArray = new String[arraySize];
    valueArray = new String[arraySize];
    int i = 0;

    // put all param page values into new keyArray and valueArray
    for (String name : (Set<String>) page.keySet())
    {
      if (name.equals("pxObjClass")) // skip pxObjClass
      {
        continue;
      }

      keyArray[i] = name;
      valueArray[i] = page.getString(name);
      i++;
    }
    // call other createPopulatedParameterPage by passing in keyArray and valueArray
    return createPopulatedParameterPage(keyArray, valueArray);
  }


  /**
   * Method for creating a parameter page to use as a parameter in reflective calls
   *
   * @param   keys  An array of parameter names
   * @param   values  An array of parameter values, matching the keys by position
   * @return  ParameterPage  A reference the new parameter page
   *
   **/
  @Override
  public ParameterPage createPopulatedParameterPage(String[] keys, String[] values) {

      ParameterPage pp = new ParameterPage ();
      
      // The keys and values are paired by position, so arrays of unequal length are rejected
      // before anything is defined.
      if(keys.length != values.length) {
          throw new InvalidParameterException ("The length of the key array (" + keys.length
                                               + ") must match the length of the values array (" + values.length + ")");
      }
      for(int i = 0; i < keys.length; i++) {
          try {
              pp.define(keys[i], values[i]);
          }
          catch (IllegalArgumentException iae) {
              throw new IllegalArgumentException("Key at position " + i + " (" + keys[i] + ") contains illegal characters.");
          }
      }
      
      return pp;
  }


/**
 * Implementation of resolve method call for java &Java Library class
 */
  @Override
  public <T> T resolveMethodCall(String aDecoratedFuncName, String aFunctionName, String aRuleSet, String aLibrary, Object[] args){
    // Calls go through libUtility, which this class initialises to null.
    return libUtility.resolveMethodCall(aDecoratedFuncName, aFunctionName, aRuleSet, aLibrary, args);
  }

  @Override
  public boolean isRuleTrackingForCollection() {
    return mTrackRuleForCollection;
  }

  @Override
  public void setRuleTraceInfoForCollection(RuleTraceInfo ruleTraceInfo){
    mRuleTraceInfoForCollection = ruleTraceInfo;
  }

  @Override
  public void disableRuleTrackingForCollection() {
    mTrackRuleForCollection = false;
  }

  @Override
  public void enableRuleTrackingForCollection() {
    mTrackRuleForCollection = true;
  }

  @Override
  public RuleTraceInfo getRuleTraceInfoForCollectionRow() {
    return mRuleTraceInfoForCollection;
  }

  @Override
  public String getObfuscationKey()
  {
    return  ((IPRRequestor) getRequestor()).getObfuscationKey();
  }

  @Override
  public String getGlobalObfuscationKey() { return  ((IPRRequestor) getRequestor()).getGlobalObfuscationKey(); }

   @Override
   public boolean isCheckSumValid(File file, String fileName){
     return ExtractUtils.getInstance().isChecksumValid(file, fileName);
    }

  /** {@inheritDoc} */
  @Override
  public String getLocalizedTextForString(String aRef, String aString, byte aMode, boolean aReturnEmptyForLocalisedString) {
    return getLocalizedTextForString(aRef, aString, null, aMode, null, null, aReturnEmptyForLocalisedString);
  }

  @Override
  public void runIncrementalIndexer(IndexerAgentType agentType) {
    // Indexing runs directly when no security manager is installed. Otherwise it runs through
    // ExecutableClosure under AccessController.doPrivileged, so it uses this code's own
    // permissions rather than those of its callers.
    if (System.getSecurityManager() == null)
    {
      PREngineProvider.getSearch().getIndexerAgent(agentType).performIndexing();
    }
    else {
      // run the indexing as a privileged action
      AccessController.doPrivileged(new ExecutableClosure(this, agentType));
    }
  }


  @Override
  public void runIncrementalIndexer(ClipboardPage aPage) {
    PREngineProvider.getSearch().getIncrementalQueueDispatcher().dispatchIndexingQueueItem(aPage);

  }

  @Override
  public void manageIncrementalIndexer() {
    PREngineProvider.getSearch().getIndexerAgent(IndexerAgentType.DISTRIBUTED).manageIncrementalIndexer();
  }

  @Override
  public void processBatchIndexingRequestFromQueue(ClipboardPage aPage) {
   PREngineProvider.getSearch().getBatchQueueDispatcher().dispatchIndexingQueueItem(aPage);
  }

  @Override
  public void processClassForReindexing(ClipboardPage aPage) {
    PREngineProvider.getSearch().getClassReindexQueueDispatcher().dispatchIndexingQueueItem(aPage);
  }

  @Override
  public void processReindexMessage(ClipboardPage aPage) {
    PREngineProvider.getSearch().getControlQueueDispatcher().dispatchIndexingQueueItem(aPage);
  }

   @Override
   public void checkForConflicts() {
    PRModulesProvider.get().getPegaSearch().getPegaSearchManager().getCheckConflicts().execute();
  }

   @Override
   public PushNotificationsUtils getPushNotificationsUtils()
   {
     return mThread.getPushNotificationsUtils();
   }

  @Override
  public void reInitializeDefragDaemon(PRThread thread)
  {
    PREngineProvider.getSession().reInitializeDefragDaemon(thread);
  }

  @Override
  public IPackageRuntime getPackageRuntime()
   {
    return PackageRuntime.getInstance(mThread);
  }

  @Override
  public IStaticContentAGCache getStaticContentAGCache()
   {
    return StaticContentAGCache.getInstance();
  }

  @Override
  public Map getClientStoreAlertSettings() {
    // The filtering mode defaults to "NONE" when the setting is absent.
    Map alertSettings = new HashMap<>();
    alertSettings.put("synchronizationErrorTypeFilteringMode", PREngineProvider.getExec().getSettings().getSetting("alerts/mobile/PRPCClientStore/synchronizationErrorTypeFilteringMode","NONE"));
    return alertSettings;

  }
}
