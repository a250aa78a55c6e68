/*
 * Returns true when the RunType parameter equals Email, SMS, EmailStaging, SMSStaging or
 * PushNotification, and false otherwise. No queries are built; the value comes from
 * tools.getParamValue rather than from the params argument or the step page.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_cdhsnapshot_channels__34499778
extends AbstractWhen
{

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-CDHSNAPSHOT CHANNELS #20210624T083514.019 GMT","PegaAES-Data-CDHSnapshot Channels","CDHMetrics_20200814T132934378",
	"01-01-15", "20210624T083514.019 GMT");


	public ra_when_pegaaes_data_cdhsnapshot_channels__34499778(Loadtime loadTime)
	{
		super( ruleTracer );
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{
		// Only the PublicAPI is needed; the PegaAPI result is not kept.
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// Each clause fetches RunType again and the || chain stops at the first match. Comparisons
		// are exact EQ, so a value like EmailTest gives false.
		if (!(FUAUtil.compareTwoValues(tools.getParamValue("RunType"), FUAUtil.C2VOp.EQ, "Email") ||
        FUAUtil.compareTwoValues(tools.getParamValue("RunType"), FUAUtil.C2VOp.EQ, "SMS") ||
        FUAUtil.compareTwoValues(tools.getParamValue("RunType"), FUAUtil.C2VOp.EQ, "EmailStaging") ||
        FUAUtil.compareTwoValues(tools.getParamValue("RunType"), FUAUtil.C2VOp.EQ, "SMSStaging") ||
		FUAUtil.compareTwoValues(tools.getParamValue("RunType"), FUAUtil.C2VOp.EQ, "PushNotification"))) {
			return false;
		} else {
			return true;
		}
	}
}
