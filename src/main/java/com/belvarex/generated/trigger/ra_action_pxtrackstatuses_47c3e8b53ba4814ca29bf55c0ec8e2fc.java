/*
 * Runs the action step of a declare trigger on the Work- class. perform evaluates the when rule
 * pyTrackStatus through evaluateWhen, writes the boolean to
 * pyDeclarativeContext.pyEvaluationResult, and traces the evaluation before and after. The
 * constructor binds one context object to the tools and pega handles, so it must run before
 * perform. Invalid values are swallowed, terminate and chaining exceptions propagate, and
 * indeterminate conditions caused by an invalid value are reported as page messages. The other
 * methods return constant metadata about the rule.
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

/**
 * Serves as an Activity through perform and as a FUASupport through the hooks and getters after
 * it.
 */
public class ra_action_pxtrackstatuses_47c3e8b53ba4814ca29bf55c0ec8e2fc extends AbstractFUASupport implements Activity, FUASupport {

    //~ Static fields/initializers -------------------------------------------
   
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Trigger.pxTrackStatuses.Work_.Action");

    //~ Constructors ---------------------------------------------------------

    public ra_action_pxtrackstatuses_47c3e8b53ba4814ca29bf55c0ec8e2fc(PegaAPI aContext)
    {
        // One context fills both handles: tools serves parameters, pages and properties, and pega
        // serves tracing, method resolution and the input-processing check.
        tools = aContext;
        pega = aContext;
    }

    //~ Instance variables ---------------------------------------------------

    public ClipboardPage myStepPage = null;

    String pz_CurrentRuleKey = "";
    
    //~ Methods --------------------------------------------------------------

