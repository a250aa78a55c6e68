/*
 * True only when two checks pass in order. First the data system setting EnableLegacyRSA under
 * "Pega-RulesEngine" must equal "true". Then the nested when rule pzHasPegaSecurityVA, dispatched
 * on the same step page and parameters, must return true. Its handle is built once at load time.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when_pega_landing_pzshowlegacyrsa_1651080198 extends AbstractWhen {
    /* RULE-OBJ-WHEN PEGA-LANDING PZSHOWLEGACYRSA #20180713T135558.748 GMT */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZSHOWLEGACYRSA #20180713T135558.748 GMT", "Pega-Landing pzShowLegacyRSA", "Pega-Desktop", "08-01-01", "20180713T135558.748 GMT");
    /**
     * A handle to the nested when rule. It comes from the Loadtime's RuleHandleFactory in the
     * constructor and is reused by every call to evaluate.
     */
    private final RuleHandle rule;
    
    public ra_when_pega_landing_pzshowlegacyrsa_1651080198(Loadtime loadtime) {
        super(ruleTracer);
        RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
        this.rule = ruleHandleFactory.create("Rule-Obj-When", "!PZHASPEGASECURITYVA", "pzHasPegaSecurityVA");
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
        PegaAPI pega = runtime.getPega();
        runtime.getTools();
        // The equals test is case-sensitive, so "True" fails. A null setting throws
        // NullPointerException. When this test fails, the nested rule is never dispatched.
        if (((String)pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, "Utilities", new Object[]{"Pega-RulesEngine", "EnableLegacyRSA"})).equals("true")) {
            if (ruleDispatcher.invokeBoolean(runtime, this.rule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
                return true;
            }
        }

        return false;
    }
}
