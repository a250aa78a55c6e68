/*
 * Answers true only when the current user holds the pxSecurityAdmin privilege for the class
 * Pega-Landing-Security-GadgetClasses. It uses the same privilege name as the CSRF check but a
 * different class. The check goes through HavePrivilege via the reflective resolver, with tools as
 * the first argument.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzcanmanagedeserializationblacklist__307226054 extends AbstractWhen {
	public ra_when_pega_landing_pzcanmanagedeserializationblacklist__307226054(Loadtime loadtime) {
		super(ruleTracer);

	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The cast to Boolean and the unboxing mean a null from the resolver throws instead of
		// giving false.
		return (Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] {tools, "pxSecurityAdmin", "Pega-Landing-Security-GadgetClasses", null});
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZCANMANAGEDESERIALIZATIONBLACKLIST #20181203T140428.254 GMT"
			, "Pega-Landing pzCanManageDeserializationBlacklist"
			, "Pega-LP-SystemSettings"
			, "08-02-01"
			, "20181203T140428.254 GMT"
			);
}
