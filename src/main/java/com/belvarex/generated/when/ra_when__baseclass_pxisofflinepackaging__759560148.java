/*
 * Hands the decision to a resolved function that takes no arguments. The result therefore depends
 * only on state that function reads, not on the step page or parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxisofflinepackaging__759560148 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISOFFLINEPACKAGING #20180713T133329.474 GMT", "@baseclass pxIsOfflinePackaging",
			"Pega-UIEngine", "08-01-01", "20180713T133329.474 GMT");

	public ra_when__baseclass_pxisofflinepackaging__759560148(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		runtime.getTools();

		// The function name and library are fixed strings. The returned object is cast to Boolean
		// and unboxed, so a non-Boolean result raises ClassCastException and null raises
		// NullPointerException.
		return ((Boolean) pega.resolveMethodCall("pzIsForOfflineTemplate--()", "pzIsForOfflineTemplate", null,
				"OfflineSupport", new Object[0]));

	}
}
