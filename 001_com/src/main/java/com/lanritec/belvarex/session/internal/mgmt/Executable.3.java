package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRStackFrameNotTopException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Map;
import java.util.function.BiConsumer;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {
  private static final boolean gAuditLoggingAllowed;
  protected static final LogHelper oLog;
  protected static final LogHelper oLogAuditRules;
  public static final BiConsumer<Executable, String> DECISION_TREE_RESULT_CONSUMER;
  public static final BiConsumer<Executable, String> DECISION_TABLE_RESULT_CONSUMER;
  protected final IPRThread mThread;
  protected TracerSession mTracer;
  protected final PRStackFrameImpl mFirstFrame;
  protected PRStackFrameImpl mTopOfStack;
  private final StackFrameInformation mStackFrameInfo = new StackFrameInformation();
  private TraceProfiler mTraceProfile;
  protected ApplicationProfiler mProfiler;
  private boolean mTrackRuleForCollection;
  private RuleTraceInfo mRuleTraceInfoForCollection;

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, null, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
  }

  public void logTraceEvent(String aEventType, String aEventName, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, String aStep, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    if (this.mTracer != null) {
      this.mTracer.logTraceEvent(this, aEventType, aEventName, aStep, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
    }

    // Audit lines are written only for the four flow lifecycle events, and only when audit logging
    // is allowed and the AuditRules log has info enabled. This runs whether or not a tracer is
    // attached, and it needs aRuleInUse to be non-null.
    if (gAuditLoggingAllowed && oLogAuditRules.isInfoEnabled() && aEventType.equalsIgnoreCase("Flow") && (aEventName.equalsIgnoreCase("Flow Start") || aEventName.equalsIgnoreCase("Flow End") || aEventName.equalsIgnoreCase("Flow Idle") || aEventName.equalsIgnoreCase("Flow Resumed"))) {
      this.outputAuditMSG(aEventType, aEventName, aRuleInUse.getKeyName(), aRuleInUse.getInsKey(), aRuleInUse.getRuleSetName(), aRuleInUse.getRuleSetVersion());
    }

  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStepNumber, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    if (this.mTracer != null) {
      this.mTracer.logTraceEvent(this, aEventType, aEventName, aStepNumber, aStatus, aRuleSet, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
    }

  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    this.logTraceEvent(aEventType, aEventName, aStepNumber, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, false, ParameterPage, OptionalProperties);
  }

  @Override
  public void logTraceEvent(String aEventType, String aEventName, String aStepNumber, String aStatus, RuleTraceInfo aRuleInUse, String aClassInstanceName, String aStepMethodName, boolean aStackTrace, ClipboardPage PrimaryPage, boolean aConsiderPassedPrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {
    if (this.mTracer != null) {
      this.mTracer.logTraceEvent(this, aEventType, aEventName, aStepNumber, aStatus, aRuleInUse, aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, aConsiderPassedPrimaryPage, ParameterPage, OptionalProperties);
    }

  }

  @Override
  public void modelProlog(RuleTraceInfo aRuleInUse) {
    if (this.mTracer != null) {
      // The trace profiler is created lazily on the first model or action prolog that runs with a
      // tracer. The epilogs use it without a null check, so each epilog must follow a prolog made
      // while the tracer was set.
      if (this.mTraceProfile == null) {
        this.mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
      }

      this.mTraceProfile.startModel();
      this.mTracer.traceModelBegin(this, aRuleInUse);
    }

    // Profiling starts from the thread's monitor state, but the epilogs report only when mProfiler
    // is set, so the prolog update is expected to set it up.
    if (this.mThread.getMonThreadState().getProfileThisThread()) {
      this.prologUpdateApplicationProfiler();
    }

  }

  @Override
  public void modelEpilog(RuleTraceInfo aRuleInUse, Throwable exception) {
    if (this.mTracer != null) {
      this.mTraceProfile.stopModel();
      this.mTracer.traceModelEnd(this, aRuleInUse, this.mTraceProfile, exception);
    }

    if (this.mProfiler != null) {
      this.mProfiler.reportModel(aRuleInUse.getInsKey());
      this.epilogUpdateApplicationProfiler();
    }

  }

  @Override
  public void modelActionProlog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties) {
    if (this.mTracer != null) {
      if (this.mTraceProfile == null) {
        this.mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
      }

      this.mTraceProfile.startAction();
      this.mTracer.traceModelActionBegin(this, aRuleInUse, aActionNumber, aActionName, (ClipboardObject)aActionSource, (ClipboardObject)aActionTarget, aOptionalProperties);
    }

  }

  @Override
  public void modelActionEpilog(RuleTraceInfo aRuleInUse, String aActionNumber, String aActionName, Object aActionSource, Object aActionTarget, Map aOptionalProperties, Throwable aException) {
    if (this.mTracer != null) {
      this.mTraceProfile.stopAction();
      this.mTracer.traceModelActionEnd(this, aRuleInUse, this.mTraceProfile, aActionNumber, aActionName, (ClipboardObject)aActionSource, (ClipboardObject)aActionTarget, aOptionalProperties, aException);
    }

  }

  @Override
  public void dataPageProlog(String aInsKey, RuleSet aRuleset) {
    if (this.mTracer != null) {
      this.mTracer.traceDataPageBegin(aInsKey, aRuleset);
    }

    if (this.mThread.getMonThreadState().getProfileThisThread()) {
      this.prologUpdateApplicationProfiler();
    }

  }

  @Override
  public void dataPageEpilog(String aInsKey) {
    if (this.mTracer != null) {
      this.mTracer.traceDataPageEnd();
    }

    if (this.mProfiler != null) {
      this.mProfiler.reportDataPage(aInsKey);
      this.epilogUpdateApplicationProfiler();
    }

  }

  @Override
  public final PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus) {
    try {
      // Frame acquisition errors are not expected in normal running; they are logged as fatal and
      // rethrown unchecked, so callers need not declare PRException.
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    // Each pushed frame is registered with the thread as a trace element after it becomes the top.
    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame popTrustedContextStackFrame(PRStackFrame aStackFrame, boolean aEndOfMethod) {
    ((IAuthorization)this.mThread.getAuthorization()).setTrustedContext(false);
    return this.popStackFrame(aStackFrame, aEndOfMethod);
  }

  @Override
  public final PRStackFrame pushTrustedContextStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, aLabel3);
    } catch (Exception aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw Exception", aErr);
      throw new PRRuntimeError(aErr);
    }

    ((IAuthorization)this.mThread.getAuthorization()).setTrustedContext(true);
    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, aLabel3);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2, String aLabel3) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aNewParam, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, aLabel3);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus) {
    try {
      this.mTopOfStack = StackFrameFactoryImpl.getInstance().acquire(this.mTopOfStack, aLabel, aNewParam, aSetPrimary, aNewStatus);
    } catch (PRException aErr) {
      oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
      throw new PRRuntimeError(aErr);
    }

    this.mThread.addTraceElement(this.mTopOfStack);
    return this.mTopOfStack;
  }

  @Override
  public final PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType) {
    return this.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, null, null);
  }

  @Override
  public final PRStackFrame popStackFrame(boolean aEndOfMethod) {
    if (oLog.isWarnEnabled()) {
      oLog.warn("popStackFrame(): Deprecated method call discovered; use PegaAPI.popStackFrame(PRStackFrame aFrame, boolean aEndOfMethod) instead.", new Exception());
    }

    // This pops whatever frame is on top, so it skips the check that the caller owns that frame.
    return this.popStackFrame(this.mTopOfStack, aEndOfMethod);
  }

  @Override
  public final PRStackFrame popStackFrame(PRStackFrame aStackFrame, boolean aEndOfMethod) {
    // Each rejected pop records an underflow before throwing. The checks run in order: empty
    // stack, null argument, argument not the current top, then the top being the first frame,
    // which can never be popped, so at least one frame always remains.
    if (this.mTopOfStack == null) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Stack is empty, cannot pop any more frames.");
    } else if (aStackFrame == null) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Specified stack frame is null; stack pop cannot be performed.");
    } else if (aStackFrame != this.mTopOfStack) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Specified stack frame '" + aStackFrame.getLabel() + "' does not match top of stack: '" + this.mTopOfStack.getLabel() + "'");
    } else if (this.mTopOfStack == this.mFirstFrame) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRStackFrameNotTopException("Stack only contains one element: " + this.mTopOfStack.getLabel());
    } else {
      // Method status is updated from the frame being popped before the pop replaces mTopOfStack;
      // doing it after would update the caller's frame instead.
      if (aEndOfMethod) {
        ProcessingStatusImpl status = (ProcessingStatusImpl)this.mTopOfStack.getStatus();
        status.updateMethodStatus();
      }

      try {
        this.mTopOfStack = (PRStackFrameImpl)this.mTopOfStack.pop();
        this.mStackFrameInfo.recordCallerIfTop();
      } catch (PRException aErr) {
        oLog.fatal("PRStackFrameImpl.pop threw PRException", aErr);
        throw new PRRuntimeError(aErr);
      }

      return this.mTopOfStack;
    }
  }

  @Override
  public final PRStackFrame unwind(PRStackFrame aTargetFrame, boolean aEndOfMethod) {
    // Unwinding to the current top is just an ordinary pop, so none of the reachability checks
    // below are needed.
    if (aTargetFrame == this.mTopOfStack) {
      return this.popStackFrame(aTargetFrame, aEndOfMethod);
    } else if (aTargetFrame == null) {
      throw new PRRuntimeError("Executable.unwind-NullFrame");
    } else if (!aTargetFrame.isActive()) {
      throw new PRRuntimeError("Executable.unwind-Inactive");
    } else if (aTargetFrame == this.mFirstFrame) {
      this.mStackFrameInfo.handleUnderflow();
      throw new PRRuntimeError("Executable-StackUnderflow");
    } else {
      // The target frame must be reachable from the first frame.
      for(PRStackFrame prev = aTargetFrame.getPrevious(); prev != this.mFirstFrame; prev = prev.getPrevious()) {
        if (prev == null) {
          this.mStackFrameInfo.handleUnderflow();
          throw new PRRuntimeError("Executable-StackUnderflow");
        }
      }

      // Frames above the target are dropped by moving the top directly to it; flush is called
      // before the normal pop so the target frame is popped through the same checks and status
      // handling as popStackFrame.
      this.mTopOfStack = (PRStackFrameImpl)aTargetFrame;
      this.mTopOfStack.flush();
      return this.popStackFrame(aTargetFrame, aEndOfMethod);
    }
  }

  @Override
  public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam) {
    this.doAction(aKeys, aNewStepPage, aNewParam, false);
  }

  @Override
  public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam, boolean ignoreCircumstance) {
    this.mThread.serviceInterrupts();
    String actionClass = aKeys.getString("pxObjClass");
    boolean callAsActivity = "Activity".equals(aKeys.getString("pz_CallAspect"));
    // Activities, whether named by class or by the pz_CallAspect key, go through doActivity. Every
    // other rule class runs in a new child Executable inside its own ACTIVITY_START frame.
    if (!callAsActivity && !actionClass.equals("Rule-Obj-Activity")) {
      String actionName = "";
      String forClass = null;
      // Only these two classes need a name and class resolved here. For other classes actionName
      // stays empty and forClass stays null, and the frame label gets the empty name.
      if (actionClass.equals("Rule-Obj-Validate") || actionClass.equals("Rule-Parse-Structured")) {
        actionName = aKeys.getString("pyActivityName");
        if (actionName == null || actionName.length() == 0) {
          oLog.error("Action name not specified for execution.");
          return;
        }

        // Access is checked twice: first on the rule class itself, then on the target class once
        // that has been resolved. A failed check, like a missing name or class, logs and returns
        // without running anything or pushing a frame.
        if (!this.mThread.getAuthorization().haveAccess(this, actionClass, 4, aNewStepPage)) {
          oLog.error("Execution denied for class: " + actionClass + " (action: " + actionName + ")");
          return;
        }

        forClass = aKeys.getString("pyClassName");
        if (forClass != null) {
          forClass = forClass.trim();
        }

        // If pyClassName is absent or blank, the class of the new step page is used, then the
        // class of the current step page. The resolved value is written back into aKeys so lookup
        // by the generator sees it.
        if (forClass == null || forClass.length() == 0) {
          if (aNewStepPage != null) {
            forClass = aNewStepPage.getClassName();
          } else if (this.getStepPage() != null) {
            forClass = this.getStepPage().getClassName();
          }
        }

        if (forClass == null) {
          oLog.error("Executable-ClassNameMissing\t" + actionName);
          return;
        }

        aKeys.putString("pyClassName", forClass);
        if (!this.mThread.getAuthorization().haveAccess(this, forClass, 4, aNewStepPage)) {
          oLog.error("Execution denied for class: " + forClass + " (action: " + actionName + ")");
          return;
        }
      }

      IExecutable context = null;
      PRStackFrame stackFrame = this.pushStackFrame(aNewParam, aNewStepPage, false, true, PRStackFrame.Type.ACTIVITY_START, actionClass, actionName);

      try {
        context = new Executable(this);
        if (!actionClass.equals("Rule-Declare-DecisionTable") && !actionClass.equals("Rule-Obj-MapValue")) {
          if (actionClass.equals("Rule-Declare-DecisionTree")) {
            this.doDecision(aKeys, context, aNewStepPage, ignoreCircumstance, DECISION_TREE_RESULT_CONSUMER);
          } else {
            GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, "Action", ignoreCircumstance);
            Activity thisAction;
            if (genCode instanceof RuleContainer) {
              thisAction = (Activity)((RuleContainer)genCode).borrowInstance(context);
            } else {
              thisAction = (Activity)genCode;
            }

            // Only the first action run after tracking is switched on records its trace info; the
            // flag is cleared so later actions do not overwrite it.
            if (this.mTrackRuleForCollection) {
              this.mRuleTraceInfoForCollection = ((FUASupport)thisAction).getTraceInfoForUnqualifiedVersion();
              this.mTrackRuleForCollection = false;
            }

            thisAction.perform();
            // An instance borrowed from a RuleContainer is returned to it. Otherwise the generated
            // code itself is the Activity and its reusable-in-use state is reset for this thread.
            // Neither happens if perform throws.
            if (genCode instanceof RuleContainer) {
              ((RuleContainer)genCode).returnInstance(thisAction);
            } else {
              PREngineProvider.getGen().resetFUAReusableInUse(this.mThread, genCode);
            }
          }
        } else {
          this.doDecision(aKeys, context, aNewStepPage, ignoreCircumstance, DECISION_TABLE_RESULT_CONSUMER);
        }
      } catch (FirstUseAssemblerException aErr) {
        oLog.error("FirstUseAssemblerException", aErr);
        throw new PRRuntimeError(aErr);
      } catch (ActivityTerminateException ate) {
        throw ate;
      } catch (RuleGenerationException rge) {
        throw rge;
      } catch (RuntimeException re) {
        throw re;
      } catch (Exception aErr) {
        oLog.error("Exception", aErr);
        throw new PRRuntimeError(aErr);
      } finally {
        // context stays null if the constructor threw, so it is only popped when it was created.
        // The stack frame pushed above is always popped here, with aEndOfMethod false, so the
        // frame is removed even when the action fails.
        if (context != null) {
          context.pop();
        }

        this.popStackFrame(stackFrame, false);
        // Interrupts are serviced both before and after the action, including when the action
        // threw.
        this.mThread.serviceInterrupts();
      }
    } else {
      if (oLog.isWarnEnabled()) {
        oLog.warn("doAction called for '" + actionClass + "'", new Throwable());
      }

      this.doActivity(aKeys, aNewStepPage, aNewParam);
    }
  }

  static {
    oLog = new LogHelper(Executable.class);
    oLogAuditRules = new LogHelper("AuditRules");
    // The two consumers differ only in the parameter name that receives the decision result:
    // DecisionTreeResult for trees and DecisionResult for tables and map values.
    DECISION_TREE_RESULT_CONSUMER = (exec, result) -> exec.putParamValue("DecisionTreeResult", result);
    DECISION_TABLE_RESULT_CONSUMER = (exec, result) -> exec.putParamValue("DecisionResult", result);
  }
}
