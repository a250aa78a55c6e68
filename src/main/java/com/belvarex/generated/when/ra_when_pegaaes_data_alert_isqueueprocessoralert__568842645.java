/*
 * Answers true when the step page's MsgID is one of four fixed strings. A single MsgID query is
 * built at construction time, and evaluate compares its resolved string with each entry using EQ,
 * combined by OR.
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
 * When Rule : PegaAES-Data-Alert IsQueueProcessorAlert
 * Purpose   : True when the MsgID is one of the following message IDs
 * PEGA0100
 * PEGA0102
 * PEGA0103
 * PEGA0117
 */
public class ra_when_pegaaes_data_alert_isqueueprocessoralert__568842645 extends AbstractWhen {

	/**
	 * The one query this rule needs, created once and shared by every comparison.
	 */
	private final ScalarValueQuery msgIdQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISQUEUEPROCESSORALERT #20210617T022733.003 GMT",
			"PegaAES-Data-Alert IsQueueProcessorAlert",
			"PegaAES",
			"09-01-01", "20210617T022733.003 GMT" );

	public ra_when_pegaaes_data_alert_isqueueprocessoralert__568842645 ( Loadtime loadtime  ) {
		super( ruleTracer );

		final QueryBuilderFactory queryBuilderFactory = loadtime .get( QueryBuilderFactory.class );

		this.msgIdQuery = queryBuilderFactory.create()
				.allowMissingPropertyException()
				.scalarProperty( "MsgID" )
				.buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params ) {
		// Called only for its effect, if any; the result is not stored.
		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// Each branch resolves MsgID again. The chain ends at the first match, so a PEGA0100 value
		// is resolved once and a non-match four times.
		if (FUAUtil.compareTwoValues(
				msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
				FUAUtil.C2VOp.EQ,
				"PEGA0100" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0102" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0103" )
				|| FUAUtil.compareTwoValues(
						msgIdQuery.resolveToString( tools, myStepPage, 'T' ),
						FUAUtil.C2VOp.EQ,
						"PEGA0117" ))
		{
			return true;
		}
		// Returned when MsgID equals none of the listed strings.
		return false;
	}
}
