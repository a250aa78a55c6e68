/*
 * Runs a three-step rule activity against the context bound by cleanForReuse. Step 1 evaluates the
 * SymptomNoWhereClause decision tree into the decision field. When the result is "NoAdvice", step
 * 1 sets nextBlock to "***" and steps 2 and 3 are skipped. Otherwise step 2 writes through an
 * appended Advice reference on pyWorkPage, and step 3 calls the AddRHPAdvice activity with
 * decision as its Prefix parameter. The decision tree is reached through a method-handle call site
 * that is linked on first use and cached per class in CallSiteLinkage, whether linking succeeds or
 * fails.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Per-run state such as decision, nextBlock, the current step number and the trace info lives in
 * instance fields. perform and the step methods read and write these fields, so the steps pass
 * data through this object rather than through parameters.
 */
public class ra_action_symptomnowhereclause_0f7103f0a6ced0161bdfb8a69bcd7d07 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.SymptomNoWhereClause.PegaAES_Data_Query.Action");

    @Override
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Query";
    }

    @Override
    public String getAspect() {
        return "Action";
    }

    /**
     * Construction goes through the same reset path as reuse, so a new instance and a recycled one
     * start from identical field values.
     */
    public ra_action_symptomnowhereclause_0f7103f0a6ced0161bdfb8a69bcd7d07(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    @Override
    public void perform() {
        // These fields are assigned on every run because cleanForReuse resets them to empty
        // strings and null.
        pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022523.567 GMT";
        pz_CurrentCircumstance = "0";
        pz_CurrentTraceInfo = traceInfo;
        ClipboardPage thisStepPage = null;
        try {
            try {
                // When the prolog returns false no step runs, but the finally block still calls
                // activityEpilog.
                if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {
                    pz_Dictionary = tools.getThread().getDictionary();
                    pz_Status = true;
                    // An empty nextBlock means "keep going"; step 1 sets it to "***" on a
                    // "NoAdvice" decision, which makes this check and the later ones false.
                    if (nextBlock.equals("")) {
                        pz_methodStatusUpdated = false;
                        pz_CurrentStepNum = "1";
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Running step 1_circum0");
                        }
                        PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022523.567 GMT Step: 1 Circum: 0");
                        try {
                            // The step's boolean result is overwritten at the next step, so it
                            // never stops later steps by itself; only nextBlock does.
                            pz_Status = step1_circum0();
                        } finally {
                            pega.popStackFrame(pz_StackFrame1_circum0, false);
                            // Setting this in finally tells the PRRuntimeException handler below
                            // that the step already had its chance to record .pxMethodStatus.
                            pz_methodStatusUpdated = true;
                        }
                    }
                    // Status is reset before each step. For example, step 1 returns false on
                    // "NoAdvice", but it is the "***" in nextBlock that skips step 2, not this
                    // flag.
                    pz_Status = true;
                    if (nextBlock.equals("")) {
                        pz_methodStatusUpdated = false;
                        pz_CurrentStepNum = "2";
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Running step 2_circum0");
                        }
                        // The returned page is discarded; the step page for this step comes from
                        // the pushStackFrame call below.
                        tools.getStepPage();
                        String pageName = "pyWorkPage";
                        // The lookup with true is tried first. If it yields null, the page is
                        // obtained with false and its pxObjClass is set so it has a class before
                        // step 2 writes to it.
                        thisStepPage = tools.findPage(pageName, true);
                        if (thisStepPage == null) {
                            thisStepPage = tools.findPage(pageName, false);
                            thisStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
                        }
                        PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022523.567 GMT Step: 2 Circum: 0");
                        try {
                            pz_Status = step2_circum0();
                        } finally {
                            pega.popStackFrame(pz_StackFrame2_circum0, false);
                            pz_methodStatusUpdated = true;
                        }
                    }
                    pz_Status = true;
                    if (nextBlock.equals("")) {
                        pz_methodStatusUpdated = false;
                        pz_CurrentStepNum = "3";
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Running step 3_circum0");
                        }
                        tools.getStepPage();
                        String pageName2 = "pyWorkPage";
                        // Unlike step 2 there is no fallback here; step3_circum0 repeats the
                        // lookup with the fallback if its step page is null.
                        thisStepPage = tools.findPage(pageName2, true);
                        PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022523.567 GMT Step: 3 Circum: 0");
                        try {
                            pz_Status = step3_circum0();
                        } finally {
                            pega.popStackFrame(pz_StackFrame3_circum0, false);
                            pz_methodStatusUpdated = true;
                        }
                    }
                }
            } catch (ActivityTerminateException ate) {
                throw ate;
            } catch (PRAppRuntimeException arte) {
                throw arte;
            } catch (PRRuntimeException prre) {
                // The flag is false only when the exception arose outside a step call, for example
                // during page lookup. Step calls set it to true in their finally blocks before
                // this handler runs, so their status is not overwritten here.
                if (!pz_methodStatusUpdated) {
                    pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
                }
                pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
                throw prre;
            } catch (RuntimeException re) {
                // Other runtime exceptions always overwrite .pxMethodStatus, then are reported
                // with the current step number and rethrown unchanged.
                pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
                pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
                throw re;
            }
        } finally {
            // The epilog runs on every exit path, including a false prolog and rethrown
            // exceptions, so tracing is always closed.
            pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
        }
    }

    @Override
    public void fuaInit() {
    }

    @Override
    public void fuaDestroy() {
    }

    @Override
    public boolean isAllowedInWeb() {
        return true;
    }

    @Override
    public String[] getUsedRules() {
        return oDependencies;
    }

    @Override
    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "d60b76f13160c59725b0ca81e1d1a516";
    }

    /**
     * Evaluates the decision tree on the step page, storing the answer in decision. Returns false
     * only when that answer is "NoAdvice"; any other answer returns true.
     */
    public boolean step1_circum0() {
        tools.getStepPage();
        boolean pz_StepStat = true;
        boolean pz_CheckMessage = true;
        boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree");
        try {
            try {
                PRStackFrame methodFrame = pega.pushStackFrame("Property-Map-DecisionTree", null, false, true);
                pz_AttemptedStep = true;
                try {
                    ClipboardPage mapPage = tools.getStepPage();
                    // A missing step page, or one with an empty class name, is replaced by a fresh
                    // page of class PegaAES-Data-Query so the tree has a typed page to read.
                    if (mapPage == null || mapPage.getClassName().length() == 0) {
                        mapPage = tools.getThread().createPage("PegaAES-Data-Query", "");
                    }
                    // The tree name is passed with an empty prefix and flag false. The result
                    // stays in the instance field so the transition below and step 3 can read it.
                    decision = obtainValue(tools, mapPage, "SymptomNoWhereClause", "", false);
                } finally {
                    try {
                        // Forward chaining runs even when the evaluation throws, and the nested
                        // finally still unwinds the method frame if forwardChain itself throws.
                        infEngine.forwardChain(tools);
                    } finally {
                        pega.unwind(methodFrame, true);
                    }
                }
            } catch (ActivityTerminateException ate) {
                // Terminate and application exceptions pass through without the step-status update
                // that other runtime exceptions receive below.
                throw ate;
            } catch (PRAppRuntimeException arte) {
                throw arte;
            } catch (RuntimeException re) {
                FUAUtil.activityStepStatusUpdateForException(pega, re);
                pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
                throw re;
            }
            PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
            // Leaves the block unless the decision tree returned "NoAdvice", in which case the activity ends
            transition: {
                try {
                    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"");
                    try {
                        // A null decision makes equals throw. The catch below turns that into an
                        // IndeterminateConditionalException whose message starts with the when
                        // expression.
                        boolean isNoAdvice = decision.equals("NoAdvice");
                        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"", isNoAdvice);
                        if (!isNoAdvice) {
                            break transition;
                        }
                        // "***" makes every later nextBlock check in perform fail. The step status
                        // is set to -1 with a transition message, and pz_CheckMessage is cleared
                        // so the pre-transition check is told the message was already handled.
                        nextBlock = "***";
                        tools.getStepStatus().set(-1, "SymptomNoWhereClause - Transition", null);
                        pz_CheckMessage = false;
                    } catch (RuntimeException anyException) {
                        oLog.error("Exception caught while evaluating when", anyException);
                        throw new IndeterminateConditionalException(new StringBuilder("local.decision==\"NoAdvice\" ").append(anyException.getMessage()).toString(), anyException);
                    }
                } finally {
                    // Runs whether the when expression matched, missed or threw, always with the
                    // transitions frame pushed above.
                    FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
                }
                // Reached only after the "NoAdvice" branch, because every other outcome either
                // breaks out of the labeled block or throws.
                return false;
            }
        } finally {
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree", pz_AttemptedStep);
        }
        // Reached when the decision was anything other than "NoAdvice"; the value stays true.
        return pz_StepStat;
    }

    /**
     * Writes through the property reference on the step page that perform pushed, which is
     * pyWorkPage.
     */
    public boolean step2_circum0() {
        ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true;
        boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
        try {
            PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
            pz_AttemptedStep = true;
            try {
                // A null step page is reported as an InvalidReferenceException and handled like
                // any other runtime exception below.
                if (myStepPage == null) {
                    throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
                }
                // The textual reference and the pRef_3 segments describe the same path: a new
                // element appended to the Advice list, then its Actionability property.
                pega.setViaPropRef(".Advice(<append>).Actionability", pRef_3, myStepPage, 80, "sNN", false, true);
            } finally {
                try {
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(methodFrame, true);
                }
            }
        } catch (ActivityTerminateException ate) {
            throw ate;
        } catch (PRAppRuntimeException arte) {
            throw arte;
        } catch (RuntimeException re) {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        } finally {
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
        }
        return pz_StepStat;
    }

    /**
     * Calls AddRHPAdvice on the work page, passing the decision from step 1 as the Prefix
     * parameter.
     */
    public boolean step3_circum0() {
        ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true;
        boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddRHPAdvice");
        try {
            PRStackFrame methodFrame = pega.pushStackFrame("Call AddRHPAdvice", null, false, true);
            pz_AttemptedStep = true;
            try {
                // perform may push a null step page for this step, so the same two-stage lookup as
                // in step 2 is repeated here, with the class set on a newly obtained page.
                if (myStepPage == null) {
                    String pageName = "pyWorkPage";
                    myStepPage = tools.findPage(pageName, true);
                    if (myStepPage == null) {
                        myStepPage = tools.findPage(pageName, false);
                        myStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
                    }
                }
                // A fresh parameter page is built on each call, so parameters from earlier runs
                // never leak into the called activity.
                ParameterPage newParamsPage = new ParameterPage();
                newParamsPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
                // The Prefix value is the result of step 1. Because step 3 only runs when that
                // result was not "NoAdvice", Prefix is never "NoAdvice" here.
                newParamsPage.putParamValue("Prefix", 'T', decision);
                pega.invokeActivity(myStepPage, newParamsPage, "AddRHPAdvice", "PegaAES-Data-Query", "");
            } finally {
                try {
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(methodFrame, true);
                }
            }
        } catch (ActivityTerminateException ate) {
            throw ate;
        } catch (PRAppRuntimeException arte) {
            throw arte;
        } catch (RuntimeException re) {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        } finally {
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddRHPAdvice", pz_AttemptedStep);
        }
        return pz_StepStat;
    }

    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return traceInfo;
    }

    /**
     * Reads the shared static traceInfo and returns a new two-element array of rule-set name and
     * version on each call.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{traceInfo.getRuleSetName(), traceInfo.getRuleSetVersion()};
    }

    /**
     * An empty string keeps perform running later steps; any other value, such as "***", skips
     * them.
     */
    public String nextBlock = "";
    boolean pz_Status = true;
    boolean pz_methodStatusUpdated = false;
    private boolean debugIsOn = false;
    private int forEachCounter = 0;
    private int pz_forEachSkipClass = 0;
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null;
    String pz_CurrentRuleKey = "";
    String pz_CurrentCircumstance = "";
    String pz_CurrentStepNum = "";
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    String pz_thisPageClass = "";
    Dictionary pz_Dictionary = null;
    String statusReturnedFromNestedLoop = "";

    /**
     * Resets every standard field to the values of its declaration, so a reused instance behaves
     * like a new one.
     */
    public void initializeStandardLocalVariables() {
        this.nextBlock = "";
        this.pz_Status = true;
        this.pz_methodStatusUpdated = false;
        this.debugIsOn = false;
        this.forEachCounter = 0;
        this.pz_forEachSkipClass = 0;
        this.infEngine = null;
        this.nextProperty = null;
        this.pz_CurrentRuleKey = "";
        this.pz_CurrentCircumstance = "";
        this.pz_CurrentStepNum = "";
        this.pz_CurrentTraceInfo = null;
        this.pz_thisPageClass = "";
        this.pz_Dictionary = null;
        this.statusReturnedFromNestedLoop = "";
    }

    /**
     * Holds the decision-tree result between step 1, the step 1 transition and step 3.
     */
    public String decision = "";

    public void initializeUserLocalVariables() {
        this.decision = "";
    }

    @Override
    public StringMap snapshotLocalVariables() {
        // A null return, rather than an empty map, tells callers that local-variable collection is
        // switched off.
        if (!pega.isLocalVariableCollectionEnabled()) {
            return null;
        }
        StringMap smRetVal = new HashStringMap();
        // A null decision is recorded as the marker string, so the map always gets a non-null
        // value for the key.
        smRetVal.putString("decision", this.decision == null ? "#pz#null-value#" : this.decision);
        return smRetVal;
    }

    @Override
    public void cleanForReuse(PegaAPI aContext) {
        // tools and pega both refer to the same context. The resets must run before infEngine is
        // read, because initializeStandardLocalVariables sets infEngine to null.
        this.tools = aContext;
        this.pega = aContext;
        initializeStandardLocalVariables();
        initializeUserLocalVariables();
        // With a null context infEngine stays null, so perform must only run after a non-null
        // context has been bound.
        this.infEngine = this.pega == null ? null : this.pega.getInfEngUtils();
    }

    /**
     * Path segments for the reference used in step 2, with Advice, the append marker and
     * Actionability in reference order.
     */
    public static final String[] pRef_3 = {"", "", "Advice", "<append>", "Actionability", ""};
    /**
     * One static trace record shared by all instances; perform copies it into pz_CurrentTraceInfo
     * on each run.
     */
    private static final ActivityTraceInfo traceInfo = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022523.567 GMT", "PegaAES-Data-Query SymptomNoWhereClause", "PegaAES", "09-01-01", false, false, "", "ACTIVITY", "20210617T022523.567 GMT", "Rule-Obj-Activity");
    private static final String[] oDependencies = {"Rule-Obj-Activity:SYMPTOMNOWHERECLAUSE"};
    private static final boolean isAllowedInWeb = true;
    private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("SYMPTOMNOWHERECLAUSE", "Rule-Obj-Activity", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022523.567 GMT", "!SYMPTOMNOWHERECLAUSE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1582715928)};

    // Evaluates the decision tree through a lazily linked call site
    private static String obtainValue(PublicAPI activity, ClipboardPage page, String name, String prefix, boolean flag) {
        // Slot 0 caches the linked call site. Only the first successful or failed link attempt is
        // stored, and every later call reuses it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the method name, the exact type from
                // obtainValueType and two extra arguments naming the library and function.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
            } catch (LinkageError error) {
                // A failed link is cached as an error, so every later call rethrows the same
                // LinkageError through get() instead of retrying. This includes a failure from
                // bootstrapHandle.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact demands an exact match with obtainValueType. The declared parameter
            // types of this method and the (String) cast supply that match, so changing either
            // breaks the call with a WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(activity, page, name, prefix, flag);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, propagates unchanged through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the static linkFunction handle, which is looked up once and shared by all link
     * attempts.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures such as a missing method are converted by failure into the
                // matching LinkageError before being cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Rethrows the cached LinkageError on every call once lookup has failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches a bootstrap taking a lookup, a name, a method type and an Object[] of extra
     * arguments, and returning a CallSite.
     */
    private static MethodType linkFunctionType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
    }

    /**
     * Must stay identical to the invokeExact call shape in obtainValue; createCallSite also checks
     * the linked target against it.
     */
    private static MethodType obtainValueType() {
        return MethodType.methodType(String.class, PublicAPI.class, ClipboardPage.class, String.class, String.class, boolean.class);
    }

    // Holds a linked value or the linkage error, cached once per slot
    private static final class CallSiteLinkage {
        /**
         * Two slots: index 0 for the call site and index 1 for the bootstrap handle. A null slot
         * means no link attempt has finished yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. When two threads race, the first stored entry
         * wins and both return it, so the loser's freshly built result is discarded.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Entries hold either a value or an error. An error entry throws on every call, so callers
         * never see a null value in place of a failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with the given arguments and returns its result only if it is a
         * CallSite.
         */
        static Object createCallSite(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object cs = bootstrapHandle.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A call site whose target type differs is
                // rejected so that invokeExact later cannot fail in a less obvious way.
                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception onto the LinkageError that direct linking would raise. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception.
         */
        static LinkageError failure(ReflectiveOperationException th) {
            // A cause that is already a LinkageError is returned as-is, without a new wrapper.
            if (th.getCause() instanceof LinkageError) {
                return (LinkageError) th.getCause();
            }
            // IncompatibleClassChangeError is the default for exception types not matched by the
            // checks below.
            LinkageError e = new IncompatibleClassChangeError(th.getMessage());
            if (th instanceof IllegalAccessException) {
                e = new IllegalAccessError(th.getMessage());
            }
            if (th instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(th.getMessage());
            }
            if (th instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(th.getMessage());
            }
            e.initCause(th.getCause() == null ? th : th.getCause());
            return e;
        }

        // Rethrows any throwable without wrapping it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast is unchecked, so nothing is checked at runtime and the original throwable
            // is rethrown. Callers write "throw pass(...)" so the compiler sees the path end,
            // although this method never returns.
            throw (T) throwable;
        }
    }
}
