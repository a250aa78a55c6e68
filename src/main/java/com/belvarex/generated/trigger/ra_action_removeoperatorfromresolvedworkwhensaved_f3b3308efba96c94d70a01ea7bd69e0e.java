/*
 * Runs the action side of a declare trigger for the class returned by getDefinitionAppliesToClass.
 * perform evaluates the when condition named Resolved through a method resolved at run time. It
 * writes the boolean into pyDeclarativeContext.pyEvaluationResult for the calling engine to read.
 * The evaluation sits inside an inner try whose finally stores the result even when evaluation
 * throws, and an outer set of handlers decides which failures become page messages and which
 * propagate. The other methods return fixed metadata held in static fields: dependency keys,
 * dependent-rule info, content hash, class, aspect and trace info.
 */
package com.belvarex.generated.trigger;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;

public class ra_action_removeoperatorfromresolvedworkwhensaved_f3b3308efba96c94d70a01ea7bd69e0e extends AbstractFUASupport implements Activity, FUASupport
{
    /**
     * Logger shared by all instances; each debug and warn call is guarded by its level check so
     * message strings are only built when that level is on.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Trigger.RemoveOperatorFromResolvedWorkWhenSaved.PegaAES_Work_.Action");
    
    /**
     * tools and pega are both set to the same context object, so calls through either field reach
     * one instance.
     */
    public ra_action_removeoperatorfromresolvedworkwhensaved_f3b3308efba96c94d70a01ea7bd69e0e(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }
    
    /**
     * Reset to the primary page at the start of every perform and passed as the step page to the
     * trace events.
     */
    public ClipboardPage myStepPage = null;
    	String pz_CurrentRuleKey = "";

