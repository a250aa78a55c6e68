/*
 * Answers true only when the current user holds the pxCanManageUsers privilege for the class
 * Data-Admin-Operator-ID. The check calls HavePrivilege through the reflective method resolver,
 * with the tools object as the first argument.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pega_landing_pzcanmanageusers__516054938 extends AbstractWhen {
	public ra_when_pega_landing_pzcanmanageusers__516054938(Loadtime loadtime) {
		super(ruleTracer);

	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The last HavePrivilege argument is passed as null. The result is unboxed from Boolean,
		// so a null result would throw.
		return (Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] {tools, "pxCanManageUsers", "Data-Admin-Operator-ID", null});
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN PEGA-LANDING PZCANMANAGEUSERS #20180713T142516.725 GMT"
			, "Pega-Landing pzCanManageUsers"
			, "Pega-LP"
			, "08-01-01"
			, "20180713T142516.725 GMT"
			);
}
