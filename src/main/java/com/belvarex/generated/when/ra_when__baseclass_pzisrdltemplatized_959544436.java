/*
 * True only when two checks both pass. The first is the pzIsOfflineEnabled when rule, invoked
 * through the rule dispatcher on the current step page; the second is the Harness function
 * pzIsCaseOfflinable. The constructor resolves the rule handle once, and evaluate uses it on every
 * call.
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

public class ra_when__baseclass_pzisrdltemplatized_959544436 extends AbstractWhen
{
    /**
     * Handle to the when rule that shares its name with the rule whose evaluate reads
     * pzIsOfflineEnabled from the requestor page. It is created once and reused.
     */
    private final RuleHandle offlineEnabledRule;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISRDLTEMPLATIZED #20180713T133329.950 GMT","@baseclass pzIsRDLTemplatized","Pega-UIEngine","08-01-01","20180713T133329.950 GMT");

    public ra_when__baseclass_pzisrdltemplatized_959544436(Loadtime loadTime) {
        super(ruleTracer);

        RuleHandleFactory ruleHandleFactory = loadTime.get(RuleHandleFactory.class);
        this.offlineEnabledRule = ruleHandleFactory.create("Rule-Obj-When", "!PZISOFFLINEENABLED", "pzIsOfflineEnabled");

    }

    protected boolean evaluate (final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
            PegaAPI pega = runtime.getPega();
            runtime.getTools();

            // && short-circuits, so pzIsCaseOfflinable is called only after the dispatched rule
            // returns true. If offline mode is off, the result is false without that call being
            // made.
            if (ruleDispatcher.invokeBoolean(runtime, this.offlineEnabledRule , myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL) && ((Boolean) pega.resolveMethodCall("pzIsCaseOfflinable--()", "pzIsCaseOfflinable", "Pega-UIEngine", "Harness", new Object[] {})))
            {
                return true;
            }

            return  false;
        }
}
