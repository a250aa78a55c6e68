/*
 * Runs the action step of a declare trigger on a JVM memory-pool data class. perform evaluates the
 * when rule IsJVMCodeCachePoolAboveThreshold through evaluateWhen, stores the boolean in
 * pyDeclarativeContext.pyEvaluationResult, and emits trace and debug events around the evaluation.
 * The constructor binds one context object to the tools and pega handles that perform relies on,
 * so it must run first. Exceptions are sorted: invalid values are swallowed, terminate and
 * chaining exceptions propagate, and indeterminate conditions caused by invalid values become page
 * messages. The remaining methods return fixed static metadata that can be read without calling
 * perform.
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
 * Serves as an Activity, whose entry point is perform, and as a FUASupport, whose lifecycle hooks
 * and metadata getters follow perform.
 */
public class ra_action_jvmcodecachepoolabovethreshold_4bae40b69366c0ce74b9e95fe996b257 extends AbstractFUASupport implements Activity, FUASupport {

    //~ Static fields/initializers -------------------------------------------
   
    private static final LogHelper oLog = new LogHelper("Rule_Declare_Trigger.JVMCodeCachePoolAboveThreshold.PegaAES_Data_JVM_MemoryPool.Action");

    //~ Constructors ---------------------------------------------------------

    public ra_action_jvmcodecachepoolabovethreshold_4bae40b69366c0ce74b9e95fe996b257(PegaAPI aContext)
    {
        // One context fills both handles: tools is used for parameters, pages and properties, and
        // pega for tracing, method resolution and the input-processing check.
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
        // getParamValue is called only when a parameter page exists; a missing page or an empty
        // value skips the interpretation step.
        String pzAllowMissingPropertiesString = tools.getParameterPage() != null ? tools.getParamValue("bAllowMissingProperties") : null;
        if (pzAllowMissingPropertiesString != null && pzAllowMissingPropertiesString.length() > 0)
        {
            tools.interpretBoolean(pzAllowMissingPropertiesString);
        }
        
        myStepPage = tools.getPrimaryPage();
        ClipboardProperty currentProperty = null;
        boolean evaluationResult = false;
        // The inner try/finally records the result whether or not evaluation throws, while the
        // outer handlers decide which exceptions escape.
        try {
            try { 
                // The first trace event carries a null result because the condition has not been
                // evaluated yet; the second carries the outcome.
                if (pega.isTraceEnabled("Declare Trigger", oTraceInfo_0)) { pega.logTraceEvent("Declare Trigger","Trigger",null,oTraceInfo_0,"RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT", "When IsJVMCodeCachePoolAboveThreshold", false, myStepPage, null,null); } 
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("When IsJVMCodeCachePoolAboveThreshold");
                }
                // The when rule is resolved by name and run through evaluateWhen; the Object
                // result is unboxed, so a null return raises a NullPointerException, which falls
                // to the RuntimeException handler.
                evaluationResult = (Boolean) pega.resolveMethodCall("evaluateWhen--(String)","evaluateWhen","Pega-RULES","ExpressionEvaluators",new Object[]{"IsJVMCodeCachePoolAboveThreshold"});
                if (pega.isTraceEnabled("Declare Trigger", oTraceInfo_0)) { pega.logTraceEvent("Declare Trigger","Trigger",String.valueOf(evaluationResult),oTraceInfo_0,"RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT", "When IsJVMCodeCachePoolAboveThreshold", false, myStepPage, null,null); } 
                if (oLog.isDebugEnabled()) { oLog.debug(new StringBuilder().append("When IsJVMCodeCachePoolAboveThreshold.  Result: ").append(String.valueOf(evaluationResult)).toString()); }
            }
            catch (ActivityTerminateException ate)
            {
                // Rethrown as is; the finally block still stores the result before it leaves.
                throw ate;
            }
            finally {
                // Runs on success and failure alike; if evaluateWhen threw, evaluationResult keeps
                // its initial false. Example: an InvalidValueException stores false here and is
                // then swallowed by the first outer handler.
                tools.getProperty("pyDeclarativeContext.pyEvaluationResult").setValue(evaluationResult);
                // Unlike the two guarded events above, this trace call does not check
                // isTraceEnabled; it is tagged with the ruleset and the applies-to class.
                pega.logTraceEvent("Declare Trigger", "When ",String.valueOf(evaluationResult),"JVMMetrics_20200416T171725655","PegaAES-Data-JVM-MemoryPool", null,false,null,null,null); 
            }
        }
        catch (InvalidValueException  e)
        {
            // do nothing, invalid(null) property values on left of condition are ignored
        }
        catch  (ChainingException ce)
        {
           // Chaining failures reach the caller unchanged.
           throw ce;
        }
        catch (IndeterminateConditionalException ice)
        {
            Throwable thrCause = ice.getCause();
            // Only an invalid-value cause is absorbed: a tab-joined message of
            // Declarative-NotExecuted, the rule key and the cause text goes on the primary page
            // and the warn log, or to the error log when there is no primary page, and perform
            // returns normally; any other cause is rethrown.
            if (thrCause !=null && thrCause instanceof InvalidValueException )
            {
                 ClipboardPage cpPrimary = tools.getPrimaryPage();
                 if (cpPrimary !=null)
                 {
                   cpPrimary.addMessage(new StringBuilder().append("Declarative-NotExecuted\t").append("RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT").append("\t").append(thrCause.getMessage()).toString());
                   if (oLog.isWarnEnabled()) { oLog.warn(new StringBuilder().append("Declarative-NotExecuted\t").append("RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT").append("\t").append(thrCause.getMessage()).toString(), ice); }
                 }
                 else oLog.error(new StringBuilder().append("Declarative-NotExecuted\t").append("RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT").append("\t").append(thrCause.getMessage()).toString(), ice);
                 return;
            }
            throw ice;
        }
        catch (RuntimeException re)
        {
            // A constraint message is added only when a current property is set and input is being
            // processed; an ArithmeticException is rethrown instead when the inference engine
            // reports that arithmetic exceptions are ignored.
            if (currentProperty != null && pega.isInputProcessing()
                    && (!tools.getInfEngUtils().ignoreArithmeticException() || !(re instanceof ArithmeticException)))
            {
                String message = new StringBuilder().append("ChainingException\tRule-Declare-Trigger\tPegaAES-Data-JVM-MemoryPool.JVMCodeCachePoolAboveThreshold\t").append(re.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage (currentProperty,null,message,null);
                oLog.error(message, re);
            }
            else
                throw re;
        }
        catch (PRSecurityException se)
        {
            // Same rule as the runtime handler, without the arithmetic case.
            if (currentProperty != null && pega.isInputProcessing())
            {
                String message = new StringBuilder().append("ChainingException\tRule-Declare-Trigger\tPegaAES-Data-JVM-MemoryPool.JVMCodeCachePoolAboveThreshold\t").append( se.toString()).toString();
                tools.getInfEngUtils().addConstraintMessage (currentProperty,null,message,null);
                oLog.error(message, se);
            }
            else
                throw se;
        }
        finally { 
                  // Logs the target property's value only when a current property is set and debug
                  // logging is on.
                  if (currentProperty != null && oLog.isDebugEnabled()) oLog.debug(new StringBuilder().append("Result = ").append(tools.getInfEngUtils().getTargetPropertyValue(currentProperty)).toString());
        }
    }



