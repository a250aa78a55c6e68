/*
 * Answers the welcome-message check without reading any clipboard page or parameter. Evaluate
 * compares the string form of true with itself using the EQ operator and returns that result.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// Rule-Obj-When.Data-Portal.ShowWelcomeMessage
public class ra_when_data_portal_showwelcomemessage__281784306 extends AbstractWhen {

	/**
	 * Unlike the other checks, no queries are built here, since evaluate looks up no properties.
	 */
	public ra_when_data_portal_showwelcomemessage__281784306(Loadtime loadtime) {
		super(ruleTracer);
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		runtime.getPega();
		runtime.getTools();
		return FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, String.valueOf(true));
	}

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN DATA-PORTAL SHOWWELCOMEMESSAGE #20210617T022732.475 GMT", "Data-Portal ShowWelcomeMessage",
			"PegaAES", "09-01-01", "20210617T022732.475 GMT");
}
