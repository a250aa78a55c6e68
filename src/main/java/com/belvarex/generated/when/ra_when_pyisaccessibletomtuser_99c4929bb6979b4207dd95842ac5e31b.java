/*
 * Decides whether the current requestor may use items meant for multi-tenant users. The result is
 * false only on a multi-tenant node, for a tenant other than "shared", when the requestor lacks
 * the pxMultiTenantAdmin privilege. Callers go through the static invoke method, which borrows or
 * creates an instance, binds the context, runs evaluate, and unbinds and releases the instance in
 * a finally block. evaluate brackets the check with trace prolog and epilog calls on oTraceInfo_0.
 * The other methods return fixed static descriptions.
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

public class ra_when_pyisaccessibletomtuser_99c4929bb6979b4207dd95842ac5e31b extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {
    /**
     * Only evaluate's RuntimeException handler writes to this logger.
     */
    private static final LogHelper oLog = new LogHelper("Rule_Obj_When.pyIsAccessibleToMTUser._baseclass.When");

    public ra_when_pyisaccessibletomtuser_99c4929bb6979b4207dd95842ac5e31b(PegaAPI aContext) {
        this.cleanForReuse(aContext);
    }

    public boolean evaluate() {
        // The prolog is outside the try, so an exception from it is neither logged nor wrapped.
        this.pega.activityStepWhenProlog(oTraceInfo_0);

        try {
            this.tools.getStepStatus().clear();
            this.tools.getStepPage();
            boolean matched;
            // Booleans are compared as the strings "true" and "false". The tenant name is fetched
            // only after the node reports multi-tenant, and its match against "shared" ignores
            // case.
            if (FUAUtil.compareTwoValues((((PegaNode)this.tools.getRequestor().getNode()).isMultiTenantEnvironment() ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && FUAUtil.compareTwoValues((this.tools.findPage("pxRequestor").getString("pzTenantName").equalsIgnoreCase("shared") ? Boolean.TRUE.toString() : Boolean.FALSE.toString()), FUAUtil.C2VOp.EQ, String.valueOf(false))) {
                // Only one privilege, pxMultiTenantAdmin, is consulted. Unboxing a null result
                // throws, and the handler below converts that failure.
                if (FUAUtil.compareTwoValues(String.valueOf(((Boolean)this.pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", (String)null, (String)null, new Object[]{this.tools, "pxMultiTenantAdmin", "@baseclass", null})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false))) {
                    // Example: a multi-tenant node, tenant "acme" and no admin privilege gives
                    // false.
                    matched = false;
                } else {
                    matched = true;
                }
            } else {
                // Single-tenant nodes and the shared tenant pass without any privilege lookup.
                matched = true;
            }

            boolean result = matched;
            // Tracing records the result only on the normal path.
            this.pega.activityStepWhenEpilog(oTraceInfo_0, result, false);
            return result;
        } catch (ChainingException chainingException) {
            throw chainingException;
        } catch (RuntimeException exception) {
            oLog.error("Exception caught while evaluating when", exception);
            // Other runtime failures become an indeterminate outcome carrying the rule key and the
            // original cause.
            throw new IndeterminateConditionalException("in RULE-OBJ-WHEN @BASECLASS PYISACCESSIBLETOMTUSER #20180713T132718.149 GMT: " + exception.getMessage(), exception);
        }
    }

    public void fuaInit() {
    }

    public void fuaDestroy() {
    }

    /**
     * Shared by all calls to invoke; released instances hold no context.
     */
    private static final RulePool<ra_when_pyisaccessibletomtuser_99c4929bb6979b4207dd95842ac5e31b> oWhenPool = new RulePool<>();

    public static boolean invoke(PegaAPI aTools) {
        // borrow returns null when nothing is pooled, so a new bound instance is created.
        ra_when_pyisaccessibletomtuser_99c4929bb6979b4207dd95842ac5e31b when = oWhenPool.borrow();
        if (when == null) {
            when = new ra_when_pyisaccessibletomtuser_99c4929bb6979b4207dd95842ac5e31b(aTools);
        } else {
            when.cleanForReuse(aTools);
        }

        boolean result;
        try {
            aTools.beforeEvaluateWhen();
            result = when.evaluate();
        } finally {
            // Runs even if evaluate throws, so the instance is detached from aTools before it goes
            // back into the pool.
            when.cleanForReuse((PegaAPI)null);
            oWhenPool.release(when);
        }

        return result;
    }

    /**
     * getUsedRules returns this array directly; it must stay unmodified because every instance
     * shares it.
     */
    private static final String[] oDependencies = new String[]{"Rule-Obj-When:PYISACCESSIBLETOMTUSER"};

    public String[] getUsedRules() {
        return oDependencies;
    }

    private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[]{new DependentRuleInfo("PYISACCESSIBLETOMTUSER", "Rule-Obj-When", "@BASECLASS", false, "", "Pega-RulesEngine", "08-01-01", "RULE-OBJ-WHEN @BASECLASS PYISACCESSIBLETOMTUSER #20180713T132718.149 GMT", "!PYISACCESSIBLETOMTUSER", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 783343055)};

    public DependentRuleInfo[] getDependentRuleInfos() {
        return oDependentRuleInfos;
    }

    public static String getFUAContentHash() {
        return "c1cdc8a154c69468c8bff8013a9039dc";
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
     * Binds both inherited context fields at once; null clears them before the instance is pooled.
     */
    public void cleanForReuse(PegaAPI aContext) {
        this.tools = aContext;
        this.pega = aContext;
    }

    private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISACCESSIBLETOMTUSER #20180713T132718.149 GMT", "@baseclass pyIsAccessibleToMTUser", "Pega-RulesEngine", "08-01-01", "20180713T132718.149 GMT");
}
