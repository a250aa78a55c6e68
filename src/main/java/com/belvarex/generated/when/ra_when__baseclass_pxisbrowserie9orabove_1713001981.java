/*
 * Decides the condition by handing the whole test to a function resolved by name at evaluation
 * time. Nothing is read from the step page or the parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxisbrowserie9orabove_1713001981 extends AbstractWhen
{
	/**
	 * The trace descriptor is static, so all instances share one copy, and the constructor passes
	 * it to the base class.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISBROWSERIE9ORABOVE #20180713T133526.312 GMT",
			"@baseclass pxIsBrowserIE9orAbove", "Pega-Gadgets", "08-01-01", "20180713T133526.312 GMT");

	public ra_when__baseclass_pxisbrowserie9orabove_1713001981(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		runtime.getTools();

		// The function is called with an empty argument array, and its result is cast to Boolean
		// and unboxed. A non-Boolean result raises ClassCastException, and a null raises
		// NullPointerException.
		return ((Boolean) pega.resolveMethodCall("pzIsBrowserIE9orAbove--()", "pzIsBrowserIE9orAbove", "Pega-Gadgets", "pxDataManipulate", new Object[0]));

	}
}
