/*
 * Tests two parameter values read through the tools object, name first and version second. The
 * version is checked only after the name test passes.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * True only when the ApplicationName parameter is "BelvaRex" and ApplicationVersion is exactly
 * "8".
 */
public class ra_when__baseclass_pxisparameterspegarules8__1600245875 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISPARAMETERSPEGARULES8 #20210604T020511.261 GMT",
			"@baseclass pxIsParametersBelvaRex8", "Pega-Desktop", "08-05-05", "20210604T020511.261 GMT");

	public ra_when__baseclass_pxisparameterspegarules8__1600245875(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		runtime.getPega();
		final PublicAPI tools = runtime.getTools();

		{
			// The nested if gives a short-circuit AND. For example, with ApplicationName
			// "BelvaRex" and ApplicationVersion "8.1", the outer test passes, the inner one fails,
			// and control falls through to the false return.
			if (FUAUtil.compareTwoValues(tools.getParamValue("ApplicationName"), FUAUtil.C2VOp.EQ, "BelvaRex"))
			{
				if (FUAUtil.compareTwoValues(tools.getParamValue("ApplicationVersion"), FUAUtil.C2VOp.EQ, "8"))
				{
					return true;
				}
			}

			// Reached whenever either comparison fails. When the name does not match, the version
			// is never read.
			return false;
		}
	}
}
