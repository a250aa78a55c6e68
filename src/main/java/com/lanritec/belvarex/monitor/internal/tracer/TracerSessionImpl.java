/*
 * Records rule-engine execution as trace events (activities, steps, when conditions, data
 * transforms, actions, automation parameters, exceptions and access denials) and puts them on an
 * event queue for the target requestor, or for the source or a watching client. A stack of session
 * states, one per open activity, transform or data page, decides whether each event is traced,
 * disabled or waiting for a trigger rule. Begin calls push a state and the matching end calls pop
 * it, so every begin must be paired with its end. When a state becomes suspended by a breakpoint,
 * watch change, failure severity, exception break or initial wait, the traced thread stays in
 * suspendedProcessing and polls the command queue for resume, property-set and page-fetch
 * commands. Consumers drain events through getEventMessage or getEvent, which also append each
 * message to a per-requestor file when serialization is switched on by a static setting.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import org.apache.commons.lang.StringEscapeUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionState;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.monitor.internal.tracer.events.AlertEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.DataTransformTraceEvent;
import com.lanritec.belvarex.monitor.internal.tracer.events.TraceEventBaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.tracer.JavaBreakpointException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class representing a tracer session.
 * 
 */
abstract class TracerSessionImpl implements ITracerSession
{
  // Static identifier for BUILD-INFO
  private static final String     VERSION         = ModuleVersion.register("$Id: TracerSessionImpl.java 117031 2014-12-17 04:26:09Z jsmith $");

  // private local logging facility
  private static final LogHelper  oLog            = new LogHelper(TracerSessionImpl.class);

  // The event queue for this session
  protected TracerEventQueue      eventQueue      = null;

  // The command queue for this session
  public final TracerCommandQueue commandQueue    = new TracerCommandQueue();

  // The breakpoints stored with this session
  protected TracerBreakPointRack  breakPointRack  = new TracerBreakPointRack();

  // The Watches stored with this session
  protected TracerWatchRack       watchRack       = new TracerWatchRack();

  /**
   * The recipient requestor ID. Trace Event messages will be sent to this
   * requestor.
   */
  private final String            targetRequestorId;

  /**
   * The requestor ID of the client that is sending trace requests.
   */
  private final String            sourceRequestorId;

  /**
   * The operator ID of the recipient of the trace results
   */
  private final String            targetOperatorId;

  /**
   * The operator ID of the client that is sending trace requests
   */
  private final String            sourceOperatorId;

  /**
   * The current preferences for this tracer session
   */
  private TracerSettings          mSettings;

  /**
   * Stack depth in nested activity trace events
   */
  private int                     activityStackDepth;

  /**
   * Serial number of the most recent Activity Begin
   */
  private int                     activityNumber;

  /**
   * Stack of session states for this trace session
   */
  private TracerStateStack        stateStack;

  /**
   * Boolean indicating the target client is connected
   */
  private boolean                 clientConnected       = false;

  /**
   * Boolean indicating that background tracing is enabled
   */
  protected boolean               backgroundWatch       = false;

  /**
   * The PAL object.
   */
  private PAL                     pal                   = null;

  /**
   * The event writer.
   */
  private Writer                  eventWriter;

  /**
   * The cached value for the SKIPPED status message text.
   */
  private static final String     sDefaultSkippedStepReason = "SKIPPED";
  /**
   * Holds the status text for the next skipped step: traceActivityStepSkip sets it, and
   * traceActivityStepEnd puts it back to the default at the end of every call, so a reason applies
   * to one step only.
   */
  private String                  mSkippedStepReason        = sDefaultSkippedStepReason;

  /**
   * The flag to indicate that the next traced rule starts suspended with a
   * timed wait.
   */
  protected boolean               initialWait           = false;

  /**
   * The instance key of the rule waiting for a trigger event.
   */
  private String                  mRuleWatchKey         = null;

  /**
   * The flag that indicates events are queued for the source requestor rather
   * than the target requestor.
   */
  private boolean                 mIsAssociateRequestorSession;

  /**
   * The static boolean to indicate whether to include PAL statistics with
   * events.
   */
  private static boolean          includePal             = false;

  /**
   * The static boolean to indicate whether to serialize events.
   */
  private static boolean          serializeEvents        = false;

  /**
   * Becomes true when settings arrive as a TracerSettings object or through setSettings or
   * updateSettings; the constructors that build settings from defaults or a parameter map leave it
   * false.
   */
  private boolean isSessionInitialized = false;
  
  @Override
  public boolean isSessionInitialized() {
	  return isSessionInitialized;
  }

  /**
   * Initialize the static booleans.
   */
  static
  {
    // Both settings are read once, when the class loads, and are shared by all sessions; a missing
    // setting (null) counts as off.
    final String include = PREngineProvider.getExec().getSettings().getSetting("tracer/pal/include"), serialize = PREngineProvider.getExec().getSettings().getSetting("tracer/pal/serialize");

    // Only the text "true", in any letter case, turns the option on; "TRUE" enables it, while
    // "yes" or null leaves it off.
    includePal = ((include != null) && include.equalsIgnoreCase("true"));
    if (includePal)
      oLog.infoForced("PAL data will be included with trace events.");

    // When on, each session's ctor opens a file named after its target requestor, and writeEvent
    // appends every drained message to it.
    serializeEvents = ((serialize != null) && serialize.equalsIgnoreCase("true"));
    if (serializeEvents)
      oLog.infoForced("Trace event data will be serialized to the temp directory on the server.");
  }

  /**
   * Create new TraceSession.
   * 
   * @param aTargetRequestorId
   * @param aTargetOperatorId
   */
  protected TracerSessionImpl(String aTargetRequestorId, String aTargetOperatorId)
  {
    // With no source requestor, ctor skips the rule-watch lookup, so the queue is created for the
    // target requestor.
    sourceRequestorId = null;
    targetRequestorId = aTargetRequestorId;
    sourceOperatorId = null;
    targetOperatorId = aTargetOperatorId;
    // createEventQueue inside ctor reads isAbbreviateEvents from these default settings, before
    // trace-all is switched on below.
    mSettings = new TracerSettingsImpl();
    ctor();
    mSettings.setTraceAllEventTypes((true));

  } // ctor

