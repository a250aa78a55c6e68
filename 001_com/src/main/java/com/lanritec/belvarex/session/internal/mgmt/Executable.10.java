package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.stream.jsp.JSPStreamConverter;
import com.lanritec.belvarex.generation.external.stream.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.integration.config.external.PRIntegrationConfigProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.web.WebTierConstants;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.authorization.AuthorizationUtils;
import com.lanritec.belvarex.session.internal.mgmt.util.URLObfuscation;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Java side of rule execution for a thread: holds the stack frames and tracer sessions used while
 * rule code runs.
 *
 * <b>Note: developers should generally use the Java APIs (for instance {@link IExecutable}), not
 * classes in com.lanritec.belvarex.session.internal.*</b>
 */
public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {
  protected static final LogHelper oLog = new LogHelper(Executable.class);

  protected static final LogHelper oLogStackFrame = new LogHelper(StackFrameInformation.class);

  protected final IPRThread mThread;

  protected TracerSession mTracer;

  // This is a tracer session for exclusive use by a background tracing agent.
  protected TracerSession mBackgroundTracer;

  protected final PRStackFrameImpl mFirstFrame; // c'tor-assigned

  protected PRStackFrameImpl mTopOfStack;

  private Assembler mFUAInstance = null;
  private static boolean gCreateMissingPages;
  private static RuleSetSpecificationCache rsSpec;

  /**
   * Extract a suffix from the candidate string when compared with the base ruleset name
   *
   * @param aBaseRuleSet base ruleset name
   * @param aCandidate candidate ruleset name
   * @return the part of the candidate name after the base name and an underscore, or an empty string
   */
  private String suffix(String aBaseRuleSet, String aCandidate) {

    if (aBaseRuleSet == null || aCandidate == null) {
      return "";
    }

    String sSuffixString = "";

    try {
      // Both names are normalized through the ruleset cache before comparing. rsSpec is a static
      // field that is never assigned in this class, so it must be set before this method runs.
      String sBaseName = rsSpec.getInstance(aBaseRuleSet).getName() + "_";
      String sCandidateName = rsSpec.getInstance(aCandidate).getName();
      // The base is matched with its trailing underscore. "App" therefore matches "App_fr" but not
      // "Apple_fr", and an exact match yields an empty suffix.
      if (sCandidateName.startsWith(sBaseName)) {
        sSuffixString = sCandidateName.substring(sBaseName.length());
      }
    } catch (BadRulesetException brEx) {
      oLog.debug("Unable to parse as a ruleset identifier", brEx);
    }
    return sSuffixString;
  }

  /**
   * Check that a string can interpreted as a locale specification
   *
   * @param locale string to be tested
   * @return true if valid locale string
   */
  private boolean validLocale(String locale) {

    boolean valid = false;
    try {
      // An empty string is never passed to the locale constructor and is reported as invalid.
      if (locale.length() > 0) {
        PREngineProvider.getExec().ctorBasicLocale(locale);
        valid = true;
      }
    } catch (InvalidLocaleException ilEx) {
      oLog.debug("Unable to parse locale string " + locale, ilEx);
      ProcessingStatus stepStatus = getStepStatus();
      if (stepStatus != null) {
            // The failed parse may have marked the step status. Backing out its worst entry keeps
            // a failed probe from surfacing as a step error.
            stepStatus.backoutWorst();
      }
    }
    return valid;
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#isLocalizedRuleSetName(String,
   *      String)
   */
  @Override
  public boolean isLocalizedRuleSetName(String aBaseRuleSet, String aCandidate) {
    if (aBaseRuleSet == null || aCandidate == null) {
      return false;
    }

    boolean isLocalized = false;
    String sLocaleString = "";
    RuleSetSpecificationCache spec = PREngineProvider.getExec().getRuleSetSpecificationCache();
    PRThread thread = ThreadContainer.get();
    try {
      String sBaseName = spec.getInstance(aBaseRuleSet).getName() + "_";
      String sCandidateName = spec.getInstance(aCandidate).getName();
      if (sCandidateName.startsWith(sBaseName)) {
        sLocaleString = sCandidateName.substring(sBaseName.length());
      }
      // An empty suffix, from no match or an exact base name, means not localized, with no locale
      // parse attempted.
      if (sLocaleString.length() > 0) {
        PREngineProvider.getExec().ctorBasicLocale(sLocaleString);
        isLocalized = true;
      }
    } catch (BadRulesetException brEx) {
      // Both failure paths back out the step status the same way, but only when a thread is bound
      // to the current context.
      if (thread != null) {
        thread.getStepStatus().backoutWorst();
      }
      oLog.debug("Unable to parse as a ruleset identifier", brEx);
    } catch (InvalidLocaleException ilEx) {
      if (thread != null) {
        thread.getStepStatus().backoutWorst();
      }
      oLog.debug("Unable to parse locale string " + sLocaleString, ilEx);
    }
    return isLocalized;
  }

  /**
   * Checks if a candidate ruleset name is a mobile ruleset, that is, whether its name ends with
   * "_mobile".
   *
   * @param aCandidate the candidate ruleset name to parse.
   * @return true if the candidate ruleset name ends with "_mobile".
   */
  private boolean isMobileRuleSetName(String aCandidate) {
    String sCandidateName = "";
    try {
      RuleSetSpecificationCache spec = PREngineProvider.getExec().getRuleSetSpecificationCache();
      sCandidateName = spec.getInstance(aCandidate).getName();
    } catch (BadRulesetException brEx) {
      // Ignore exception if name is not a valid ruleset name
      oLog.debug("Unable to parse as a ruleset identifier", brEx);

    }
    // If the name fails to parse, sCandidateName stays "" and the result is false.
    return sCandidateName.endsWith("_mobile");

  }

  @Override
  public boolean isSpecializedRuleSetName(String aBaseRuleSet, String aCandidate) {
    String suffix = suffix(aBaseRuleSet, aCandidate);
    // The suffix must be non-empty. A ruleset counts as specialized if its name ends in "_mobile"
    // or if the suffix parses as a locale. The mobile check comes first, so a mobile name never
    // reaches the locale parse or its status backout.
    return suffix.length() > 0 && (isMobileRuleSetName(aCandidate) || validLocale(suffix));
  }

  /**
   * Take the candidate ruleset name that is possibly a localized ruleset and try to guess back at
   * the 'real' ruleset name
   *
   * @param aCandidate candidate ruleset name
   */
  @Override
  public String guessUnlocalizedRuleSetName(String aCandidate) {
    if (aCandidate == null) {
      return null;
    }
    // The whole candidate must first parse as a ruleset identifier, otherwise null is returned
    // before any suffix is probed.
    try {
      PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aCandidate);
    } catch (BadRulesetException brEx) {
      oLog.debug("Unable to parse as a ruleset identifier", brEx);
      return null;
    }
    // Scanning starts one past the end so the first lastIndexOf call begins at the final
    // character. Each pass then searches strictly left of the previous underscore, and the loop
    // ends when none remains.
    int nLastUnderscore = aCandidate.length() + 1;
    int nLastGoodMatch = -1;

    while (nLastUnderscore != -1) {
      nLastUnderscore = aCandidate.lastIndexOf('_', nLastUnderscore - 1);
      if (nLastUnderscore != -1) {
        String sCandidateLocale = aCandidate.substring(nLastUnderscore + 1);
        if (sCandidateLocale.length() > 0) {
          try {
            PREngineProvider.getExec().ctorBasicLocale(sCandidateLocale);
            // The leftmost underscore whose tail parses as a locale wins, because later matches
            // overwrite earlier ones. For "App_en_US", "US" and "en_US" are tried in turn, and the
            // result is "App" if "en_US" parses.
            nLastGoodMatch = nLastUnderscore;
          } catch (InvalidLocaleException ilEx) {
            if ( oLog.isDebugEnabled() ) {
              oLog.debug("No locale found in string: " + sCandidateLocale, ilEx);
            }
            // A failed locale parse may have recorded a step error. It is backed out so that
            // probing candidate suffixes leaves no error on the step, and unlike validLocale this
            // call does not check for a null status.
            getStepStatus().backoutWorst();
          }
        }
      }
    }
    // No underscore-separated tail parsed as a locale, so the name is not treated as localized.
    if (nLastGoodMatch == -1) {
      return null;
    }
    return aCandidate.substring(0, nLastGoodMatch);
  }

  /**
   * Returns the current status of all agents, formatted for output to a caller.
   */
  @Override
  public List getAgentStatusData() {
    List queueStatusList = new ArrayList();
    Map<String, IAgentsForRuleset> agentMap = PREngineProvider.getSession().static_Agent().getAgentMap();
    // With no agents, an empty list is returned without reading the timestamp. All rows share one
    // timestamp taken before the loop.
    if (agentMap.isEmpty()) {
      return queueStatusList;
    }
    String timeStamp = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
    for (IAgentsForRuleset afrs : agentMap.values()) {
      IAgentQueue[] aqArray = afrs.getQueues();
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      for (int idx = 0; idx < aqArray.length; idx++) {
        IAgentQueue aq = aqArray[idx];
        // Null slots in a queue array are skipped.
        if (aq != null) {
          StringMap statusData = smFactory.acquire();
          statusData.putString("timeStamp", timeStamp);
          statusData.putString("ruleSetName", aq.getRuleSetName());
          statusData.putString("queueDescription", aq.getQueueDescription());
          statusData.putString("queueNumber", aq.getQueueNumber());
          statusData.putString("queueClass", aq.getQueueClass());
          statusData.putString("activityClass", aq.getActivityClass());
          statusData.putString("activityName", aq.getActivityName());
          statusData.putString("isEnabled", String.valueOf(aq.isEnabled()));
          statusData.putString("rescheduleInterval", aq.getRescheduleInterval());
          statusData.putString("lastRunStart", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(aq.getLastRunStart()));
          statusData.putString("lastRunFinish", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(aq.getLastRunFinish()));
          String lastExceptionData = aq.getLastExceptionData();
          statusData.putString("lastExceptionData", (lastExceptionData != null ? lastExceptionData : ""));
          // The map is added to the result and then released back to the thread-local factory.
          // Callers hold a released map, so the release must stay after the add.
          queueStatusList.add(statusData);
          smFactory.release(statusData);
        }
      }
    }
    return queueStatusList;
  }

  /**
   * Return the text associated with the named message descriptor
   *
   * @param aMsgDescr message descriptor name
   * @return text of message descriptor
   */
  @Override
  public String getRuleMessage(String aMsgDescr) {
    return PREngineProvider.getSession().getRuleMessage(aMsgDescr, getDatabase());
  }
  /**
   * Return the text associated with the named message descriptor and class
   *
   * @param aMsgDescr message descriptor name
   * @param messageClass class of the message
   * @return text of message descriptor
   */
  @Override
  public String getRuleMessage(String aMsgDescr, String messageClass) {
    return PREngineProvider.getSession().getRuleMessage(aMsgDescr, getDatabase(), messageClass);
  }

  /**
   * Private class to hold per-execution runtime information related to the collection of stack
   * frame information in the case of a stack underflow, such as a stack trace of the caller that
   * popped the top frame.
   */
  private class StackFrameInformation {
    protected StackFrameInformation() {
    }
    /**
     * Captured once when the object is built. Changing the logger level later does not affect an
     * existing instance.
     */
    private boolean mCollectInfo = oLogStackFrame.isDebugEnabled();

    // This is the stack trace of the caller which is about to pop the top
    // frame from the stack. It is only recorded if the stack frame logger
    // is set to DEBUG level.
    private String mStackTrace;

    /**
     * Check to see if the stack has only one frame and record the caller if so. This allows us to record
     * the caller which is just about to pop the top frame.
     *
     * A stack trace is collected only if the stack frame logger is set to DEBUG.
     */
    public void recordCallerIfTop() {
      // A trace is recorded only when one frame remains, which is the point just before the pop
      // that would empty the stack.
      if (mCollectInfo && (mTopOfStack == mFirstFrame))
            {
        mStackTrace = StackTrace.getStackTrace();
      }
    }

    /**
     * Log information about who the caller was before the top stack frame was popped
     */
    public void handleUnderflow() {
      if (mCollectInfo) {
        // This reports the trace saved by the earlier recordCallerIfTop call, which is null if
        // none was recorded or clear() ran.
        oLog.fatal(mThread.getRequestor().getDiagID() + " - Stack underflow when popping top frame '"
            + mTopOfStack.getLabel() + "'.  Previous frame pop details:\n" + mStackTrace);
      }
    }

    /**
     * Clear any stored caller information.
     */
    public void clear() {
      mStackTrace = null;
    }
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#requestorContextManager(Map)
   */
  @Override
  public Map requestorContextManager(Map aInfo) {
    return ContextManager.requestorContextManager(aInfo);
  }
  
  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#handleQuiesceSystemPulse(String)
   */
  @Override
  public void handleQuiesceSystemPulse(String pulseParameters){
    getHighAvailabilityUtils().handleQuiesceSystemPulse(pulseParameters);
  }

  /**
   * @return the servlet stored on the requestor page, or the stream servlet instance if none is set.
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getHttpServlet()
   */
  @Override
  public Object getHttpServlet() {
    // A servlet set on the requestor page takes precedence over the shared stream servlet.
    Object oServlet = mThread.getRequestorPage().getObject(".pxHTTPServlet");
    if (oServlet == null) {
      oServlet = PREngineProvider.getGen().getStreamServletInstance();
    }
    return oServlet;
  }

  /**
   * @return an instance of non-interactive stream request.
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#getHttpServletRequest()
   */
  @Override
  public Object getHttpServletRequest() {

    NonInteractiveStreamRequest request = PREngineProvider.getGen().acquireNonInteractiveStreamRequest();
    // The request comes from a pool. Callers should hand it back through returnHTTPServletRequest.
    request.initialize(this);
    return request;
  }

  /**
   * Releases a request obtained from {@link #getHttpServletRequest()}.
   */
  public void returnHTTPServletRequest(Object aRequest) {

    if (aRequest == null) {
      return;
    }
    // Objects not taken from the pool are ignored.
    if (aRequest instanceof NonInteractiveStreamRequest) {
      PREngineProvider.getGen().releaseNonInteractiveStreamRequest((NonInteractiveStreamRequest) aRequest);
    }
  }



  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#sendHTTPRedirect(String, String, String,
   * String[])
   */
  @Override
  public void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation,
      String[] aPageNamesToCopy) {
    // With neither an access group nor a thread name, the plain single-argument redirect is used
    // and no 303 header is written here.
    if ((aAccessGroup == null) && (aThreadName == null)) {
      sendHTTPRedirect(aLocation);
      return;
    }

    String sUseAccessGroup = aAccessGroup;
    String sUseThreadName = aThreadName;
    String sUseLocation = aLocation;

    // Null or empty values fall back to the current access group and thread name. A null location
    // becomes an empty string.
    if ((sUseAccessGroup == null) || (sUseAccessGroup.length() == 0)) {
      sUseAccessGroup = ((IAuthorization) mThread.getAuthorization()).getCurrentAccessGroup();
    }

    if ((sUseThreadName == null) || (sUseThreadName.length() == 0)) {
      sUseThreadName = mThread.getName();
    }

    if (sUseLocation == null) {
      sUseLocation = "";
    }

    ClipboardPage cpRequestor = mThread.getRequestor().getRequestorPage();
    final ClipboardPage cpResponseHeaders = cpRequestor.getPage("pyHTTPResponseHeaders");
    // The status is set to 303 See Other before any page copy, so it stays on the headers even if
    // a copy check throws below.
    cpResponseHeaders.putString("pxResultStatus", Integer.toString(HttpURLConnection.HTTP_SEE_OTHER));

    // Pages are copied only when the target thread differs from the current one.
    if ((aPageNamesToCopy != null) && (!sUseThreadName.equals(mThread.getName()))) {
      IPRRequestor requestorImpl = mThread.getRequestor();
      IPRThread prtiTarget = (IPRThread) requestorImpl.getOrCreateThread(sUseThreadName, false);

      // Currently if the target thread is not found it is an error.
      if (prtiTarget == null) {
            throw new IllegalArgumentException("Unable to create thread named \"" + sUseThreadName + "\"");
      }
      for (int idxPageCopy = 0; idxPageCopy < aPageNamesToCopy.length; idxPageCopy++) {
        String sPageToCopy = aPageNamesToCopy[idxPageCopy];
        if (sPageToCopy != null) {
          ClipboardPage cpToBeCopied = findPage(sPageToCopy);
          if (cpToBeCopied != null) {
            // A page found under another name must not be a reserved page.
            String sNameCheck = cpToBeCopied.getName();
            // Names that resolve to a different page, such as through an alias, are checked
            // against the reserved list using the resolved name.
            if (!sNameCheck.equals(sPageToCopy)) {
              if (PropertyReference.reservedPageName(sNameCheck)) {
                          throw new IllegalArgumentException(
                                      "You may not copy a reserved page across threads");
              }
            }
            // Only pages defined at the thread level may be copied.
            Set pageNames = mThread.getPageNames();
            // The resolved name must be one of the current thread's own page names. A null set
            // rejects every page.
            if (pageNames == null || !pageNames.contains(sNameCheck)) {
              throw new IllegalArgumentException(
                        "You may only copy pages defined at the Thread level");
            }

            // Put an independent copy of the page on the target thread.
            ClipboardPage cpCopy = cpToBeCopied.copy(false, true);
            // The copy is stored under the name the caller passed, not the resolved page name.
            prtiTarget.putPage(sPageToCopy, cpCopy);
          }
        } // if non-null page name
      } // end for copy pages
    } // if copying

    cpResponseHeaders.putString("Location", ((AuthorizationUtils)PREngineProvider.getSession().static_AuthorizationUtils()).calculateURL(mThread, sUseAccessGroup, sUseThreadName,
        URLObfuscation.obfuscateDataAndLog(sUseLocation, mThread.getRequestor().getObfuscationKey(), ((IPRRequestor)getRequestor()).isSecureFeaturesForURLTamperingEnabled())));
    
    if(WebTierConstants.oLogHTTP303.isInfoEnabled()){
      // A Throwable is attached only so that the log records the call stack of the redirect.
      WebTierConstants.oLogHTTP303.info("Redirecting to Location from Application:->"+cpResponseHeaders.getString("Location"),new Throwable());
    }

  }


  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#estimatePageDataSize(ClipboardPage)
   */
  @Override
  public int estimatePageDataSize(ClipboardPage page) {
    return ((ClipboardPageAPI) page).estimateDataSize();
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#estimateCacheDataSize()
   */
  @Override
  public int estimateCacheDataSize() {
    // No namespace is passed to the estimate.
    return PREngineProvider.getData().getCacheContainer().estimateDataSize(null)[0];
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#searchForString(StringMap)
   */
  @Override
  public List searchForString(StringMap aSearchParams) {
    return PREngineProvider.getSearch().searchForString(aSearchParams);
  }

  @Override
  public int profileAgent(String aOperation, Object aParameter) {
    // "agentAvailable" returns 0 and the four known operations return -1. Any other operation
    // returns -7.
    if ("agentAvailable".equals(aOperation)) {
      return 0;
    } else if ("initializeProfileAgent".equals(aOperation)) {
      return -1;
    } else if ("startProfiling".equals(aOperation)) {
      return -1;
    } else if ("stopProfiling".equals(aOperation)) {
      return -1;
    } else if ("stopProfilingAll".equals(aOperation)) {
      return -1;
    }
    return -7;
  }

  /**
   * @see IExecutable#acquireStringBuffer()
   */
  @Override
  public StringBuffer acquireStringBuffer() {
    return StringBufferFactory.acquire();
  }

  /**
   * @see IExecutable#acquireStringBuffer(int)
   */
  @Override
  public StringBuffer acquireStringBuffer(int aCapacity) {
    return StringBufferFactory.acquire(aCapacity);
  }

  /**
   * @see IExecutable#releaseStringBuffer(StringBuffer)
   */
  @Override
  public boolean releaseStringBuffer(StringBuffer aHandle) {
    return StringBufferFactory.release(aHandle);
  }

  @Override
  public String exchangeForString(StringBuffer aRef) {
    return StringBufferFactory.exchangeForString(aRef);
  }

  @Override
  public String exchangeForString(StringBuffer aRef, boolean aReport) {
    return StringBufferFactory.exchangeForString(aRef, aReport);
  }

  @Override
  public int getLookupListDBFetchesPALCount() {
    // The stat value is cast to PALCount, so the finder's entry must be a count stat.
    return ((PALCount) ((IPAL) getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getLookupListDBFetches())).getCount();
  }

  @Override
  public void incLookupListDBFetchesPALCount() {
    ((PALCount) ((IPAL) getPAL()).getStatVal(PREngineProvider.getMon().getPALStatFinder().getLookupListDBFetches())).increment();
  }

  /**
   *
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setBackgroundTracerSession(com.lanritec.belvarex.monitor.external.tracer.TracerSession)
   */
  @Override
  public void setBackgroundTracerSession(TracerSession value) {
    mBackgroundTracer = value;
  }

  /**
   * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#setTracerSession(com.lanritec.belvarex.monitor.external.tracer.TracerSession)
   */
  @Override
  public void setTracerSession(TracerSession aValue) {
    mTracer = aValue;
  }

  @Override
  public Assembler getCurrentFUAInstance() {
    return mFUAInstance;
  }

  /**
   * @see com.lanritec.platform.executionengine.runtime.Runtime#setCurrentFUAInstance(Assembler)
   */
  @Override
  public void setCurrentFUAInstance(Assembler aFUAInstance) {
    mFUAInstance = aFUAInstance;
  }

  @Override
  public ClipboardPage findPageWithException(String aPageReference) {
    // When gCreateMissingPages is false, lookups are told not to create missing pages, so an
    // absent page leads to the exception below.
    ClipboardPage searchPage = findPage(aPageReference, !gCreateMissingPages);
    if ( searchPage == null ) {
      throw new InvalidReferenceException(aPageReference, "Named page does not exist in the clipboard. Data Page loading is " + (mThread.getDisableDataPageLoading() ? "disabled" : "enabled"));
    }
    return searchPage;
  }

  @Override
  public ClipboardPage findPageWithException(String aPageReference, String aClassName) {
    ClipboardPage searchPage = findPage(aPageReference, !gCreateMissingPages);
    if ( searchPage == null ) {
      throw new InvalidReferenceException(aPageReference, "Named page does not exist in the clipboard. Data Page loading is " + (mThread.getDisableDataPageLoading() ? "disabled" : "enabled"));
    }
    // The pseudo-classes $ANY, $NONE and $CLASS, in any case, never stamp a class. Any other class
    // name is written only if pxObjClass is blank.
    if (aClassName != null && !aClassName.equalsIgnoreCase("$ANY") && !aClassName.equalsIgnoreCase("$NONE")){
        if (!aClassName.equalsIgnoreCase("$CLASS")){
            String pxObjClass = searchPage.getStringIfPresent("pxObjClass");
            if (StringUtils.isBlank(pxObjClass))
                searchPage.putString("pxObjClass",aClassName);
        }
    }
    return searchPage;
  }

  @Override
  public String convertStream(String aStream) {
        String stream = null;
        JSPStreamConverter converter =
                            PREngineProvider.getGen().createJSPStreamConverter();
        try {
            stream = converter.execute(aStream);
        } catch ( PRRuntimeException ex ) {
            this.getStepPage().addMessage(ex.getMessage(), ".pyJavaStream");
            stream = null;
        }
        return stream;
    }

  @Override
  public void noteLegacyAPIUse() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALCount)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getLegacyRuleAPIUsedCount())).increment();
  }

  @Override
  public void incrementParseRuleCount() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALCount)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleCount())).increment();
   }

  @Override
  public void startParseRuleTimer() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALDuration)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleTime())).startRecursiveTiming();
  }

  @Override
  public void stopParseRuleTimer() {
       IPAL pHandle = (IPAL)getPAL();
       ((PALDuration)pHandle.getStatVal(PREngineProvider.getMon().getPALStatFinder().getParseRuleTime())).stopTiming();
  }

  @Override
  public PRObjectWrapperFactory getJavaPageWrapperFactory() {
       return ((PRIntegrationConfigProvider) PREngineProvider.getIntegrationConfiguration()).getPRObjectWrapperFactory();
  }

    @Override
    public String getLocalizedText(String aRef) {
        PropertyReference.I ref = PropertyReferencePool.get(aRef);
        // An empty top-level page name means the reference is relative to the step page. A named
        // page that is not found causes a NullPointerException on the next line.
        ClipboardPage topLevelPage = (ref.getTopLevelPageName().equals("")) ? getStepPage() : (ClipboardPage) findPage(ref.getTopLevelPageName());
        String property = topLevelPage.getString(aRef);
        return getLocalizedTextForString(aRef, property);
    }

    @Override
    public String getLocalizedTextForString(String aRef, String aString) {
        // The overloads all end in the seven-argument form, with mode 0, no dependency info, no
        // assembler, no property name and no empty-for-localized flag unless given.
        return getLocalizedTextForString(aRef, aString, (byte) 0, null);
    }

    public String getLocalizedTextForString(String aRef, String aString, String propertyName) {
        return getLocalizedTextForString(aRef, aString, propertyName, (byte) 0, null, null, false);
    }
    @Override
    public String getLocalizedTextForString(String aRef, String aString, boolean aReturnEmptyForLocalisedString) {
        return getLocalizedTextForString(aRef, aString, null, (byte) 0, null, null, aReturnEmptyForLocalisedString);
    }

    @Override
    public String getLocalizedTextForString(String aRef, String aString, byte aMode) {
        return getLocalizedTextForString(aRef, aString, aMode, null);
    }
    @Override
    public String getLocalizedTextForString(String aRef, String aString, byte aMode, RuleDependencyInformation aDepInfo) {
        return getLocalizedTextForString(aRef, aString, aMode, aDepInfo,null);
    }
    @Override
    public String getLocalizedTextForString(String aRef, String aString, byte aMode, RuleDependencyInformation aDepInfo, Assembler aAssembler) {
        return getLocalizedTextForString(aRef, aString, null, aMode, aDepInfo,aAssembler, false);
    }
}
