/*
 * Answers true when the MsgID property on the step page equals one of four fixed strings. A single
 * scalar query is built in the constructor and resolved against the step page for each comparison
 * in an OR chain.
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

/**
 * When Rule : PegaAES-Data-Alert IsJobSchedulerAlert
 * Purpose   : True when the MsgID is one of the following message IDs
 * PEGA0098
 * PEGA0099
 * PEGA0118
 * PEGA0130
 */
public class ra_when_pegaaes_data_alert_isjobscheduleralert_644249986 extends AbstractWhen {

	/**
	 * Built once per instance and resolved afresh for each comparison, so one evaluation can read
	 * MsgID up to four times.
	 */
	private final ScalarValueQuery msgIdQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISJOBSCHEDULERALERT #20210617T022732.955 GMT",
			"PegaAES-Data-Alert IsJobSchedulerAlert",
			"PegaAES",
			"09-01-01", "20210617T022732.955 GMT" );

	public ra_when_pegaaes_data_alert_isjobscheduleralert_644249986 ( Loadtime loadtime  ) {
		super( ruleTracer );

		final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

		this.msgIdQuery = queryBuilderFactory.create()
				.allowMissingPropertyException()
				.scalarProperty( "MsgID" )
				.buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params ) {
		// The returned value is discarded; only tools is used below.
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The OR chain stops at the first match. A MsgID of PEGA0099 therefore needs two reads,
		// and an unmatched value needs all four. Each test is an EQ comparison through FUAUtil
		// against the exact listed string.
		if (FUAUtil.compareTwoValues(
				msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
				FUAUtil.C2VOp.EQ,
				"PEGA0098" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0099" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0118" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0130" ))
		{
			return true;
		}
		// Any MsgID outside the four listed strings yields false.
		return false;
	}
}
