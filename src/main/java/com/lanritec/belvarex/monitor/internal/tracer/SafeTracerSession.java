/*
 * Wraps another multi-requestor tracer session and splits its methods into two groups. The trace
 * and log calls each run inside a try that catches RuntimeException and reports it through failed.
 * All remaining calls (settings, watches, breakpoints, queue access, identity) are forwarded
 * unguarded, so their exceptions still reach the caller. Checked exceptions and errors are caught
 * by neither group. The wrapped session is fixed at construction, and all state lives in it.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionState;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.monitor.external.tracer.events.TraceEventBase;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import java.util.Map;import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The tracer session that a background rule watch shares among the requestors running the watched
 * rule. Those requestors log and trace through it while they do their own work, so a failure of
 * the tracer in a trace or log call is logged and goes no further: tracing never breaks the traced
 * processing. Every other call passes straight to the wrapped session.
 */
class SafeTracerSession implements IMultiRequestorSessionTracer
{
  private static final String VERSION = ModuleVersion.register("$Id: SafeTracerSession.java $");
  private static final LogHelper oLog = new LogHelper(SafeTracerSession.class);

  /**
   * Every call ends at this session; the wrapper holds no state of its own, so two wrappers around
   * the same session behave the same.
   */
  private final IMultiRequestorSessionTracer mSession;

  SafeTracerSession(IMultiRequestorSessionTracer aSession)
  {
    mSession = aSession;
  }

  /**
   * Logs one failure at error level with the call name; the requestor id is read from the wrapped
   * session at logging time, so the message names whichever requestor that session targets then.
   */
  private void failed(String aCall, RuntimeException aException)
  {
    oLog.error("Tracer call " + aCall + " failed for requestor " + mSession.getTargetRequestorId(), aException);
  }

  /**
   * Passes through: the map is returned exactly as the wrapped session gives it.
   */
  @Override
  public Map<String, TracerSession> getAllAssociateRequestorsSessions() {
    return mSession.getAllAssociateRequestorsSessions();
  }

  /**
   * Commands reach the wrapped session unguarded, so a failure here reaches the caller, unlike the
   * trace calls below.
   */
  @Override
  public void putCommand(TraceCommand a0) {
    mSession.putCommand(a0);
  }

  /**
   * Associate sessions are registered on the wrapped session under the given key; the wrapper
   * keeps no copy.
   */
  @Override
  public void addAssociateRequestorSession(String a0, TracerSession a1) {
    mSession.addAssociateRequestorSession(a0, a1);
  }

  @Override
  public void setWatchRack(TracerWatchRack a0) {
    mSession.setWatchRack(a0);
  }

  /**
   * The breakpoint, watch and rack methods below all forward unchanged, and their failures
   * propagate to the caller.
   */
  @Override
  public void addBreakPoint(TraceBreakPoint a0) {
    mSession.addBreakPoint(a0);
  }

  @Override
  public void removeBreakPoint(String a0) {
    mSession.removeBreakPoint(a0);
  }

  @Override
  public void setBreakPointRack(TracerBreakPointRack a0) {
    mSession.setBreakPointRack(a0);
  }

  @Override
  public void addWatch(TraceWatch a0) {
    mSession.addWatch(a0);
  }

  @Override
  public TraceWatch removeWatch(String a0) {
    return mSession.removeWatch(a0);
  }

  @Override
  public String watchKeys() {
    return mSession.watchKeys();
  }

  @Override
  public TracerCommandQueue getCommandQueue() {
    return mSession.getCommandQueue();
  }

  /**
   * Closing the event writer is forwarded without a guard, so a failure while closing reaches
   * whoever closes the session.
   */
  @Override
  public void closeEventWriter() {
    mSession.closeEventWriter();
  }

  @Override
  public boolean isClientConnected() {
    return mSession.isClientConnected();
  }

  @Override
  public void setClientConnected(boolean a0) {
    mSession.setClientConnected(a0);
  }

  @Override
  public String getTargetRequestorId() {
    return mSession.getTargetRequestorId();
  }

  /**
   * Settings are read and written straight through; updateSettings passes its raw map on as given.
   */
  @Override
  public TracerSettings getSettings() {
    return mSession.getSettings();
  }

  @Override
  public void setSettings(TracerSettings a0) {
    mSession.setSettings(a0);
  }

  @Override
  public void updateSettings(Map a0) {
    mSession.updateSettings(a0);
  }

