/*
 * Allows ABAC policy management only when the user holds the pzCanManageSecurityPolicies privilege
 * on Rule-Access-Policy and the pzIsABACEnabled when rule also holds. The constructor resolves a
 * handle to that rule once at load time. Evaluate checks the privilege first and dispatches to the
 * handle only when the privilege is present.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

public class ra_when_pega_landing_pzcanmanageabacpolicies__333792635 extends AbstractWhen {
	private final RuleHandle rule;

	public ra_when_pega_landing_pzcanmanageabacpolicies__333792635(Loadtime loadtime) {
		super(ruleTracer);

		RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
		// The handle is kept in a final field, so every evaluation reuses it instead of resolving
		// the rule again.
		rule = ruleHandleFactory.create("Rule-Obj-When", "!PZISABACENABLED", "pzIsABACEnabled");
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		// Unlike the rule handle fixed at construction, the dispatcher is fetched from the runtime
		// on each call.
		RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// If the privilege is missing, evaluation returns false without running the nested rule.
		// With the privilege, pzIsABACEnabled false gives false and true gives true.
		if (!(Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] {tools, "pzCanManageSecurityPolicies", "Rule-Access-Policy", null})) {
			return false;
		}
		else if (ruleDispatcher.invokeBoolean(runtime, rule, myStepPage, params, Aspect.When, RuleDispatcher.StackBehavior.PUSH_PRIMARY_IF_NOT_NULL)) {
			return true;
		}
		else {
			return false;
		}
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZCANMANAGEABACPOLICIES #20180713T142745.208 GMT"
			, "Pega-Landing pzCanManageABACPolicies"
			, "Pega-LP-OrgAndSecurity"
			, "08-01-01"
			, "20180713T142745.208 GMT"
			);
}
