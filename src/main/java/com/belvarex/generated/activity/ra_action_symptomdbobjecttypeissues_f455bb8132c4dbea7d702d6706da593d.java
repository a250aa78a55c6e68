/*
 * Runs a three-step activity over a query page. Step 1 checks, ignoring case, that the page's
 * DBObjectType is VIEW and, if so, evaluates a decision tree into the decision field. Step 2
 * appends an Advice entry and sets its Actionability. Step 3 calls AddRHPAdvice with decision as
 * its Prefix parameter. perform runs the steps in order, and a step that sets nextBlock to "***"
 * (on a non-VIEW type or a NoAdvice result) makes every later step skip. The decision tree is
 * reached through a lazily linked call site cached in static CallLinkage cells that all instances
 * share.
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
 * Keeps each run's state in instance fields; cleanForReuse clears them so the same object can run
 * perform again.
 */
public class ra_action_symptomdbobjecttypeissues_f455bb8132c4dbea7d702d6706da593d extends AbstractActivity implements Activity, FUAReusable,  FUASupport, WebAllowable, ITracerMetaData {

    /**
     * Used only for the per-step debug lines in perform and for errors raised while evaluating a
     * when condition.
     */
    private static final LogHelper oLog =
        new LogHelper("Rule_Obj_Activity.SymptomDBObjectTypeIssues.PegaAES_Data_Query.Action");

    /*--------------------------------------------------------------------------------
    * Constructors
    *-------------------------------------------------------------------------------*/
    public ra_action_symptomdbobjecttypeissues_f455bb8132c4dbea7d702d6706da593d(PegaAPI aContext)
    {
        // Delegates to cleanForReuse so a new instance and a reused one start from identical
        // state.
        this.cleanForReuse(aContext);
    }

