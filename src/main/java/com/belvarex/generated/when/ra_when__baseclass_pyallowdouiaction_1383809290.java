/*
 * Allows the action in every case: evaluation returns true without reading the step page or
 * parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyallowdouiaction_1383809290 extends AbstractWhen
{
	/**
	 * The trace descriptor is static, so all instances share it, and the constructor passes it to
	 * the base class.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PYALLOWDOUIACTION #20180713T133329.483 GMT", "@baseclass pyAllowDoUIAction",
			"Pega-UIEngine", "08-01-01", "20180713T133329.483 GMT");

	public ra_when__baseclass_pyallowdouiaction_1383809290(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		runtime.getPega();
		runtime.getTools();

		// The result is a constant, so every caller that gates on this condition proceeds whatever
		// the page, parameters or runtime state.
		return true;

	}
}
