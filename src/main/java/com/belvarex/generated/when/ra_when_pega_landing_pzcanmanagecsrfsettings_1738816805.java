/*
 * Answers true only when the current user holds the pxSecurityAdmin privilege for the class
 * Pega-Landing-Security-CSRF. The check calls HavePrivilege through the reflective method
 * resolver, passing the tools object as the first argument, and keeps no state between calls.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzcanmanagecsrfsettings_1738816805 extends AbstractWhen {
	public ra_when_pega_landing_pzcanmanagecsrfsettings_1738816805(Loadtime loadtime) {
		super(ruleTracer);

	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The result is cast to Boolean and unboxed, so the resolver must return a non-null
		// Boolean or evaluation throws.
		return (Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] {tools, "pxSecurityAdmin", "Pega-Landing-Security-CSRF", null});
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZCANMANAGECSRFSETTINGS #20181203T140428.237 GMT"
			, "Pega-Landing pzCanManageCSRFSettings"
			, "Pega-LP-SystemSettings"
			, "08-02-01"
			, "20181203T140428.237 GMT"
			);
}