    /*--------------------------------------------------------------------------------
    * Perform (main entry point for activity)
    *-------------------------------------------------------------------------------*/
    public void perform()
    {
    try {
        // The rule key, circumstance and trace info are set before the prolog so the exception
        // handlers and epilog below report this rule.
        pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMDBOBJECTTYPEISSUES #20210617T022523.407 GMT";
        pz_CurrentCircumstance = "0";
        pz_CurrentTraceInfo = oTraceInfo_0;
        // When the prolog returns false no step runs, but the finally block still calls
        // activityEpilog.
        if (pega.activityProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo))
        {
            ClipboardPage thisStepPage = null;
            pz_Dictionary = tools.getThread().getDictionary();

            pz_Status = true;
            if (nextBlock.equals("")) {
                pz_methodStatusUpdated = false;
                pz_CurrentStepNum = "1";
                if(oLog.isDebugEnabled()){ oLog.debug("Running step 1_circum0");}
                PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMDBOBJECTTYPEISSUES #20210617T022523.407 GMT Step: 1 Circum: 0");
                try {
                   pz_Status = step1_circum0();
                }
                finally{
                    // The frame is popped even if the step throws; the flag then turns true, so
                    // the PRRuntimeException handler leaves .pxMethodStatus alone for errors
                    // raised inside a step.
                    pega.popStackFrame(pz_StackFrame1_circum0, false);
                    pz_methodStatusUpdated = true;
                }
            }

            pz_Status = true;
            // nextBlock stays "" unless step 1 ends the activity with "***", in which case this
            // step and step 3 are skipped.
            if (nextBlock.equals("")) {
                pz_methodStatusUpdated = false;
                pz_CurrentStepNum = "2";
                if(oLog.isDebugEnabled()){ oLog.debug("Running step 2_circum0");}
                tools.getStepPage();
                String pageName = "pyWorkPage";
                // Looks up pyWorkPage first; if that returns null, it calls findPage with false
                // and stamps pxObjClass on the page that comes back.
                thisStepPage = tools.findPage(pageName, true);
                if (thisStepPage == null) {
                    thisStepPage = tools.findPage(pageName, false);
                    thisStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
                }
                PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMDBOBJECTTYPEISSUES #20210617T022523.407 GMT Step: 2 Circum: 0");
                try {
                   pz_Status = step2_circum0();
                }
                finally{
                    pega.popStackFrame(pz_StackFrame2_circum0, false);
                    pz_methodStatusUpdated = true;
                }
            }

            pz_Status = true;
            if (nextBlock.equals("")) {
                pz_methodStatusUpdated = false;
                pz_CurrentStepNum = "3";
                if(oLog.isDebugEnabled()){ oLog.debug("Running step 3_circum0");}
                tools.getStepPage();
                String pageName = "pyWorkPage";
                // Unlike step 2 there is no fallback here, so a missing page reaches
                // pushStackFrame as null; step3_circum0 resolves pyWorkPage itself when its step
                // page is null.
                thisStepPage = tools.findPage(pageName, true);
                PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP,"RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMDBOBJECTTYPEISSUES #20210617T022523.407 GMT Step: 3 Circum: 0");
                try {
                   pz_Status = step3_circum0();
                }
                finally{
                    pega.popStackFrame(pz_StackFrame3_circum0, false);
                    pz_methodStatusUpdated = true;
                }
            }

        } /*Activity Prolog*/
    } catch (ActivityTerminateException ate){
        // Terminate and application exceptions propagate untouched: no method status is written
        // and no step exception handler is called.
        throw(ate);
    } catch (PRAppRuntimeException arte){
        throw(arte);
    } catch (PRRuntimeException prre){
        //  Update method status here if it hasn't been caught lower in the stack.
        if (!pz_methodStatusUpdated) pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
        pega.activityStepExceptionHandler(prre, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum); // catch general activity exceptions.
        throw(prre);
    } catch (RuntimeException re){
        // A plain RuntimeException always overwrites .pxMethodStatus, because there is no flag
        // check as in the branch above.
        pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
        pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum); // catch general activity exceptions.
        throw(re);
    } finally{
        // Runs on every exit path, including a false prolog and every rethrown exception.
        pega.activityEpilog(this.snapshotLocalVariables(),pz_CurrentTraceInfo);
        }
    }

    /**
     * No per-instance setup is done here; cleanForReuse handles reset on reuse.
     */
    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * Always permits web invocation, matching the static isAllowedInWeb field.
     */
    public boolean isAllowedInWeb(){
	        return true;
    }


    /**
     * Holds one entry, which names this activity itself.
     */
    private static final String[] oDependencies = {"Rule-Obj-Activity:SYMPTOMDBOBJECTTYPEISSUES"};
    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = {
        new DependentRuleInfo("SYMPTOMDBOBJECTTYPEISSUES", "Rule-Obj-Activity", "PEGAAES-DATA-QUERY", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMDBOBJECTTYPEISSUES #20210617T022523.407 GMT", "!SYMPTOMDBOBJECTTYPEISSUES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 775115614),
    };

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    /**
     * Returns a fixed string; nothing is hashed at run time.
     */
    public static String getFUAContentHash() {
        return "2d13973b575d99ecf52c974940ce4795";
    }


    public String getDefinitionAppliesToClass() {
        return "PegaAES-Data-Query";
    }

    public String getAspect() {
        return "Action";
    }

    /**
     * Returns true only when DBObjectType is VIEW and the decision is not NoAdvice. Every other
     * outcome returns false with nextBlock set to "***".
     */
    public boolean step1_circum0() {
       ClipboardPage myStepPage = tools.getStepPage();
       boolean pz_StepStat      = true;
       boolean pz_CheckMessage  = true;
       boolean pz_AttemptedStep = false;
        /*----- Begin snapshot locals ----*/
        pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum , "Property-Map-DecisionTree");
    // The outer finally passes pz_AttemptedStep to the epilog; that flag stays false when the
    // precondition fails.
    try {
    try
    {
    boolean isView = false;
    /*-------------------------*
     * Verify the Preconditions
     * ------------------------*/
    PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
    try {
         pega.activityStepWhenExpressionProlog( pz_CurrentTraceInfo, "@equalsIgnoreCase(.DBObjectType, \"VIEW\")");
       try  {
            // A missing step page ends the when evaluation with an exception before any property
            // is read.
            if (myStepPage == null) {
               throw new InvalidReferenceException( "@equalsIgnoreCase(.DBObjectType, \"VIEW\")", "FUAInstance-NullMyStepPage");
           }

           // DBObjectType is resolved as text from the step page and compared with VIEW ignoring
           // case, so "view" gives true and "TABLE" gives false.
           isView = (Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)","equalsIgnoreCase",null,null,new Object[] {dbObjectTypeQuery.resolveToString(tools, myStepPage, 'T'), "VIEW"});
           pega.activityStepWhenExpressionEpilog( pz_CurrentTraceInfo, "@equalsIgnoreCase(.DBObjectType, \"VIEW\")", isView);
           if (!isView)
           {
               // "***" makes perform skip steps 2 and 3, and the step status is set to -1 with a
               // precondition message.
               nextBlock = "***";
               pega.activityStepSkipped("Exit Activity");
               tools.getStepStatus().set(-1, "SymptomDBObjectTypeIssues - Precondition", null);
               pz_CheckMessage = false;
           }
       } catch (RuntimeException anyException) {
           // Any RuntimeException raised during evaluation is logged and rethrown as
           // IndeterminateConditionalException, with the expression text prefixed to its message.
           oLog.error("Exception caught while evaluating when", anyException);
           throw new IndeterminateConditionalException( "@equalsIgnoreCase(.DBObjectType, \"VIEW\") " + anyException.getMessage(), anyException);
       }
    }
    finally {
         // Runs whether the condition passed, failed or threw, and receives the precondition
         // frame.
         FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
    }
    // Precondition not met: the rest of the activity is skipped
    if (!isView)
    {
        // Returns before the method frame is pushed, so the epilog sees the step as not attempted.
        return false;
    }
    PRStackFrame methodFrame = pega.pushStackFrame( "Property-Map-DecisionTree", null, false, true);
    pz_AttemptedStep = true;
        try {
        ClipboardPage mapPage;
        mapPage = tools.getStepPage();
        // Falls back to a new PegaAES-Data-Query page when there is no step page or when its class
        // name is empty.
        if (mapPage == null || mapPage.getClassName().length() == 0){
            mapPage = tools.getThread().createPage("PegaAES-Data-Query", "");
        }
        // Evaluates the SymptomViewTypeIssues tree on mapPage; the result in decision is read by
        // the transition below and again by step 3.
        decision = obtainDecision( tools,mapPage,"SymptomViewTypeIssues","",false);

        } finally
        {
            try
            {
                // Forward chaining runs even if the evaluation threw, and the nested finally
                // unwinds the frame even if forward chaining itself throws.
                infEngine.forwardChain(tools);
            } finally {
                pega.unwind(methodFrame, true);
            }
        }
    }
    catch(ActivityTerminateException ate)
    {
        throw ate;
    }
    catch(PRAppRuntimeException arte)
    {
        throw arte;
    }
    catch (RuntimeException re){
        // Other runtime failures record the step status and go to the exception handler before
        // they are rethrown.
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum); // catch general activity exceptions.
                throw(re);
    }
    PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
    try {
         pega.activityStepWhenExpressionProlog( pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"");
       try  {
           // The match is exact and case-sensitive, so "noadvice" lets steps 2 and 3 run; a null
           // decision throws here and is wrapped as IndeterminateConditionalException.
           boolean isNoAdvice = decision.equals("NoAdvice");
           pega.activityStepWhenExpressionEpilog( pz_CurrentTraceInfo, "local.decision==\"NoAdvice\"", isNoAdvice);
           if (!isNoAdvice)
           {
               // Any other decision returns true and leaves nextBlock as "", and the transition
               // finally block still runs on this return.
               return pz_StepStat;
           }
           // NoAdvice ends the activity the same way a failed precondition does, even though the
           // decision tree ran.
           nextBlock = "***";
           tools.getStepStatus().set(-1, "SymptomDBObjectTypeIssues - Transition", null);
           pz_CheckMessage = false;
       } catch (RuntimeException anyException) {
           oLog.error("Exception caught while evaluating when", anyException);
           throw new IndeterminateConditionalException( "local.decision==\"NoAdvice\" " + anyException.getMessage(), anyException);
       }
    }
    finally {
         FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
    }
    // Reached only on the NoAdvice path.
    return false;
    } finally {
        pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum , "Property-Map-DecisionTree", pz_AttemptedStep);}
    }

    /**
     * Appends a new entry to the step page's Advice list and sets its Actionability; pRef_5
     * carries the same reference split into parts, and the remaining arguments are passed through
     * unchanged.
     */
    public boolean step2_circum0() {
       ClipboardPage myStepPage = tools.getStepPage();
       boolean pz_StepStat      = true;
       boolean pz_AttemptedStep = false;
        /*----- Begin snapshot locals ----*/
        pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum , "Property-Set");
    try {

    PRStackFrame methodFrame = pega.pushStackFrame( "Property-Set", null, false, true);
    pz_AttemptedStep = true;
    try
    {
        try {
        // Without a step page the step throws before anything is set; unlike step 3, it has no
        // pyWorkPage fallback.
        if (myStepPage == null) {
            throw new InvalidReferenceException( "<code block>", "FUAInstance-NullMyStepPage");
        }
        pega.setViaPropRef(".Advice(<append>).Actionability", pRef_5, myStepPage, 50, "sNN", false, true);
        } finally
        {
            try
            {
                // Uses the same ordering as step 1: forward chaining first, then unwinding in an
                // inner finally.
                infEngine.forwardChain(tools);
            } finally {
                pega.unwind(methodFrame, true);
            }
        }
    }
    catch(ActivityTerminateException ate)
    {
        throw ate;
    }
    catch(PRAppRuntimeException arte)
    {
        throw arte;
    }
    catch (RuntimeException re){
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum); // catch general activity exceptions.
                throw(re);
    }
    } finally {
        pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum , "Property-Set", pz_AttemptedStep);}
    // pz_StepStat is never reassigned, so a step that completes returns true.
    return pz_StepStat;
    }

    public boolean step3_circum0() {
       ClipboardPage myStepPage = tools.getStepPage();
       boolean pz_StepStat      = true;
       boolean pz_AttemptedStep = false;
        /*----- Begin snapshot locals ----*/
        pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum , "Call AddRHPAdvice");
    try {

    PRStackFrame methodFrame = pega.pushStackFrame( "Call AddRHPAdvice", null, false, true);
    pz_AttemptedStep = true;
    try
    {
        try {
        // A missing step page falls back to pyWorkPage, found or obtained the same way perform
        // does for step 2.
        if (myStepPage == null) {
            String pageName = "pyWorkPage";
            myStepPage = tools.findPage(pageName, true);
            if (myStepPage == null) {
                myStepPage = tools.findPage(pageName, false);
                myStepPage.putString("pxObjClass", "PegaAES-Work-Action-QueryPerformance");
            }
        }
        // A new parameter page is built on each call; Prefix carries the decision from step 1 as
        // text, so a decision of "ViewIssue" becomes Prefix "ViewIssue".
        ParameterPage newParamsPage = new ParameterPage();
        newParamsPage.putParamValue("Prefix", 'T',  decision );
        newParamsPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
        // Invokes AddRHPAdvice, defined on PegaAES-Data-Query, against the resolved page with
        // those parameters.
        pega.invokeActivity(myStepPage, newParamsPage, "AddRHPAdvice", "PegaAES-Data-Query", "");
        } finally
        {
            try
            {
                infEngine.forwardChain(tools);
            } finally {
                pega.unwind(methodFrame, true);
            }
        }
    }
    catch(ActivityTerminateException ate)
    {
        throw ate;
    }
    catch(PRAppRuntimeException arte)
    {
        throw arte;
    }
    catch (RuntimeException re){
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum); // catch general activity exceptions.
                throw(re);
    }
    } finally {
        pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum , "Call AddRHPAdvice", pz_AttemptedStep);}
    return pz_StepStat;
    }

    
    /**
     * Returns the same static trace info that perform installs as pz_CurrentTraceInfo.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array on each call: the rule set name, then its version.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        String[] saVersion = { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
        return saVersion;
    }

    /*---------------------------- Instance Data ---------------------------*/
    public String nextBlock = "";
    /**
     * Receives each step's return value in perform and is reset to true before each step.
     */
    boolean pz_Status           = true;
    /**
     * False while a step runs and true once it leaves; it decides whether a PRRuntimeException may
     * write .pxMethodStatus.
     */
    boolean pz_methodStatusUpdated = false;
    private boolean debugIsOn   = false;
    private int forEachCounter = 0;
    private int pz_forEachSkipClass = 0;
    /**
     * Set by cleanForReuse and used by every step to forward chain after its method; it is null
     * when the context is null.
     */
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null;
    String pz_CurrentRuleKey = "";
    String pz_CurrentCircumstance = "";
    /**
     * Holds "1" to "3" and is passed to the exception handlers and step epilogs to identify the
     * step.
     */
    String pz_CurrentStepNum = "";
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    String pz_thisPageClass = "";
    Dictionary pz_Dictionary = null;
    private static final boolean isAllowedInWeb = true;

    String statusReturnedFromNestedLoop = "";
    /* -------------------------- Local Variables ------------------------*/
    public void initializeStandardLocalVariables() {
        // This resets infEngine to null, which is why cleanForReuse fetches the engine only after
        // calling it.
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
     * Written by step 1 and read by its transition and by step 3; the other three locals appear
     * only in resets and snapshots.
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
    public StringMap snapshotLocalVariables() {
        // Returns null when collection is disabled, and that null is what the prolog, epilogs and
        // handlers then receive.
        if (!pega.isLocalVariableCollectionEnabled()) return null;
        StringMap smRetVal = new HashStringMap();
        // A null local is stored as a marker string so it stays distinct from an empty string.
        smRetVal.putString("decision", decision == null ? "#pz#null-value#" : decision.toString());
        smRetVal.putString("observation", observation == null ? "#pz#null-value#" : observation.toString());
        smRetVal.putString("recommendation", recommendation == null ? "#pz#null-value#" : recommendation.toString());
        smRetVal.putString("explanation", explanation == null ? "#pz#null-value#" : explanation.toString());
        return smRetVal;
    }
    public void cleanForReuse(PegaAPI aContext) {
        // tools and pega are set to the same context object.
        tools = aContext;
        pega  = aContext;
        this.initializeStandardLocalVariables();
        this.initializeUserLocalVariables();
        // Must follow the two resets, since initializeStandardLocalVariables nulls infEngine.
        infEngine = (pega == null) ? null : pega.getInfEngUtils();
    }
    private static String obtainDecision(final PublicAPI arg0, final ClipboardPage arg1, final String arg2, final String arg3, final boolean arg4) {
        // Slot 0 caches either the linked call site or the linkage error from the first attempt.
        CallLinkage.Cell linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name ObtainValue, the expected type and
                // two extra arguments; site rejects a result that is not a CallSite or whose
                // target type differs.
                linked = CallLinkage.keep(0, CallLinkage.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontree", "ObtainValue--(Activity,Page,String,String,boolean)"), null);
            } catch (java.lang.LinkageError linkageerror) {
                // A cached error, including one rethrown from slot 1, is stored here so later
                // calls rethrow it without linking again.
                linked = CallLinkage.keep(0, null, linkageerror);
            }
        }
        // invokeExact needs the static argument types and the String cast to match obtainValueType
        // exactly; declaring arg0 as Object, for example, would fail with
        // WrongMethodTypeException.
        try {String return$ = (String) ((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1, arg2, arg3, arg4);
            return return$;
        } catch (final Throwable invokeexact) {
            // pass rethrows any Throwable unchanged, checked ones included; the throw keyword only
            // lets this compile as a method with no return value.
            throw CallLinkage.pass(invokeexact);
        }
    }
    private static MethodHandle linkFunctionHandle() {
        CallLinkage.Cell linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                // Slot 1 caches the static linkFunction handle used as the bootstrap for slot 0.
                linked = CallLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            } catch (final java.lang.ReflectiveOperationException reflectiveoperationexception) {
                // failure turns the reflective exception into a LinkageError so that it can be
                // cached in a Cell.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveoperationexception));
            } catch (final java.lang.LinkageError linkageerror) {
                linked = CallLinkage.keep(1, null, linkageerror);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle)linked.get();
    }
    private static MethodType linkFunctionType() {return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});}
    private static MethodType obtainValueType() {return MethodType.methodType(String.class, new Class[] {PublicAPI.class, ClipboardPage.class, String.class, String.class, boolean.class});}
    private static final class CallLinkage {
        /**
         * Two slots, shared by all instances and threads: 0 for the ObtainValue call site and 1
         * for the bootstrap handle.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage.Cell> cells = new AtomicReferenceArray<Cell>(2);
        /**
         * Holds either a value or the error to throw in place of that value.
         */
        private static final class Cell {
            final Object value;
            final java.lang.LinkageError error;
            Cell(final java.lang.Object value0, final java.lang.LinkageError error0) {
                this.value = value0;
                this.error = error0;
            }
            Object get() {
                if (this.error != null) {
                    // Rethrows the same error object on every call.
                    throw error;
                }
                return this.value;
            }
        }
        /**
         * Only the first cell stored in a slot wins; a thread that loses the race returns the
         * winner's cell, so all callers use one result.
         */
        static CallLinkage.Cell keep(final int i, final java.lang.Object value0, final java.lang.LinkageError error0) { CallLinkage.cells.compareAndSet(i, null, new Cell(value0, error0)); return cells.get(i); }
        /**
         * An Error is rethrown as is, while any other Throwable, including the ClassCastException
         * and WrongMethodTypeException raised by these checks, becomes a BootstrapMethodError.
         */
        static Object site(final java.lang.invoke.MethodHandle methodhandle, final java.lang.Object ... args) {try {final Object return$ = methodhandle.invokeWithArguments(args); if (!(return$ instanceof CallSite)) {throw new java.lang.ClassCastException();} if (!((CallSite)return$).getTarget().type().equals(((java.lang.invoke.MethodType)args[2]))) throw new WrongMethodTypeException(); return return$;} catch (final java.lang.Error invokewitharguments) {throw invokewitharguments;} catch (final Throwable invokewitharguments$) {throw new java.lang.BootstrapMethodError(invokewitharguments$);}}
        /**
         * Requires a handle with at least two parameters whose first is a Lookup, then casts its
         * result through an identity handle on the class in args[2].
         */
        static Object constant(final java.lang.invoke.MethodHandle methodhandle, final java.lang.Object ... args) {try {if (methodhandle.type().parameterCount() < 2 || methodhandle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {throw new java.lang.BootstrapMethodError();} return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(methodhandle.invokeWithArguments(args));} catch (final java.lang.Error invokewitharguments) {throw invokewitharguments;} catch (final Throwable invokewitharguments$) {throw new java.lang.BootstrapMethodError(invokewitharguments$);}}
        /**
         * Returns the cause when it is already a LinkageError; otherwise, for example, a
         * NoSuchMethodException maps to NoSuchMethodError, and unlisted kinds map to
         * IncompatibleClassChangeError, with the original chained as the cause.
         */
        static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException failure) {if (failure.getCause() instanceof java.lang.LinkageError) {return (java.lang.LinkageError)failure.getCause();} java.lang.LinkageError fault = new java.lang.IncompatibleClassChangeError(failure.getMessage()); if (failure instanceof java.lang.IllegalAccessException) {fault = new java.lang.IllegalAccessError(failure.getMessage());} if (failure instanceof java.lang.NoSuchMethodException) {fault = new java.lang.NoSuchMethodError(failure.getMessage());} if (failure instanceof java.lang.NoSuchFieldException) {fault = new java.lang.NoSuchFieldError(failure.getMessage());} fault.initCause(failure.getCause() == null ? failure : failure.getCause()); return fault;}
        /**
         * The unchecked cast lets a checked exception leave without a throws clause.
         */
        private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable throwable) throws T {throw (T) throwable;}
    }

        /**
         * The non-empty entries match the segments of the .Advice(<append>).Actionability
         * reference used in step 2.
         */
        public static final String[] pRef_5 = {"", "", "Advice", "<append>", "Actionability", ""};
    /**
     * Reads the DBObjectType property of the step page that step 1 resolves it against.
     */
    private static final ScalarValueQuery dbObjectTypeQuery = FUAUtil.createQueryBuilder()
            .scalarProperty("DBObjectType")
            .buildScalarValueQuery();
    /**
     * Built once and shared by perform and the unqualified-version accessors.
     */
    private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-DATA-QUERY SYMPTOMDBOBJECTTYPEISSUES #20210617T022523.407 GMT","PegaAES-Data-Query SymptomDBObjectTypeIssues","PegaAES","09-01-01",false,false,"","ACTIVITY","20210617T022523.407 GMT","Rule-Obj-Activity" );

}
