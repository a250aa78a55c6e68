/*
 * Reads one property from the thread page and turns its text into a boolean, so the condition
 * follows whatever that property holds at the time.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pxismashup__688413286 extends AbstractWhen
{
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN @BASECLASS PXISMASHUP #20180918T202144.627 GMT", "@baseclass pxIsMashup",
			"Pega-ProcessArchitect", "08-02-01", "20181113T213828.116 GMT");

	public ra_when__baseclass_pxismashup__688413286(final Loadtime loadtime)
	{
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime,
			final ClipboardPage myStepPage, final ParameterPage params)
	{
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();

		// The thread page is found by name and class, and that page and the property name go to a
		// resolved function that returns the value as a String. interpretBoolean then turns that
		// text into the result.
		return tools.interpretBoolean((String) pega.resolveMethodCall("pxGetPropertyValue--(ClipboardPage,String)",
				"pxGetPropertyValue", null, "pxRuleManagement",
				new Object[] { pega.findPage("pxThread", "Code-Pega-Thread"), "isWebMashup" }));

	}
}
