/*
 * Returns true only when the step page's MsgID text equals one of nine literal codes, ROBO0001
 * through ROBO0009, using exact EQ comparisons, and any other value, such as ROBO0010, gives
 * false. The single query field is built once in the constructor and resolved against the step
 * page on each evaluate call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_alert_isrobotalert__33001230
extends AbstractWhen
{

	private final ScalarValueQuery	msgIdQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISROBOTALERT #20210617T022733.029 GMT","PegaAES-Data-Alert isRobotAlert","PegaAES",
	"09-01-01", "20210617T022733.029 GMT");


	public ra_when_pegaaes_data_alert_isrobotalert__33001230(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		// Every comparison in evaluate reuses this one query, so a change to the property name
		// applies to all nine codes.
		this.msgIdQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{

		// The PegaAPI returned here is not kept; only the PublicAPI tools object is needed to
		// resolve MsgID.
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// Each alternative resolves MsgID again, and the || chain stops at the first match, so
		// ROBO0004 costs four resolutions; a new code needs its own clause here.
		if (!(FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0001") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0002") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0003") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0004") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0005") ||
		FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0006") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0007") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0008") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "ROBO0009"))) {

			return false;
		} else {

			return true;
		}

	}
}
