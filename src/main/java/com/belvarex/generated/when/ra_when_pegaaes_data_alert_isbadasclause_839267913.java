/*
 * Tests one text property of an alert page. The constructor builds a query for pyTempText once,
 * and evaluate resolves it against the step page and compares the value with "yes".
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

public class ra_when_pegaaes_data_alert_isbadasclause_839267913 extends AbstractWhen
{
	private final ScalarValueQuery tempTextQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISBADASCLAUSE #20210617T022732.904 GMT", "PegaAES-Data-Alert IsBadASClause", "PegaAES", "09-01-01", "20210617T022732.904 GMT");

	public ra_when_pegaaes_data_alert_isbadasclause_839267913(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// Built once per instance and reused on every evaluate call.
		this.tempTextQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyTempText").buildScalarValueQuery();
	}

	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// The comparison goes through FUAUtil.compareTwoValues with the EQ operator. Any other
		// value, such as "no", yields false.
		return FUAUtil.compareTwoValues(this.tempTextQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "yes");
	}
}
