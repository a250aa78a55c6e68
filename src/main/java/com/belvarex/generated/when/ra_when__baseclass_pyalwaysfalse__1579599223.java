/*
 * Compares two identical constant strings with the NE operator, so the result never depends on the
 * page, parameters or runtime.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyalwaysfalse__1579599223 extends AbstractWhen
{
	/**
	 * The trace descriptor is static, so all instances share it, and the constructor passes it to
	 * the base class.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PYALWAYSFALSE #20180713T135539.964 GMT", "@baseclass pyAlwaysFalse",
			"Pega-Desktop", "08-01-01", "20180713T135539.964 GMT");

	public ra_when__baseclass_pyalwaysfalse__1579599223(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		runtime.getPega();
		runtime.getTools();

		{
			// Both sides are String.valueOf(false), which is "false", so the NE comparison gets
			// the same two inputs on every call.
			return FUAUtil.compareTwoValues(String.valueOf(false), FUAUtil.C2VOp.NE, String.valueOf(false));
		}
	}
}
