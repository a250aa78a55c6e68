/*
 * Decides whether to hide the legacy RSA option. If the Pega-RulesEngine data setting
 * EnableLegacyRSA is neither "false" nor empty, the answer is false. Otherwise the answer comes
 * from the pzHasPegaSecurityVA when rule, reached through a handle resolved once in the
 * constructor.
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

public class ra_when_pega_landing_pzhidelegacyrsa_1227212548 extends AbstractWhen {
	private final RuleHandle rule;

	public ra_when_pega_landing_pzhidelegacyrsa_1227212548(Loadtime loadtime) {
		super(ruleTracer);

		RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
		// The handle is created once and kept final, so each evaluation reuses it.
		rule = ruleHandleFactory.create("Rule-Obj-When", "!PZHASPEGASECURITYVA", "pzHasPegaSecurityVA");
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		// The dispatcher is fetched from the runtime on every call.
		RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
		PegaAPI pega = runtime.getPega();
		runtime.getTools();

		// The setting is fetched twice, once for each comparison, and the comparisons are
		// case-sensitive. "true" or "FALSE" fails both equals tests and returns false without
		// running the nested rule, while "false" or "" falls through to it. equals is called on
		// the returned String, so a null setting throws NullPointerException.
		if (!((String) pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, "Utilities", new Object[] {"Pega-RulesEngine", "EnableLegacyRSA"})).equals("false") && !((String) pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting", null, "Utilities", new Object[] {"Pega-RulesEngine", "EnableLegacyRSA"})).equals("")) {
			return false;
		}
		else if (ruleDispatcher.invokeBoolean(runtime, rule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
			// Here the setting is "false" or empty, and the nested rule's answer is returned as
			// is.
			return true;
		}
		else {
			return false;
		}
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZHIDELEGACYRSA #20180713T135558.693 GMT"
			, "Pega-Landing pzHideLegacyRSA"
			, "Pega-Desktop"
			, "08-01-01"
			, "20180713T135558.693 GMT"
			);
}