  /**
   * @param aSourceRequestorId
   * @param aTargetRequestorId
   * @param aTargetOperatorId
   * @param aParamMap
   */
  protected TracerSessionImpl(String aSourceRequestorId, String aTargetRequestorId, String aSourceOperatorId, String aTargetOperatorId, Map aParamMap)
  {
    sourceRequestorId = aSourceRequestorId;
    targetRequestorId = aTargetRequestorId;
    sourceOperatorId = aSourceOperatorId;
    targetOperatorId = aTargetOperatorId;
    // Settings come from the parameter map, and the session stays not initialized until
    // setSettings or updateSettings is called.
    mSettings = new TracerSettingsImpl(aParamMap);
    ctor();
  } // ctor

  /**
   * @param aSourceRequestorId
   * @param aTargetRequestorId
   * @param aTargetOperatorId
   * @param aTracerSettings
   */
  protected TracerSessionImpl(String aSourceRequestorId, String aTargetRequestorId, String aSourceOperatorId, String aTargetOperatorId, TracerSettings aTracerSettings)
  {
    sourceRequestorId = aSourceRequestorId;
    targetRequestorId = aTargetRequestorId;
    sourceOperatorId = aSourceOperatorId;
    targetOperatorId = aTargetOperatorId;
    // The caller's settings object is kept by reference, so later changes made to it through other
    // references also apply to this session.
    mSettings = aTracerSettings;
    isSessionInitialized = true;
    ctor();
  } // ctor

  /**
   * @param aIsAssociateRequestorSession
   * @param aSourceRequestorId
   * @param aTargetRequestorId
   * @param aTargetOperatorId
   * @param aParamMap
   */
  protected TracerSessionImpl(boolean aIsAssociateRequestorSession, String aSourceRequestorId, String aTargetRequestorId, String aSourceOperatorId, String aTargetOperatorId, Map aParamMap)
  {
    // Only this constructor sets the associate flag; when it is true and no rule watch applies,
    // createEventQueue creates the queue for the source requestor instead of the target.
    mIsAssociateRequestorSession = aIsAssociateRequestorSession;
    sourceRequestorId = aSourceRequestorId;
    targetRequestorId = aTargetRequestorId;
    sourceOperatorId = aSourceOperatorId;
    targetOperatorId = aTargetOperatorId;
    mSettings = new TracerSettingsImpl(aParamMap);
    ctor();
  } // ctor

  /**
   * Common initialization shared by the constructors.
   */
  protected void ctor()
  {
    // A rule watch is looked up only when a source requestor exists; if that requestor is being
    // watched, the watching client's requestor receives the queue instead.
    final TracerRuleWatchImpl ruleWatch = (sourceRequestorId == null) ? null : TracerRuleWatchRackImpl.getInstance().requestorIsWatching(sourceRequestorId);

    // createEventQueue is overridable and runs from the superclass constructors, so a subclass
    // override runs before the subclass's own field initializers.
    eventQueue = createEventQueue(ruleWatch);

    activityStackDepth = 0;
    activityNumber = 0;
    stateStack = new TracerStateStack();
    // The base state with activity number 0 keeps the stack non-empty, so currentState works
    // before any begin call and after all begins have been matched by ends.
    stateStack.push(new TracerSessionStateImpl(0));

    // Serialization failure is not fatal: an IOException leaves eventWriter null and tracing
    // continues with only the queue.
    if (serializeEvents)
      try
      {
        // FileOutputStream without append truncates, so a later session for the same target
        // requestor replaces the earlier file.
        final OutputStream fos = new FileOutputStream(getEventFile(targetRequestorId));

        eventWriter = new OutputStreamWriter(fos, "UTF-8");
        // This opening element pairs with the closing one written by closeEventWriter, so the file
        // forms one XML document only after closeEventWriter has run.
        eventWriter.write("<root>");
      } catch (IOException ex)
      {
        // writeEvent and closeEventWriter both test for null, so a failed open simply disables
        // file output.
        eventWriter = null;
        oLog.warn("no events will be written to file", ex);
      }

  } // ctor

  protected TracerEventQueue createEventQueue(TracerRuleWatchImpl ruleWatch)
  {
    TracerEventQueue eventQueue = null;
    // A rule watch takes precedence over the associate flag: if source requestor S is watched by
    // client C, the queue goes to C in either case.
    if (ruleWatch != null)
      eventQueue = TracerQueueFactory.createQueue(ruleWatch.getClientRequestorId(), mSettings.isAbbreviateEvents());
    else
      eventQueue = TracerQueueFactory.createQueue(mIsAssociateRequestorSession ? sourceRequestorId : targetRequestorId, mSettings.isAbbreviateEvents());

    return eventQueue;
  }

  public static File getEventFile(final String requestorId)
  {
    // The file sits in the engine temp path and is named from the requestor id plus ".trc", for
    // example requestor "R1" gives R1.trc in that directory.
    final File eventFile = new File(PREngineProvider.getExec().getSettings().getTempPath(), requestorId + ".trc");

    return eventFile;
  }

  /**
   * Close the event writer at the end of the trace session.
   */
  @Override
  public void closeEventWriter()
  {
    // Does nothing when serialization is off or the file failed to open.
    if (eventWriter != null)
      try
      {
        // The closing element is written before the flush and close, matching the "<root>" written
        // in ctor.
        eventWriter.write("</root>");
        eventWriter.flush();
        eventWriter.close();
      } catch (IOException ioe)
      {
        oLog.warn("unable to close event writer", ioe);
      }

  } // closeEventWriter

  // javadoc inherited
  @Override
  public boolean isClientConnected()
  {
    return clientConnected;
  } // isClientConnected

  // javadoc inherited
  @Override
  public void setClientConnected(boolean value)
  {
    clientConnected = value;
  } // setClientConnected

  // javadoc inherited
  @Override
  public String getTargetRequestorId()
  {
    return targetRequestorId;
  } // getTargetRequestorId

  // javadoc inherited
  @Override
  public TracerSettings getSettings()
  {
    return mSettings;
  } // getSettings

  // javadoc inherited
  @Override
  public void setSettings(TracerSettings value)
  {
    // Replaces the settings object; the event queue keeps the abbreviation mode it was created
    // with, since the queue is not rebuilt here.
    mSettings = value;
    isSessionInitialized = true;
  } // setSettings
  
  // javadoc inherited
  @Override
  public void updateSettings(Map aParamMap)
  {
    // Changes the existing settings object in place, so every holder of that object sees the
    // update.
    mSettings.update(aParamMap);
    isSessionInitialized = true;
  } // updateSettings

  // javadoc inherited
  @Override
  public boolean isSuspended()
  {
    // Reflects only the innermost state, the one pushed by the most recent unmatched begin call.
    return stateStack.currentState().isSuspended();
  } // isSuspended

  // javadoc inherited
  @Override
  public String getTargetOperatorId()
  {
    return targetOperatorId;
  } // getTargetOperatorId

