/*
 * Runs a three-step rule activity on a query record. Step 1 checks preconditions, evaluates a
 * decision tree into the local decision, and exits early on several outcomes; step 2 appends an
 * advice entry; step 3 calls another activity to add advice with a fixed prefix. perform drives
 * the steps in order, and each step is gated by the shared nextBlock field, which any exit sets to
 * "***" so later steps are skipped. Every step wraps its work in stack-frame push and unwind,
 * trace prolog and epilog calls, and a forward-chaining pass. The decision tree is reached through
 * a call site linked on first use and cached in the nested Linkage class, together with any
 * linking failure.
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
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Per-run state lives in the instance fields declared near the end and is reset by cleanForReuse,
 * while linkage data, trace data and rule descriptions are static and shared by all instances.
 */
public class ra_action_symptomjoinindexissues_346bb8cf38b93fb60abb7f90ed3603d5 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
    /**
     * perform writes its per-step messages only when this logger has debug enabled; step 1 also
     * logs errors here when a condition fails to evaluate.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.SymptomJoinIndexIssues.PegaAES_Data_Query.Action");

    /**
     * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one.
     */
    public ra_action_symptomjoinindexissues_346bb8cf38b93fb60abb7f90ed3603d5(PegaAPI aContext) {
        cleanForReuse(aContext);
    }

    /**
     * Runs steps 1 to 3 in order, each only while nextBlock is still empty. For example, Verb
     * "insert" makes step 1 exit and set nextBlock, so perform returns after step 1 without
     * touching the work page.
     */
    public void perform()
    {
        try
        {
            pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMJOININDEXISSUES #20210617T022523.514 GMT";
            pz_CurrentCircumstance = "0";
            pz_CurrentTraceInfo = oTraceInfo_0;
            // If the prolog returns false the method returns at once, but the outer finally still
            // calls activityEpilog.
            if (!(pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo))) { return; } ClipboardPage thisStepPage = null;
            pz_Dictionary = tools.getThread().getDictionary();
            pz_Status = true;

            if (nextBlock.equals("")) {
                pz_methodStatusUpdated = false; // signal that the method call, if any, below, did NOT set it
                pz_CurrentStepNum = "1";
                if (oLog.isDebugEnabled())
                   oLog.debug("Running step 1_circum0");
                // Step 1 runs with no page in its frame, while steps 2 and 3 pass the pyWorkPage
                // page.
                PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null,false,false,PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMJOININDEXISSUES #20210617T022523.514 GMT Step: 1 Circum: 0");
                try {
                  pz_Status = step1_circum0();
                } finally {
                  pega.popStackFrame(pz_StackFrame1_circum0,false);
                  pz_methodStatusUpdated = true; // the step has handled the method status itself
                }
            }
            // pz_Status is reset to true after every step, so a false return is not carried
            // forward; skipping later steps depends on nextBlock instead.
            pz_Status = true;

            if (nextBlock.equals("")) {
                pz_methodStatusUpdated = false; // signal that the method call, if any, below, did NOT set it
                pz_CurrentStepNum = "2";
                if (oLog.isDebugEnabled())
                   oLog.debug("Running step 2_circum0");
                tools.getStepPage();
                String workPageName = "pyWorkPage";
                // The lookup with the true flag comes first; if it yields null, the page from the
                // false-flag call is given class PegaAES-Work-Action-QueryPerformance before the
                // step runs.
                thisStepPage = tools.findPage(workPageName,true);
                if (thisStepPage == null) {
                  thisStepPage = tools.findPage(workPageName,false);
                  thisStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
                }
                PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null,thisStepPage,false,false,PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMJOININDEXISSUES #20210617T022523.514 GMT Step: 2 Circum: 0");
                try {
                  pz_Status = step2_circum0();
                } finally {
                  pega.popStackFrame(pz_StackFrame2_circum0,false);
                  pz_methodStatusUpdated = true; // the step has handled the method status itself
                }
            }
            pz_Status = true;

            if (nextBlock.equals("")) {
                pz_methodStatusUpdated = false; // signal that the method call, if any, below, did NOT set it
                pz_CurrentStepNum = "3";
                if (oLog.isDebugEnabled())
                   oLog.debug("Running step 3_circum0");
                tools.getStepPage();
                String workPageName = "pyWorkPage";
                // Unlike step 2 there is no fallback here; step3_circum0 repeats the lookup with a
                // fallback when its own step page is null.
                thisStepPage = tools.findPage(workPageName,true);
                PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null,thisStepPage,false,false,PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMJOININDEXISSUES #20210617T022523.514 GMT Step: 3 Circum: 0");
                try {
                  pz_Status = step3_circum0();
                } finally {
                  pega.popStackFrame(pz_StackFrame3_circum0,false);
                  pz_methodStatusUpdated = true; // the step has handled the method status itself
                }
            }
        }
        catch (ActivityTerminateException ate)
        {
            // Terminate and application exceptions pass through untouched, so neither the
            // method-status write nor the step exception handler below runs for them.
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
            throw arte;
        }
        catch (PRRuntimeException prre)
        {
            // The inner finally sets the flag true as soon as a step call ends, so .pxMethodStatus
            // is written here only for failures outside a step call, such as a failed work page
            // lookup in step 2.
            if (!pz_methodStatusUpdated) {
              pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
            }
            pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw prre;
        }
        catch (RuntimeException re)
        {
            // Other runtime exceptions always overwrite .pxMethodStatus, whatever the flag says.
            pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        }
        finally
        {
            // Runs on every exit, including the early return after a failed prolog and every
            // rethrown exception.
            pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
        }

    }

    /**
     * No setup or teardown is done here; instance state is handled by cleanForReuse.
     */
    public void fuaInit() {
    }

    @Override
    public void fuaDestroy() {
    }

    public boolean isAllowedInWeb() {
        return isAllowedInWeb;
    }

    /**
     * Names the rule this class implements in type:name form; getUsedRules returns this same
     * shared array on each call.
     */
    private static final String[] oDependencies =
        {"Rule-Obj-Activity:SYMPTOMJOININDEXISSUES"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos =
        {new DependentRuleInfo("SYMPTOMJOININDEXISSUES", "Rule-Obj-Activity", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMJOININDEXISSUES #20210617T022523.514 GMT", "!SYMPTOMJOININDEXISSUES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -722091118)
        };

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "334a88662f2e8100b555ab241c1b3957";
    }

    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Query";
    }

    public String getAspect() {
        return "Action";
    }

    /**
     * Returns false after setting nextBlock to "***" and step status -1 when a precondition or the
     * NoAdvice transition exits. Otherwise returns true after the tree has run. Worked case: Verb
     * "UPDATE", two unique join columns and no view gives a tree result other than NoAdvice, then
     * true, and steps 2 and 3 run.
     */
    public boolean step1_circum0() {
        ClipboardPage myStepPage = tools.getStepPage();
        // pz_AttemptedStep stays false when a precondition exits, which tells the epilog that the
        // decision-tree method itself never ran.
        boolean pz_StepStat = true; boolean pz_CheckMessage = true; boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree");
        try {
            try {
                // Preconditions run in their own frame, which the finally at the end of this block
                // passes to the indeterminate-condition check.
                PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions",null,false,true);
                try {
                    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@equalsIgnoreCase(.Verb, \"INSERT\")");
                    try {
                        // A null step page cannot supply .Verb, so it is reported as an invalid
                        // reference before any condition is evaluated.
                        if (myStepPage == null) {
                            throw new InvalidReferenceException("@equalsIgnoreCase(.Verb, \"INSERT\")", "FUAInstance-NullMyStepPage");
                        }
                        // Reads Verb from the step page as text through scalarValueQuery_1 and
                        // compares it case-insensitively, so "insert" and "Insert" both take the
                        // exit below.
                        boolean isInsert = (Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", null, null, new Object[] {scalarValueQuery_1.resolveToString(tools, myStepPage, 'T'), "INSERT"});
                        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equalsIgnoreCase(.Verb, \"INSERT\")", isInsert);
                        if (isInsert)
                        {
                            nextBlock = "***";
                            pega.activityStepSkipped("Exit Activity");
                            tools.getStepStatus().set(-1, "SymptomJoinIndexIssues - Precondition", null);
                            pz_CheckMessage = false; // notify epilog, we already have a step status
                            return false;
                        }
                    }
                    catch (RuntimeException anyException)
                    {
                        oLog.error("Exception caught while evaluating when", anyException);
                        // Any runtime failure while evaluating the condition is logged and
                        // rethrown as IndeterminateConditionalException, carrying the expression
                        // text and the original message.
                        throw new IndeterminateConditionalException("@equalsIgnoreCase(.Verb, \"INSERT\") " + anyException.getMessage(), anyException);
                    }
                    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@ValueListSize(tools, \".UniqueJoinColumns\") &gt;0");
                    try {
                        // Exits when the UniqueJoinColumns list has no entries; a size of 3, for
                        // instance, passes this check.
                        boolean hasJoinColumns = (Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)", "ValueListSize", null, null, new Object[] {tools, ".UniqueJoinColumns"}) > 0;
                        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@ValueListSize(tools, \".UniqueJoinColumns\") &gt;0", hasJoinColumns);
                        if (!hasJoinColumns)
                        {
                            nextBlock = "***";
                            pega.activityStepSkipped("Exit Activity");
                            tools.getStepStatus().set(-1, "SymptomJoinIndexIssues - Precondition", null);
                            pz_CheckMessage = false; // notify epilog, we already have a step status
                            return false;
                        }
                    }
                    catch (RuntimeException anyException)
                    {
                        oLog.error("Exception caught while evaluating when", anyException);
                        throw new IndeterminateConditionalException("@ValueListSize(tools, \".UniqueJoinColumns\") &gt;0 " + anyException.getMessage(), anyException);
                    }
                    // This when rule is called outside any try with a catch, so a failure here
                    // propagates as is rather than as IndeterminateConditionalException.
                    boolean isDbView = pega.invokeWhen("IsDBObjectView", "PegaAES-Data-Query", "PegaAES-Data-Query");
                    if (isDbView)
                    {
                        nextBlock = "***";
                        pega.activityStepSkipped("Exit Activity");
                        tools.getStepStatus().set(-1, "SymptomJoinIndexIssues - Precondition", null);
                        pz_CheckMessage = false; // notify epilog, we already have a step status
                        return false;
                    }
                } finally {
                    // Receives pz_CheckMessage, which is false exactly when a precondition exited,
                    // together with the preconditions frame.
                    FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
                }
                PRStackFrame method_pz_StackFrame1_circum0 = pega.pushStackFrame("Property-Map-DecisionTree",null,false,true);
                pz_AttemptedStep = true;
                try {
                    ClipboardPage savedStepPage = tools.getStepPage();
                    // The tree gets the step page unless that page is null or has an empty class
                    // name; in those cases a new PegaAES-Data-Query page is created for it.
                    ClipboardPage inputPage = savedStepPage == null || savedStepPage.getClassName().length() == 0 ? tools.getThread().createPage("PegaAES-Data-Query", "") : savedStepPage;
                    // obtainValueSite returns the tree's result as a String, and the transition
                    // below tests that result.
                    decision = obtainValueSite(tools,inputPage,"SymptomJoinIndexIssues","",false); // evaluate the decision tree
                } finally {
                    try {
                        // Forward chaining runs even when the tree evaluation throws, and the
                        // method frame is unwound after it in every case.
                        infEngine.forwardChain(tools);
                    } finally {
                        pega.unwind(method_pz_StackFrame1_circum0, true);
                    }
                }
            }
            catch (ActivityTerminateException ate)
            {
                throw ate;
            }
            catch (PRAppRuntimeException arte)
            {
                throw arte;
            }
            catch (RuntimeException re)
            {
                // Other runtime failures update the step status and go through the step exception
                // handler, then propagate to perform.
                FUAUtil.activityStepStatusUpdateForException(pega, re);
                pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
                throw re;
            }

            // Transitions run in a separate frame after the method, followed again by the
            // indeterminate-condition check.
            PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null,false,true,PRStackFrame.Type.TRANSITIONS);
            try {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"");
                try {
                    // If the tree returned null, this call throws, and the failure surfaces as
                    // IndeterminateConditionalException.
                    boolean isNoAdvice = decision.equals("NoAdvice");
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"", isNoAdvice);
                    if (isNoAdvice)
                    {
                        // A NoAdvice result exits like a precondition but with a Transition
                        // message, and the step is not marked skipped because the method did run.
                        nextBlock = "***";
                        tools.getStepStatus().set(-1, "SymptomJoinIndexIssues - Transition", null);
                        pz_CheckMessage = false; // notify epilog, we already have a step status
                        return false;
                    }
                }
                catch (RuntimeException anyException)
                {
                    oLog.error("Exception caught while evaluating when", anyException);
                    throw new IndeterminateConditionalException("local.decision==\"NoAdvice\" " + anyException.getMessage(), anyException);
                }
            } finally {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
            }
            return pz_StepStat;
        } finally {
            // Re-set to this step's number so the epilog reports step 1.
            pz_CurrentStepNum = "1";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTree", pz_AttemptedStep);
        }
    }

    /**
     * Appends a new entry to the step page's Advice list and sets its Actionability, addressing
     * the entry through the path parts in pRef_6; returns true unless an exception escapes.
     */
    public boolean step2_circum0() {
        ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true; boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
        try {
            PRStackFrame method_pz_StackFrame2_circum0 = pega.pushStackFrame("Property-Set",null,false,true);
            pz_AttemptedStep = true;
            try {
                // Unlike step 3, this step has no fallback for a null step page and fails with
                // InvalidReferenceException.
                if (myStepPage == null) {
                    throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
                }
                pega.setViaPropRef(".Advice(<append>).Actionability", pRef_6, myStepPage, 80, "sNN", false, true);
            } finally {
                try {
                    // As in step 1, forward chaining and unwinding run whether or not the set
                    // succeeds.
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(method_pz_StackFrame2_circum0, true);
                }
            }
        }
        catch (ActivityTerminateException ate)
        {
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
            throw arte;
        }
        catch (RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        }
        finally
        {
            pz_CurrentStepNum = "2";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
        }
        return pz_StepStat;
    }

    /**
     * Calls the AddRHPAdvice activity of PegaAES-Data-Query on the step page with Prefix
     * "NoJoinIndex"; returns true unless an exception escapes.
     */
    public boolean step3_circum0() {
        ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true; boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddRHPAdvice");
        try {
            PRStackFrame method_pz_StackFrame3_circum0 = pega.pushStackFrame("Call AddRHPAdvice",null,false,true);
            pz_AttemptedStep = true;
            try {
                // A null step page is replaced by pyWorkPage, which is given the work class when
                // the first lookup finds nothing.
                if (myStepPage == null) {
                    String workPageName = "pyWorkPage";
                    myStepPage = tools.findPage(workPageName,true);
                    if (myStepPage == null) {
                      myStepPage = tools.findPage(workPageName,false);
                      myStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
                    }
                }
                // Parameters go on a new page: Prefix is the text NoJoinIndex and pxObjClass is an
                // empty text value.
                ParameterPage newParamsPage = new ParameterPage();
                newParamsPage.putParamValue("Prefix", 'T', "NoJoinIndex");
                newParamsPage.putParamValue("pxObjClass", 'T', "");
                pega.invokeActivity(myStepPage, newParamsPage, "AddRHPAdvice", "PegaAES-Data-Query", "");
            } finally {
                try {
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(method_pz_StackFrame3_circum0, true);
                }
            }
        }
        catch (ActivityTerminateException ate)
        {
            throw ate;
        }
        catch (PRAppRuntimeException arte)
        {
            throw arte;
        }
        catch (RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        }
        finally
        {
            pz_CurrentStepNum = "3";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call AddRHPAdvice", pz_AttemptedStep);
        }
        return pz_StepStat;
    }

    /**
     * Both this method and getRuleSetForUnqualifiedVersion read the single static trace record
     * oTraceInfo_0.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array on each call, holding the rule-set name and then the rule-set
     * version.
     */
    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * Empty means keep running steps. Any step exit stores "***", and perform checks the value
     * before each step.
     */
    public String nextBlock = "";
    boolean pz_Status = true;
    /**
     * False while a step is being set up and true once its call finishes; perform reads it to
     * avoid overwriting a status the step already recorded.
     */
    boolean pz_methodStatusUpdated = false;
    private boolean debugIsOn = false;
    private int forEachCounter = 0;
    private int pz_forEachSkipClass = 0;
    /**
     * Set from the context in cleanForReuse; each step calls forwardChain on it in its finally
     * block.
     */
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null;
    String pz_CurrentRuleKey = "";
    String pz_CurrentCircumstance = "";
    /**
     * The running step's number as text, passed to the exception handlers and epilogs.
     */
    String pz_CurrentStepNum = "";
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    String pz_thisPageClass = "";
    Dictionary pz_Dictionary = null;
    private static final boolean isAllowedInWeb = true;
    String statusReturnedFromNestedLoop = "";

    /**
     * Restores every standard field to its initial value. cleanForReuse calls it, so the defaults
     * above and the values here must stay in step.
     */
    public void initializeStandardLocalVariables() {
        nextBlock = "";
        pz_Status = true;
        pz_methodStatusUpdated = false;
        debugIsOn = false;
        forEachCounter = 0;
        pz_forEachSkipClass = 0;
        infEngine = null;
        nextProperty = null;
        pz_CurrentRuleKey = "";
        pz_CurrentCircumstance = "";
        pz_CurrentStepNum = "";
        pz_CurrentTraceInfo = null;
        pz_thisPageClass = "";
        pz_Dictionary = null;
        statusReturnedFromNestedLoop = "";
    }
    /**
     * Holds step 1's decision tree result; the other three locals are only reset and snapshotted
     * by this code.
     */
    public String decision = "";
    public String observation = "";
    public String recommendation = "";
    public String explanation = "";

    public void initializeUserLocalVariables() {
        decision = "";
        observation = "";
        recommendation = "";
        explanation = "";
    }

    /**
     * Returns null when local variable collection is off, and the trace calls then receive null.
     * Otherwise maps each user local to its value, with #pz#null-value# in place of null: a null
     * decision gives that marker, and decision "NoAdvice" gives NoAdvice.
     */
    public StringMap snapshotLocalVariables() {
        if (pega.isLocalVariableCollectionEnabled() == false) {
            return null;
        }
        StringMap smRetVal = new HashStringMap();
        smRetVal.putString("decision", decision == null ? "#pz#null-value#" : decision.toString());
        smRetVal.putString("observation", observation == null ? "#pz#null-value#" : observation.toString());
        smRetVal.putString("recommendation", recommendation == null ? "#pz#null-value#" : recommendation.toString());
        smRetVal.putString("explanation", explanation == null ? "#pz#null-value#" : explanation.toString());
        return smRetVal;
    }

    /**
     * Shared by all instances; perform sets it as the current trace info before the prolog.
     */
    private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo
        ("RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMJOININDEXISSUES #20210617T022523.514 GMT",
         "PegaAES-Data-Query SymptomJoinIndexIssues",
         "PegaAES",
         "09-01-01",
         false,
         false,
         "",
         "ACTIVITY",
         "20210617T022523.514 GMT",
         "Rule-Obj-Activity");

    /**
     * Must run before perform: it binds both context fields, resets all locals, and takes the
     * inference engine from the context, leaving it null when the context is null.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext; pega = aContext;
        initializeStandardLocalVariables(); initializeUserLocalVariables();
        infEngine = (pega == null) ? null : pega.getInfEngUtils();
    }

    /**
     * Calls the decision-tree library function through a call site built once and cached in
     * Linkage cell 0. The first call links it through the bootstrap handle; a LinkageError during
     * linking is stored instead, and get rethrows that same error on this call and every later
     * one.
     */
    private static String obtainValueSite(final PublicAPI tools, final ClipboardPage arg1, final String arg2, final String arg3, final boolean arg4) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores a value only while the cell is empty, so when threads race, the
                // first stored result wins and every caller uses it.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                                                      MethodHandles.lookup(),
                                                      "ObtainValue",
                                                      obtainValueType(),
                                                      "pega_rules_decisiontree",
                                                      "ObtainValue--(Activity,Page,String,String,boolean)"), null);
            } catch (final LinkageError le) {
                linked = Linkage.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the static types to match obtainValueType exactly: PublicAPI,
            // ClipboardPage, two Strings and a boolean, returning String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(tools, arg1, arg2, arg3, arg4);
        } catch (final Throwable t) {
            // pass rethrows any Throwable unwrapped, including checked ones, so callers see the
            // target's own exception.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves IdyLibraryCallLinkageHandler.linkFunction once into cell 1. A reflective failure is
     * converted by Linkage.failure into a LinkageError and cached, so each later call rethrows it
     * from get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage trampoline = Linkage.cells.get(1);
        if (trampoline == null) {
            try {
                trampoline = Linkage.keep(1,
                               MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
                               null);
            } catch (final ReflectiveOperationException rfe) {
                trampoline = Linkage.keep(1, null, Linkage.failure(rfe));
            } catch (final LinkageError le) {
                trampoline = Linkage.keep(1, null, le);
            }
        }
        return (MethodHandle) trampoline.get();
    }

    /**
     * Matches linkFunction's signature: lookup, name, type and a trailing Object array, returning
     * a CallSite.
     */
    private static MethodType linkFunctionType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class });
    }

    private static MethodType obtainValueType() {
        return MethodType.methodType(String.class, new Class<?>[] { PublicAPI.class, ClipboardPage.class, String.class , String.class , boolean.class });
    }
    /**
     * Path parts for the Advice(<append>).Actionability reference set in step 2.
     */
    public static final String[] pRef_6 =  {"", "", "Advice", "<append>", "Actionability", ""};
    /**
     * Built once and shared; reads the Verb property as a scalar for step 1's first precondition.
     */
    private static final ScalarValueQuery scalarValueQuery_1 = FUAUtil.createQueryBuilder().scalarProperty("Verb").buildScalarValueQuery();

    // Lazily linked call sites and bootstrap handles, cached with any linkage failure
    private static final class Linkage {
        /**
         * Slot 0 holds the ObtainValue call site and slot 1 the bootstrap handle; each slot is
         * written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the cell holds after the attempt, which may be another thread's earlier
         * entry rather than the one passed in.
         */
        static Linkage keep(final int i, final Object value, final LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        /**
         * A cached failure is thrown again on every call, so linking is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * Invokes the bootstrap method with args and accepts only a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through, and anything else becomes
         * BootstrapMethodError, which obtainValueSite catches as a LinkageError and caches.
         */
        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                final Object cs = bsm.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return cs;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                MethodHandle handle = MethodHandles.identity((Class<?>) args[2]);
                return handle.invoke(bsm.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a matching LinkageError. A LinkageError cause is returned
         * as is; otherwise NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
         * NoSuchFieldError, IllegalAccessException IllegalAccessError, and anything else
         * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause yields a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(final ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            }

            LinkageError le = new IncompatibleClassChangeError(re.getMessage());
            if (re instanceof IllegalAccessException) {
                le = new IllegalAccessError(re.getMessage());
            }

            if (re instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(re.getMessage());
            }

            if (re instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(re.getMessage());
            }

            le.initCause((re.getCause() == null) ? re : re.getCause());
            return le;
        }

        /**
         * Throws t itself. The unchecked cast to T lets checked throwables pass without being
         * declared, and the RuntimeException return type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }

}
