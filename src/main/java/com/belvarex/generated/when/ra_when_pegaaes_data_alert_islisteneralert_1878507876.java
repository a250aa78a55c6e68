/*
 * Answers true when the step page's MsgID equals any of four fixed strings. The constructor
 * prepares one MsgID query, and evaluate checks it against each string in turn with short-circuit
 * OR.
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
 * When Rule : PegaAES-Data-Alert IsListenerAlert
 * Purpose   : True when the MsgID is one of the following message IDs
 * PEGA0119
 * PEGA0120
 * PEGA0121
 * PEGA0128
 */
public class ra_when_pegaaes_data_alert_islisteneralert_1878507876 extends AbstractWhen {

	/**
	 * The only query here, reused by all four comparisons in evaluate.
	 */
	private final ScalarValueQuery msgIdQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISLISTENERALERT #20210617T022732.969 GMT",
			"PegaAES-Data-Alert IsListenerAlert",
			"PegaAES",
			"09-01-01", "20210617T022732.969 GMT" );

	public ra_when_pegaaes_data_alert_islisteneralert_1878507876 ( Loadtime loadtime  ) {
		super( ruleTracer );

		final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

		this.msgIdQuery = queryBuilderFactory.create()
				.allowMissingPropertyException()
				.scalarProperty( "MsgID" )
				.buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params ) {
		// This call's result is not kept; the comparisons need only tools.
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// Checked in the listed order, with a return at the first EQ match. For example, PEGA0121
		// matches on the third test, so the fourth is never resolved.
		if (FUAUtil.compareTwoValues(
				msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
				FUAUtil.C2VOp.EQ,
				"PEGA0119" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0120" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0121" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0128" ))
		{
			return true;
		}

		// Reached when none of the four strings matched.
		return false;
	}
}
