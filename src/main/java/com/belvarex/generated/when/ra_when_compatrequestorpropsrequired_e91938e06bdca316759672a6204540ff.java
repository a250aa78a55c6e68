/*
 * Answers a when condition that is true only when the current thread's authorization reports
 * clipboard compatibility as enabled. Callers normally use the static invoke. It borrows an
 * instance from a shared pool, or builds one when the pool has none, and binds it to the caller's
 * PegaAPI through cleanForReuse. It then runs beforeEvaluateWhen and evaluate, and finally unbinds
 * the instance and returns it to the pool. evaluate wraps its work in tracer prolog and epilog
 * calls and turns unexpected runtime failures into IndeterminateConditionalException.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.RulePool;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.WhenBlock;

public class ra_when_compatrequestorpropsrequired_e91938e06bdca316759672a6204540ff extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {

    public ra_when_compatrequestorpropsrequired_e91938e06bdca316759672a6204540ff(PegaAPI aTools) {
        cleanForReuse(aTools); 
    }

    /**
     * Reads the inherited tools and pega fields, so cleanForReuse must have bound a context first;
     * invoke does this before every call.
     */
    public boolean evaluate() {
       boolean wb_result;
       java.lang.String wb_activityResult;
       {
           {
               pega.activityStepWhenProlog(oTraceInfo_0);

       
               try // spanning when
               {
                {
  tools.getStepStatus().clear();
  tools.getStepPage(); // establish step page
  // The boolean becomes the text "true" or "false" and is parsed back by interpretBoolean on the
  // next line. If the authorization is not a PegaAuthorization, the cast throws
  // ClassCastException, which the RuntimeException handler logs and wraps.
  wb_activityResult = ((PegaAuthorization) tools.getThread().getAuthorization()). isClipboardCompatibilityEnabled() ? "true" : "false";
            wb_result = tools.interpretBoolean(wb_activityResult);
           // Reached only when nothing above threw, and it reports the final result.
           pega.activityStepWhenEpilog(oTraceInfo_0, wb_result, false);
           return wb_result;
        }
       }
       catch (ChainingException ce)
       {
           // Caught ahead of the general handler so that it leaves unchanged instead of being
           // logged and wrapped.
           throw ce;
       }
       catch(RuntimeException thr)
       {
           oLog.error("Exception caught while evaluating when", thr);
           // The message starts with the rule's identity and ends with the cause's own message,
           // and the cause itself is kept.
           throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS COMPATREQUESTORPROPSREQUIRED #20180713T131426.401 GMT: " + thr.getMessage(), thr);
       }
           }
       }
    }


    public void fuaInit() 
    {
    }

    public void fuaDestroy() 
    {
    }



    private static final LogHelper oLog = new LogHelper("Rule_Obj_When.CompatRequestorPropsRequired._baseclass.When");


    /**
     * Static, so all callers share one pool; borrow yields null when no idle instance is
     * available.
     */
    private static final RulePool<ra_when_compatrequestorpropsrequired_e91938e06bdca316759672a6204540ff> oWhenPool = new RulePool<ra_when_compatrequestorpropsrequired_e91938e06bdca316759672a6204540ff>();

    public static boolean invoke(PegaAPI aTools) 
    {
       ra_when_compatrequestorpropsrequired_e91938e06bdca316759672a6204540ff when = oWhenPool.borrow();
       if (when==null) {
           when = new ra_when_compatrequestorpropsrequired_e91938e06bdca316759672a6204540ff(aTools);
       }
       else {
           when.cleanForReuse(aTools);
       }
       try {
           // Called inside the try so that a failure here still runs the finally block and returns
           // the instance to the pool.
           aTools.beforeEvaluateWhen();
           return when.evaluate();
       }
       finally {
           // Dropping the context before release keeps pooled instances from holding on to a
           // caller's PegaAPI.
           when.cleanForReuse(null);
           oWhenPool.release(when);
       }
    }

    /**
     * Returns the shared static array itself, so every caller sees the same instance.
     */
    public java.lang.String[] getUsedRules(){
        return oDependencies;
    }
    private static final java.lang.String[] oDependencies = { "Rule-Obj-When:COMPATREQUESTORPROPSREQUIRED" };

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos = {
        new com.lanritec.belvarex.priv.generator.DependentRuleInfo("COMPATREQUESTORPROPSREQUIRED", "Rule-Obj-When", "@BASECLASS", false, "", "Pega-RULES", "08-01-01", "RULE-OBJ-WHEN @BASECLASS COMPATREQUESTORPROPSREQUIRED #20180713T131426.401 GMT", "!COMPATREQUESTORPROPSREQUIRED", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -2115033528),
    };

    public static java.lang.String getFUAContentHash() {
        return "57e64359bcf92b98a5968aa095722d89";
    }


    public java.lang.String getDefinitionAppliesToClass() {
        return "@baseclass";
    }

    public java.lang.String getAspect() {
        return "When";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    /**
     * Builds a fresh two-element array on every call, ruleset name first and ruleset version
     * second, both read from the trace info.
     */
    public static java.lang.String[] getRuleSetForUnqualifiedVersion() {
        return new java.lang.String[] { oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion() } ;
    }

    public void cleanForReuse(PegaAPI aContext) 
    {
        // bind (or release) the runtime context
        tools = aContext;
        // Both fields alias the one object passed in, and passing null clears both.
        pega = aContext;
    }

    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS COMPATREQUESTORPROPSREQUIRED #20180713T131426.401 GMT",
            "@baseclass CompatRequestorPropsRequired",
            "Pega-RULES",
            "08-01-01",
            "20180713T131426.401 GMT");

}