  // javadoc inherited
  @Override
  public String getSourceOperatorId()
  {
    return sourceOperatorId;
  } // getSourceOperatorId

  // javadoc inherited
  @Override
  public boolean isEventTraceable(String aEventType, String aRuleSet)
  {
    // Gate for the general logTraceEvent overloads: tracing must be enabled, settings present, the
    // event type and ruleset selected, and the current state not waiting for a trigger; a disabled
    // state does not block here.
    boolean result = false;
    if (isTracingEnabled())
      if (mSettings != null)
        if (mSettings.isEventTraceable(aEventType))
          if (mSettings.isRuleSetTraceable(aRuleSet))
            if (!stateStack.currentState().isWaitingForTrigger())
              result = true;

    return (result);
  } // isEventTraceable

  // javadoc inherited
  @Override
  public boolean isEventTraceable(String aEventType, TracerSessionState currentState, String aRuleSet)
  {
    // Gate for the activity, step, when, transform and action callers, which pass the state
    // explicitly; this form checks the state's disabled flag rather than its waiting-for-trigger
    // flag.
    boolean result = false;

    if (isTracingEnabled())
      if (mSettings.isEventTraceable(aEventType))
        if (mSettings.isRuleSetTraceable(aRuleSet))
          if (!currentState.isDisabled())
            result = true;

    return (result);
  } // isEventTraceable

  // javadoc inherited
  @Override
  public void logAlertTraceEvent(String aID, String aIDLabel, String aType, long aKPIValue, long aKPIThreshold, int aUniqueInteger, String aTimestamp, String aLine)
  {
    // Alert events are built and queued by a shared singleton, which receives this session as the
    // destination.
    AlertEventImpl.getInstance().logEvent(this, aID, aIDLabel, aType, aKPIValue, aKPIThreshold, aUniqueInteger, aTimestamp, aLine);

  } // logAlertTraceEvent

  // javadoc inherited
  @Override
  public void logTraceEvent(IExecutable aExecutable, String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName,
      String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties)
  {
    // Same as the full overload with aConsiderPassedPrimaryPage false.
    logTraceEvent(aExecutable, aEventType, aEventName, aStepNumber, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage, false, aParameterPage, aOptionalProperties);

  } // logTraceEvent

  // javadoc inherited
  @Override
  public void logTraceEvent(IExecutable aExecutable, String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName,
      String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties)
  {
    if (isEventTraceable(aEventType, aRuleSet))
    {
      // No push happens between here and the event construction, so this and the
      // stateStack.currentState() passed below are the same object.
      final TracerSessionStateImpl currentState = stateStack.currentState();

      // Watches are checked before the event is built, so a watch change suspends the state that
      // the event then reports.
      final Vector watchChanges = watchRack.checkStateChanges(aExecutable);
      if (watchChanges.size() > 0)
        currentState.setSuspendedWatch();

      final TraceEvent event = new TraceEvent(aExecutable, stateStack.currentState(), aEventType, aEventName, aStatus, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage,
          aConsiderPassedPrimaryPage, aParameterPage, aOptionalProperties, null, mSettings);
      // A null or empty step number leaves the event's own default in place.
      if ((aStepNumber != null) && (aStepNumber.length() > 0))
        event.setStepNumber(aStepNumber);

      event.setSessionState(currentState);
      event.setWatchChanges(watchChanges);

      // The event is queued before suspending, so the client receives the event that caused the
      // pause.
      eventQueue.putEvent(event);

      // Blocks the traced thread in suspendedProcessing until a resume command or an expired timed
      // wait clears the state.
      if (currentState.isSuspended())
        suspendedProcessing(aExecutable);
    }

  } // logTraceEvent

  // javadoc inherited
  @Override
  public void logTraceEvent(IExecutable aExecutable, String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName,
      String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties)

  {
    logTraceEvent(aExecutable, aEventType, aEventName, aStepNumber, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage, false, aParameterPage, aOptionalProperties);

  } // logTraceEvent

  // javadoc inherited
  @Override
  public void logTraceEvent(IExecutable aExecutable, String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName,
      String aStepMethodName, boolean aStackTrace, ClipboardPage aPrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap aParameterPage, StringMap aOptionalProperties)
  {
    // Null rule info passes a null ruleset name to the settings filter, as the rule info also goes
    // into the event.
    if (isEventTraceable(aEventType, aRuleInUse != null ? aRuleInUse.getRuleSetName() : null))
    {
      final TracerSessionStateImpl currentState = stateStack.currentState();

      final Vector watchChanges = watchRack.checkStateChanges(aExecutable);
      if (watchChanges.size() > 0)
        currentState.setSuspendedWatch();

      // Capture the trace event.
      final TraceEvent event = new TraceEvent(aExecutable, stateStack.currentState(), aEventType, aEventName, aStatus, aClassInstanceName, aStepMethodName, aStackTrace, aPrimaryPage,
          aConsiderPassedPrimaryPage, aParameterPage, aOptionalProperties, aRuleInUse, mSettings);
      if ((aStepNumber != null) && (aStepNumber.length() > 0))
        event.setStepNumber(aStepNumber);

      event.setSessionState(currentState);
      event.setWatchChanges(watchChanges);

      eventQueue.putEvent(event);

      if (currentState.isSuspended())
        suspendedProcessing(aExecutable);
    }

  } // logTraceEvent
  
  

  // javadoc inherited
  @Override
  public void logTraceEvent(TraceEventBase event)
  {
	  // A ready-made event is queued without any traceability check, state or watch handling.
	  eventQueue.putEvent(event);
  } // logTraceEvent
  
  // javadoc inherited
  @Override
  public void traceAsyncEnd(String aEventType, String aEventName){
	    // The event carries only its type and name, with no state, activity number or traceability
	    // check, so it is queued even when tracing is off.
	    final TraceEvent event = new TraceEvent();
	    event.setEventType(aEventType);
	    event.setEventName(aEventName);
	    eventQueue.putEvent(event);
  } // traceAsyncEnd

