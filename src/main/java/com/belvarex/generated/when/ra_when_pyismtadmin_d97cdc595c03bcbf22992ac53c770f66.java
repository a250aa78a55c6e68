/*
 * Reports whether the current requestor acts as a multi-tenant administrator. The result is true
 * only on a multi-tenant node when the requestor holds pxMultiTenantAdmin and its tenant name is
 * "shared" in any letter case; every failed condition yields false. Entry is through the static
 * invoke, which takes an instance from the pool or creates one and binds the caller's context. It
 * then calls evaluate, clears the context and releases the instance. Trace prolog and epilog calls
 * around the check use oTraceInfo_0, and the remaining methods return constant rule metadata.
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

public class ra_when_pyismtadmin_d97cdc595c03bcbf22992ac53c770f66 extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {
    /**
     * Written to only when evaluate catches a RuntimeException.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pyIsMTAdmin._baseclass.When");

    public ra_when_pyismtadmin_d97cdc595c03bcbf22992ac53c770f66(PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }

    public boolean evaluate() {
        // Runs before the try, so its failures escape unlogged and unwrapped.
        this.pega.activityStepWhenProlog(oTraceInfo_0);

        try {
            this.tools.getStepStatus().clear();
            this.tools.getStepPage();
            boolean matched;
            // The outer test alone decides single-tenant nodes: they get false without a privilege
            // lookup or a tenant read.
            if (FUAUtil.compareTwoValues((((PegaNode)this.tools.getRequestor().getNode()).isMultiTenantEnvironment() ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(true))) {
                // The privilege is checked first, and the tenant name is read only if the
                // privilege is held, because && short-circuits. Example: privilege held and tenant
                // "SHARED" gives true; privilege held and tenant "acme" gives false.
                if (FUAUtil.compareTwoValues(String.valueOf(((Boolean)this.pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", (String)null, (String)null, new Object[]{this.tools, "pxMultiTenantAdmin", "@baseclass", null})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && FUAUtil.compareTwoValues((this.tools.findPage("pxRequestor").getString("pzTenantName").equalsIgnoreCase("shared") ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(true))) {
                    matched = true;
                } else {
                    matched = false;
                }
            } else {
                matched = false;
            }

            boolean result = matched;
            // Records the outcome in the trace only when evaluation completed.
            this.pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
            return result;
        } catch (ChainingException chainingException) {
            throw chainingException;
        } catch (RuntimeException exception) {
            oLog.error("Exception caught while evaluating when", exception);
            // Wraps other runtime failures with the rule key as context, including a null
            // privilege result that fails on unboxing.
            throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PYISMTADMIN #20180713T132718.154 GMT: " + exception.getMessage(), exception);
        }
    }

    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * One pool per class, shared by all invoke calls.
     */
    private static final RulePool<ra_when_pyismtadmin_d97cdc595c03bcbf22992ac53c770f66> oWhenPool = new RulePool<>();

    public static boolean invoke(PegaAPI aTools) {
        ra_when_pyismtadmin_d97cdc595c03bcbf22992ac53c770f66 when = oWhenPool.borrow();
        // A null borrow means the pool was empty.
        if (when == null) {
            when = new ra_when_pyismtadmin_d97cdc595c03bcbf22992ac53c770f66(aTools);
        } else {
            when.cleanForReuse(aTools);
        }

        boolean result;
        try {
            // This call sits inside the try, so its failure still triggers the cleanup in finally.
            aTools.beforeEvaluateWhen();
            result = when.evaluate();
        } finally {
            // The finally block means even a thrown evaluation leaves the pooled instance with no
            // context.
            when.cleanForReuse((PegaAPI)null);
            oWhenPool.release(when);
        }

        return result;
    }

    /**
     * getUsedRules hands out this shared array without copying it.
     */
    private static final String[] oDependencies = new String[]{"Rule-Obj-When:PYISMTADMIN"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYISMTADMIN", "Rule-Obj-When", "@BASECLASS", false, "", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-WHEN @BASECLASS PYISMTADMIN #20180713T132718.154 GMT", "!PYISMTADMIN", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -914963867)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "30a91a8fc2ee6b7b60e2426798303b38";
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
     * evaluate reads the context through both fields, so both are set together; null detaches the
     * instance.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
    }

    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISMTADMIN #20180713T132718.154 GMT", "@baseclass pyIsMTAdmin", "Pega-RulesEngine", "08-01-01", "20180713T132718.154 GMT");
}