  @Override
  public boolean isSuspended() {
    return mSession.isSuspended();
  }

  /**
   * Both traceability checks forward without a guard: an exception from them reaches the caller,
   * since only the log and trace methods are wrapped.
   */
  @Override
  public boolean isEventTraceable(String a0, String a1) {
    return mSession.isEventTraceable(a0, a1);
  }

  @Override
  public boolean isEventTraceable(String a0, TracerSessionState a1, String a2) {
    return mSession.isEventTraceable(a0, a1, a2);
  }

  /**
   * First of the guarded calls: any RuntimeException from the wrapped session is logged under this
   * method name and the call returns normally, so the caller cannot tell a failed trace from a
   * successful one.
   */
  @Override
  public void logAlertTraceEvent(String a0, String a1, String a2, long a3, long a4, int a5, String a6, String a7) {
    try {
      mSession.logAlertTraceEvent(a0, a1, a2, a3, a4, a5, a6, a7);
    } catch (RuntimeException e) {
      failed("logAlertTraceEvent", e);
    }
  }

  /**
   * All the logTraceEvent overloads log under one name, so a failure message does not say which
   * overload failed; each passes its arguments through in the same order.
   */
  @Override
  public void logTraceEvent(IExecutable a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, boolean a8, ClipboardPage a9, StringMap a10, StringMap a11) {
    try {
      mSession.logTraceEvent(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
    } catch (RuntimeException e) {
      failed("logTraceEvent", e);
    }
  }

  @Override
  public void logTraceEvent(IExecutable a0, String a1, String a2, String a3, String a4, String a5, String a6, String a7, boolean a8, ClipboardPage a9, boolean a10, StringMap a11, StringMap a12) {
    try {
      mSession.logTraceEvent(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12);
    } catch (RuntimeException e) {
      failed("logTraceEvent", e);
    }
  }

  /**
   * The overloads that take RuleTraceInfo are guarded in the same way as the string-only ones.
   */
  @Override
  public void logTraceEvent(IExecutable a0, String a1, String a2, String a3, String a4, RuleTraceInfo a5, String a6, String a7, boolean a8, ClipboardPage a9, StringMap a10, StringMap a11) {
    try {
      mSession.logTraceEvent(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11);
    } catch (RuntimeException e) {
      failed("logTraceEvent", e);
    }
  }

  @Override
  public void logTraceEvent(IExecutable a0, String a1, String a2, String a3, String a4, RuleTraceInfo a5, String a6, String a7, boolean a8, ClipboardPage a9, boolean a10, StringMap a11, StringMap a12) {
    try {
      mSession.logTraceEvent(a0, a1, a2, a3, a4, a5, a6, a7, a8, a9, a10, a11, a12);
    } catch (RuntimeException e) {
      failed("logTraceEvent", e);
    }
  }

  /**
   * Logging a prebuilt event is guarded too; the event object is passed on as given.
   */
  @Override
  public void logTraceEvent(TraceEventBase a0) {
    try {
      mSession.logTraceEvent(a0);
    } catch (RuntimeException e) {
      failed("logTraceEvent", e);
    }
  }

  /**
   * The wrapper keeps no record pairing a begin call with its end call, so a swallowed failure in
   * one does not stop the other from being forwarded.
   */
  @Override
  public void traceActivityBegin(IExecutable a0, StringMap a1, ActivityTraceInfo a2) {
    try {
      mSession.traceActivityBegin(a0, a1, a2);
    } catch (RuntimeException e) {
      failed("traceActivityBegin", e);
    }
  }

  @Override
  public void traceActivityEnd(IExecutable a0, StringMap a1, ActivityTraceInfo a2, TraceProfiler a3) {
    try {
      mSession.traceActivityEnd(a0, a1, a2, a3);
    } catch (RuntimeException e) {
      failed("traceActivityEnd", e);
    }
  }

  /**
   * Automation inputs and outputs are traced through the same guard; both traceAutomationOutputs
   * overloads log under one name.
   */
  @Override
  public void traceAutomationInputs(IExecutable a0, StringMap a1, ActivityTraceInfo a2, TraceProfiler a3) {
    try {
      mSession.traceAutomationInputs(a0, a1, a2, a3);
    } catch (RuntimeException e) {
      failed("traceAutomationInputs", e);
    }
  }

  @Override
  public void traceAutomationOutputs(IExecutable a0, StringMap a1, ActivityTraceInfo a2, TraceProfiler a3) {
    try {
      mSession.traceAutomationOutputs(a0, a1, a2, a3);
    } catch (RuntimeException e) {
      failed("traceAutomationOutputs", e);
    }
  }

  @Override
  public void traceAutomationOutputs(IExecutable a0, StringMap a1, ActivityTraceInfo a2, TraceProfiler a3, ParameterPage a4) {
    try {
      mSession.traceAutomationOutputs(a0, a1, a2, a3, a4);
    } catch (RuntimeException e) {
      failed("traceAutomationOutputs", e);
    }
  }

  /**
   * Step begin, step end and step skip each run under their own guard and are logged by method
   * name.
   */
  @Override
  public void traceActivityStepBegin(IExecutable a0, StringMap a1, ActivityTraceInfo a2, String a3, String a4) {
    try {
      mSession.traceActivityStepBegin(a0, a1, a2, a3, a4);
    } catch (RuntimeException e) {
      failed("traceActivityStepBegin", e);
    }
  }

  @Override
  public void traceActivityStepEnd(IExecutable a0, StringMap a1, ActivityTraceInfo a2, String a3, String a4, TraceProfiler a5, boolean a6) {
    try {
      mSession.traceActivityStepEnd(a0, a1, a2, a3, a4, a5, a6);
    } catch (RuntimeException e) {
      failed("traceActivityStepEnd", e);
    }
  }

  @Override
  public void traceActivityStepSkip(String a0) {
    try {
      mSession.traceActivityStepSkip(a0);
    } catch (RuntimeException e) {
      failed("traceActivityStepSkip", e);
    }
  }

  /**
   * When-condition tracing, both for the whole condition and for each expression, is guarded like
   * the activity calls.
   */
  @Override
  public void traceActivityWhenBegin(IExecutable a0, RuleTraceInfo a1) {
    try {
      mSession.traceActivityWhenBegin(a0, a1);
    } catch (RuntimeException e) {
      failed("traceActivityWhenBegin", e);
    }
  }

  @Override
  public void traceActivityWhenEnd(IExecutable a0, RuleTraceInfo a1, boolean a2, TraceProfiler a3) {
    try {
      mSession.traceActivityWhenEnd(a0, a1, a2, a3);
    } catch (RuntimeException e) {
      failed("traceActivityWhenEnd", e);
    }
  }

  @Override
  public void traceActivityWhenExpressionBegin(IExecutable a0, RuleTraceInfo a1, String a2) {
    try {
      mSession.traceActivityWhenExpressionBegin(a0, a1, a2);
    } catch (RuntimeException e) {
      failed("traceActivityWhenExpressionBegin", e);
    }
  }

  @Override
  public void traceActivityWhenExpressionEnd(IExecutable a0, RuleTraceInfo a1, String a2, boolean a3, TraceProfiler a4) {
    try {
      mSession.traceActivityWhenExpressionEnd(a0, a1, a2, a3, a4);
    } catch (RuntimeException e) {
      failed("traceActivityWhenExpressionEnd", e);
    }
  }

  @Override
  public void traceModelBegin(IExecutable a0, RuleTraceInfo a1) {
    try {
      mSession.traceModelBegin(a0, a1);
    } catch (RuntimeException e) {
      failed("traceModelBegin", e);
    }
  }

  /**
   * traceModelEnd receives the model's own Throwable as an argument; that argument is forwarded,
   * and only an exception thrown by the wrapped call itself is caught.
   */
  @Override
  public void traceModelEnd(IExecutable a0, RuleTraceInfo a1, TraceProfiler a2, Throwable a3) {
    try {
      mSession.traceModelEnd(a0, a1, a2, a3);
    } catch (RuntimeException e) {
      failed("traceModelEnd", e);
    }
  }

  /**
   * Model action begin and end forward both clipboard objects and the map as given.
   */
  @Override
  public void traceModelActionBegin(IExecutable a0, RuleTraceInfo a1, String a2, String a3, ClipboardObject a4, ClipboardObject a5, Map a6) {
    try {
      mSession.traceModelActionBegin(a0, a1, a2, a3, a4, a5, a6);
    } catch (RuntimeException e) {
      failed("traceModelActionBegin", e);
    }
  }

  @Override
  public void traceModelActionEnd(IExecutable a0, RuleTraceInfo a1, TraceProfiler a2, String a3, String a4, ClipboardObject a5, ClipboardObject a6, Map a7, Throwable a8) {
    try {
      mSession.traceModelActionEnd(a0, a1, a2, a3, a4, a5, a6, a7, a8);
    } catch (RuntimeException e) {
      failed("traceModelActionEnd", e);
    }
  }

  /**
   * Tracing an exception is itself guarded: if the wrapped session throws while recording a2, the
   * new exception is logged, and a2 is not rethrown here.
   */
  @Override
  public void traceException(IExecutable a0, StringMap a1, Throwable a2, ActivityTraceInfo a3, String a4) {
    try {
      mSession.traceException(a0, a1, a2, a3, a4);
    } catch (RuntimeException e) {
      failed("traceException", e);
    }
  }

  /**
   * Access-denied tracing is guarded like the other trace calls.
   */
  @Override
  public void traceAccessDenied(IExecutable a0, ClipboardPage a1, String a2, String a3) {
    try {
      mSession.traceAccessDenied(a0, a1, a2, a3);
    } catch (RuntimeException e) {
      failed("traceAccessDenied", e);
    }
  }

  /**
   * Data page begin and end are guarded independently, so a failure in begin does not stop end
   * from being forwarded.
   */
  @Override
  public void traceDataPageBegin(String a0, RuleSet a1) {
    try {
      mSession.traceDataPageBegin(a0, a1);
    } catch (RuntimeException e) {
      failed("traceDataPageBegin", e);
    }
  }

  @Override
  public void traceDataPageEnd() {
    try {
      mSession.traceDataPageEnd();
    } catch (RuntimeException e) {
      failed("traceDataPageEnd", e);
    }
  }

  /**
   * From here on, session state and queue calls forward without a guard, except traceAsyncEnd
   * below.
   */
  @Override
  public boolean isSessionInitialized() {
    return mSession.isSessionInitialized();
  }

  @Override
  public void reset() {
    mSession.reset();
  }

  @Override
  public String getEventMessage() {
    return mSession.getEventMessage();
  }

  /**
   * Reading events and queue metrics passes straight through, so a queue failure reaches the
   * reader instead of being logged here.
   */
  @Override
  public TraceEventBase getEvent() {
    return mSession.getEvent();
  }

  @Override
  public int getEventQueueDepth() {
    return mSession.getEventQueueDepth();
  }

  @Override
  public long getApproximateEventQueueSize() {
    return mSession.getApproximateEventQueueSize();
  }

  @Override
  public boolean isDisableEngineEvents() {
    return mSession.isDisableEngineEvents();
  }

  @Override
  public void disableEngineEvents() {
    mSession.disableEngineEvents();
  }

  @Override
  public boolean isEventQueueEmpty() {
    return mSession.isEventQueueEmpty();
  }

  /**
   * Closing the queue is unguarded, so a failure on close reaches the caller.
   */
  @Override
  public void closeQueue() {
    mSession.closeQueue();
  }

  @Override
  public String getQueueType() {
    return mSession.getQueueType();
  }

  /**
   * The rule watch key is set on the wrapped session; enableIfWatching below also forwards without
   * a guard.
   */
  @Override
  public void setRuleWatch(String a0) {
    mSession.setRuleWatch(a0);
  }

  @Override
  public String getInsKey() {
    return mSession.getInsKey();
  }

  @Override
  public String getSourceRequestorId() {
    return mSession.getSourceRequestorId();
  }

  @Override
  public long getLastQueueRead() {
    return mSession.getLastQueueRead();
  }

  /**
   * The only guarded call in this group: a RuntimeException from ending an async trace is logged
   * under traceAsyncEnd and not passed on.
   */
  @Override
  public void traceAsyncEnd(String a0, String a1) {
    try {
      mSession.traceAsyncEnd(a0, a1);
    } catch (RuntimeException e) {
      failed("traceAsyncEnd", e);
    }
  }

  @Override
  public void enableIfWatching(String a0) {
    mSession.enableIfWatching(a0);
  }

  @Override
  public String getTargetOperatorId() {
    return mSession.getTargetOperatorId();
  }

  @Override
  public String getSourceOperatorId() {
    return mSession.getSourceOperatorId();
  }

  /**
   * The session count is the wrapped session's own; the wrapper does not count itself.
   */
  @Override
  public int getSessionCount() {
    return mSession.getSessionCount();
  }
}
