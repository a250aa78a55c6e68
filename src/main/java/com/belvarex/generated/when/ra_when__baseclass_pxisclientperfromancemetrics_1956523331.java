/*
 * Decides the condition by asking whether the current operator holds one named privilege. The
 * lookup runs against the base class with no specific page.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxisclientperfromancemetrics_1956523331 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISCLIENTPERFROMANCEMETRICS #20180828T105953.158 GMT",
			"@baseclass pxIsClientPerfromanceMetrics", "Pega-UIEngine", "08-02-01", "20180828T105953.158 GMT");

	public ra_when__baseclass_pxisclientperfromancemetrics_1956523331(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();

		{
			// The tools object fills the first, activity slot of the call. The privilege flag is
			// unboxed, turned into "true" or "false", and compared with "true" under EQ. For
			// example, a missing privilege gives "false" against "true", so the condition fails.
			return FUAUtil.compareTwoValues(
					String.valueOf(((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
							"HavePrivilege", null, null,
							new Object[] { tools, "pxClientMetricsPerformance", "@baseclass", null }))
									.booleanValue()),
					FUAUtil.C2VOp.EQ, String.valueOf(true));

		}
	}
}