    /**
     * Execute
     */
    public void perform()
    {
        // The parameter is read only when a parameter page exists, and interpreted only when its
        // value is non-empty.
        String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
        {
            tools.interpretBoolean(pzAllowMissingPropertiesString);
        }
        
        myStepPage = tools.getPrimaryPage();
        ClipboardProperty currentProperty = null;
        boolean evaluationResult = false;
        // The nested try/finally stores the result whatever the evaluation does, and the outer
        // handlers then choose what propagates.
        try {
            try { 
                // The first trace event has a null result because pyTrackStatus has not run yet.
                if (pega.isTraceEnabled("Declare Trigger", oTraceInfo_0)) { pega.logTraceEvent("Declare Trigger","Trigger",null,oTraceInfo_0,"RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT", "When pyTrackStatus", false, myStepPage, null,null); } 
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("When pyTrackStatus");
                }
                // evaluateWhen is resolved by name and its Object result unboxed; a null return
                // raises a NullPointerException that reaches the RuntimeException handler.
                evaluationResult = (Boolean) pega.resolveMethodCall("evaluateWhen--(String)","evaluateWhen","Pega-RULES","ExpressionEvaluators",new Object[]{"pyTrackStatus"});
                if (pega.isTraceEnabled("Declare Trigger", oTraceInfo_0)) { pega.logTraceEvent("Declare Trigger","Trigger",String.valueOf(evaluationResult),oTraceInfo_0,"RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT", "When pyTrackStatus", false, myStepPage, null,null); } 
                if (oLog.isDebugEnabled()) { oLog.debug(new StringBuilder().append("When pyTrackStatus.  Result: ").append(String.valueOf(evaluationResult)).toString()); }
            }
            catch (ActivityTerminateException ate)
            {
                // Propagated unchanged once the finally block has stored the result.
                throw ate;
            }
            finally {
                // Written on success and failure alike; if evaluation threw, the stored value is
                // the initial false.
                tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(evaluationResult);
                // This trace call skips the isTraceEnabled check and is tagged with the ruleset
                // and applies-to class.
                pega.logTraceEvent("Declare Trigger", "When ",String.valueOf(evaluationResult),"Pega-ProcessArchitect","Work-", null,false,null,null,null); 
            }
        }
        catch (InvalidValueException  e)
        {
            // do nothing, invalid(null) property values on left of condition are ignored
        }
        catch  (ChainingException ce)
        {
           // Chaining failures propagate to the caller.
           throw ce;
        }
        catch (IndeterminateConditionalException ice)
        {
            Throwable thrCause = ice.getCause();
            // Only an invalid-value cause is absorbed: the tab-joined Declarative-NotExecuted
            // message goes on the primary page and the warn log, or to the error log when no
            // primary page exists, then perform returns; other causes are rethrown.
            if (thrCause !=null && thrCause instanceof InvalidValueException )
            {
                 ClipboardPage cpPrimary = tools.getPrimaryPage();
                 if (cpPrimary !=null)
                 {
                   cpPrimary.addMessage(new StringBuilder().append("Declarative-NotExecuted\t").append("RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT").append("\t").append(thrCause.getMessage()).toString());
                   if (oLog.isWarnEnabled()) { oLog.warn(new StringBuilder().append("Declarative-NotExecuted\t").append("RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT").append("\t").append(thrCause.getMessage()).toString(), ice); }
                 }
                 else oLog.error(new StringBuilder().append("Declarative-NotExecuted\t").append("RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT").append("\t").append(thrCause.getMessage()).toString(), ice);
                 return;
            }
            throw ice;
        }
        catch (RuntimeException re)
        {
            // Rethrown unless a current property is set and input is being processed; an
            // ArithmeticException is also rethrown when the inference engine ignores arithmetic
            // exceptions.
            if (currentProperty != null && pega.isInputProcessing()
                    && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
            {
                String message = new StringBuilder().append("ChainingException\tRule-Declare-Trigger\tWork-.pxTrackStatuses\t").append(re.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage (currentProperty,null,message,null);
                oLog.error(message, re);
            }
            else
                throw re;
        }
        catch (PRSecurityException se)
        {
            // Same rule as above, without the arithmetic case.
            if (currentProperty != null && pega.isInputProcessing())
            {
                String message = new StringBuilder().append("ChainingException\tRule-Declare-Trigger\tWork-.pxTrackStatuses\t").append( se.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage (currentProperty,null,message,null);
                oLog.error(message, se);
            }
            else
                throw se;
        }
        finally { 
                  // Logs the target property's value only when a current property exists and debug
                  // is enabled.
                  if (currentProperty != null && oLog.isDebugEnabled()) oLog.debug(new StringBuilder().append("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
        }
    }



    /**
     * Empty FUASupport hooks; no state is created or released.
     */
    public void fuaInit()
    {
       // Do nothing for now.
    }

    public void fuaDestroy()
    {
       // Do nothing for now.
    }

    /**
     * Rule keys in class:name form, returned as the same array by getUsedRules on every call.
     */
    private static final String[] oDependencies = {"Rule-Declare-Trigger:PXTRACKSTATUSES", };


    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * A single descriptor for this trigger rule, returned unchanged by getDependentRuleInfos.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PXTRACKSTATUSES", "Rule-Declare-Trigger", "WORK-", false, "", "Pega-ProcessArchitect", "08-01-01", "RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT", "!PXTRACKSTATUSES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1042369397), };


    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos; 
    } 

    /**
     * Static, so it is available without constructing the class.
     */
    public static String getFUAContentHash() {  
        return "f4bc44db7007b2d85001d084bb448838"; 
    } 

    /**
     * Constant applies-to class and aspect, consistent with the logger name.
     */
    public String getDefinitionAppliesToClass() 
    {
      return "Work-"; 
    } 

    public String getAspect() 
    {
      return "Action"; 
    } 

    
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
    {
      return oTraceInfo_0; 
    } 

    /**
     * A new array on each call: ruleset name first, ruleset version second, from oTraceInfo_0.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    { 
      return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() }; 
    } 

    /**
     * Set during class initialization despite appearing last, so perform and the static getters
     * always find it ready.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-TRIGGER WORK- PXTRACKSTATUSES #20180713T140744.737 GMT", "Work- pxTrackStatuses", "Pega-ProcessArchitect", "08-01-01", "20180713T140744.737 GMT"); }
