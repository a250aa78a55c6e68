/*
 * Describes one tracer session, which follows a target requestor for a source requestor and
 * operator and checks events against its TracerSettings. The trace methods come in begin and end
 * pairs for activities, steps, when conditions and expressions, models, model actions and data
 * pages. The end methods take a TraceProfiler, and some also take a result or an error. A queue of
 * events is exposed through getEvent and getEventMessage, with depth, approximate size, emptiness
 * and last-read time available for monitoring, and closeQueue and closeEventWriter for shutdown.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.Map;

public abstract interface TracerSession
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerSession.java 116446 2014-12-12 06:36:46Z DevUserC $");
  /**
   * Interface constant, implicitly public, static and final, shared by every implementation and
   * caller.
   */
  public static final String TAG_BG_CLIENT_REQID = "pzDebugBGConnection";
  public abstract void closeEventWriter();
  public abstract boolean isClientConnected();
  public abstract void setClientConnected(boolean isConnected);
  public abstract String getTargetRequestorId();
  public abstract TracerSettings getSettings();
  public abstract void setSettings(TracerSettings settings);
  public abstract void updateSettings(Map props);
  public abstract boolean isSuspended();
  public abstract boolean isEventTraceable(String eventType, String ruleset);
  /**
   * The second form adds a TracerSessionState, so a caller that holds the session state can pass
   * it along with the event type and ruleset.
   */
  public abstract boolean isEventTraceable(String eventType, TracerSessionState state, String ruleset);
  /**
   * Alert events carry two long timings, the time since start and elapsed ticks, plus an int
   * status and input and output strings.
   */
  public abstract void logAlertTraceEvent(String alertType, String alertDesc, String ruleset, long timeSinceStart, long elapsedTicks, int status, String nvpInputs, String nvpOutputs);
  /**
   * The four overloads come in two pairs. The first pair takes a return state, page names and an
   * error message; the second takes an event name, step number, status and RuleTraceInfo. In each
   * pair, the longer form adds a boolean (copyForWizard or considerPassedPrimaryPage) after the
   * page snapshot.
   */
  public abstract void logTraceEvent(IExecutable requestor, String eventType, String returnState, String rulesetName, String interactionClass, String pageName, String page2, String errorMessage, boolean subEvent, ClipboardPage pageSnapshot, StringMap parameterMap, StringMap contextMap);
  public abstract void logTraceEvent(IExecutable requestor, String eventType, String returnState, String rulesetName, String interactionClass, String pageName, String page2, String errorMessage, boolean subEvent, ClipboardPage pageSnapshot, boolean copyForWizard, StringMap parameterMap, StringMap contextMap);
  public abstract void logTraceEvent(IExecutable requestor, String eventType, String eventName, String stepNumber, String status, RuleTraceInfo ruleInfo, String classInstanceName, String stepMethodName, boolean stackTrace, ClipboardPage pageSnapshot, StringMap parameterMap, StringMap contextMap);
  public abstract void logTraceEvent(IExecutable executable, String eventType, String eventName, String stepNumber, String status, RuleTraceInfo ruleInfo, String classInstanceName, String stepMethodName, boolean stackTrace, ClipboardPage pageSnapshot, boolean considerPassedPrimaryPage, StringMap parameterMap, StringMap contextMap);
  /**
   * Takes an event that is already built, instead of the field-by-field arguments of the overloads
   * above.
   */
  public abstract void logTraceEvent(TraceEventBase event);
  public abstract void traceActivityBegin(IExecutable executable, StringMap parameterMap, ActivityTraceInfo ruleInfo);
  /**
   * Activity begin and end share the executable, parameter map and ActivityTraceInfo, and only the
   * end takes the TraceProfiler.
   */
  public abstract void traceActivityEnd(IExecutable executable, StringMap parameterMap, ActivityTraceInfo ruleInfo, TraceProfiler profiler);
  public abstract void traceAutomationInputs(IExecutable executable, StringMap parameterMap, ActivityTraceInfo ruleInfo, TraceProfiler profiler);
  /**
   * This deprecated form lacks the ParameterPage of output parameters that the next overload
   * takes.
   */
  @Deprecated
  public abstract void traceAutomationOutputs(IExecutable executable, StringMap parameterMap, ActivityTraceInfo ruleInfo, TraceProfiler profiler);
  public abstract void traceAutomationOutputs(IExecutable executable, StringMap parameterMap, ActivityTraceInfo ruleInfo, TraceProfiler profiler, ParameterPage outputParams);
  public abstract void traceActivityStepBegin(IExecutable requestor, StringMap parameterMap, ActivityTraceInfo ruleInfo, String resultName, String userIdentifier);
  /**
   * Step end adds the profiler and a stop flag to the arguments of step begin.
   * traceActivityStepSkip takes only the repeated step, as a String.
   */
  public abstract void traceActivityStepEnd(IExecutable requestor, StringMap parameterMap, ActivityTraceInfo ruleInfo, String resultName, String userIdentifier, TraceProfiler profiler, boolean stop);
  public abstract void traceActivityStepSkip(String repeatedStep);
  public abstract void traceActivityWhenBegin(IExecutable executable, RuleTraceInfo ruleInfo);
  /**
   * The end of a when passes its boolean outcome: the condition result here, and the expression
   * value in traceActivityWhenExpressionEnd.
   */
  public abstract void traceActivityWhenEnd(IExecutable executable, RuleTraceInfo ruleInfo, boolean result, TraceProfiler profiler);
  public abstract void traceActivityWhenExpressionBegin(IExecutable executable, RuleTraceInfo ruleInfo, String resultName);
  public abstract void traceActivityWhenExpressionEnd(IExecutable executable, RuleTraceInfo ruleInfo, String resultName, boolean value, TraceProfiler profiler);
  public abstract void traceModelBegin(IExecutable executable, RuleTraceInfo ruleInfo);
  /**
   * The model end and the model action end each take a Throwable, so a failure is reported with
   * the end event.
   */
  public abstract void traceModelEnd(IExecutable requestor, RuleTraceInfo ruleInfo, TraceProfiler profiler, Throwable error);
  /**
   * Model action begin and end both carry the source and target ClipboardObject and a raw Map of
   * parameters.
   */
  public abstract void traceModelActionBegin(IExecutable requestor, RuleTraceInfo ruleInfo, String errorMessage, String rulesetName, ClipboardObject source, ClipboardObject target, Map params);
  public abstract void traceModelActionEnd(IExecutable requestor, RuleTraceInfo ruleInfo, TraceProfiler profiler, String errorMessage, String rulesetName, ClipboardObject source, ClipboardObject target, Map params, Throwable error);
  public abstract void traceException(IExecutable executable, StringMap parameterMap, Throwable exception, ActivityTraceInfo activityInfo, String errorLocations);
  public abstract void traceAccessDenied(IExecutable executable, ClipboardPage page, String string, String ruleset);
  /**
   * Unlike the other begin methods, traceDataPageBegin takes no executable, and traceDataPageEnd
   * takes no arguments. An end can therefore be tied to its begin only by the order of the calls.
   */
  public abstract void traceDataPageBegin(String dataPageName, RuleSet ruleSet);
  public abstract void traceDataPageEnd();
  public abstract boolean isSessionInitialized();
  public abstract void reset();

  public abstract String getEventMessage();

  public abstract TraceEventBase getEvent();

  /**
   * Queue depth is an int, while the queue size is a long and approximate.
   * TracerSessionStatisticsBean exposes long totals with matching names.
   */
  public abstract int getEventQueueDepth();

  public abstract long getApproximateEventQueueSize();

  public abstract boolean isDisableEngineEvents();

  public abstract void disableEngineEvents();

  public abstract boolean isEventQueueEmpty();

  public abstract void closeQueue();

  public abstract String getQueueType();

  public abstract void setRuleWatch(String pzInsKey);

  public abstract String getInsKey();

  public abstract String getSourceRequestorId();

  public abstract long getLastQueueRead();

  public abstract void traceAsyncEnd(String targetRequestor, String status);

  public abstract void enableIfWatching(String requestorID);

  public abstract String getTargetOperatorId();

  public abstract String getSourceOperatorId();

  public abstract int getSessionCount();
}