    @Override
    public void perform()
    {
        // Retrieve parameter with missing properties flag if possible
        String pzAllowMissingPropertiesString = 
        (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties"):null;
        // An absent parameter page, a missing value or an empty string all skip interpretBoolean.
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
        {
            tools.interpretBoolean(pzAllowMissingPropertiesString);
        }
        myStepPage = tools.getPrimaryPage();
        
        ClipboardProperty currentProperty = null;
        // Starts false so that if the evaluation throws before assigning, the inner finally
        // records false as the result.
        boolean evaluationResult = false;
        try
        {
            try
            {
                // Tracing is checked against oTraceInfo twice: once before evaluation with a null
                // result and once after with the result as text.
                if(pega.isTraceEnabled("Declare Trigger", oTraceInfo))
                {
                    pega.logTraceEvent("Declare Trigger", "Trigger", 
                    null,
                    oTraceInfo, "RULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT", "When Resolved", 
                    false, myStepPage, null, null);
                }
                if (oLog.isDebugEnabled())
                    oLog.debug("When Resolved");              
                // Resolves evaluateWhen by its signature in ExpressionEvaluators within the named
                // ruleset, calls it with the when name "Resolved", and unboxes the returned
                // Boolean.
                evaluationResult = ((Boolean)pega.resolveMethodCall("evaluateWhen--(String)", "evaluateWhen", 
                   "Pega-RULES", "ExpressionEvaluators", new Object[]{"Resolved"})).booleanValue();
       
                if(pega.isTraceEnabled("Declare Trigger", oTraceInfo))
                {
                    pega.logTraceEvent("Declare Trigger", "Trigger", 
                    String.valueOf(evaluationResult),
                    oTraceInfo, "RULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT", "When Resolved", 
                    false, myStepPage, null, null);
                }
                if (oLog.isDebugEnabled())
                    oLog.debug("When Resolved.  Result: " + String.valueOf(evaluationResult)  );
            }
            catch (ActivityTerminateException ate)
            {
                // Rethrown unchanged after the finally below has stored the result, so the outer
                // handlers see the original exception.
                throw ate;
            }
            catch (RuntimeException re)
            {
                throw re;
            }
            finally
            {
                // Runs on success and on failure, so the evaluation-result property is always
                // written before perform leaves the inner block; a throw during evaluation records
                // false.
                tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(evaluationResult);
                // Unlike the two trace events above, this one is logged without an isTraceEnabled
                // check.
                pega.logTraceEvent("Declare Trigger", "When ", String.valueOf(evaluationResult), "PegaAES", "PegaAES-Work-", null, false, null, null, null);
            }
            // Normal exit. An InvalidValueException from the block instead lands in the empty
            // handler below, and the method ends without error after the stored result.
            return;
        }
        catch (InvalidValueException e)
        {
        }
        catch (ChainingException ce)
        {
            // Chaining failures propagate to the caller untouched.
            throw ce;
        }
        catch (IndeterminateConditionalException ice)
        {
            Throwable thrCause = ice.getCause();
            // Only an InvalidValueException cause is absorbed. For example, with a primary page
            // present, the page gets "Declarative-NotExecuted", the rule key and the cause message
            // joined by tabs, plus a warning log.
            if (thrCause != null && thrCause instanceof InvalidValueException)
            {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null)
                {
                    cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT\t" + thrCause.getMessage());
                    if (oLog.isWarnEnabled())
                        oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT\t" + thrCause.getMessage(), ice);
                    return;
                }
                // Without a primary page there is nowhere to attach the message, so it goes to the
                // error log and the method still returns normally.
                oLog.error("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT\t" + thrCause.getMessage(), ice);
                return;
            }
            // Any other cause, including none, is rethrown.
            throw ice;
        }
        catch (RuntimeException re)
        {
            // A constraint message is recorded only when a property is in hand and input
            // processing is active. When ignoreArithmeticException is true and re is an
            // ArithmeticException, the test reads !true || !true, which is false, so it is
            // rethrown.
            if (currentProperty != null && pega.isInputProcessing()
                && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
            {
                String message = "ChainingException\tRule-Declare-Trigger\tPegaAES-Work-.RemoveOperatorFromResolvedWorkWhenSaved\t" + re.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, re);
                return;
            }
            throw re;
        }
        catch (PRSecurityException se)
        {
            // Same handling as the runtime case, without the arithmetic exemption.
            if (currentProperty != null && pega.isInputProcessing())
            {
                String message = "ChainingException\tRule-Declare-Trigger\tPegaAES-Work-.RemoveOperatorFromResolvedWorkWhenSaved\t" + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, se);
                return;
            }
            throw se;
        }
        finally
        {
            // Debug-logs the target value only when a property was set during the run.
            if (currentProperty != null && oLog.isDebugEnabled())
                oLog.debug("Result = " + tools.getInfEngUtils().getTargetPropertyValue(currentProperty));
        }
    }
       
    // Non-implemented method required by FlowAction framework
    @Override
    public void fuaInit()
    {
    }
    
    // Non-implemented method required by FlowAction framework
    @Override
    public void fuaDestroy()
    {
    }

    /**
     * Single dependency key, the rule type and rule name joined by a colon, returned by
     * getUsedRules as the same shared array each call.
     */
    private static final String[] oDependencies = 
       new String[]{"Rule-Declare-Trigger:REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED"};
    @Override
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * One entry describing the dependent rule, returned as the same shared array by
     * getDependentRuleInfos.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED", "Rule-Declare-Trigger", "PEGAAES-WORK-", false, "", "PegaAES", "09-01-01", "RULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT", "!REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE",-1110450829)};
    @Override
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        return "c0c3c210c0bf2d4faa2001271ce2a058";
    }
    
    @Override
    public String getDefinitionAppliesToClass() {
        return "PegaAES-Work-";
    }

    @Override
    public String getAspect() {
       return "Action";
    }
    
    @Override
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
        return oTraceInfo;
    }

    /**
     * Builds a new two-element array on each call: ruleset name first, then ruleset version, both
     * taken from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }
    
    /**
     * Declared last but set during class initialisation, before any method here can run, so
     * perform and the getters never see it null.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-TRIGGER PEGAAES-WORK- REMOVEOPERATORFROMRESOLVEDWORKWHENSAVED #20210617T022327.583 GMT", "PegaAES-Work- RemoveOperatorFromResolvedWorkWhenSaved", "PegaAES", "09-01-01", "20210617T022327.583 GMT");
}