    /**
     * Lifecycle hooks required by FUASupport; both bodies are empty, so no state is set up or
     * released.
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
     * Rule keys in class:name form; getUsedRules hands back this same array on every call.
     */
    private static final String[] oDependencies = {"Rule-Declare-Trigger:JVMCODECACHEPOOLABOVETHRESHOLD", };


    public String[] getUsedRules()
    {
        return oDependencies;
    }

    /**
     * A single descriptor for the trigger rule itself, returned as the same array by
     * getDependentRuleInfos.
     */
    private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("JVMCODECACHEPOOLABOVETHRESHOLD", "Rule-Declare-Trigger", "PEGAAES-DATA-JVM-MEMORYPOOL", false, "", "JVMMetrics_20200416T171725655", "01-01-19", "RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT", "!JVMCODECACHEPOOLABOVETHRESHOLD", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -1917688495), };


    public DependentRuleInfo[] getDependentRuleInfos()
    {
        return oDependentRuleInfos; 
    } 

    /**
     * Static and constant, so it can be read without an instance or a context.
     */
    public static String getFUAContentHash() {  
        return "2f6d165eaa2f98ca8a9b6252156db770"; 
    } 

    /**
     * The applies-to class and the aspect below are constants that match the parts of the logger
     * name.
     */
    public String getDefinitionAppliesToClass() 
    {
      return "PegaAES-Data-JVM-MemoryPool"; 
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
     * Builds a new two-element array on each call, ruleset name then ruleset version, both read
     * from oTraceInfo_0.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    { 
      return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() }; 
    } 

    /**
     * Declared last, but as a static final it is set during class initialization, before the
     * constructor, perform or the static getters can use it.
     */
    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-DECLARE-TRIGGER PEGAAES-DATA-JVM-MEMORYPOOL JVMCODECACHEPOOLABOVETHRESHOLD #20210628T133112.501 GMT", "PegaAES-Data-JVM-MemoryPool JVMCodeCachePoolAboveThreshold", "JVMMetrics_20200416T171725655", "01-01-19", "20210628T133112.501 GMT"); }
