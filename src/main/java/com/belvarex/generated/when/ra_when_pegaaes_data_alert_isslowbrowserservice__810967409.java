/*
 * Returns true when the step page's MsgID text equals PEGA0001 or PEGA0011 and false for any other
 * value. The MsgID query is built once in the constructor and resolved on the step page at each
 * evaluate call.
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

public class ra_when_pegaaes_data_alert_isslowbrowserservice__810967409
extends AbstractWhen
{

	private final ScalarValueQuery	msgIdQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISSLOWBROWSERSERVICE #20191003T081747.315 GMT","PegaAES-Data-Alert IsSlowBrowserService","PegaAESEventViewer",
	"02-01-09", "20191003T081747.315 GMT");


	public ra_when_pegaaes_data_alert_isslowbrowserservice__810967409(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		this.msgIdQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{

		// The PegaAPI result is discarded; only the tools object is used.
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// MsgID is resolved once per clause and the || stops at the first match, so PEGA0001 costs
		// one resolution and a non-matching code costs two. The negated test maps no match to
		// false.
		if (!(FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0001") ||
        FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0011"))) {

			return false;
		} else {

			return true;
		}
	}
}
