/*
 * Decides whether history is disabled by reading the Pega-RULES system setting pyDisableHistory
 * through the reflective method resolver and comparing it with "true", ignoring case. No state is
 * kept between calls.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_history__pzishistorydisabled__1933077173 extends AbstractWhen {
	public ra_when_history__pzishistorydisabled__1933077173(Loadtime loadtime) {
		super(ruleTracer);

	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		runtime.getTools();

		// The inner call fetches the setting and becomes the first argument of equalsIgnoreCase,
		// so "TRUE" or "True" gives true and "false", "yes" or "" give false. The cast to Boolean
		// and the unboxing require the resolver to return a non-null Boolean.
		return (Boolean) pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[]{pega.resolveMethodCall("getRuleSystemSetting--(String,String)", "getRuleSystemSetting", null, null, new Object[]{"Pega-RULES", "pyDisableHistory"}), "true"});
	}

	private static final RuleTraceInfo ruleTracer = 
		new RuleTraceInfo("RULE-OBJ-WHEN HISTORY- PZISHISTORYDISABLED #20190312T194308.216 GMT"
			, "History- pzIsHistoryDisabled"
			, "Pega-RULES"
			, "08-03-01"
			, "20190430T181813.274 GMT"
			);
}
