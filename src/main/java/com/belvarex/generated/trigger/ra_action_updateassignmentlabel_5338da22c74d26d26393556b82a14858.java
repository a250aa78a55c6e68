/*
 * Runs the action side of a declare trigger for the class returned by getDefinitionAppliesToClass.
 * perform compares the pyLabel and pyLabelOld values on the primary page and stores whether they
 * differ in pyDeclarativeContext.pyEvaluationResult. Two static scalar queries read the values.
 * The comparison is wrapped in trace and debug logging, and an inner finally writes the result
 * even on failure. Outer handlers turn some failures into messages and rethrow the rest, while the
 * remaining methods return fixed metadata from static fields.
 */
package com.belvarex.generated.trigger;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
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
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

public class ra_action_updateassignmentlabel_5338da22c74d26d26393556b82a14858 extends AbstractFUASupport implements Activity, FUASupport
{
    /**
     * Logger shared across instances; debug and warn calls check their level first so message text
     * is only built when needed.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Trigger.UpdateAssignmentLabel.Work_.Action");
    
    /**
     * Both tools and pega point at the one context passed in.
     */
    public ra_action_updateassignmentlabel_5338da22c74d26d26393556b82a14858(PegaAPI aContext)
    {
        tools = aContext;
        pega = aContext;
    }
    
    /**
     * Assigned the primary page on each perform; both queries read from it, and the trace events
     * show it as the step page.
     */
    public ClipboardPage myStepPage = null;
    	String pz_CurrentRuleKey = "";

