/*
 * Decides whether the current requestor may reach rules restricted in a multi-tenant setup,
 * returning true unless every denial condition holds. The static invoke method borrows a pooled
 * instance and binds it to the caller's context through cleanForReuse. It then runs evaluate,
 * unbinds the instance and returns it to the pool, so evaluate must only run while a context is
 * bound. evaluate places its checks between a trace prolog and epilog keyed by oTraceInfo_0. The
 * remaining getters expose fixed static metadata about the rule.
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

public class ra_when_pyhasaccesstomtrestrictedrules_b4674b7304d39f2756d2b8e50ddbb20f extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {
    /**
     * Only evaluate uses this logger, to record a RuntimeException before rewrapping it.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pyHasAccessToMTRestrictedRules._baseclass.When");

    public ra_when_pyhasaccesstomtrestrictedrules_b4674b7304d39f2756d2b8e50ddbb20f(PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }

    public boolean evaluate() {
        // The prolog runs outside the try, so a failure here reaches the caller without being
        // logged or wrapped.
        this.pega.activityStepWhenProlog(oTraceInfo_0);

        try {
            this.tools.getStepStatus().clear();
            this.tools.getStepPage();
            boolean matched;
            // Each boolean becomes "true" or "false" and is compared by string equality with
            // String.valueOf of a literal. Because && short-circuits, the tenant name is read only
            // on a multi-tenant node. A tenant named "Shared" in any letter case counts as shared.
            if (FUAUtil.compareTwoValues((((PegaNode)this.tools.getRequestor().getNode()).isMultiTenantEnvironment() ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && FUAUtil.compareTwoValues((this.tools.findPage("pxRequestor").getString("pzTenantName").equalsIgnoreCase("shared") ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(false))) {
                // Privilege checks run in order: the restricted-rules privilege is asked for only
                // when the admin privilege is missing. A null result from resolveMethodCall would
                // fail on booleanValue and end up in the RuntimeException handler.
                if (FUAUtil.compareTwoValues(String.valueOf(((Boolean)this.pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", (String)null, (String)null, new Object[]{this.tools, "pxMultiTenantAdmin", "@baseclass", null})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false))) {
                    if (FUAUtil.compareTwoValues(String.valueOf(((Boolean)this.pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", (String)null, (String)null, new Object[]{this.tools, "pxAccessToMTRestrictedRules", "@baseclass", null})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false))) {
                        // Example: a multi-tenant node, tenant "acme" and neither privilege held
                        // gives false, the only path to false.
                        matched = false;
                    } else {
                        matched = true;
                    }
                } else {
                    matched = true;
                }
            } else {
                // A single-tenant node or the shared tenant needs no privilege check and yields
                // true.
                matched = true;
            }

            boolean result = matched;
            // The epilog records the outcome for tracing and runs only when no exception was
            // thrown.
            this.pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
            return result;
        } catch (ChainingException chainingException) {
            throw chainingException;
        } catch (RuntimeException exception) {
            oLog.error("Exception caught while evaluating when", exception);
            // Any other runtime failure becomes an indeterminate result that names the rule and
            // keeps the cause.
            throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PYHASACCESSTOMTRESTRICTEDRULES #20180713T132718.146 GMT: " + exception.getMessage(), exception);
        }
    }

    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * Static pool shared by every call to invoke; instances released into it hold a null context.
     */
    private static final RulePool<ra_when_pyhasaccesstomtrestrictedrules_b4674b7304d39f2756d2b8e50ddbb20f> oWhenPool = new RulePool<>();

    public static boolean invoke(PegaAPI aTools) {
        // An empty pool yields null, and a fresh instance is then built already bound to aTools.
        ra_when_pyhasaccesstomtrestrictedrules_b4674b7304d39f2756d2b8e50ddbb20f when = oWhenPool.borrow();
        if (when == null) {
            when = new ra_when_pyhasaccesstomtrestrictedrules_b4674b7304d39f2756d2b8e50ddbb20f(aTools);
        } else {
            when.cleanForReuse(aTools);
        }

        boolean result;
        try {
            // This call sits inside the try, so if it fails the instance is still unbound and
            // returned to the pool.
            aTools.beforeEvaluateWhen();
            result = when.evaluate();
        } finally {
            // The finally block unbinds the context and releases the instance even when evaluate
            // throws, so no pooled instance keeps a reference to a finished request.
            when.cleanForReuse((PegaAPI)null);
            oWhenPool.release(when);
        }

        return result;
    }

    /**
     * getUsedRules returns this array itself, not a copy, so callers must not change it.
     */
    private static final String[] oDependencies = new String[]{"Rule-Obj-When:PYHASACCESSTOMTRESTRICTEDRULES"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYHASACCESSTOMTRESTRICTEDRULES", "Rule-Obj-When", "@BASECLASS", false, "", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-WHEN @BASECLASS PYHASACCESSTOMTRESTRICTEDRULES #20180713T132718.146 GMT", "!PYHASACCESSTOMTRESTRICTEDRULES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -744471380)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "fb1fe66b3c5e0e09234f5ab0eb9f7486";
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
     * Sets both inherited fields to the same context because evaluate reads through both; passing
     * null detaches the instance before pooling.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
    }

    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYHASACCESSTOMTRESTRICTEDRULES #20180713T132718.146 GMT", "@baseclass pyHasAccessToMTRestrictedRules", "Pega-RulesEngine", "08-01-01", "20180713T132718.146 GMT");
}
