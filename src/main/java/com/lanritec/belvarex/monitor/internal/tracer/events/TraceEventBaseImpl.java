/*
 * Builds one tracer event record and turns it into XML. The constructor captures the time, the
 * node, the thread, the requestor, the clipboard state and PAL details. Setters then fill in step,
 * page, database, alert, interaction and push-notification fields, and getTraceMessage or
 * getTraceHeader writes the collected fields as XML. Page data becomes XML when it is set, through
 * getPageXML, which switches off inference, auto-chaining and auto-populate on the current thread
 * while it serializes and then restores them. The TracerSettings decide whether page content,
 * named pages, local variables, parameter pages and stack traces are captured or replaced by
 * "=pruned=" markers. Static state is shared by all events: a keyword set with its helper, built
 * at class load, and one NumberFormat used for database, alert and interaction numbers.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionState;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.monitor.internal.pal.PALDurationImpl;
import com.lanritec.belvarex.monitor.internal.tracer.TraceWatch;
import com.lanritec.belvarex.monitor.internal.tracer.TracerSettingsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.serverpush.SubscriptionTraceEventData;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Raw-type and unchecked warnings are suppressed because the watch list, the maps and the lists
 * are handled as raw Vector, Map and List.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class TraceEventBaseImpl implements TraceEventBase
{
  private static final long serialVersionUID = 1L;

  // Registered with ModuleVersion once, when the class loads.
  private static final String VERSION = ModuleVersion.register("$Id: TraceEventBaseImpl.java 121938 2015-01-27 08:58:43Z jsample $");

  // Used only for the debug messages written while collectAnyNamedPages searches for pages.
  private static final LogHelper oLog = new LogHelper(TraceEventBaseImpl.class);
  
  // Timestamp text from the engine's date-time utilities, taken once in the constructor and never
  // changed afterwards.
  private String mDateTime = null;
  // -1 means no elapsed time was set. getTraceMessage leaves the value out only at exactly -1,
  // while getTraceHeader leaves out every negative value, so -5 appears in the full message but
  // not in the header.
  private long mElapsed = -1;
  private long mElapsedCPU = -1;
  private String mJavaStackTrace;
  // Starts at -1 and is written as it stands in both outputs, so an event that never gets a
  // sequence shows -1.
  private int mSequence = -1;
  // Protected, so subclasses see it directly. It stays -1 when the constructor finds no thread or
  // no PAL, and both serializers always write it.
  protected int mInteraction = -1;
  private String mAccessDesc = null;
  private String mActivityNumber = null;
  private String mActivityName = null;
  private String mEventKey;
  private String mEventType;
  private String mEventName;
  private String mFirstInput;
  private String mLastStep;
  // Raw XML fragment that getTraceMessage appends unescaped inside pagedata; for two event types
  // getTraceHeader appends it as well.
  private String mOptionalPropertiesContent = null;
  private String mOptionalPropertiesDescription = null;
  // Name of the PAL timer that was running when the event was built, cut at the first slash; null
  // when no timer was found.
  private String mActivePALStat = null;
  private String mParameterPageName = null;
  private String mParameterPageContent = null;
  private String mPrimaryPageName = null;
  private String mPrimaryPageClass = null;
  private String mPrimaryPageContent = null;
  private String mActionSourcePageName = null;
  private String mActionSourcePageContent = null;
  private String mActionTargetPageName = null;
  private String mActionTargetPageContent = null;
  // Either null or "false", set only by setPrimaryPage from the validity of the primary page.
  private String mPzStatus = null;
  // Created on first use by collectAnyNamedPages. It maps a page name to that page's XML and is
  // written in HashMap iteration order.
  private Map<String, String> mNamedPages = null;
  private String mLocalVariableContent = null;
  private String mStepPageName = null;
  private String mStepNumber = null;
  private String mStepMethod = null;
  private String mStepStatusText = null;
  private String mStepStatusInfo = null;
  // The identity fields start as "Unknown". Their setters ignore null, so a null value keeps
  // either the default or the value the constructor found.
  private String mThreadName = "Unknown";
  private String mRequestorID = "Unknown";
  private String mCorrelationID = "Unknown";
  private String mNodeID = "Unknown";
  private String mNodeName = "Unknown";
  private String mWorkPool = "Unknown";
  // Replaced in the constructor by generateClipboardState, which may return null; a null or blank
  // value is never written.
  private String mClipboardState = "Unknown";
  // Database trace fields. The string fields are written only when non-null, and the two long IDs
  // only when they are not -1.
  private String mDBTCacheType = null;
  private long mDBTConnectionID = -1;
  private String mDBTDatabaseName = null;
  private long mDBTHighLevelOpID = -1;
  private String mDBTHighLevelOp = null;
  private String mDBTLabel = null;
  private String mDBTNote = null;
  private String mDBTObjectClass = null;
  // Holds text already formatted by setDBTSize, not the raw number.
  private String mDBTSize = null;
  private String mDBTSQL = null;
  private String mDBTSQLInserts = null;
  private String mDBTSQLOperation = null;
  private String mDBTTableName = null;
  // Alert fields. The KPI threshold and value are stored as formatted text; the other fields are
  // stored exactly as passed.
  private String mAlertLine = null;
  private String mAlertTimestamp = null;
  private int mAlertUniqueInt = -99;
  private String mAlertKPIThreshold = null;
  private String mAlertKPIValue = null;
  private String mAlertType = null;
  private String mAlertLabel = null;
  private String mInteractionBytes = null;
  private String mInteractionQueryParam = null;
  private String mInteractionQueryData = null;
  private String mInteractionPAL = null;
  private String mJSONDataFlag = null;
  // Kept as a live page and turned into XML only when getTraceMessage runs. The primary and action
  // pages, by contrast, are serialized at the moment they are set.
  private ClipboardPage mAccessDumpPage = null;
  // A non-null PAL page makes getTraceMessage write an OptionalProperties block even when there is
  // no optional content.
  private ClipboardPage mPalPage = null;
  private String mUserPublishedPage;
  private String mActualPublishedPage;
  private String mPushPublishLocation;
  private String mPushPublishChannel;
  // When set, it supplies all five subscription elements, which are written together at the end of
  // the full message.
  private SubscriptionTraceEventData mPushSubscriptionTraceData;
  // Source of the inskey, keyname, rsname and rsvers attributes and of the four rule getters; when
  // it is null, all of them are left out or return null.
  private RuleTraceInfo mRuleInUse;
  // Boxed so that null can mean "no when result"; a null value writes no WhenStatus element.
  private Boolean mWhenStatus;
  // Holds a clone made in setSessionState. Only its suspended flag and its break text are read,
  // for the Break element.
  private TracerSessionState mSessionState;
  private Vector mWatchChanges;
  private Throwable mException;
  // Read on every setter call rather than cached, so the abbreviation and expand-Java flags apply
  // as they stand when each setter runs.
  private TracerSettings mSettings;
  // Shared across threads and formats in the default locale; NumberFormat instances are not
  // synchronized.
  private static NumberFormat sNumberFormat = NumberFormat.getInstance();
  
  // Values are formatted as whole numbers with grouping separators. Every value formatted here is
  // an int or a long that has passed a non-negative check.
  static
  {
    sNumberFormat.setMaximumFractionDigits(0);
    sNumberFormat.setGroupingUsed(true);
  }
  
  private static final Set<String> sObfuscateKeywords;
  
  private static final String sNameForPrunedPages = "=pruned=";
  private static final String sNameForUnNamedPages = "=unnamed=";
  
  private static final String SEPERATOR = " , ";
  
  // Adds six fixed names, then each entry of the ';'-separated setting. Entries are not trimmed,
  // so "A; B" adds "A" and " B".
  private static final void populateObfuscateKeywords()
  {
    sObfuscateKeywords.addAll(Arrays.asList(new String[] { "Password", "UserIdentifier", "pyPwdNew", "pyPwdOldText", "pyPwdConfirmText", "pyPwdVerifyText" }));
    String keywordList = PREngineProvider.getExec().getSettings().getSetting("alerts/parameterpage/obfuscateKeywords", "");
    String[] keywords = null;
    // An empty or absent setting adds nothing beyond the fixed keywords.
    if (keywordList != null && !"".equals(keywordList)) {
      keywords = keywordList.split(";");
    }
    
    if (keywords != null)
    {
      // The set is a HashSet, so a setting entry that repeats one of the fixed names adds nothing
      // new.
      for (int i = 0; i < keywords.length; i++)
        sObfuscateKeywords.add(keywords[i]);
    }
    // The helper is replaced on every call, so a reset picks up the current setting value.
    obfuscationUtils = new TracerObfuscationUtil(sObfuscateKeywords);
  }
  
  // Clears and reloads the keywords so a changed setting takes effect without reloading the class.
  public static final void junitResetObfuscateKeywords()
  {
    // Clearing first drops entries that came from an earlier setting value and are no longer
    // listed.
    sObfuscateKeywords.clear();
    populateObfuscateKeywords();
  }
  
  private static TracerObfuscationUtil obfuscationUtils;
  
  static
  {
    sObfuscateKeywords = new HashSet<String>();
    populateObfuscateKeywords();
  }
  
  // Uses fresh default settings and the PRThread returned by ThreadContainer.get().
  public TraceEventBaseImpl()
  {
    this(new TracerSettingsImpl());
  }

  protected TraceEventBaseImpl(TracerSettings aSettings)
  {
    this(aSettings, ThreadContainer.get());
  }

  // Every constructor ends here. aThread may be null; then only the timestamp and the node details
  // are captured.
  protected TraceEventBaseImpl(TracerSettings aSettings, PRThread aThread)
  {
    mSettings = aSettings;
    ctorCommon(aThread);
  }
  
  // Captures timestamp, node and, when a thread is given, thread, requestor, clipboard-state and
  // PAL details at construction time; later setters can override them.
  private void ctorCommon(PRThread aThread)
  {
    // The node name and node ID come from the session's node object; a null from either one keeps
    // "Unknown".
    mDateTime = PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp();
    setNodeName(PREngineProvider.getSession().static_PRNodeImpl().getName());
    setNodeID(PREngineProvider.getSession().static_PRNodeImpl().getNodeUniqueID());
    
    // With no thread, the thread, requestor, correlation and work-pool fields keep their "Unknown"
    // defaults.
    if (aThread != null)
    {
      // Without a thread page, the thread name and the work pool stay "Unknown", but the requestor
      // details are still read.
      ClipboardPage threadPage = aThread.getThreadPage();
      if (threadPage != null)
      {
        setThreadName(threadPage.getString("pxThreadName"));
        setWorkPool(threadPage.getString("pxCurrentWorkPool"));
      }
      // The requestor is used without a null check, so a thread passed in here must have a
      // requestor.
      setRequestorID(aThread.getRequestor().getId());
      setCorrelationID(aThread.getRequestor().getCorrelationId());
      // The summary of disabled features reflects the thread's flags as they are at construction
      // time and is not refreshed later.
      setClipboardState(aThread);
      // The PAL is cast to IPAL to reach the interaction number, the stat values and the timer
      // stack.
      IPAL pal = (IPAL)aThread.getPAL();
      if (pal != null)
      {
        mInteraction = pal.getInteraction();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
        // A running connect timer takes priority; otherwise the top of the PAL timer stack is
        // reported, and an empty stack leaves the stat null.
        if (((PALDuration)pal.getStatVal(psf.getConnectElapsed())).isTiming()) {
          mActivePALStat = psf.getConnectElapsed().getPropertyName();
        } else {
          try {
            // peek reads the top timer without removing it, so the thread's timer stack stays
            // unchanged.
            PALDurationImpl tosTimer = (PALDurationImpl)pal.getTimerStack().peek();
            mActivePALStat = tosTimer.getName();
          } catch (EmptyStackException e) {}
        }
        // Only the part before the first slash is kept, so "Name/Detail" becomes "Name".
        if (mActivePALStat != null) {
          int pos = mActivePALStat.indexOf("/");
          if (pos > -1) {
            mActivePALStat = mActivePALStat.substring(0, pos);
          }
        }
      }
      // Captures the requestor's last diagnostic input; a later setFirstInput call replaces it.
      mFirstInput = ((PegaRequestor)aThread.getRequestor()).getLastInputForDiagnostic();

      // The null test on the thread here can never be true because this code runs only inside the
      // non-null branch.
      Map diagMap = aThread == null ? null : ((PegaRequestor)aThread.getRequestor()).getDiagnosticMap();
      // A non-empty map is expected to hold a "lastStep" entry; a missing one raises a
      // NullPointerException.
      if ((diagMap != null) && (diagMap.size() > 0))
      {
        mLastStep = diagMap.get("lastStep").toString();
      }
    }
  }
  
  private void ctorCommon() {
    ctorCommon(ThreadContainer.get());
  }
  
  @Override
  public String getTraceMessage()
  {
    // The builder is pooled and must be released in the finally block even if serialization fails.
    StringBuilder message = StringBuilderFactory.acquire(32768);
    try
    {
      message.append("<TraceEvent ");
      message.append("sequence=\"").append(mSequence).append("\" ");
      message.append("ruleNumber=\"");
      if (mActivityNumber != null) {
        message.append(mActivityNumber);
      }
      message.append("\" ");
      message.append("stepMethod=\"");
      if (mStepMethod != null) {
        message.append(XMLUtils.encodeString(mStepMethod));
      }
      message.append("\" ");
      message.append("stepPage=\"");
      if (mStepPageName != null) {
        message.append(XMLUtils.encodeString(mStepPageName));
      }
      message.append("\" ");
      message.append("step=\"");
      if (mStepNumber != null) {
        message.append(mStepNumber);
      }
      message.append("\" ");
      message.append("stepStatus=\"");
      if (mStepStatusText != null) {
        message.append(XMLUtils.encodeString(mStepStatusText));
      }
      message.append("\" ");
      message.append("eventType=\"");
      if (mEventType != null) {
        message.append(XMLUtils.encodeString(mEventType));
      }
      message.append("\" ");
      message.append("elapsed=\"");
      // -1 marks an elapsed time that was never set, so the attribute is left empty.
      if (mElapsed != -1) {
        message.append(mElapsed);
      }
      message.append("\" ");
      message.append("name=\"");
      if (mEventKey != null) {
        message.append(XMLUtils.encodeString(mEventKey));
      }
      message.append("\" ");
      // Each rule attribute is added only when its own value is non-null, so a partly filled
      // RuleTraceInfo yields only some of the four attributes.
      if (mRuleInUse != null) {
        if (mRuleInUse.getInsKey() != null) {
          message.append("inskey=\"").append(XMLUtils.encodeString(mRuleInUse.getInsKey())).append("\" ");
        }
        if (mRuleInUse.getKeyName() != null) {
          message.append("keyname=\"").append(XMLUtils.encodeString(mRuleInUse.getKeyName())).append("\" ");
        }
        if (mRuleInUse.getRuleSetName() != null) {
          message.append("rsname=\"").append(XMLUtils.encodeString(mRuleInUse.getRuleSetName())).append("\" ");
        }
        if (mRuleInUse.getRuleSetVersion() != null) {
          message.append("rsvers=\"").append(XMLUtils.encodeString(mRuleInUse.getRuleSetVersion())).append("\" ");
        }
      }
      message.append(" ");
      message.append(">");

      // Child elements start here. Sequence, DateTime, EventType, EventName, Interaction,
      // ThreadName, RequestorID, CorrelationID, NodeID and WorkPool are written whatever their
      // value.
      XMLUtils.simpleAddElement(message, "Sequence", Long.toString(mSequence));
      XMLUtils.simpleAddElement(message, "DateTime", mDateTime);
      XMLUtils.simpleAddElement(message, "EventType", mEventType);
      XMLUtils.simpleAddElement(message, "EventName", mEventName);
      XMLUtils.simpleAddElement(message, "Interaction", mInteraction);
      XMLUtils.simpleAddElement(message, "ThreadName", mThreadName);
      XMLUtils.simpleAddElement(message, "RequestorID", mRequestorID);
      XMLUtils.simpleAddElement(message, "CorrelationID", mCorrelationID);
      // Goes through addElementIfNotEmpty, so both a null and a blank clipboard state are left
      // out.
      addElementIfNotEmpty(message, "ClipboardState", mClipboardState);
      XMLUtils.simpleAddElement(message, "NodeID", mNodeID);
      // An empty node name is omitted, while a missing node ID still writes its element.
      if (!mNodeName.isEmpty()) {
        XMLUtils.simpleAddElement(message, "NodeName", mNodeName);
      }
      XMLUtils.simpleAddElement(message, "WorkPool", mWorkPool);

      if (mActivePALStat != null) {
        XMLUtils.simpleAddElement(message, "ActivePALStat", mActivePALStat);
      }

      if (mElapsed != -1) {
        XMLUtils.simpleAddElement(message, "Elapsed", mElapsed);
      }
      if (mFirstInput != null) {
        XMLUtils.simpleAddElement(message, "FirstInput", mFirstInput);
      }
      if (mLastStep != null) {
        XMLUtils.simpleAddElement(message, "LastStep", mLastStep);
      }

      // Holds the trace from setStackTrace or from setException, whichever ran last.
      if (mJavaStackTrace != null) {
        XMLUtils.simpleAddElement(message, "JavaStackTrace", mJavaStackTrace);
      }
      if (mActivityNumber != null) {
        XMLUtils.simpleAddElement(message, "ActivityNumber", mActivityNumber);
      }

      // The Break element appears only when the stored session state reports that it is suspended.
      if ((mSessionState != null) && (mSessionState.isSuspended())) {
        XMLUtils.simpleAddElement(message, "Break", mSessionState.breakText());
      }

      if (mEventKey != null) {
        XMLUtils.simpleAddElement(message, "EventKey", mEventKey);
      }

      if (mStepMethod != null) {
        XMLUtils.simpleAddElement(message, "StepMethod", mStepMethod);
      }

      if (mStepPageName != null) {
        XMLUtils.simpleAddElement(message, "StepPageName", mStepPageName);
      }

      // Only the exception's toString is written here; its full trace is in the JavaStackTrace
      // element.
      if (mException != null) {
        XMLUtils.simpleAddElement(message, "ExceptionTrace", mException.toString());
      }

      if (mActivityName != null) {
        XMLUtils.simpleAddElement(message, "ActivityName", mActivityName);
      }
      if (mStepNumber != null) {
        XMLUtils.simpleAddElement(message, "StepNumber", mStepNumber);
      }
      if (mWhenStatus != null) {
        if (mWhenStatus.booleanValue()) {
          XMLUtils.simpleAddElement(message, "WhenStatus", "True");
        } else {
          XMLUtils.simpleAddElement(message, "WhenStatus", "False");
        }
      }
      // The status info is written whenever status text is set, even when the info is null, and it
      // is never written without the text.
      if (mStepStatusText != null) {
        XMLUtils.simpleAddElement(message, "mStepStatus", mStepStatusText);
        XMLUtils.simpleAddElement(message, "mStepStatusInfo", mStepStatusInfo);
      }
      // The order of these statements fixes the order of the elements: the action target content
      // comes before the primary page class and content.
      if (mPrimaryPageName != null) {
        XMLUtils.simpleAddElement(message, "PrimaryPageName", mPrimaryPageName);
      }
      if (mActionSourcePageName != null) {
        XMLUtils.simpleAddElement(message, "ActionSourcePageName", mActionSourcePageName);
      }
      if (mActionTargetPageName != null) {
        XMLUtils.simpleAddElement(message, "ActionTargetPageName", mActionTargetPageName);
      }

      if (mActionTargetPageContent != null) {
        // Page content is already XML, captured when the page was set, and is embedded with
        // simpleEmbedElements.
        XMLUtils.simpleEmbedElements(message, "ActionTargetPageContent", mActionTargetPageContent);
      }

      if (mPrimaryPageClass != null) {
        XMLUtils.simpleAddElement(message, "PrimaryPageClass", mPrimaryPageClass);
      }
      if (mPrimaryPageContent != null) {
        XMLUtils.simpleEmbedElements(message, "PrimaryPageContent", mPrimaryPageContent);
      }
      if (mActionSourcePageContent != null) {
        XMLUtils.simpleEmbedElements(message, "ActionSourcePageContent", mActionSourcePageContent);
      }
      if (mParameterPageName != null) {
        XMLUtils.simpleAddElement(message, "ParameterPageName", mParameterPageName);
      }
      if (mParameterPageContent != null) {
        XMLUtils.simpleEmbedElements(message, "ParameterPageContent", mParameterPageContent);
      }

      // Each named page becomes an element whose tag is the page name itself, not passed through
      // cleanTagName, and all of them sit inside NamedPages.
      if (mNamedPages != null) {
        message.append("<NamedPages>");
        Iterator<Map.Entry<String, String>> iterPages = mNamedPages.entrySet().iterator();
        while (iterPages.hasNext())
        {
          Map.Entry<String, String> meNamedPage = (Map.Entry)iterPages.next();
          XMLUtils.simpleEmbedElements(message, (String)meNamedPage.getKey(), (String)meNamedPage.getValue());
        }
        message.append("</NamedPages>");
      }

      // Written only when setLocalVariableContent has built it; that content already carries its
      // pagedata wrapper.
      if (mLocalVariableContent != null) {
        XMLUtils.simpleEmbedElements(message, "LocalVariables", mLocalVariableContent);
      }

      // With a PAL page present, its XML without header and root goes first inside pagedata,
      // followed by the optional properties content, which is appended even when null.
      if (mPalPage != null) {
        message.append("<OptionalProperties>");
        message.append("<pagedata>");
        message.append("<PAL>");
        message.append(XMLUtils.simpleStripRoot(XMLUtils.simpleStripHeader(mPalPage.getXML())));
        message.append("</PAL>");
        message.append(mOptionalPropertiesContent);
        message.append("</pagedata>");
        XMLUtils.simpleAddElement(message, "OptionalPropertiesDescription", mOptionalPropertiesDescription);
        message.append("</OptionalProperties>");
      }
      else if ((mOptionalPropertiesContent != null) && (mOptionalPropertiesContent.length() > 0)) {
        message.append("<OptionalProperties>");
        message.append("<pagedata>");
        message.append(mOptionalPropertiesContent);
        message.append("</pagedata>");
        XMLUtils.simpleAddElement(message, "OptionalPropertiesDescription", mOptionalPropertiesDescription);
        message.append("</OptionalProperties>");
      }

      // The access snapshot is serialized now with only its header removed, while the PAL page
      // above also has its root element removed.
      if (mAccessDumpPage != null) {
        String AccessSnapshotContent = XMLUtils.simpleStripHeader(mAccessDumpPage.getXML());
        XMLUtils.simpleAddElement(message, "AccessSnapshotPageName", mAccessDumpPage.getName());
        XMLUtils.simpleAddElement(message, "AccessSnapshotPageClass", mAccessDumpPage.getClassName());
        XMLUtils.simpleEmbedElements(message, "AccessSnapshotPageContent", AccessSnapshotContent);
      }

      // Written as plain text under AccessDenialReason whenever it is set.
      if (mAccessDesc != null) {
        XMLUtils.simpleAddElement(message, "AccessDenialReason", mAccessDesc);
      }

      // Each TraceWatch becomes a rowdata element holding Reference, OldValue and NewValue, and
      // all rows sit inside one WatchChanges element; an empty vector writes nothing.
      if (mWatchChanges != null)
      {
        if (mWatchChanges.size() > 0)
        {
          // Two more pooled builders are taken here, and the finally block releases both even if a
          // watch fails to serialize.
          StringBuilder watchChangesXml = StringBuilderFactory.acquire(4026);
          StringBuilder row = StringBuilderFactory.acquire(1024);
          try {
            for (int indx = 0; indx < mWatchChanges.size(); indx++)
            {
              TraceWatch watch = (TraceWatch)mWatchChanges.elementAt(indx);
              // The row builder is reused across watches, so it is cleared before each one.
              row.setLength(0);
              // Double dots in a watch reference are collapsed to one, so "A..B" becomes "A.B".
              XMLUtils.simpleAddElement(row, "Reference", watch.getKey().replace("..", "."));
              XMLUtils.simpleAddElement(row, "OldValue", watch.priorValue);
              XMLUtils.simpleAddElement(row, "NewValue", watch.currentValue);
              XMLUtils.simpleEmbedElements(watchChangesXml, "rowdata", row);
            }
            XMLUtils.simpleEmbedElements(message, "WatchChanges", watchChangesXml);
          } finally {
            StringBuilderFactory.release(row);
            StringBuilderFactory.release(watchChangesXml);
          }
        }
      }
      // The database elements follow in a fixed order, each one written only when it is set.
      if (mDBTCacheType != null) {
        XMLUtils.simpleAddElement(message, "DBTCacheType", mDBTCacheType);
      }
      if (mDBTConnectionID != -1) {
        XMLUtils.simpleAddElement(message, "DBTConnectionID", mDBTConnectionID);
      }
      if (mDBTDatabaseName != null) {
        XMLUtils.simpleAddElement(message, "DBTDatabaseName", mDBTDatabaseName);
      }
      if (mDBTHighLevelOpID != -1) {
        XMLUtils.simpleAddElement(message, "DBTHighLevelOpID", mDBTHighLevelOpID);
      }
      if (mDBTHighLevelOp != null) {
        XMLUtils.simpleAddElement(message, "DBTHighLevelOp", mDBTHighLevelOp);
      }
      if (mDBTLabel != null) {
        XMLUtils.simpleAddElement(message, "DBTLabel", mDBTLabel);
      }
      if (mDBTNote != null) {
        XMLUtils.simpleAddElement(message, "DBTNote", mDBTNote);
      }
      if (mDBTObjectClass != null) {
        XMLUtils.simpleAddElement(message, "DBTObjectClass", mDBTObjectClass);
      }
      if (mDBTSize != null) {
        XMLUtils.simpleAddElement(message, "DBTSize", mDBTSize);
      }
      if (mDBTSQL != null) {
        XMLUtils.simpleAddElement(message, "DBTSQL", mDBTSQL);
      }
      // SQL inserts must be non-empty to be written, while DBTSQL is written even when it is an
      // empty string.
      if ((mDBTSQLInserts != null) && (mDBTSQLInserts.length() > 0)) {
        XMLUtils.simpleAddElement(message, "DBTSQLInserts", mDBTSQLInserts);
      }
      if (mDBTSQLOperation != null) {
        XMLUtils.simpleAddElement(message, "DBTSQLOperation", mDBTSQLOperation);
      }
      if (mDBTTableName != null) {
        XMLUtils.simpleAddElement(message, "DBTTableName", mDBTTableName);
      }
      if (mAlertLine != null) {
        XMLUtils.simpleAddElement(message, "AlertLine", mAlertLine);
      }
      if (mAlertTimestamp != null) {
        XMLUtils.simpleAddElement(message, "AlertTimestamp", mAlertTimestamp);
      }
      // -99 is the unset marker for the alert number, so any other value, including -1, is
      // written.
      if (mAlertUniqueInt != -99) {
        XMLUtils.simpleAddElement(message, "AlertUniqueInt", mAlertUniqueInt);
      }
      if (mAlertKPIThreshold != null) {
        XMLUtils.simpleAddElement(message, "AlertKPIThreshold", mAlertKPIThreshold);
      }
      if (mAlertKPIValue != null) {
        XMLUtils.simpleAddElement(message, "AlertKPIValue", mAlertKPIValue);
      }
      if (mAlertType != null) {
        XMLUtils.simpleAddElement(message, "AlertType", mAlertType);
      }
      if (mAlertLabel != null) {
        XMLUtils.simpleAddElement(message, "AlertLabel", mAlertLabel);
      }
      if (mInteractionBytes != null) {
        XMLUtils.simpleAddElement(message, "InteractionBytes", mInteractionBytes);
      }
      if (mInteractionQueryParam != null) {
        XMLUtils.simpleAddElement(message, "InteractionQueryParam", mInteractionQueryParam);
      }
      if (mInteractionQueryData != null) {
        XMLUtils.simpleAddElement(message, "InteractionQueryData", mInteractionQueryData);
      }
      if (mInteractionPAL != null) {
        XMLUtils.simpleAddElement(message, "InteractionPAL", mInteractionPAL);
      }
      if (mJSONDataFlag != null) {
        XMLUtils.simpleAddElement(message, "JSONDataFlag", mJSONDataFlag);
      }

      // Push-notification elements come last, just before the closing tag.
      appendPushNotificationEventData(message);
      message.append("</TraceEvent>");
      // The string is copied out before the builder goes back to the pool in the finally block.
      String value = message.substring(0, message.length());
      return value;
    } finally {
      StringBuilderFactory.release(message);
    }
  }
  
  // Appends push-notification subscription and publish details; each part is written only when
  // set.
  private void appendPushNotificationEventData(StringBuilder message) {
    if (mPushSubscriptionTraceData != null) {
      // All five subscription parts are embedded together once the subscription data is present;
      // no part is checked separately.
      XMLUtils.simpleEmbedElements(message, "SubscriptionClass", mPushSubscriptionTraceData.getClassName());
      XMLUtils.simpleEmbedElements(message, "SubscriptionID", mPushSubscriptionTraceData.getSubscriptionId());
      XMLUtils.simpleEmbedElements(message, "SubscriberData", mPushSubscriptionTraceData.getSubscriberEventData());
      XMLUtils.simpleEmbedElements(message, "SubscriberCondition", mPushSubscriptionTraceData.getConditionValue());
      XMLUtils.simpleEmbedElements(message, "SubscriberStackTrace", mPushSubscriptionTraceData.getStackTrace());
    }
    if (mUserPublishedPage != null) {
      XMLUtils.simpleEmbedElements(message, "userPublishedPage", mUserPublishedPage);
    }
    if (mActualPublishedPage != null) {
      XMLUtils.simpleEmbedElements(message, "actualPublishedPage", mActualPublishedPage);
    }
    if (mPushPublishChannel != null) {
      XMLUtils.simpleEmbedElements(message, "pushPublishChannel", mPushPublishChannel);
    }
    if (mPushPublishLocation != null) {
      XMLUtils.simpleEmbedElements(message, "pushPublishLocation", mPushPublishLocation);
    }
  }
  
  @Override
  public String getTraceHeader()
  {
    // The header is a shorter summary than getTraceMessage and leaves out page contents, the stack
    // trace and most database and alert fields.
    StringBuilder header = StringBuilderFactory.acquire();
    // Only the four rule attributes go on the start tag here; sequence, step and event details
    // become child elements.
    header.append("<TraceEventHeader ");
    if (mRuleInUse != null)
    {
      if (mRuleInUse.getInsKey() != null)
      {
        header.append("inskey=\"");
        header.append(XMLUtils.encodeString(mRuleInUse.getInsKey()));
        header.append("\" ");
      }
      if (mRuleInUse.getKeyName() != null)
      {
        header.append("keyname=\"");
        header.append(XMLUtils.encodeString(mRuleInUse.getKeyName()));
        header.append("\" ");
      }
      if (mRuleInUse.getRuleSetName() != null)
      {
        header.append("rsname=\"");
        header.append(XMLUtils.encodeString(mRuleInUse.getRuleSetName()));
        header.append("\" ");
      }
      if (mRuleInUse.getRuleSetVersion() != null)
      {
        header.append("rsvers=\"");
        header.append(XMLUtils.encodeString(mRuleInUse.getRuleSetVersion()));
        header.append("\" ");
      }
    }
    header.append(" ");
    header.append(">");

    // Sequence, the identity fields and Interaction are always written; most other fields go
    // through addElementIfNotNull.
    XMLUtils.simpleAddElement(header, "Sequence", Integer.toString(mSequence));
    XMLUtils.simpleAddElement(header, "ThreadName", mThreadName);
    XMLUtils.simpleAddElement(header, "RequestorID", mRequestorID);
    XMLUtils.simpleAddElement(header, "CorrelationID", mCorrelationID);
    addElementIfNotEmpty(header, "ClipboardState", mClipboardState);
    XMLUtils.simpleAddElement(header, "NodeID", mNodeID);
    if (!mNodeName.isEmpty()) {
      XMLUtils.simpleAddElement(header, "NodeName", mNodeName);
    }

    addElementIfNotNull(header, "ActivityNumber", mActivityNumber);
    addElementIfNotNull(header, "ActivityName", mActivityName);
    addElementIfNotNull(header, "AlertLabel", mAlertLabel);
    addElementIfNotNull(header, "DBTNote", mDBTNote);
    addElementIfNotNull(header, "EventKey", mEventKey);
    addElementIfNotNull(header, "EventName", mEventName);
    addElementIfNotNull(header, "EventType", mEventType);
    XMLUtils.simpleAddElement(header, "Interaction", mInteraction);
    addElementIfNotNull(header, "InteractionBytes", mInteractionBytes);
    addElementIfNotNull(header, "InteractionQueryParam", mInteractionQueryParam);
    // Step status text uses the same mStepStatus tag as the full message, but the status info is
    // not included here.
    addElementIfNotNull(header, "mStepStatus", mStepStatusText);
    if (mWhenStatus != null)
    {
      if (mWhenStatus.booleanValue()) {
        XMLUtils.simpleAddElement(header, "WhenStatus", "True");
      } else {
        XMLUtils.simpleAddElement(header, "WhenStatus", "False");
      }
    }
    addElementIfNotNull(header, "StepMethod", mStepMethod);
    addElementIfNotNull(header, "StepNumber", mStepNumber);
    addElementIfNotNull(header, "PrimaryPageName", mPrimaryPageName);
    addElementIfNotNull(header, "ActionSourcePageName", mActionSourcePageName);
    addElementIfNotNull(header, "ActionTargetPageName", mActionTargetPageName);

    // Any non-negative elapsed time, including zero, is written; unset time is -1.
    if (mElapsed >= 0L) {
      XMLUtils.simpleAddElement(header, "Elapsed", mElapsed);
    }

    if ((mSessionState != null) && (mSessionState.isSuspended())) {
      XMLUtils.simpleAddElement(header, "Break", mSessionState.breakText());
    }

    if (mDBTSQLOperation != null) {
      XMLUtils.simpleAddElement(header, "DBTSQLOperation", mDBTSQLOperation);
    }
    if (mDBTHighLevelOp != null) {
      XMLUtils.simpleAddElement(header, "DBTHighLevelOp", mDBTHighLevelOp);
    }
    if (mDBTSize != null) {
      XMLUtils.simpleAddElement(header, "DBTSize", mDBTSize);
    }
    if (mDBTTableName != null) {
      XMLUtils.simpleAddElement(header, "DBTTableName", mDBTTableName);
    }

    // Watch changes are serialized exactly as in getTraceMessage, with their own pooled builders
    // released in the finally block.
    if (mWatchChanges != null)
    {
      if (mWatchChanges.size() > 0)
      {
        StringBuilder watchChangesXml = StringBuilderFactory.acquire(4026);
        
        StringBuilder row = StringBuilderFactory.acquire(1024);
        try {
          for (int indx = 0; indx < mWatchChanges.size(); indx++)
          {
            TraceWatch watch = (TraceWatch)mWatchChanges.elementAt(indx);
            row.setLength(0);
            XMLUtils.simpleAddElement(row, "Reference", watch.getKey().replace("..", "."));
            XMLUtils.simpleAddElement(row, "OldValue", watch.priorValue);
            XMLUtils.simpleAddElement(row, "NewValue", watch.currentValue);
            XMLUtils.simpleEmbedElements(watchChangesXml, "rowdata", row);
          }
          XMLUtils.simpleEmbedElements(header, "WatchChanges", watchChangesXml);
        } finally {
          StringBuilderFactory.release(row);
          StringBuilderFactory.release(watchChangesXml);
        }
      }
    }
    // Only these two event types carry their optional properties content in the header.
    if ((("ADP Load".equals(mEventType)) || ("Asynchronous Activity".equals(mEventType))) && 
      (mOptionalPropertiesContent != null) && (mOptionalPropertiesContent.length() > 0)) {
      header.append(mOptionalPropertiesContent);
    }

    // pzStatus is non-null only when setPrimaryPage found the primary page invalid, so the element
    // is either absent or "false".
    addElementIfNotNull(header, "pzStatus", mPzStatus);

    header.append("</TraceEventHeader>");
    // The pooled builder is handed back in exchange for its string, so it must not be used after
    // this line.
    return StringBuilderFactory.exchangeForString(header);
  }

  // Checks for null only, so an empty string is still written, unlike addElementIfNotEmpty.
  private final void addElementIfNotNull(StringBuilder xmlBuilder, String tagName, String data) {
    if (data != null) {
      XMLUtils.simpleAddElement(xmlBuilder, tagName, data);
    }
  }

  // Returns an empty string for null and the XML-encoded text otherwise.
  @SuppressWarnings("unused")
  private String encodeStringToXML(String aString) {
    if (aString == null) {
      return "";
    }
    return XMLUtils.encodeString(aString);
  }

  @Override
  public void setThreadName(String threadName)
  {
    if (threadName != null) {
      mThreadName = threadName;
    }
  }
  
  public void setRequestorID(String requestorID)
  {
    if (requestorID != null) {
      mRequestorID = requestorID;
    }
  }
  
  public void setCorrelationID(String correlationID)
  {
    if (correlationID != null) {
      mCorrelationID = correlationID;
    }
  }
  
  public void setNodeID(String nodeID)
  {
    if (nodeID != null) {
      mNodeID = nodeID;
    }
  }
  
  public void setNodeName(String nodeName)
  {
    if (nodeName != null) {
      mNodeName = nodeName;
    }
  }
  
  public void setWorkPool(String workPool)
  {
    if (workPool != null) {
      mWorkPool = workPool;
    }
  }
  
  // Blank values, not only null ones, are skipped.
  private static final void addElementIfNotEmpty(StringBuilder xmlBuilder, String tagName, String data) {
    if (StringUtils.isNotBlank(data))
      XMLUtils.simpleAddElement(xmlBuilder, tagName, data);
  }
  
  // Overwrites the "Unknown" default, possibly with null when no feature is disabled.
  private void setClipboardState(PRThread aThread) {
    mClipboardState = generateClipboardState(aThread);
  }
  
  // Returns null when nothing is disabled, so the ClipboardState element is left out; otherwise it
  // lists each disabled feature joined by " , ", e.g. "Autochain:Disabled ,
  // InferenceEngine:Disabled".
  private static String generateClipboardState(PRThread aThread) {
    // The thread is cast to IPRThread to read three of the four flags, so it must implement that
    // type.
    IPRThread iprThread = (IPRThread)aThread;
    boolean autoChainingDisabled = iprThread.getDisableAutoChaining();
    boolean autoPopulateDisabled = aThread.getDisableAutoPopulate();
    boolean dataPageLoadingDisabled = iprThread.getDisableDataPageLoading();
    // The inference flag is inverted because the thread reports whether the engine is enabled, not
    // whether it is disabled.
    boolean inferenceEngineDisabled = !iprThread.getInferenceEngineEnabled();
    if ((autoChainingDisabled) || (autoPopulateDisabled) || (dataPageLoadingDisabled) || (inferenceEngineDisabled)) {
      // The labels always appear in this order: autochain, autopopulate, data page loading,
      // inference engine.
      List<String> clipboardStates = new ArrayList(4);
      if (autoChainingDisabled)
        clipboardStates.add("Autochain:Disabled");
      if (autoPopulateDisabled)
        clipboardStates.add("Autopopulate:Disabled");
      if (dataPageLoadingDisabled)
        clipboardStates.add("DatapageLoading:Disabled");
      if (inferenceEngineDisabled)
        clipboardStates.add("InferenceEngine:Disabled");
      return String.join(" , ", clipboardStates);
    }return null;
  }
  
  @Override
  public void setActivityNumber(String activityNumber)
  {
    mActivityNumber = activityNumber;
  }
  
  @Override
  public void setEventKey(String eventKey)
  {
    mEventKey = eventKey;
  }
  
  @Override
  public void setEventName(String eventName)
  {
    mEventName = eventName;
  }
  
  @Override
  public void setEventType(String eventType)
  {
    mEventType = eventType;
  }
  
  @Override
  public void setRuleTraceInfo(RuleTraceInfo aRuleInUse)
  {
    mRuleInUse = aRuleInUse;
  }
  
  // value must be non-null, since clone is called on it with no check.
  @Override
  public void setSessionState(TracerSessionState value)
  {
    // A clone is stored so later changes to the live session state do not alter this event.
    mSessionState = ((TracerSessionState)value.clone());
  }
  
  // The vector is stored as passed, so entries the caller adds later still appear when the event
  // is serialized.
  @Override
  public void setWatchChanges(Vector value)
  {
    mWatchChanges = value;
  }
  
  @Override
  public void setStackTrace(String value)
  {
    mJavaStackTrace = value;
  }
  
  @Override
  public void setStepMethod(String stepMethod)
  {
    mStepMethod = stepMethod;
  }
  
  @Override
  public void setStepNumber(String value)
  {
    mStepNumber = value;
  }
  
  @Override
  public void setElapsed(long value)
  {
    mElapsed = value;
  }
  
  public void setElapsedCPU(long aElapsedCPU)
  {
    mElapsedCPU = aElapsedCPU;
  }
  
  // A later setStackTrace call replaces the trace taken from this exception.
  @Override
  public void setException(Throwable value)
  {
    mException = value;
    // Setting an exception replaces any stack trace set before it.
    mJavaStackTrace = StackTrace.getStackTrace(mException);
  }
  
  public void setFirstInput(String aFirstInput)
  {
    mFirstInput = aFirstInput;
  }
  
  public void setLastStep(String aLastStep)
  {
    mLastStep = aLastStep;
  }
  
  @Override
  public void setSequence(int value)
  {
    mSequence = value;
  }
  
  // Takes the latest severity text and the latest message from the processing status; value must
  // be non-null.
  @Override
  public void setStepStatus(ProcessingStatus value)
  {
    mStepStatusText = value.getLatestSeverityText();
    mStepStatusInfo = value.getLatestMessage();
  }
  
  // Sets both fields directly, so null text removes both status elements from the full message.
  @Override
  public void setStepStatusTextInfo(String text, String info)
  {
    mStepStatusText = text;
    mStepStatusInfo = info;
  }
  
  @Override
  public void setPalPage(ClipboardPage value)
  {
    mPalPage = value;
  }
  
  // The page is kept and serialized only when the full message is built.
  @Override
  public void setAccessDumpPage(ClipboardPage aAccessDumpPage)
  {
    mAccessDumpPage = aAccessDumpPage;
  }
  
  @Override
  public void setAccessDesc(String aAccessDesc)
  {
    mAccessDesc = aAccessDesc;
  }
  
  @Override
  public void setPrimaryPageData(ClipboardPage page)
  {
    // In abbreviated mode no page content is captured and the name becomes "=pruned="; a null page
    // changes nothing.
    boolean abbreviatedEvents = mSettings.isAbbreviateEvents();
    if (page != null)
      if (!abbreviatedEvents) {
        // setPrimaryPage records the name, class, status and content first; the reference checks
        // below then decide the final name.
        setPrimaryPage(page);
        
        // The page reference replaces the name that setPrimaryPage stored.
        String pageName = page.getReference();
        // An empty reference is recorded as "=unnamed=" and overrides the page name set by
        // setPrimaryPage.
        if (pageName.length() < 1) {
          setPrimaryPageName("=unnamed=");
        } else {
          // With no current thread, the reference is kept unchanged as the primary page name.
          PRThread thread = ThreadContainer.get();
          if (thread != null)
          {
            DeclarativePageUtilsAPI declarativePageUtilsAPI = (DeclarativePageUtilsAPI)((IPRThread)thread).getDeclarativePageUtils();
            String actualPageName = null;
            String pageNameSuffix = null;
            boolean isComplexRef = false;
            // For a reference like "D_Page.Prop", only "D_Page" is checked as a parameterized data
            // page and ".Prop" is appended again afterwards.
            int index = pageName.indexOf(".");
            if (index > -1)
            {
              actualPageName = pageName.substring(0, index);
              pageNameSuffix = pageName.substring(index);
              isComplexRef = true;
            }
            else
            {
              actualPageName = pageName;
            }
            
            if (declarativePageUtilsAPI.isParameterizedDPName(actualPageName))
            {
              // For a dotted reference, the parameters live on the top-level data page, not on the
              // embedded page passed in.
              ClipboardPage dataPage = isComplexRef ? page.getTopLevelPage() : page;
              pageName = getParameterizedDPNameWithInlineSyntax(dataPage, actualPageName, declarativePageUtilsAPI);
              // The suffix keeps its leading dot, so appending it to the rebuilt data page name
              // restores the dotted path.
              if (StringUtils.isNotBlank(pageNameSuffix))
                pageName = pageName + pageNameSuffix;
            }
          }
          setPrimaryPageName(pageName);
        }
      } else {
        setPrimaryPageName("=pruned=");
      }
  }
  
  // Returns the data page name with its parameter details inline when the definition has
  // parameters, the definition's name when it has none, and the given name unchanged when no
  // thread or definition is found.
  private String getParameterizedDPNameWithInlineSyntax(ClipboardPage aPage, String aPageName, DeclarativePageUtilsAPI aDeclarativePageUtilsAPI)
  {
    PRThread thread = ThreadContainer.get();
    if (thread != null)
    {
      // The definition is looked up by the plain data page name through the requestor, which must
      // implement IPRRequestor.
      DeclarativePageDefinition def = ((IPRRequestor)thread.getRequestor()).getDataPageDefinition(aPageName, thread);
      // With parameters, the name is rebuilt from the definition's parameters and the values found
      // on the parameter page of the given page.
      if (def != null)
        return def.hasParameters() ? aDeclarativePageUtilsAPI.buildDPNameWithParamDetails(def.getParameters(), def.getPageName(), aDeclarativePageUtilsAPI.getDPIParameterPage(aPage)) : def.getPageName();
    }
    return aPageName;
  }
  
  @Override
  public void setActionSourceData(ClipboardObject aObject)
  {
    boolean abbreviatedEvents = mSettings.isAbbreviateEvents();
    if (aObject != null)
      if (!abbreviatedEvents) {
        // Objects that are neither pages nor properties leave ref null, and the length check below
        // then throws.
        String ref = null;
        if ((aObject instanceof ClipboardPage)) {
          ref = ((ClipboardPage)aObject).getReference();
        } else if ((aObject instanceof ClipboardProperty)) {
          ref = ((ClipboardProperty)aObject).getReference();
        }
        
        // Content is captured before the name is set. A property is wrapped in a page inside
        // getPageXML so it can be serialized.
        setActionSourcePage(aObject);
        if (ref.length() < 1) {
          setActionSourcePageName("=unnamed=");
        } else {
          setActionSourcePageName(ref);
        }
      } else {
        setActionSourcePageName("=pruned=");
      }
  }
  
  // Works like setActionSourceData but fills the target fields, with the same handling of null
  // objects, abbreviated mode and empty references.
  @Override
  public void setActionTargetData(ClipboardObject aObject)
  {
    boolean abbreviatedEvents = mSettings.isAbbreviateEvents();
    if (aObject != null)
      if (!abbreviatedEvents) {
        String ref = null;
        if ((aObject instanceof ClipboardPage)) {
          ref = ((ClipboardPage)aObject).getReference();
        } else if ((aObject instanceof ClipboardProperty)) {
          ref = ((ClipboardProperty)aObject).getReference();
        }
        
        setActionTargetPage(aObject);
        if (ref.length() < 1) {
          setActionTargetPageName("=unnamed=");
        } else {
          setActionTargetPageName(ref);
        }
      } else {
        setActionTargetPageName("=pruned=");
      }
  }
  
  // Serializes each configured named page except the primary page, which is already captured;
  // pages not found are skipped.
  public void collectAnyNamedPages(IExecutable aExec)
  {
    // In abbreviated mode no named pages are captured at all, not even "=pruned=" markers.
    if (mSettings.isAbbreviateEvents()) {
      return;
    }
    // Page names are visited in the order the settings collection returns them.
    Iterator<String> iterNamedPages = mSettings.getNamedPagesToTrace().iterator();
    while (iterNamedPages.hasNext())
    {
      // The comparison uses the recorded primary page name. If setPrimaryPageData has not run yet,
      // or stored "=unnamed=" or an inline-parameter form, the primary page is also serialized
      // here.
      String sPageName = iterNamedPages.next();
      
      // The primary page is skipped here because its content is already serialized separately.
      if ((mPrimaryPageName == null) || (!mPrimaryPageName.equals(sPageName)))
      {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Searching for Page: " + sPageName);
        }
        ClipboardPage cpEntry = null;
        boolean lookForRegularPage = true;
        
        // A known data page (loaded or merely defined) is never looked up as a regular page
        if (PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(sPageName))
        {
          // A data page is looked up without loading it, so tracing does not trigger a load.
          cpEntry = ((IPRThread)aExec.getThread()).findDataPageWithoutLoading(sPageName);
          // Either a loaded instance or an existing definition marks the name as a data page, so
          // the regular lookup is skipped even when no page was found.
          if ((cpEntry != null) || 
            (((IPRThread)aExec.getThread()).getDataPageDefinitionIfExists(sPageName) != null))
          {
            lookForRegularPage = false;
          }
        }
        
        if (lookForRegularPage) {
          cpEntry = aExec.findPage(sPageName, true);
        }
        if (cpEntry != null)
        {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Found Page: " + sPageName);
          }
          // Named pages use the same expand-Java setting as the primary and action pages.
          if (mNamedPages == null) {
            mNamedPages = new HashMap();
          }
          // A repeated page name overwrites the earlier entry in the map.
          mNamedPages.put(sPageName, getPageXML((ClipboardObject)cpEntry, mSettings.isExpandJavaPage()));
        }
      }
    }
  }
  
  // Null variables, or abbreviated mode, keep any earlier content; otherwise the map becomes
  // pagedata XML through mapToXml.
  public void setLocalVariableContent(StringMap aLocalVars)
  {
    if ((aLocalVars != null) && (!mSettings.isAbbreviateEvents()))
    {
      String buffer = mapToXml(aLocalVars);
      // 22 is the combined length of the "<pagedata>" and "</pagedata>" wrappers.
      StringBuilder sbContent = StringBuilderFactory.acquire(buffer.length() + 22);
      sbContent.append("<pagedata>").append(buffer).append("</pagedata>");
      mLocalVariableContent = StringBuilderFactory.exchangeForString(sbContent);
    }
  }
  
  // Boxes the flag so that a stored false stays distinct from "never set".
  @Override
  public void setWhenStatus(boolean value)
  {
    mWhenStatus = new Boolean(value);
  }
  
  // Counts only string characters in the main text fields; named pages, watches, database, alert
  // and push fields are not included, so the result is a lower bound.
  @Override
  public long approximateSize()
  {
    long size = 0L;
    if (mDateTime != null) {
      size += mDateTime.length();
    }
    if (mJavaStackTrace != null) {
      size += mJavaStackTrace.length();
    }
    // Identity fields count their "Unknown" default, so a fresh event with no thread page adds 7
    // for the thread name.
    if (mThreadName != null) {
      size += mThreadName.length();
    }
    if (mRequestorID != null) {
      size += mRequestorID.length();
    }
    if (mCorrelationID != null) {
      size += mCorrelationID.length();
    }
    if (mNodeID != null) {
      size += mNodeID.length();
    }
    if (mNodeName != null) {
      size += mNodeName.length();
    }
    if (mActivityNumber != null) {
      size += mActivityNumber.length();
    }
    if (mEventKey != null) {
      size += mEventKey.length();
    }
    if (mEventType != null) {
      size += mEventType.length();
    }
    if (mEventName != null) {
      size += mEventName.length();
    }
    if (mActivityName != null) {
      size += mActivityName.length();
    }
    if (mStepNumber != null) {
      size += mStepNumber.length();
    }
    if (mStepMethod != null) {
      size += mStepMethod.length();
    }
    if (mStepStatusText != null) {
      size += mStepStatusText.length();
    }
    if (mStepStatusInfo != null) {
      size += mStepStatusInfo.length();
    }
    if (mPrimaryPageName != null) {
      size += mPrimaryPageName.length();
    }
    if (mActionSourcePageName != null) {
      size += mActionSourcePageName.length();
    }
    if (mActionTargetPageName != null) {
      size += mActionTargetPageName.length();
    }
    if (mPrimaryPageClass != null) {
      size += mPrimaryPageClass.length();
    }
    if (mPrimaryPageContent != null) {
      size += mPrimaryPageContent.length();
    }
    if (mActionSourcePageContent != null) {
      size += mActionSourcePageContent.length();
    }
    if (mActionTargetPageContent != null) {
      size += mActionTargetPageContent.length();
    }
    if (mParameterPageName != null) {
      size += mParameterPageName.length();
    }
    if (mParameterPageContent != null) {
      size += mParameterPageContent.length();
    }
    if (mAccessDesc != null) {
      size += mAccessDesc.length();
    }
    if (mOptionalPropertiesContent != null) {
      size += mOptionalPropertiesContent.length();
    }
    if (mClipboardState != null) {
      size += mClipboardState.length();
    }
    return size;
  }
  
  // Stored as given; the step page appears both as an encoded attribute and as a StepPageName
  // element.
  public void setStepPageName(String stepPageName)
  {
    mStepPageName = stepPageName;
  }
  
  private void setPrimaryPageName(String primaryPageName)
  {
    mPrimaryPageName = primaryPageName;
  }
  
  // The fallback to "=unnamed=" applies to the page name; setPrimaryPageData may then replace it
  // with the reference.
  private void setPrimaryPage(ClipboardPage page)
  {
    if (page != null)
    {
      mPrimaryPageName = page.getName();
      if ((mPrimaryPageName == null) || (mPrimaryPageName.length() == 0)) {
        mPrimaryPageName = "=unnamed=";
      }
      mPrimaryPageClass = page.getClassName();
      // A page counts as invalid only when isValid is false and it also has messages; then
      // pzStatus is "false", otherwise it stays null and is left out of the header.
      boolean valid = page.isValid() ? true : !page.hasMessages();
      mPzStatus = (valid ? null : "false");
      // Content is serialized immediately, so later changes to the page do not show up in this
      // event.
      mPrimaryPageContent = getPageXML((ClipboardObject)page, mSettings.isExpandJavaPage());
    }
  }
  
  private void setActionSourcePageName(String actionSourcePageName)
  {
    mActionSourcePageName = actionSourcePageName;
  }
  
  private void setActionTargetPageName(String actionTargetPageName)
  {
    mActionTargetPageName = actionTargetPageName;
  }
  
  // Both action setters serialize through getPageXML with the current expand-Java setting.
  private void setActionSourcePage(ClipboardObject aObject)
  {
    if (aObject != null)
      mActionSourcePageContent = getPageXML(aObject, mSettings.isExpandJavaPage());
  }
  
  private void setActionTargetPage(ClipboardObject aObject)
  {
    if (aObject != null) {
      mActionTargetPageContent = getPageXML(aObject, mSettings.isExpandJavaPage());
    }
  }
  
  // Static, so it reads no event state; its only inputs are the object, the flag and the current
  // thread.
  public static String getPageXML(ClipboardObject aObject, boolean expandJavaPages)
  {
    // A null object yields an empty string, not null, so callers can embed the result directly.
    if (aObject == null) {
      return "";
    }
    
    String pageContent = null;
    // Every flag change is made on this thread, which is cast to IPRThread, so it must be one.
    PRThread thread = ThreadContainer.get();
    
    // Serialize without triggering inference, auto-chaining or auto-populate; prior settings are restored afterwards
    boolean oldInferenceEngineActiveValue = PREngineProvider.getExec().getInferenceEngine().setActive(thread, false);
    try
    {
      // The prior flag values are captured before forcing them to true so the inner finally can
      // put back exactly what the caller had, not a hard-coded default.
      boolean oldAutoChainValue = ((IPRThread)thread).getDisableAutoChaining();
      boolean oldAutoPopulateValue = ((IPRThread)thread).getDisableAutoPopulate();
      // The inner try ensures the two flags are put back even when serialization throws.
      try
      {
        ((IPRThread)thread).setDisableAutoChaining(true);
        ((IPRThread)thread).setDisableAutoPopulate(true);
        
        ClipboardPage page = null;
        if ((aObject instanceof ClipboardPage)) {
          page = (ClipboardPage)aObject;
        } else {
          // A lone property is put on a fresh page from the factory so that it can be serialized
          // as page XML.
          page = ClipboardPageFactory.acquire();
          page.put((ClipboardProperty)aObject);
        }
        boolean serializeJavaObjects = true;
        // Pages of this class are serialized without their Java objects; every other class keeps
        // them.
        if ("PegaAccel-Management-Import".equalsIgnoreCase(page.getString("pxObjClass"))) {
          serializeJavaObjects = false;
        }
        // The two calls differ only in the third flag, which follows expandJavaPages.
        if (expandJavaPages) {
          // The byte argument and the other flags are the same in both calls; stripping the header
          // lets the result be embedded in a larger document.
          pageContent = XMLUtils.simpleStripHeader(((ClipboardPageAPI)page).getXML((byte)42, false, true, false, 
            serializeJavaObjects));
        } else {
          pageContent = XMLUtils.simpleStripHeader(((ClipboardPageAPI)page).getXML((byte)42, false, false, false, 
            serializeJavaObjects));
        }
      }
      finally {
        ((IPRThread)thread).setDisableAutoChaining(oldAutoChainValue);
        ((IPRThread)thread).setDisableAutoPopulate(oldAutoPopulateValue);
      }
    } finally {
      // Runs after the inner finally, so the flags are restored in the reverse order of how they
      // were changed: first auto-chain and auto-populate, then inference.
      PREngineProvider.getExec().getInferenceEngine().setActive(thread, oldInferenceEngineActiveValue);
    }
    
    return pageContent;
  }
  
  @Override
  public void setParameterPageName(String parameterPageName)
  {
    // Null or empty names are recorded as "=unnamed=".
    if ((parameterPageName == null) || (parameterPageName.length() == 0)) {
      mParameterPageName = "=unnamed=";
    } else {
      mParameterPageName = parameterPageName;
    }
  }
  
  @Override
  public void setActivityName(String activityName)
  {
    // An empty name is stored as null, so the ActivityName element is left out.
    if ((activityName == null) || (activityName.equals("")))
      mActivityName = null;
    else {
      mActivityName = activityName;
    }
  }
  
  public String getActivityName() {
    return mActivityName;
  }
  
  // In abbreviated mode only the "=pruned=" name is stored, and any earlier parameter content
  // stays in place.
  @Override
  public void setParameterPage(StringMap aParameterPage)
  {
    if (aParameterPage != null) {
      if (mSettings.isAbbreviateEvents())
      {
        setParameterPageName("=pruned=");
      }
      else
      {
        StringMap ppToUse = obfuscationUtils.obfuscateStringMap(aParameterPage);
        if (ppToUse != null)
          aParameterPage = ppToUse;
        // The map's "Name" entry, after that step, names the parameter page; a null or empty value
        // gives "=unnamed=".
        setParameterPageName(aParameterPage.getString("Name"));
        // The whole map, including its Name entry, is turned into XML and wrapped in pagedata.
        mParameterPageContent = ("<pagedata>" + mapToXml(aParameterPage) + "</pagedata>"); }
    }
  }
  
  // Stored as raw XML and appended unescaped by both serializers where they include it.
  @Override
  public void setOptionalPropertiesContent(String optionalPropertiesContent)
  {
    mOptionalPropertiesContent = optionalPropertiesContent;
  }
  
  // Captures the current call stack unless events are abbreviated; in that case any earlier trace
  // is kept.
  @Override
  public void setStackTrace()
  {
    if (!mSettings.isAbbreviateEvents()) {
      setStackTrace(StackTrace.getStackTrace());
    }
  }
  
  // Keys become tag names cleaned by cleanTagName, so different keys can collide on the same tag;
  // null values are passed through as null.
  protected String mapToXml(Map map)
  {
    Set entrySet = map.entrySet();
    Iterator it = entrySet.iterator();
    StringBuilder xml = StringBuilderFactory.acquire(4096);
    
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      
      String tag = cleanTagName(entry.getKey().toString());
      Object objValue = entry.getValue();
      String value = objValue == null ? null : objValue.toString();
      // Entries are written in the map's iteration order, for example insertion order for a
      // LinkedHashMap.
      XMLUtils.simpleAddElement(xml, tag, value);
    }
    
    // The text is copied out before the builder goes back to the pool.
    String value = xml.substring(0, xml.length());
    StringBuilderFactory.release(xml);
    
    return value;
  }
  
  // Reads the list by index and writes each element's toString under a numbered tag inside a
  // pooled builder.
  protected String listToXml(List list)
  {
    int size = list.size();
    StringBuilder xml = StringBuilderFactory.acquire(4096);
    
    for (int indx = 0; indx < size; indx++)
    {
      Object entry = list.get(indx);
      String value = entry == null ? "" : entry.toString();
      // Tags are numbered from 1, e.g. listelem1, listelem2; null entries become empty strings.
      XMLUtils.simpleAddElement(xml, "listelem" + (indx + 1), value);
    }
    
    String value = StringBuilderFactory.exchangeForString(xml);
    
    return value;
  }
  
  // Drops characters that are not allowed in an XML name: the first character must be a letter or
  // underscore, later ones may also be digits, '-' or '.'. For example "1a b" becomes "ab", and a
  // name left empty becomes "EMPTY".
  private String cleanTagName(String name)
  {
    StringBuilder nameBuff = StringBuilderFactory.acquire(128);
    
    for (int indx = 0; indx < name.length(); indx++)
    {
      char ch = name.charAt(indx);
      
      if (indx == 0)
      {
        // A leading character that is not allowed is dropped, not replaced, so the next character
        // becomes first but is checked by the looser rule for later characters.
        if ((Character.isLetter(ch)) || (ch == '_')) {
          nameBuff.append(ch);
        }
      }
      else if ((Character.isLetter(ch)) || (Character.isDigit(ch)) || (ch == '_') || (ch == '-') || (ch == '.')) {
        // Letters are tested with Character.isLetter, so non-ASCII letters are kept.
        nameBuff.append(ch);
      }
    }
    
    if (nameBuff.length() == 0) {
      nameBuff.append("EMPTY");
    }
    String value = nameBuff.substring(0, nameBuff.length());
    StringBuilderFactory.release(nameBuff);
    
    return value;
  }
  
  @Override
  public void setOptionalProperties(Map optionalProperties, String optionalPropertiesDescription)
  {
    // A null map leaves earlier content in place; in abbreviated mode a fixed pruned message
    // replaces the properties.
    if (optionalProperties != null)
    {
      if (mSettings.isAbbreviateEvents()) {
        setOptionalPropertiesContent("<message>pruned optional properties</message>");
      } else {
        setOptionalPropertiesContent(mapToXml(optionalProperties));
      }
    }
    // A null description leaves the earlier one in place, so the two arguments update
    // independently.
    if (optionalPropertiesDescription != null) {
      setOptionalPropertiesDescription(optionalPropertiesDescription);
    }
  }
  
  @Override
  public void setOptionalPropertiesDescription(String value)
  {
    mOptionalPropertiesDescription = value;
  }
  
  // Stored as given; -1 makes getTraceMessage leave DBTConnectionID out.
  public void setDBTConnectionID(long aDBTConnectionID)
  {
    mDBTConnectionID = aDBTConnectionID;
  }
  
  public void setDBTCacheType(String aDBTCacheType)
  {
    mDBTCacheType = aDBTCacheType;
  }
  
  public void setDBTDatabaseName(String aDBTDatabaseName)
  {
    mDBTDatabaseName = aDBTDatabaseName;
  }
  
  // Stored as given; -1 makes getTraceMessage leave DBTHighLevelOpID out.
  public void setDBTHighLevelOpID(long aDBTHighLevelOpID)
  {
    mDBTHighLevelOpID = aDBTHighLevelOpID;
  }
  
  public void setDBTHighLevelOp(String aDBTHighLevelOp)
  {
    mDBTHighLevelOp = aDBTHighLevelOp;
  }
  
  public void setDBTLabel(String aDBTLabel)
  {
    mDBTLabel = aDBTLabel;
  }
  
  public void setDBTNote(String aDBTNote)
  {
    mDBTNote = aDBTNote;
  }
  
  public void setDBTObjectClass(String aDBTObjectClass)
  {
    mDBTObjectClass = aDBTObjectClass;
  }
  
  // Negative sizes are ignored; others are stored with grouping and no decimals, e.g. 12345
  // becomes "12,345" in an English locale.
  public void setDBTSize(int aDBTSize)
  {
    if (aDBTSize >= 0) {
      mDBTSize = sNumberFormat.format(aDBTSize);
    }
  }
  
  public void setDBTSQL(String aDBTSQL)
  {
    mDBTSQL = aDBTSQL;
  }
  
  public void setDBTSQLInserts(String aDBTSQLInserts)
  {
    mDBTSQLInserts = aDBTSQLInserts;
  }
  
  public void setDBTSQLOperation(String aDBTSQLOperation)
  {
    mDBTSQLOperation = aDBTSQLOperation;
  }
  
  public void setDBTTableName(String aDBTTableName)
  {
    mDBTTableName = aDBTTableName;
  }
  
  public void setAlertLine(String aLine)
  {
    mAlertLine = aLine;
  }
  
  public void setAlertTimestamp(String aTimestamp)
  {
    mAlertTimestamp = aTimestamp;
  }
  
  public void setAlertUniqueInt(int aUniqueInt)
  {
    mAlertUniqueInt = aUniqueInt;
  }
  
  // A negative threshold is ignored and keeps the earlier value; 2500000 becomes "2,500,000" in an
  // English locale.
  public void setAlertKPIThreshold(long aKPIThreshold)
  {
    if (aKPIThreshold >= 0L) {
      mAlertKPIThreshold = sNumberFormat.format(aKPIThreshold);
    }
  }
  
  // A negative KPI value is ignored, just as for the threshold.
  public void setAlertKPIValue(long aKPIValue)
  {
    if (aKPIValue >= 0L) {
      mAlertKPIValue = sNumberFormat.format(aKPIValue);
    }
  }
  
  public void setAlertLabel(String aIDLabel)
  {
    mAlertLabel = aIDLabel;
  }
  
  public void setAlertType(String aType)
  {
    mAlertType = aType;
  }
  
  // A negative count is ignored; other counts are grouped, so the header shows InteractionBytes as
  // formatted text.
  public void setInteractionBytes(long aInteractionBytes)
  {
    if (aInteractionBytes >= 0L) {
      mInteractionBytes = sNumberFormat.format(aInteractionBytes);
    }
  }
  
  public void setInteractionQueryParam(String aInteractionQueryParam)
  {
    mInteractionQueryParam = obfuscationUtils.obfuscateQueryString(aInteractionQueryParam);
  }
  
  // Handled the same way as the query parameter text.
  public void setInteractionQueryData(String aInteractionQueryData)
  {
    mInteractionQueryData = obfuscationUtils.obfuscateQueryString(aInteractionQueryData);
  }
  
  public void setInteractionPAL(String aInteractionPAL)
  {
    mInteractionPAL = aInteractionPAL;
  }
  
  public void setJSONDataFlag(String aJSONData)
  {
    mJSONDataFlag = aJSONData;
  }
  
  @Override
  public int getSequence()
  {
    return mSequence;
  }
  
  public String getUserPublishedPage() {
    return mUserPublishedPage;
  }
  
  public void setUserPublishedPage(String aUserPublishedPage) {
    mUserPublishedPage = aUserPublishedPage;
  }
  
  public String getActualPublisedPage() {
    return mActualPublishedPage;
  }
  
  public void setActualPublishedPage(String aActualPublisedPage) {
    mActualPublishedPage = aActualPublisedPage;
  }
  
  public void setPushSubscriptionTraceData(SubscriptionTraceEventData subscriptionTraceEventData)
  {
    mPushSubscriptionTraceData = subscriptionTraceEventData;
  }
  
  // The given text is stored as the push publish location and written under pushPublishLocation.
  public void setPublishLocation(String aStrackTrace) {
    mPushPublishLocation = aStrackTrace;
  }
  
  public void setPushPublishChannel(String aChannel) {
    mPushPublishChannel = aChannel;
  }
  
  // Each rule getter returns null when no RuleTraceInfo was set, and the matching value from it
  // otherwise.
  @Override
  public String getInsKey()
  {
    if (mRuleInUse == null) {
      return null;
    }
    return mRuleInUse.getInsKey();
  }
  
  @Override
  public String getKeyName()
  {
    if (mRuleInUse == null) {
      return null;
    }
    return mRuleInUse.getKeyName();
  }
  
  @Override
  public String getRulesetName()
  {
    if (mRuleInUse == null) {
      return null;
    }
    return mRuleInUse.getRuleSetName();
  }
  
  @Override
  public String getRulesetVersion()
  {
    if (mRuleInUse == null) {
      return null;
    }
    return mRuleInUse.getRuleSetVersion();
  }
  
  // Returns "Unknown" when no thread page supplied a name.
  @Override
  public String getThreadName() {
    return mThreadName;
  }
  
  @Override
  public String getRequestorId() {
    return mRequestorID;
  }
  
  @Override
  public String getCorrelationId() {
    return mCorrelationID;
  }
  
  @Override
  public String getNodeID() {
    return mNodeID;
  }
  
  @Override
  public String getNodeName() {
    return mNodeName;
  }
  
  @Override
  public String getEventKey() {
    return mEventKey;
  }
  
  @Override
  public String getEventName() {
    return mEventName;
  }
  
  @Override
  public String getEventType() {
    return mEventType;
  }
  
  @Override
  public int getInteraction() {
    return mInteraction;
  }
  
  // Returns the recorded primary page name, which may be "=pruned=", "=unnamed=" or a data page
  // name with inline parameters, not the page itself.
  @Override
  public String getPrimaryPage()
  {
    return mPrimaryPageName;
  }
  
  @Override
  public long getElapsed() {
    return mElapsed;
  }
  
  // Returns the raw XML fragment, or the pruned message when the optional properties were set in
  // abbreviated mode.
  @Override
  public String getOptionalPropertiesContent() {
    return mOptionalPropertiesContent;
  }
}