    @Override
    public void perform()
    {
        // Retrieve parameter with missing properties flag if possible
        String pzAllowMissingPropertiesString = 
        (tools.getParameterPage() != null) ? tools.getParamValue("bAllowMissingProperties"):null;
        // The parameter value is passed to interpretBoolean only when a parameter page exists and
        // the value is non-empty.
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
        {
            tools.interpretBoolean(pzAllowMissingPropertiesString);
        }
        myStepPage = tools.getPrimaryPage();
        
        ClipboardProperty currentProperty = null;
        // Default result; if a query throws before assignment, the finally stores false.
        boolean evaluationResult = false;
        try
        {
            try
            {
                // The first trace event carries no result; the matching one after evaluation
                // carries the result as text.
                if(pega.isTraceEnabled("Declare Trigger", oTraceInfo))
                {
                    pega.logTraceEvent("Declare Trigger", "Trigger", 
                    null,
                    oTraceInfo, "RULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT", "When .pyLabel != .pyLabelOld", 
                    false, myStepPage, null, null);
                }
                if (oLog.isDebugEnabled())
                    oLog.debug("When .pyLabel != .pyLabelOld");              
                // Resolves both labels to strings and negates their equality. For example, pyLabel
                // "Review" with pyLabelOld "Draft" gives true, and two equal labels give false.
                evaluationResult = ((Boolean)!((String)labelQuery.resolveToString(tools, myStepPage, 'T')
                		).equals((String)labelOldQuery.resolveToString(tools, myStepPage, 'T')
                		));
       
                if(pega.isTraceEnabled("Declare Trigger", oTraceInfo))
                {
                    pega.logTraceEvent("Declare Trigger", "Trigger", 
                    String.valueOf(evaluationResult),
                    oTraceInfo, "RULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT", "When .pyLabel != .pyLabelOld", 
                    false, myStepPage, null, null);
                }
                if (oLog.isDebugEnabled())
                    oLog.debug("When .pyLabel != .pyLabelOld.  Result: " + String.valueOf(evaluationResult)  );
            }
            catch (ActivityTerminateException ate)
            {
                // Passed on unchanged once the finally has recorded the result.
                throw ate;
            }
            catch (RuntimeException re)
            {
                throw re;
            }
            finally
            {
                // Executes whether the comparison succeeds or throws, so the evaluation-result
                // property is written on every path out of the inner block.
                tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(evaluationResult);
                // Logged on every run, with no trace-enabled check.
                pega.logTraceEvent("Declare Trigger", "When ", String.valueOf(evaluationResult), "Pega-ProCom", "Work-", null, false, null, null, null);
            }
            // Success path. An InvalidValueException from the comparison goes to the empty handler
            // below, so perform completes quietly with the stored result.
            return;
        }
        catch (InvalidValueException e)
        {
        }
        catch (ChainingException ce)
        {
            // Propagated so the caller sees chaining failures as is.
            throw ce;
        }
        catch (IndeterminateConditionalException ice)
        {
            Throwable thrCause = ice.getCause();
            // Absorbed only when the cause is an InvalidValueException. The tab-joined text
            // "Declarative-NotExecuted", rule key and cause message is added to the primary page,
            // with a warning logged.
            if (thrCause != null && thrCause instanceof InvalidValueException)
            {
                ClipboardPage cpPrimary = tools.getPrimaryPage();
                if (cpPrimary != null)
                {
                    cpPrimary.addMessage("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT\t" + thrCause.getMessage());
                    if (oLog.isWarnEnabled())
                        oLog.warn("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT\t" + thrCause.getMessage(), ice);
                    return;
                }
                // No primary page: the same text is logged as an error and perform returns
                // normally.
                oLog.error("Declarative-NotExecuted\tRULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT\t" + thrCause.getMessage(), ice);
                return;
            }
            // A missing or different cause is rethrown.
            throw ice;
        }
        catch (RuntimeException re)
        {
            // Records a constraint message only when a property is set and input processing is on.
            // An ArithmeticException with ignoreArithmeticException true makes the test false, so
            // it is rethrown instead.
            if (currentProperty != null && pega.isInputProcessing()
                && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
            {
                String message = "ChainingException\tRule-Declare-Trigger\tWork-.UpdateAssignmentLabel\t" + re.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, re);
                return;
            }
            throw re;
        }
        catch (PRSecurityException se)
        {
            // Security failures follow the runtime rule without the arithmetic exemption.
            if (currentProperty != null && pega.isInputProcessing())
            {
                String message = "ChainingException\tRule-Declare-Trigger\tWork-.UpdateAssignmentLabel\t" + se.toString();
                tools.getInfEngUtils().addConstraintMessage(currentProperty, null, message, null);
                oLog.error(message, se);
                return;
            }
            throw se;
        }
        finally
        {
            // Logs the target value at debug level only if a property was set.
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
     * One dependency key, type and name separated by a colon, shared by every call to
     * getUsedRules.
     */
    private static final String[] oDependencies = 
       new String[]{"Rule-Declare-Trigger:UPDATEASSIGNMENTLABEL"};
    @Override
    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * Single dependent-rule entry, returned as the same array each call.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("UPDATEASSIGNMENTLABEL", "Rule-Declare-Trigger", "WORK-", false, "", "Pega-ProCom", "08-01-01", "RULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT", "!UPDATEASSIGNMENTLABEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE",1263696510)};
    @Override
    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash()
    {
        return "0b4ee631686e23c531ec2ce4c67d1f73";
    }
    
    @Override
    public String getDefinitionAppliesToClass() {
        return "Work-";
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
     * Returns a new array each call, holding the ruleset name then its version from oTraceInfo.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
    }
    
    /**
     * Initialised with the other static fields during class loading, before perform or any getter
     * can use it.
     */
    private static final RuleTraceInfo oTraceInfo = new RuleTraceInfo("RULE-DECLARE-TRIGGER WORK- UPDATEASSIGNMENTLABEL #20180713T131947.789 GMT", "Work- UpdateAssignmentLabel", "Pega-ProCom", "08-01-01", "20180713T131947.789 GMT");
    // Queries for .pyLabel and .pyLabelOld on the step page
    private static final ScalarValueQuery labelQuery = FUAUtil.createQueryBuilder()
    .allowMissingPropertyException()
    .scalarProperty("pyLabel")
    .buildScalarValueQuery();
    /**
     * Built the same way as labelQuery but for pyLabelOld; both queries are static and shared by
     * all instances.
     */
    private static final ScalarValueQuery labelOldQuery = FUAUtil.createQueryBuilder()
    .allowMissingPropertyException()
    .scalarProperty("pyLabelOld")
    .buildScalarValueQuery();
}
