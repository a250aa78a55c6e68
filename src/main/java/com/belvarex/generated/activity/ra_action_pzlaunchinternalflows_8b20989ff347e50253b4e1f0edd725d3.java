/*
 * Runs a four-step activity on the current step page. Steps 1 and 2 may call the DefineSLATimes
 * activity, step 3 asks the library function pxCallCaseType whether the case type is abstract, and
 * step 4 calls AddFlow and then StartFlow for pzInternalCaseFlow on the top-level page. perform()
 * runs the steps in order, and the shared field nextBlock, set by step 1 and reset by step 3,
 * decides which of them run. caseTypeExists carries step 3's answer to step 4. The library
 * functions are linked on first use and cached in Linkage.cells. cleanForReuse must run before
 * perform(), which the constructor ensures.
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

//******************************************************************
//* Generated Java Object: Rule-Obj-Activity "PZLAUNCHINTERNALFLOWS"
//******************************************************************
public class ra_action_pzlaunchinternalflows_8b20989ff347e50253b4e1f0edd725d3 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{

    /**
     * Shared by all instances; perform() writes its debug lines here and each failed
     * when-condition logs its error here.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.pzLaunchInternalFlows.Work_.Action");

    //******************************************************************
    //* constructor which does nothing but clean for reuse.
    //******************************************************************
    public ra_action_pzlaunchinternalflows_8b20989ff347e50253b4e1f0edd725d3(PegaAPI aContext) {
        // The constructor only delegates to cleanForReuse, so a new instance and a reused one
        // start from the same field values.
        cleanForReuse(aContext);
    }

    //******************************************************************
    //* main entry point.
    //******************************************************************
    public void perform()
    {
        // The steps run strictly in the order 1 to 4, each behind a nextBlock guard; the finally
        // at the end calls activityEpilog on every exit, including a false prolog and any rethrown
        // exception.
        try {
            // These identity fields are set first, so every step and every catch clause below
            // reports this activity's key, circumstance and trace info.
            pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT";
            pz_CurrentCircumstance = "0";
            pz_CurrentTraceInfo = oTraceInfo_0;
            // When activityProlog returns false no step runs at all, but activityEpilog still runs
            // from the finally.
            if(pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo))
            {
                pz_Dictionary = tools.getThread().getDictionary();
                pz_Status = true;
                // nextBlock is "" only when no earlier step asked for a jump. For example, when
                // step 1 ends with nextBlock "CT", step 2 is skipped and step 3, which also
                // accepts "CT", runs next; when step 1 sets "***", none of steps 2 to 4 match.
                if(nextBlock.equals(""))
                {
                    // The flag is cleared before the step and set again in the finally. An
                    // exception from inside the step therefore reaches the catch clauses with the
                    // flag true, while one thrown by pushStackFrame before the try leaves it
                    // false.
                    pz_methodStatusUpdated = false;
                    pz_CurrentStepNum = "1";
                    if(oLog.isDebugEnabled())
                        oLog.debug("Running step 1_circum0");
                    PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT Step: 1 Circum: 0");
                    try
                    {
                        // The boolean a step returns does not steer the run: pz_Status is set back
                        // to true before each later step, and only nextBlock decides what runs.
                        pz_Status = step1_circum0();
                    }
                    finally
                    {
                        // Popping in the finally removes this step's frame even when the step
                        // throws.
                        pega.popStackFrame(pz_StackFrame1_circum0, false);
                        pz_methodStatusUpdated = true;
                    }
                }
                pz_Status = true;
                if(nextBlock.equals(""))
                {
                    pz_methodStatusUpdated = false;
                    pz_CurrentStepNum = "2";
                    if(oLog.isDebugEnabled())
                        oLog.debug("Running step 2_circum0");
                    PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT Step: 2 Circum: 0");
                    try
                    {
                        pz_Status = step2_circum0();
                    }
                    finally
                    {
                        pega.popStackFrame(pz_StackFrame2_circum0, false);
                        pz_methodStatusUpdated = true;
                    }
                }
                pz_Status = true;
                // Step 3 is the "CT" jump target, so it runs either in sequence or after step 1
                // jumps. It resets nextBlock so that step 4's guard sees "" again.
                if(nextBlock.equals("") || nextBlock.equals("CT"))
                {
                    nextBlock = "";
                    pz_methodStatusUpdated = false;
                    pz_CurrentStepNum = "3";
                    if(oLog.isDebugEnabled())
                        oLog.debug("Running step 3_circum0");
                    PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT Step: 3 Circum: 0");
                    try
                    {
                        pz_Status = step3_circum0();
                    }
                    finally
                    {
                        pega.popStackFrame(pz_StackFrame3_circum0, false);
                        pz_methodStatusUpdated = true;
                    }
                }
                pz_Status = true;
                if(nextBlock.equals(""))
                {
                    pz_methodStatusUpdated = false;
                    pz_CurrentStepNum = "4";
                    if(oLog.isDebugEnabled())
                        oLog.debug("Running step 4_circum0");
                    PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT Step: 4 Circum: 0");
                    try
                    {
                        pz_Status = step4_circum0();
                    }
                    finally
                    {
                        pega.popStackFrame(pz_StackFrame4_circum0, false);
                        pz_methodStatusUpdated = true;
                    }
                }
            }
        } catch(ActivityTerminateException ate) {
            // These two exception types pass through untouched, with no status update and no
            // handler call; because their catch clauses come first, they take precedence over the
            // broader PRRuntimeException and RuntimeException clauses.
            throw ate;
        } catch(PRAppRuntimeException arte) {
            throw arte;
        } catch(PRRuntimeException prre){
            // The status is written only when pz_methodStatusUpdated is still false, that is when
            // the failure came from outside a step body. A failure inside a step was already given
            // to FUAUtil.activityStepStatusUpdateForException by the step's own catch.
            if(!pz_methodStatusUpdated){
            	pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
            }
            pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw prre;
        } catch(RuntimeException re) {
        	// Any other runtime exception always overwrites .pxMethodStatus with its text,
        	// whatever pz_methodStatusUpdated says, before the handler sees it and it is rethrown.
        	pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        } finally {
            // The epilog gets a fresh snapshot, so it reports caseTypeExists as the last step left
            // it.
            pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
        }
    }

    //******************************************************************
    //* Initializer from the FUA reusable interface
    //******************************************************************
    public void fuaInit()
    {
    }

    //******************************************************************
    //* Destructor from the FUA reusable interface.
    //******************************************************************
    public void fuaDestroy()
    {
    }

    //******************************************************************
    //* Allowed in Web
    //******************************************************************
    public boolean isAllowedInWeb()
    {
        return true;
    }

    //******************************************************************
    //* Unqualified dependencies on Rules.
    //******************************************************************
    private static final String oDependencies[] = {
        "Rule-Obj-Activity:PZLAUNCHINTERNALFLOWS"
    };

    /**
     * Lists only this activity's own rule; DefineSLATimes and the library functions that the steps
     * call do not appear in it.
     */
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    //******************************************************************
    //* Details of the rules this activity depends on.
    //******************************************************************
    private static final DependentRuleInfo oDependentRuleInfos[] = 
    {
    	new DependentRuleInfo("PZLAUNCHINTERNALFLOWS", "Rule-Obj-Activity", "WORK-", false, "", "Pega-ProcessEngine", "08-01-01", "RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT", "!PZLAUNCHINTERNALFLOWS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -765879559 )
    };

    /**
     * Gives the details of the single rule named in oDependencies, including its applies-to class,
     * rule set and version; the array is built once when the class loads.
     */
    @Override
    public DependentRuleInfo[] getDependentRuleInfos()
    {
    	return oDependentRuleInfos;
    }

    /**
     * Because the method is static, the value can be read from the class without building an
     * instance.
     */
    public static String getFUAContentHash()
    {
        return "ce3789c0be8d4477d1fca4aace0a4ca5";
    }

    //******************************************************************
    //* Class the definition applies to
    //******************************************************************
    public String getDefinitionAppliesToClass()
    {
        return "Work-";
    }

    //******************************************************************
    //* Aspect
    //******************************************************************
    public String getAspect()
    {
        return "Action";
    }

    //******************************************************************
    //* perform() Step: 1 Circumstance: 0  
    //******************************************************************
    public boolean step1_circum0()
    {
        // The step page is read once here; both when-conditions and the DefineSLATimes call use
        // this same page.
        final ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_CheckMessage = true;
        boolean pz_AttemptedStep = false;
        // pz_AttemptedStep stays false unless both preconditions pass, so the epilog can tell a
        // skipped step from one that ran.
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call DefineSLATimes");
        try
        {
            try
            {
                PRStackFrame pz_preStackFrame1 = pega.pushStackFrame("Preconditions", null, false, true);
                try
                {
                    // First precondition: an empty pySLAName jumps straight to block CT, which
                    // skips the rest of this step and all of step 2.
                    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,".pySLAName==\"\"");
                    try
                    {
                        // A null step page is reported as an invalid reference that names the
                        // expression, rather than failing inside the query.
                        if(myStepPage == null) {
                            throw new InvalidReferenceException(".pySLAName==\"\"", "FUAInstance-NullMyStepPage");
                        }
                        // slaNameQuery is built once for the whole class and is resolved here
                        // against the step page.
                        final boolean booleanOutcome = slaNameQuery.resolveToString(tools, myStepPage, 'T').equals("");
                        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,".pySLAName==\"\"", booleanOutcome);
                        // The jump works by setting nextBlock to "CT" and returning. perform()
                        // then skips step 2, whose guard needs "", and runs step 3. For example, a
                        // new case with pySLAName "" gets no DefineSLATimes call at all.
                        if(booleanOutcome) {
                        	/* Jump to block CT */
							nextBlock="CT";
							pega.activityStepSkipped("Jump To Step");
							return false;
                        }
                    }
                    catch (final RuntimeException anyException)
                    {
                    	// A runtime failure while evaluating a condition is logged and rethrown as
                    	// IndeterminateConditionalException carrying the expression text, so it is
                    	// never read as a false outcome.
                    	oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException(".pySLAName==\"\" " + anyException.getMessage(), anyException);

                    }
                    pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"Param.isNewCase==true");
                    try
                    {
                        // Second precondition: isNewCase is read as a boolean parameter. When it
                        // is false the step is skipped with nextBlock left at "", so step 2 runs
                        // the call with pyNewObject false instead.
                        final boolean booleanOutcome = tools.getParamAsBoolean('S', "isNewCase");
                        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"Param.isNewCase==true", booleanOutcome);
                        if(!booleanOutcome) {
                        	pega.activityStepSkipped("Skip Step / exit remaining iterations");
                            return false;
                        }
                    }
                    catch (final RuntimeException anyException)
                    {
                    	oLog.error("Exception caught while evaluating when", anyException);
						throw new IndeterminateConditionalException("Param.isNewCase==true " + anyException.getMessage(), anyException);

                    }
                }
                finally {
                    // This runs on every exit from the precondition block, including both early
                    // returns and any exception, and it is given the frame pushed for that block;
                    // pz_CheckMessage is still true here.
                    FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame1);
                }
                PRStackFrame methodFrame1 = pega.pushStackFrame("Call DefineSLATimes", null, false, true);
                // This is set only after both preconditions have passed.
                pz_AttemptedStep = true;
                try {
                    // The parameters for DefineSLATimes are UseExistingValues false and
                    // pyNewObject true, the latter being what separates this call from step 2's;
                    // pxObjClass is passed as an empty string.
                    final ParameterPage newParamsPage = new ParameterPage(); 
                    final String evalAtom1 = String.valueOf(false);
                    newParamsPage.putParamValue("UseExistingValues", 'S', evalAtom1);
                    final String evalAtom0 = String.valueOf(true);
                    newParamsPage.putParamValue("pyNewObject", 'S', evalAtom0);
                    newParamsPage.putParamValue("pxObjClass", 'T', "");
                    // Runs DefineSLATimes of class Work- against the step page, with the parameter
                    // page built just above.
                    pega.invokeActivity(myStepPage, newParamsPage, "DefineSLATimes", "Work-", "");
                } finally {
                    try {
                        // forwardChain runs even when the call throws, and the nested finally
                        // still unwinds the method frame when forwardChain itself throws.
                        infEngine.forwardChain(tools);
                    } finally {
                        pega.unwind(methodFrame1, true);
                    }
                }
            }
            catch(ActivityTerminateException ate) {
                throw ate;
            }
            catch(PRAppRuntimeException arte) {
                throw arte;
            }
            catch(RuntimeException re) {
                // Other runtime failures go to the status updater and the step exception handler
                // and are then rethrown, so perform() sees them as well.
                FUAUtil.activityStepStatusUpdateForException(pega, re);
                pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
                throw re;
            }
            // Transition: after a call that returned normally, messages on the step page decide
            // whether the activity goes on.
            PRStackFrame pz_tranStackFrame1 = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
            try
            {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"@hasMessages(myStepPage)");
                try
                {
                    // hasMessages is resolved by name at run time with no library or class
                    // qualifier, and the Boolean it returns is unboxed here.
                    final boolean booleanOutcome = ((Boolean)pega.resolveMethodCall("hasMessages--(Page)", "hasMessages", null, null, new Object[] {
                        myStepPage
                    })).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@hasMessages(myStepPage)", booleanOutcome);
                    if(booleanOutcome)
                    {
                        // "***" matches none of the guards in perform(), so steps 2 to 4 are all
                        // skipped; the step status is set to -1 with a transition message.
                        nextBlock = "***";
                        tools.getStepStatus().set(-1, "pzLaunchInternalFlows - Transition", null);
                        // This value is passed to the check in the finally below, which therefore
                        // gets false only on this branch.
                        pz_CheckMessage = false;
                        return false;
                    }
                    // With no messages the step jumps to CT, so step 2 is skipped and the
                    // case-type check runs next.
                    nextBlock = "CT";
                }
                catch (final RuntimeException anyException)
                {
                	oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException("@hasMessages(myStepPage) " + anyException.getMessage(), anyException);
                }
            }
            finally {
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame1);
            }
            // Every path ends in false; perform() ignores the result, and nextBlock alone carries
            // the outcome.
            return false;
        }
        finally
        {
            // The step number is set again right before the epilog, so the epilog is always given
            // "1" whichever path led here.
            pz_CurrentStepNum = "1";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call DefineSLATimes", pz_AttemptedStep);
        }
    }

    //******************************************************************
    //* perform() Step: 2 Circumstance: 0  
    //******************************************************************
    public boolean step2_circum0()
    {
        final ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true;
        boolean pz_AttemptedStep = false;
        // Step 2 has no preconditions. perform() reaches it only when nextBlock is still "" after
        // step 1, which is the case when pySLAName is not empty and isNewCase is false.
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call DefineSLATimes");
        try
        {
            PRStackFrame methodFrame2 = pega.pushStackFrame("Call DefineSLATimes", null, false, true);
            pz_AttemptedStep = true;
            try {
                // This is the same call as in step 1, except that pyNewObject is false here.
                final ParameterPage newParamsPage = new ParameterPage(); 
                newParamsPage.putParamValue("pxObjClass", 'T', "");
                final String evalAtom1 = String.valueOf(false);
                newParamsPage.putParamValue("UseExistingValues", 'S', evalAtom1);
                final String evalAtom0 = String.valueOf(false);
                newParamsPage.putParamValue("pyNewObject", 'S', evalAtom0);
                pega.invokeActivity(myStepPage, newParamsPage, "DefineSLATimes", "Work-", "");
            } finally {
                try {
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(methodFrame2, true);
                }
            }
        }
        catch(ActivityTerminateException ate)
        {
            throw ate;
        }
        catch(PRAppRuntimeException arte) {
            throw arte;
        }
        catch(RuntimeException re)
        {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        }
        finally
        {
            pz_CurrentStepNum = "2";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call DefineSLATimes", pz_AttemptedStep);
        }

        // The result is always true and perform() ignores it. Step 2 sets no nextBlock, so step 3
        // follows in sequence.
        return pz_StepStat;
    }

    //******************************************************************
    //* perform() Step: 3 Circumstance: 0  
    //******************************************************************
    public boolean step3_circum0()
    {
        final ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true;
        boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
        try
        {
            PRStackFrame methodFrame3 = pega.pushStackFrame("Java", null, false, true);
            pz_AttemptedStep = true;
            try {
                // Calls the library function pxCallCaseType with the step page, an empty first
                // argument and "ErrorMessage" as the second; the call is linked through cell 0 on
                // first use.
                final String resolvedJavaCall0 = invokePxCallCaseType(myStepPage, "", "ErrorMessage");
                // Only the exact answer "CaseTypeIsAbstract" clears the flag; null or any other
                // string, including "", counts as an existing case type. The null test comes first
                // so that a null answer cannot throw. For example, "CaseTypeIsAbstract" gives
                // false, and step 4 is then skipped.
                if((resolvedJavaCall0 != null) && resolvedJavaCall0.equals("CaseTypeIsAbstract"))
                {
                    caseTypeExists = false;
                } else {
                    caseTypeExists = true;
                }
            } finally {
                try {
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(methodFrame3, true);
                }
            }
        }
        catch(ActivityTerminateException ate) {
            throw ate;
        }
        catch(PRAppRuntimeException arte) {
            throw arte;
        }
        catch(RuntimeException re) {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        }
        finally
        {
            pz_CurrentStepNum = "3";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
        }

        // Step 3 leaves nextBlock at the "" that perform() set, so step 4 runs next.
        return pz_StepStat;
    }

    //******************************************************************
    //* perform() Step: 4 Circumstance: 0  
    //******************************************************************
    public boolean step4_circum0()
    {
        final ClipboardPage myStepPage = tools.getStepPage();
        boolean pz_StepStat = true;
        boolean pz_CheckMessage = true;
        boolean pz_AttemptedStep = false;
        pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Flow-New pzInternalCaseFlow");
        try
        {
            PRStackFrame pz_preStackFrame2 = pega.pushStackFrame("Preconditions", null, false, true);
            try
            {
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"Local.caseTypeExists");
                try
                {
                    // A false flag left by step 3 skips the flow launch, before the page-list
                    // check is even made.
                    final boolean booleanOutcome = caseTypeExists;
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"Local.caseTypeExists", booleanOutcome);
                    if(!booleanOutcome) {
                    	pega.activityStepSkipped("Skip Step / exit remaining iterations");
                        return false;
                    }
                }
                catch (final RuntimeException anyException)
                {
                	oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException("Local.caseTypeExists " + anyException.getMessage(), anyException);
                }
                pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"@(Pega-RULES:Utilities).IsInPageList(\"pzInternalCaseFlow\", \"pyFlowType\", .pxFlow)");
                try
                {
                    if(myStepPage == null) {
                        throw new InvalidReferenceException("@(Pega-RULES:Utilities).IsInPageList(\"pzInternalCaseFlow\", \"pyFlowType\", .pxFlow)", "FUAInstance-NullMyStepPage");
                    }
                    // Looks for "pzInternalCaseFlow" under "pyFlowType" in the step page's pxFlow
                    // property. A true result skips the step, so AddFlow is called only when this
                    // check comes back false.
                    final boolean booleanOutcome = ((Boolean)pega.resolveMethodCall("IsInPageList--(String,String,ClipboardProperty)", "IsInPageList", "Pega-RULES", "Utilities", new Object[] {
                        "pzInternalCaseFlow", 
                        "pyFlowType", 
                        myStepPage.getProperty("pxFlow")
                    })).booleanValue();
                    pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"@(Pega-RULES:Utilities).IsInPageList(\"pzInternalCaseFlow\", \"pyFlowType\", .pxFlow)", booleanOutcome);
                    if(booleanOutcome) {
                    	pega.activityStepSkipped("Skip Step / exit remaining iterations");
                        return false;
                    }
                }
                catch (final RuntimeException anyException)
                {
                	oLog.error("Exception caught while evaluating when", anyException);
					throw new IndeterminateConditionalException("@(Pega-RULES:Utilities).IsInPageList(\"pzInternalCaseFlow\", \"pyFlowType\", .pxFlow) " + anyException.getMessage(), anyException);
                }
            }
            finally {
                // As in step 1, this is reached on every exit from the precondition block.
                FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame2);
            }
            PRStackFrame methodFrame4 = pega.pushStackFrame("Flow-New pzInternalCaseFlow", null, false, true);
            pz_AttemptedStep = true;
            try {
                // The step page is read again through tools rather than taken from myStepPage, and
                // a null page stops the step with an invalid reference before any flow is added.
                if(tools.getStepPage() == null)
                {
                    throw new InvalidReferenceException("", "this step page does not exist and cannot be used");
                }
                // The flow goes to the top-level page that contains the step page; the step page
                // itself is passed only as its reference string.
                final ClipboardPage workPage = tools.getStepPage().getTopLevelPage();
                final String interestPage = tools.getStepPage().getReference();
                // AddFlow gets the flow name twice, and its string result is handed straight to
                // StartFlow, so AddFlow must finish first.
                final String resolvedJavaCall0 = invokeAddFlow(tools, workPage, "pzInternalCaseFlow", "pzInternalCaseFlow", interestPage);
                // pxObjClass is blanked on this activity's own parameter page, which is the page
                // then passed to StartFlow.
                tools.putParamValue("pxObjClass", 'T', "");
                invokeStartFlow(resolvedJavaCall0, workPage, tools.getParameterPage());
            } finally {
                try {
                    infEngine.forwardChain(tools);
                } finally {
                    pega.unwind(methodFrame4, true);
                }
            }
        }
        catch(ActivityTerminateException ate) {
            throw ate;
        }
        catch(PRAppRuntimeException arte) {
            throw arte;
        }
        catch(RuntimeException re) {
            FUAUtil.activityStepStatusUpdateForException(pega, re);
            pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
            throw re;
        }
        finally
        {
            pz_CurrentStepNum = "4";
            pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Flow-New pzInternalCaseFlow", pz_AttemptedStep);
        }

        return pz_StepStat;
    }

    /**
     * Returns the same trace info object that perform() uses for every run.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo_0;
    }

    /**
     * Builds a new two-element array on each call, with the rule-set name at index 0 and the
     * version at index 1.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[] {
                oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()
         };
    }

    //******************************************************************
    //* Standard Local Variables which are initialized here so that they
    //* can be re-initialized in the cleanForReuse() method.
    //******************************************************************
    public String nextBlock = "";
    /**
     * pz_Status is set to true before each step and then overwritten with the step's result.
     * pz_methodStatusUpdated tells perform()'s PRRuntimeException handler whether a step's finally
     * has run since the last step was entered.
     */
    boolean pz_Status = true;
    boolean pz_methodStatusUpdated = false;
    private boolean debugIsOn = false;
    private int forEachCounter = 0;
    private int pz_forEachSkipClass = 0;
    /**
     * infEngine is null after a reset and is set by cleanForReuse from the context; each step
     * calls forwardChain on it after its action.
     */
    private InfEngUtils infEngine = null;
    ClipboardProperty nextProperty = null;
    String pz_CurrentRuleKey = "";
    String pz_CurrentCircumstance = ""; 
    String pz_CurrentStepNum = "";
    ActivityTraceInfo pz_CurrentTraceInfo = null;
    String pz_thisPageClass = "";
    Dictionary pz_Dictionary = null;
    private static final boolean isAllowedInWeb = true;
    String statusReturnedFromNestedLoop = "";
    /**
     * Resets every standard field to its declared initial value, infEngine included, so the caller
     * must fetch infEngine again after calling this.
     */
    public void initializeStandardLocalVariables()
    {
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
     * Written by step 3 and read by step 4's first precondition; it is the only variable included
     * in snapshots.
     */
    public boolean caseTypeExists = false;

    public void initializeUserLocalVariables()
    {
        caseTypeExists = false;
    }

    /**
     * Called for every prolog, epilog and exception-handler call. When local-variable collection
     * is disabled it returns null and builds no map; otherwise, after step 3 finds an abstract
     * case type, the map holds caseTypeExists = "false".
     */
    public StringMap snapshotLocalVariables()
    {
        if (!pega.isLocalVariableCollectionEnabled()) return null;
        StringMap smRetVal = new HashStringMap();
        smRetVal.putString("caseTypeExists", Boolean.toString(caseTypeExists));
        return smRetVal;
    }

    /**
     * Both tools and pega point at the same context object. The order matters: the resets run
     * first and set infEngine to null, and only then is infEngine taken from the new context. A
     * null context leaves infEngine null.
     */
    public void cleanForReuse(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
        initializeStandardLocalVariables();
        initializeUserLocalVariables();
        infEngine = (pega == null)? null : pega.getInfEngUtils();
    }

    //******************************************************************
    //* Library function pega_rules_utilities.pxCallCaseType
    //******************************************************************
    private static String invokePxCallCaseType(ClipboardPage page, String firstArg, String secondArg)
    {
        // Cell 0 holds the call site for pxCallCaseType; an empty cell means this is the first
        // call, so the site is linked now.
        Linkage linked = Linkage.cells.get(0);
        if(linked == null)
        {
            try {
                // site() runs the shared bootstrap with the lookup, the name, the expected type,
                // the library name and the signature. keep() stores the result; when two threads
                // race, it returns whichever value was stored first, so every caller uses the same
                // call site.
                linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "pxCallCaseType", pxCallCaseTypeType(), "pega_rules_utilities", "pxCallCaseType--(ClipboardPage,String,String)"), null);
            } catch(LinkageError error) {
                // A failed link is stored as well, so later calls rethrow the same error from
                // get() instead of linking again. This clause also catches a link error thrown by
                // linkFunctionHandle().
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact symbolic type (ClipboardPage,String,String)String. The
            // cast and the argument types supply it here, and site() has checked it against the
            // target.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(page, firstArg, secondArg);
        } catch(Throwable thrown) {
            // pass() rethrows whatever the target threw unchanged, checked or not; the throw
            // keyword here only tells the compiler that the method ends.
            throw Linkage.pass(thrown);
        }
    }

    //******************************************************************
    //* Bootstrap handle used to link library function calls
    //******************************************************************
    private static MethodHandle linkFunctionHandle()
    {
        // Cell 1 caches the bootstrap handle that all three library calls share.
        Linkage linked = Linkage.cells.get(1);
        if(linked == null)
        {
            try {
                // Looks up the static linkFunction method of IdyLibraryCallLinkageHandler with the
                // bootstrap type built below.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                // failure() turns a reflective failure into a matching LinkageError, so it can be
                // cached and rethrown like any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType()
    {
        // The bootstrap signature is (Lookup, String, MethodType, Object[]), returning CallSite.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type a pxCallCaseType target must have, and the type invokeExact uses: (ClipboardPage,
     * String, String) returning String.
     */
    private static MethodType pxCallCaseTypeType()
    {
        Class<?>[] parameters = { ClipboardPage.class, String.class, String.class };
        return MethodType.methodType(String.class, parameters);
    }

    //******************************************************************
    //* Library function pega_procom_flow.AddFlow
    //******************************************************************
    private static String invokeAddFlow(PublicAPI api, ClipboardPage workPage, String firstFlowName, String secondFlowName, String interestPage)
    {
        // Cell 2 holds the AddFlow call site, which is linked on first use in the same way as
        // pxCallCaseType.
        Linkage linked = Linkage.cells.get(2);
        if(linked == null)
        {
            try {
                linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "AddFlow", addFlowType(), "pega_procom_flow", "AddFlow--(PublicAPI,ClipboardPage,String,String,String)"), null);
            } catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(api, workPage, firstFlowName, secondFlowName, interestPage);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * AddFlow's type is (PublicAPI, ClipboardPage, String, String, String), returning String.
     */
    private static MethodType addFlowType()
    {
        Class<?>[] parameters = { PublicAPI.class, ClipboardPage.class, String.class, String.class, String.class };
        return MethodType.methodType(String.class, parameters);
    }

    //******************************************************************
    //* Library function pega_procom_flow.StartFlow
    //******************************************************************
    private static void invokeStartFlow(String flowName, ClipboardPage workPage, ParameterPage params)
    {
        // Cell 3 holds the StartFlow site. The call below is a statement, so invokeExact's
        // symbolic return type is void, which matches startFlowType().
        Linkage linked = Linkage.cells.get(3);
        if(linked == null)
        {
            try {
                linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "StartFlow", startFlowType(), "pega_procom_flow", "StartFlow--(String,ClipboardPage,ParameterPage)"), null);
            } catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(flowName, workPage, params);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType startFlowType()
    {
        Class<?>[] parameters = { String.class, ClipboardPage.class, ParameterPage.class };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Built once at class load for the property pySLAName; step 1 resolves it against the step
     * page.
     */
    private static final ScalarValueQuery slaNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pySLAName").buildScalarValueQuery();
 
    /**
     * Shared trace info for every run: perform() assigns it to pz_CurrentTraceInfo, and
     * getRuleSetForUnqualifiedVersion reads its rule-set name and version.
     */
    private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY WORK- PZLAUNCHINTERNALFLOWS #20180713T133058.542 GMT", "Work- pzLaunchInternalFlows", "Pega-ProcessEngine", "08-01-01", false, true, "", "ACTIVITY", "20180713T133058.542 GMT", "Rule-Obj-Activity");

    //******************************************************************
    //* Lazily linked call sites; each cell keeps either the linked
    //* value or the linkage error, so a failure is rethrown on every use.
    //******************************************************************
    private static final class Linkage
    {
        /**
         * Cell 0 holds the pxCallCaseType site, cell 1 the bootstrap handle, cell 2 the AddFlow
         * site and cell 3 the StartFlow site; a null cell means that entry is not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        /**
         * Holds either a linked value with a null error, or a null value together with the error
         * to rethrow.
         */
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet stores only into an empty cell, so the first result wins. Reading the
            // cell back returns that winner even when this thread's Linkage was discarded.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get()
        {
            // A cached error is thrown on every call, and it is the same error object each time.
            if(error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // The bootstrap result must be a CallSite whose target type equals arguments[2],
                // the expected MethodType; the callers' invokeExact relies on that match.
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // For example, if pxCallCaseType were linked to a target returning Object, this
                // check throws WrongMethodTypeException, which the catch below wraps in a
                // BootstrapMethodError.
                if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap and passes its result through an identity handle for the
                // class in arguments[2], so invoke converts the value to that class, and a value
                // that does not fit fails and is wrapped below.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown)
        {
            // A LinkageError cause is returned as it is, without wrapping.
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // The default is IncompatibleClassChangeError, and the three checks below replace it
            // for access, method and field failures. For example, a NoSuchMethodException with no
            // cause becomes a NoSuchMethodError whose cause is that exception.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
        {
            // The cast to T is erased at run time, so the throwable is thrown as it is and is
            // never actually checked.
            throw (T)thrown;
        }
    }

}
