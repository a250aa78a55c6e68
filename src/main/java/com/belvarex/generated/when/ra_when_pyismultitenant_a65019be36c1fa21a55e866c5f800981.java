/*
 * Reports whether the requestor's node runs as a multi-tenant environment, with no privilege or
 * tenant checks. The static invoke method lends out a pooled instance bound to the caller's
 * context, runs evaluate, then unbinds the instance and returns it. evaluate wraps the single
 * comparison in trace prolog and epilog calls keyed by oTraceInfo_0.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.RulePool;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.WhenBlock;

public class ra_when_pyismultitenant_a65019be36c1fa21a55e866c5f800981 extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {
    /**
     * Used only by the RuntimeException handler in evaluate.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pyIsMultiTenant._baseclass.When");

    public ra_when_pyismultitenant_a65019be36c1fa21a55e866c5f800981(PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }

    public boolean evaluate() {
        // Outside the try, so a prolog failure is not converted into an indeterminate result.
        this.pega.activityStepWhenProlog(oTraceInfo_0);

        boolean result;
        try {
            this.tools.getStepStatus().clear();
            this.tools.getStepPage();
            // The node flag becomes "true" or "false" and is compared with "true", so the result
            // mirrors the flag: a multi-tenant node gives true and any other node gives false.
            result = FUAUtil.compareTwoValues((((PegaNode)this.tools.getRequestor().getNode()).isMultiTenantEnvironment() ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(true));
            // Reached only if the comparison did not throw.
            this.pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
            return result;
        } catch (ChainingException chainingException) {
            throw chainingException;
        } catch (RuntimeException exception) {
            oLog.error("Exception caught while evaluating when", exception);
            // The message carries the rule key followed by the cause's message.
            throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PYISMULTITENANT #20180713T132718.158 GMT: " + exception.getMessage(), exception);
        }
    }

    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * Holds idle instances with a null context between invocations.
     */
    private static final RulePool<ra_when_pyismultitenant_a65019be36c1fa21a55e866c5f800981> oWhenPool = new RulePool<>();

    public static boolean invoke(PegaAPI aTools) {
        ra_when_pyismultitenant_a65019be36c1fa21a55e866c5f800981 when = oWhenPool.borrow();
        // An empty pool makes borrow return null, so a bound instance is built directly.
        if (when == null) {
            when = new ra_when_pyismultitenant_a65019be36c1fa21a55e866c5f800981(aTools);
        } else {
            when.cleanForReuse(aTools);
        }

        boolean result;
        try {
            // Inside the try, so a failure here still unbinds and releases the instance.
            aTools.beforeEvaluateWhen();
            result = when.evaluate();
        } finally {
            // Cleared in finally so a failed evaluation still returns a detached instance to the
            // pool.
            when.cleanForReuse((PegaAPI)null);
            oWhenPool.release(when);
        }

        return result;
    }

    /**
     * getUsedRules returns this shared array directly, so it must not be altered.
     */
    private static final String[] oDependencies = new String[]{"Rule-Obj-When:PYISMULTITENANT"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYISMULTITENANT", "Rule-Obj-When", "@BASECLASS", false, "", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-WHEN @BASECLASS PYISMULTITENANT #20180713T132718.158 GMT", "!PYISMULTITENANT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -542339552)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "145aa57ef9bc56614dc43f2125241b04";
    }

    public String getDefinitionAppliesToClass() {
        return "@baseclass";
    }

    public String getAspect() {
        return "When";
    }

    public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
        return oTraceInfo_0;
    }

    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
    }

    /**
     * Points both inherited context fields at aContext; null unbinds the instance.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
    }

    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISMULTITENANT #20180713T132718.158 GMT", "@baseclass pyIsMultiTenant", "Pega-RulesEngine", "08-01-01", "20180713T132718.158 GMT");
}