  // javadoc inherited
  @Override
  public void traceActivityBegin(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse)
  {
    // The serial number never goes down here, only through reset, so each begin gets a new number:
    // three begins, nested or one after another, get 1, 2 and 3.
    activityStackDepth++;
    activityNumber++;

    // The new state is pushed even when it ends up disabled, so the pop in traceActivityEnd stays
    // balanced.
    final TracerSessionStateImpl currentState = new TracerSessionStateImpl(activityNumber);

    // When the parent is not waiting, the ruleset filter may disable the new state, or else a
    // pending initialWait suspends this first traced activity with a 60-second timeout and is used
    // up; when the parent is waiting, the child keeps waiting unless its key matches mRuleWatchKey
    // or is null.
    if (!stateStack.currentState().isWaitingForTrigger())
    {
      if (!mSettings.isRuleSetTraceable(aRuleInUse.getRuleSetName()))
        currentState.setDisabled();
      else if (initialWait)
      {
        initialWait = false;

        /**
         * Start suspended, resuming after at most 60 seconds.
         */
        currentState.setSuspendedWait(60000L);
      }

    } else if ((aRuleInUse.getInsKey() != null) && (!aRuleInUse.getInsKey().equals(mRuleWatchKey)))
      currentState.setWaitingForTrigger();

    stateStack.push(currentState);

    // Checked against the new state, so a disabled activity emits no begin event but its steps
    // still see that disabled state.
    if (isEventTraceable("Activity Begin", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Activity Begin", aLocalVars, aRuleInUse, mSettings);

      // Include PAL statistics if enabled.
      if (includePal)
        event.setPalPage(getPalStats(context));

      // Only activity begin events record the call stack at this point.
      event.setStackTrace();

      eventQueue.putEvent(event);

    } // endif event type

  } // traceActivityBegin

  // javadoc inherited
  @Override
  public void traceActivityEnd(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, TraceProfiler traceProfile)
  {
    // Reads the state of the activity being ended, before it is popped.
    final TracerSessionState currentState = stateStack.currentState();

    if (isEventTraceable("Activity End", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Activity End", aLocalVars, aRuleInUse, mSettings);
      // Elapsed time is the profiler's most recent measurement for this activity.
      event.setElapsed(traceProfile.getElapsedLast());

      // Include PAL statistics if enabled.
      if (includePal)
        event.setPalPage(getPalStats(context));

      eventQueue.putEvent(event);
    }

    // The pop happens whether or not the event was traced, matching the unconditional push in
    // traceActivityBegin.
    stateStack.pop();
    activityStackDepth--;

  } // traceActivityEnd
  
  
  // javadoc inherited
  @Override
  public void traceAutomationInputs(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, TraceProfiler traceProfile) {
	  // Inputs read the rule's pyAutomationInputs list and fill a page named "AutomationInputs"
	  // from the context's current parameter page.
	  traceAutomation(context, aLocalVars, aRuleInUse, traceProfile, null, true);  
  }
  
  // javadoc inherited
  @Override
  public void traceAutomationOutputs(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, TraceProfiler traceProfile) {
	  // A null parameter page makes traceAutomation fall back to the context's own parameter page.
	  traceAutomationOutputs(context, aLocalVars, aRuleInUse, traceProfile, null);
  }
  
  // javadoc inherited
  @Override
  public void traceAutomationOutputs(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, TraceProfiler traceProfile, ParameterPage paramPage) {
	  traceAutomation(context, aLocalVars, aRuleInUse, traceProfile, paramPage, false);
  }

  /**
   * Trace the automation inputs or outputs as a page built from the parameter page.
   */
  private void traceAutomation(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, TraceProfiler traceProfile, ParameterPage paramPage, boolean traceInputs) {
	  // Inputs and outputs share one event type, "Automation"; only the page name and the rule
	  // property read differ.
	  final TracerSessionState currentState = stateStack.currentState();
	  String pageName = (traceInputs) ? "AutomationInputs" :  "AutomationResults";
	  if (isEventTraceable("Automation", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
	  {
		  TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Automation", aLocalVars, aRuleInUse, mSettings);
		  // The page is created for every traced call, so with no rule info the event carries an
		  // empty page.
		  ClipboardPage test = context.createPage(null, pageName);
		  ClipboardPage autoOut = null;
		  String propToGet = (traceInputs) ? "pyAutomationInputs" : "pyAutomationOutputs";
		  try {
			  
			  if (aRuleInUse != null) {
			     // The rule instance is opened from the database by its key on each call, and its
			     // list of automation parameter definitions is read.
			     ClipboardProperty autoOutputs = context.getDatabase().open(aRuleInUse.getInsKey(), true).getProperty(propToGet);
			     Iterator<ClipboardProperty> itr = autoOutputs.iterator();
			     // A page passed in by the caller wins over the context's current parameter page.
			     ParameterPage currentParamPage = paramPage != null ? paramPage :  context.getParameterPage();
			     while(itr.hasNext()) {
			        autoOut = itr.next().getPageValue();
			        String paramType = autoOut.getString("pyAutomationParamType");
			        // Dispatch by pyAutomationParamType: "Page" and "StepPage" copy the clipboard
			        // page named by the parameter, "Page List" copies the list property's parent
			        // page, and every other type is stored as a string.
			        if (paramType.equals("Page") || paramType.equals("StepPage") ) {
			            // For page types the parameter's value is a page name, which is looked up
			            // together with the declared page class.
			            String paramPageName = currentParamPage.getString(autoOut.getString("pyParameterName"));
			            String pageClass = autoOut.getString("pyPageClass");
			            test.putPage(autoOut.getString("pyParameterName"), context.findPage(paramPageName, pageClass));
			        }
			        else if (paramType.equals("Page List")) {
			            String listName = autoOut.getString("pyParameterName");
			            ClipboardProperty paramPageList = currentParamPage.getPageList(listName);
			            if (paramPageList != null) {
			            	// The list's parent page is stored under the list name; a missing list
			            	// adds nothing.
			            	test.putPage(listName, paramPageList.getParentPage());
			            }
			        }
			        else {
			            Object paramVal = currentParamPage.getParameterValue(autoOut.getString("pyParameterName"));
			            // A value is stored as its toString text, for example Integer 5 becomes
			            // "5", and a missing value becomes an empty string.
			            String paramValString = (paramVal != null) ? paramVal.toString(): "";
			            test.putString(autoOut.getString("pyParameterName"), paramValString);
			        }
			     }
			  }
		  }
		  catch (DatabaseException e) {
			  e.printStackTrace();
		  }
		  // After a database failure the page may be partly filled or empty, and the event is
		  // still queued with it.
		  event.setPrimaryPageData(test);
		  
		  event.setElapsed(traceProfile.getElapsedLast());
		  // Include PAL statistics if enabled.
		  if (includePal)
			  event.setPalPage(getPalStats(context));
		  eventQueue.putEvent(event);
	  }
  } 
  

  // javadoc inherited
  @Override
  public void traceActivityStepBegin(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, String step, String stepMethod)
  {
    // At step begin a watch change takes precedence: breakpoints are checked only when no watch
    // changed.
    final TracerSessionStateImpl currentState = stateStack.currentState();

    if (isEventTraceable("Step Begin", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final Vector watchChanges = watchRack.checkStateChanges(context);
      if (watchChanges.size() > 0)
        currentState.setSuspendedWatch();
      else
      {
        String remainder = null;
        String className = null;
        String activityName = null;
        
        // The instance key is split on spaces as type, class, activity and more; "T Cls Act x"
        // gives class "Cls" and activity "Act", while "T Cls Act" gives activity null because no
        // space follows "Act".
        int pos = aRuleInUse.getInsKey().indexOf(' ');
        
        // remove the rule type prefix
        if (pos != -1)
          remainder = aRuleInUse.getInsKey().substring(pos + 1);
  
        pos = remainder.indexOf(' ');
        // get class name
        if (pos != -1)
        {
          className = remainder.substring(0, pos);
  
          remainder = remainder.substring(pos + 1);
          if(remainder != null)
          {
            pos = remainder.indexOf(' ');
            // get act name
            if (pos != -1)
            {
              activityName = remainder.substring(0, pos);
            }
          }
        }
  
        // Breakpoints are matched on class, activity and step; a null class or activity name is
        // passed to the rack as is.
        if (breakPointRack.isBreakPoint(className, activityName, step))
          currentState.setSuspendedBreak();
      }

      // The event is built after any suspension is set, so it reports the suspended state to the
      // client.
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Step Begin", aLocalVars, aRuleInUse, mSettings);
      event.setStepMethod(stepMethod);
      event.setStepNumber(step);
      event.setSessionState(currentState);
      event.setWatchChanges(watchChanges);

      eventQueue.putEvent(event);

      // Blocks the traced thread until resumed, after the client has received this step's event.
      if (currentState.isSuspended())
        suspendedProcessing(context);

    } // endif event type

  } // traceActivityStepBegin

  // javadoc inherited
  @Override
  public void traceActivityStepEnd(IExecutable context, StringMap aLocalVars, ActivityTraceInfo aRuleInUse, String step, String stepMethod, TraceProfiler traceProfile, boolean attemptedStep)
  {
    final TracerSessionStateImpl currentState = stateStack.currentState();

    if (isEventTraceable("Step End", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      // The step status is read once and used both for the break checks and for the event.
      final ProcessingStatus status = context.getStepStatus();

      final Vector watchChanges = watchRack.checkStateChanges(context);
      // Order of checks: a watch change first, then a failure break on severity 30, then a warning
      // break on severity 20; with both break flags on, severity 20 still reaches the warning
      // check and suspends.
      if (watchChanges.size() > 0)
        currentState.setSuspendedWatch();
      else if (mSettings.isStatusFailBreak() && status.getLatestSeverity() == 30)
      {
        // Severity 30 is treated as a failure and 20 as a warning.
        currentState.setSuspendedBreak();
      } else if (mSettings.isStatusWarnBreak())
        if (status.getLatestSeverity() == 20)
          currentState.setSuspendedBreak();

      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Step End", aLocalVars, aRuleInUse, mSettings);
      event.setElapsed(traceProfile.getElapsedLast());
      event.setStepMethod(stepMethod);
      event.setStepNumber(step);
      event.setSessionState(currentState);
      event.setWatchChanges(watchChanges);

      // An unattempted step whose status severity is -1 reports mSkippedStepReason, such as
      // "SKIPPED" or a reason set by traceActivityStepSkip; every other case reports the real
      // status.
      if (!attemptedStep && status.getLatestSeverity() == -1)
        event.setStepStatusTextInfo(mSkippedStepReason, "This step was skipped.");
      else
        event.setStepStatus(status);

      // Include PAL statistics if enabled.
      if (includePal)
        event.setPalPage(getPalStats(context));

      eventQueue.putEvent(event);

      if (currentState.isSuspended())
        suspendedProcessing(context);

    } // endif event type

    // Reset even when the event was not traced, so a reason never carries over to a later step.
    mSkippedStepReason = sDefaultSkippedStepReason;

  } // traceActivityStepEnd

  // javadoc inherited
  @Override
  public void traceActivityStepSkip(String aReason)
  {
    // The reason is consumed and cleared by the next traceActivityStepEnd call.
    mSkippedStepReason = aReason;

  } // traceActivityStepSkip

  // javadoc inherited
  @Override
  public void traceActivityWhenBegin(IExecutable context, RuleTraceInfo aRuleInUse)
  {
    // When events use the enclosing activity's state and push nothing, so no matching pop is
    // needed.
    final TracerSessionState currentState = stateStack.currentState();

    if (isEventTraceable("When Begin", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "When Begin", null, aRuleInUse, mSettings);
      event.setStepMethod("When Rule Evaluation");

      eventQueue.putEvent(event);

    } // endif event type

  } // traceActivityWhenBegin

  // javadoc inherited
  @Override
  public void traceActivityWhenEnd(IExecutable context, RuleTraceInfo aRuleInUse, boolean status, TraceProfiler traceProfile)
  {
    final TracerSessionState currentState = stateStack.currentState();

    if (isEventTraceable("When End", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "When End", null, aRuleInUse, mSettings);
      // Elapsed time and the boolean outcome are both added to the end event.
      event.setElapsed(traceProfile.getElapsedLast());
      event.setWhenStatus(status);
      event.setStepMethod("When Rule Evaluation");

      eventQueue.putEvent(event);

    } // endif event type

  } // traceActivityWhenEnd

  // javadoc inherited
  @Override
  public void traceActivityWhenExpressionBegin(IExecutable context, RuleTraceInfo aRuleInUse, String aExpression)
  {
    final TracerSessionState currentState = stateStack.currentState();

    if (isEventTraceable("When Begin", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "When Begin", null, aRuleInUse, mSettings);
      // The expression is XML-unescaped for display, for example "&lt;" becomes "<".
      event.setStepMethod(StringEscapeUtils.unescapeXml(aExpression));

      eventQueue.putEvent(event);

    } // endif event type

  } // traceActivityWhenExpressionBegin

  // javadoc inherited
  @Override
  public void traceActivityWhenExpressionEnd(IExecutable context, RuleTraceInfo aRuleInUse, String aExpression, boolean status, TraceProfiler traceProfile)
  {
    final TracerSessionState currentState = stateStack.currentState();

    if (isEventTraceable("When End", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "When End", null, aRuleInUse, mSettings);
      event.setElapsed(traceProfile.getElapsedLast());
      event.setWhenStatus(status);
      event.setStepMethod(StringEscapeUtils.unescapeXml(aExpression));

      eventQueue.putEvent(event);

    } // endif event type

  } // traceActivityWhenExpressionEnd

  // javadoc inherited
  @Override
  public void traceModelBegin(IExecutable context, RuleTraceInfo aRuleInUse)
  {
    // Data transforms get activity number -1 instead of a new serial and leave activityStackDepth
    // unchanged; the enable, initial-wait and trigger rules match traceActivityBegin.
    final TracerSessionStateImpl currentState = new TracerSessionStateImpl(-1);

    if (!stateStack.currentState().isWaitingForTrigger())
    {
      if (!mSettings.isRuleSetTraceable(aRuleInUse.getRuleSetName()))
        currentState.setDisabled();
      else if (initialWait)
      {
        initialWait = false;

        /**
         * Start suspended, resuming after at most 60 seconds.
         */
        currentState.setSuspendedWait(60000L);
      }

    } else if ((aRuleInUse.getInsKey() != null) && (!aRuleInUse.getInsKey().equals(mRuleWatchKey)))
      currentState.setWaitingForTrigger();

    stateStack.push(currentState);

    if (isEventTraceable("Data Transform Begin", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      // Transform events use the DataTransformTraceEvent type.
      final TraceEvent event = new DataTransformTraceEvent(context, currentState.getActivityNumber(), "Data Transform Begin", null, aRuleInUse, mSettings);
      eventQueue.putEvent(event);

    } // endif event type

  } // traceModelBegin

  // javadoc inherited
  @Override
  public void traceModelEnd(IExecutable context, RuleTraceInfo aRuleInUse, TraceProfiler traceProfile, Throwable exception)
  {
    final TracerSessionState currentState = stateStack.currentState();

    if (isEventTraceable("Data Transform End", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new DataTransformTraceEvent(context, currentState.getActivityNumber(), "Data Transform End", null, aRuleInUse, mSettings);
      event.setElapsed(traceProfile.getElapsedLast());

      if (exception != null)
      {
        // The status label is XML-encoded, and the message text is whatever the throwable reports,
        // possibly null.
        event.setStepStatusTextInfo(XMLUtils.encodeString("Exception"), exception.getMessage());
        event.setException(exception);
      }

      eventQueue.putEvent(event);

    } // endif event type

    // The pop is unconditional, matching the push in traceModelBegin.
    stateStack.pop();

  } // traceModelEnd

  // javadoc inherited
  @Override
  public void traceModelActionBegin(IExecutable context, RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, ClipboardObject aActionSource, ClipboardObject aActionTarget,
      Map aOptionalProperties)
  {
    final TracerSessionState currentState = stateStack.currentState();

    // Action events use the enclosing transform's state and push nothing.
    if (isEventTraceable("Action Begin", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      final TraceEvent event = new DataTransformTraceEvent(context, currentState.getActivityNumber(), "Action Begin", null, aRuleInUse, mSettings);
      event.setStepMethod(aActionName);
      event.setStepNumber(aActionNumber);

      if (aActionSource != null)
        event.setActionSourceData(aActionSource);

      if (aActionTarget != null)
        event.setActionTargetData(aActionTarget);

      // Only an action named exactly "Sort", case-sensitive, passes "Sort Criterion" as the second
      // argument; every other action passes null.
      event.setOptionalProperties(aOptionalProperties, "Sort".equals(aActionName) ? "Sort Criterion" : null);

      eventQueue.putEvent(event);

    } // endif event type

  } // traceModelActionBegin

  // javadoc inherited
  @Override
  public void traceModelActionEnd(IExecutable context, RuleTraceInfo aRuleInUse, TraceProfiler traceProfile, String aActionNumber, String aActionName, ClipboardObject aActionSource,
      ClipboardObject aActionTarget, Map aOptionalProperties, Throwable aException)
  {
    final TracerSessionStateImpl currentState = stateStack.currentState();

    if (isEventTraceable("Action End", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      // Action end checks watches only; unlike step end, it has no breakpoint or severity checks.
      final Vector watchChanges = watchRack.checkStateChanges(context);
      if (watchChanges.size() > 0)
        currentState.setSuspendedWatch();

      final TraceEvent event = new DataTransformTraceEvent(context, currentState.getActivityNumber(), "Action End", null, aRuleInUse, mSettings);
      event.setElapsed(traceProfile.getElapsedLast());
      event.setStepMethod(aActionName);
      event.setStepNumber(aActionNumber);
      event.setWatchChanges(watchChanges);
      event.setSessionState(currentState);

      if (aException != null)
      {
        event.setStepStatusTextInfo(XMLUtils.encodeString("Exception"), aException.getMessage());
        event.setException(aException);
      }

      if (aActionSource != null)
        event.setActionSourceData(aActionSource);

      if (aActionTarget != null)
        event.setActionTargetData(aActionTarget);

      // Include PAL statistics if enabled.
      if (includePal)
        event.setPalPage(getPalStats(context));

      event.setOptionalProperties(aOptionalProperties, "Sort".equals(aActionName) ? "Sort Criterion" : null);

      eventQueue.putEvent(event);

      // This tests isSuspendedWatch rather than isSuspended, so only a watch-driven suspension
      // makes the thread wait here.
      if (currentState.isSuspendedWatch())
        suspendedProcessing(context);

    } // endif event type

  } // traceModelActionEnd

  // javadoc inherited
  @Override
  public void traceException(IExecutable context, StringMap aLocalVars, Throwable exception, ActivityTraceInfo aRuleInUse, String step)
  {
    final TracerSessionStateImpl currentState = stateStack.currentState();

    if (isEventTraceable("Exception", currentState, (aRuleInUse != null) ? aRuleInUse.getRuleSetName() : null))
    {
      // With exception breaks on, every traced exception suspends the current state.
      if (mSettings.isExceptionBreak())
        currentState.setSuspendedBreak();

      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Exception", aLocalVars, aRuleInUse, mSettings);
      event.setStepNumber(step);
      event.setSessionState(currentState);
      event.setException(exception);

      eventQueue.putEvent(event);

      // isSuspended reads the top of the stack, which is currentState here since nothing was
      // pushed.
      if (isSuspended())
        suspendedProcessing(context);

    } // endif event type

  } // traceException

  // javadoc inherited
  @Override
  public void traceAccessDenied(IExecutable context, ClipboardPage aAccessDumpPage, String aClassName, String aAccessDesc)
  {
    final TracerSessionState currentState = stateStack.currentState();

    // A null ruleset is passed, so the ruleset filter alone does not decide this event.
    if (isEventTraceable("Access Denied", currentState, null))
    {
      // Capture the trace event
      final TraceEvent event = new TraceEvent(context, currentState.getActivityNumber(), "Access Denied", aClassName, mSettings);
      event.setAccessDumpPage(aAccessDumpPage);
      event.setAccessDesc(aAccessDesc);

      // Send back the event to the client
      eventQueue.putEvent(event);

    } // endif event type

  } // traceAccessDenied

  // javadoc inherited
  @Override
  public void traceDataPageBegin(String aInsKey, RuleSet aRuleset)
  {
    // Data pages push a state with activity number -1 under the same enable, initial-wait and
    // trigger rules, but they emit no event of their own.
    final TracerSessionStateImpl currentState = new TracerSessionStateImpl(-1);

    if (!stateStack.currentState().isWaitingForTrigger())
    {
      if (!mSettings.isRuleSetTraceable(aRuleset.getName()))
        currentState.setDisabled();
      else if (initialWait)
      {
        initialWait = false;

        /**
         * Start suspended, resuming after at most 60 seconds.
         */
        currentState.setSuspendedWait(60000L);
      }

    } else if ((aInsKey != null) && (!aInsKey.equals(mRuleWatchKey)))
      currentState.setWaitingForTrigger();

    stateStack.push(currentState);

  } // traceDataPageBegin

  // javadoc inherited
  @Override
  public void traceDataPageEnd()
  {
    // Must pair with traceDataPageBegin; an unmatched call pops a state that belongs to the
    // enclosing activity or transform.
    stateStack.pop();

  } // traceDataPageEnd

  // javadoc inherited
  @Override
  public void reset()
  {
    // The stack renumbers its states and returns the value that becomes the counter for the next
    // activity begin; the queued events are then discarded by resetting the queue.
    activityNumber = stateStack.resetActivityNumbers();

    eventQueue.resetQueue();

  } // reset

  /**
   * Do suspended processing.
   */
  private void suspendedProcessing(IExecutable context)
  {
    // Runs on the traced thread and loops until this captured state is no longer suspended;
    // commands are handled one at a time in arrival order.
    final TracerSessionState currentState = stateStack.currentState();

    while (currentState.isSuspended())
    {
      final TraceCommand command = commandQueue.pollCommand();
      // A null command means none is pending; onIdle then clears a timed wait once it has expired,
      // otherwise the loop polls again.
      if (command == null)
        onIdle(currentState);
      else if (command.getCommand() == 1)
      {
        // throw a Java breakpoint exception and resume
        JavaBreakpointException.invoke();

        // Code 1 resumes: it calls the breakpoint hook first, then clears the suspension, which
        // ends the loop; command codes other than 1, 2 and 3 are taken off the queue and ignored.
        currentState.clearSuspended();

      } else if (command.getCommand() == 2)
      {
        // set a property value
        final String pageName = command.getParm1();
        final String propertyName = command.getParm2();
        final String propertyValue = command.getParm3();

        // The names "parameter" or "param", in any case, target the stack frame's parameter page,
        // and the value is always stored as a string.
        if (pageName.equalsIgnoreCase("parameter") || pageName.equalsIgnoreCase("param"))
        {
          final StringMap parameterPage = context.getStackFrame().getParameterPage();
          if (oLog.isDebugEnabled())
          {
            final String priorValue = parameterPage.getString(propertyName);
            oLog.debug("setting property [" + pageName + "." + propertyName + "] to [" + propertyValue + "] from [" + priorValue + "]");

          }

          parameterPage.putString(propertyName, propertyValue);

        } else
        {
          // Any other name is looked up as a clipboard page; a missing page or property is only
          // logged and changes nothing.
          final ClipboardPage page = context.findPage(pageName);
          if (page != null)
          {
            final ClipboardProperty property = page.getProperty(propertyName);
            if (property != null)
            {
              if (oLog.isDebugEnabled())
              {
                final String priorValue = property.getStringValue();
                oLog.debug("setting property [" + pageName + "." + propertyName + "] to [" + propertyValue + "] from [" + priorValue + "]");
              }

              // Only an existing property is updated; this branch never creates one.
              property.setValue(propertyValue);
            } else
            {
              if (oLog.isInfoEnabled())
                oLog.info(propertyName + " not found on page " + pageName + " during a property set command.");
            }
          } else
          {
            if (oLog.isInfoEnabled())
              oLog.info(pageName + " page not found during a property set command.");
          }

        }
      } else if (command.getCommand() == 3)
      {
        // fetch a page and reply with its XML
        final String pageName = command.getParm1();

        final ClipboardPage page = context.findPage(pageName);

        // Each page-fetch command gets exactly one reply on its own reply queue, and fetching does
        // not resume execution.
        final TracerCommandQueue replyToQueue = command.getReplyToQueue();
        if (page != null)
        {
          final TraceCommand response = new TraceCommand(3);
          final StringBuffer buffer = new StringBuffer(512);
          // The page XML is wrapped in an element named after the page, and the settings decide
          // whether Java pages are expanded.
          XMLUtils.simpleEmbedElements(buffer, pageName, TraceEventBaseImpl.getPageXML((ClipboardObject) page, mSettings.isExpandJavaPage()));

          response.setParm1(buffer.toString());
          replyToQueue.putCommand(response);
        } else
        {
          final TraceCommand response = new TraceCommand(3);
          // An unknown page still gets an empty pagedata reply, so the requester is always
          // answered.
          response.setParm1("<pagedata></pagedata>");
          replyToQueue.putCommand(response);
        }
      }
    }

  } // suspendedProcessing

  /**
   * Do suspended processing on idle during suspended state.
   */
  private void onIdle(TracerSessionState currentState)
  {
    // Only a timed wait can expire; a break or watch suspension stays in place until a resume
    // command.
    if (currentState.isSuspended())
      if (currentState.isWaitExpired())
        currentState.clearSuspended();

  } // onIdle

  // ////////////////////////////////////////////////////////////////
  // private member functions
  // ////////////////////////////////////////////////////////////////

  /**
   * Check whether tracing is enabled. This is true if the client is connected
   * or the background trace option is set.
   * 
   * @return True if tracing is enabled, otherwise false.
   */
  private boolean isTracingEnabled()
  {
    // Tracing runs while a client is connected or background watching is on; with neither, every
    // isEventTraceable check fails.
    if (!clientConnected && !backgroundWatch)
      return (false);

    return (true);

  } // isTracingEnabled

  private ClipboardPage getPalStats(IExecutable ex)
  {
    // The PAL is taken from the first executable that needs statistics and cached for the rest of
    // the session.
    if (pal == null)
      pal = ex.getPAL();

    return (pal.getStats());

  } // getPalStats

  /**
   * Get event, serialize event data, and write to disk if option is set.
   */
  @Override
  public String getEventMessage()
  {
    // Returns null when no event is queued; otherwise the event is removed and turned into text by
    // writeEvent.
    final TraceEventBase event = eventQueue.getEvent();

    if (event == null)
      return (null);

    final String eventMessage = writeEvent(event);

    return (eventMessage);

  } // getEventMessage
  
  /**
   * Get trace event object.
   */
  @Override
  public TraceEventBase getEvent()
  {
    // Returns the event object, but still writes its text to the serialization file, so either way
    // of draining keeps the file in step with the queue.
    TraceEventBase event = eventQueue.getEvent();

    if (event != null)
    	writeEvent(event);

    return event;
  }
  
  private String writeEvent(TraceEventBase event){
	  
	    String eventMessage = null;
	    // Header queues use the event's header form and all others use the full message, and the
	    // file receives the same form.
	    if(eventQueue instanceof HeaderEventQueue)
	      eventMessage = event.getTraceHeader();
	    else
	      eventMessage = event.getTraceMessage();
	    
	    if (eventWriter != null && eventMessage != null)
	      try
	      {
	        
	        eventWriter.write(eventMessage);
	        // Each event is flushed at once, so its text reaches the file even if closeEventWriter
	        // is never called.
	        eventWriter.flush();
	      } catch (IOException ioe)
	      {
	        oLog.warn("unable to write trace event to file", ioe);
	      }

	    return eventMessage;
	  }

  /**
   * Return the current depth of the event queue.
   */
  @Override
  public int getEventQueueDepth()
  {
    // Reports how many events are waiting, as counted by the queue.
    return (eventQueue.getDepth());

  } // getEventQueueDepth

  /**
   * Return the approximate size of the event queue.
   */
  @Override
  public long getApproximateEventQueueSize()
  {
    return (eventQueue.getApproximateSize());

  } // getApproximateEventQueueSize

  /**
   * Return queue disabled flag.
   */
  @Override
  public boolean isDisableEngineEvents()
  {
    return eventQueue.isDisabled();

  } // isDisableEngineEvents

  /**
   * Set the disable engine events flag.
   */
  @Override
  public void disableEngineEvents()
  {
    // Marks the queue as disabled; what that does to later putEvent calls is decided by the queue.
    eventQueue.disable();

  } // disableEngineEvents

  /**
   * Return true if the event queue is empty.
   */
  @Override
  public boolean isEventQueueEmpty()
  {
    return (eventQueue.isEmpty());

  } // isEventQueueEmpty

  /**
   * Close the event queue.
   */
  @Override
  public void closeQueue()
  {
    // Closes the queue itself; the serialization file is closed separately by closeEventWriter.
    eventQueue.close();

  } // closeQueue

  /**
   * Get the trace queue type.
   */
  @Override
  public String getQueueType()
  {
    return (eventQueue.getType());

  } // getQueueType

  /**
   * Set the instance key of the rule to watch for. Set the current session
   * state to WaitingForTrigger.
   * 
   * @param pzInsKey The instance key of the rule.
   */
  @Override
  public void setRuleWatch(String pzInsKey)
  {
    // Only the innermost state is marked waiting; activities and transforms begun after this
    // inherit the waiting state until one whose key matches starts.
    stateStack.currentState().setWaitingForTrigger();

    // Begin calls compare each new rule's instance key with this key to decide whether the child
    // state keeps waiting.
    mRuleWatchKey = pzInsKey;

  } // setRuleWatch

  /**
   * Get the instance key of the rule to watch for.
   * 
   * @return The instance key of the rule.
   */
  @Override
  public String getInsKey()
  {
    return (mRuleWatchKey);

  } // getInsKey

  /**
   * Check the incoming instance key with the internal instance key of activity
   * or model for which trace has to be started and if match is found, then
   * enable those instances.
   */
  @Override
  public void enableIfWatching(String aPzInsKey)
  {
    // All four conditions must hold; a match clears only the disabled flag of the innermost state
    // and leaves its waiting flag as it is.
    if (mRuleWatchKey != null)
      if (aPzInsKey != null)
        if (stateStack.currentState().isWaitingForTrigger())
          if (aPzInsKey.equals(mRuleWatchKey))
            stateStack.currentState().clearDisabled();

  } // enableIfWatching

  @Override
  public String getSourceRequestorId()
  {
    return sourceRequestorId;
  }

  @Override
  public long getLastQueueRead()
  {
    // Timestamp of the queue's most recent read, as tracked by the queue.
    return this.eventQueue.getLastRead();
  }

  public boolean isLocalVariableCollectionEnabled() {
	// Returns the constant false, whatever the settings hold.
	return false;
  }
  
  // ////////////////////////////////////////////////////////////////
  // Command queue members
  // ////////////////////////////////////////////////////////////////

  @Override
  public TracerCommandQueue getCommandQueue()
  {
    return (commandQueue);

  } // getCommandQueue

  // ////////////////////////////////////////////////////////////////
  // BreakPointRack members
  // ////////////////////////////////////////////////////////////////

  @Override
  public void addBreakPoint(TraceBreakPoint aBreakPoint)
  {
    // Breakpoints added here are matched at step begin by class, activity and step.
    breakPointRack.addBreakPoint(aBreakPoint);
  }

  @Override
  public void removeBreakPoint(String aBreakKey)
  {
    // Removal is by breakpoint key, as the rack defines it.
    breakPointRack.removeBreakPoint(aBreakKey);
  }

  // ////////////////////////////////////////////////////////////////
  // WatchRack members
  // ////////////////////////////////////////////////////////////////

  @Override
  public void addWatch(TraceWatch aTraceWatch)
  {
    // Watches added here are compared on each step begin, step end, action end and general
    // logTraceEvent call.
    watchRack.addWatch(aTraceWatch);
  }

  @Override
  public TraceWatch removeWatch(String aTraceWatchKey)
  {
    // Returns whatever watch the rack removes for this key.
    return watchRack.removeWatch(aTraceWatchKey);
  }
  
  @Override
  public String watchKeys()
  {
    // The key list is formatted by the rack.
    return watchRack.watchKeys();
  }

  @Override
  public int getSessionCount()
  {
	  // Returns the constant -1 for every session of this type.
	  return -1;
  }
}
