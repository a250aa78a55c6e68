/*
 * Flags a step page whose RDBIOElapsed is at least a seconds threshold and also, as a percentage
 * of TotalReqTime, strictly above a percentage threshold. The constructor builds four scalar
 * queries once from the Loadtime's QueryBuilderFactory and keeps them in final fields for reuse on
 * every evaluate call. evaluate reads the two timings from the step page and both thresholds from
 * the D_Consts page of class PegaAES-Consts-.
 */
package com.belvarex.generated.when;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_data_alert_isrdbioexceedthreshold_904930952
extends AbstractWhen
{

	/**
	 * Both threshold queries resolve against the D_Consts page, while the two timing queries
	 * resolve against the step page.
	 */
	private final ScalarValueQuery	percentageThresholdQuery;
	private final ScalarValueQuery	totalReqTimeQuery;
	private final ScalarValueQuery	secTimeThresholdQuery;
	private final ScalarValueQuery	rdbIoElapsedQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISRDBIOEXCEEDTHRESHOLD #20190710T083121.265 GMT","PegaAES-Data-Alert isRDBIOExceedThreshold","PALAlerts_20190322T083543700",
	"02-01-01", "20190710T083121.265 GMT");


	public ra_when_pegaaes_data_alert_isrdbioexceedthreshold_904930952(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		this.rdbIoElapsedQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("RDBIOElapsed").buildScalarValueQuery();
		this.secTimeThresholdQuery = qbFactory.create().allowMissingPropertyException().scalarGroup("Double","PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
		this.totalReqTimeQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
		this.percentageThresholdQuery = qbFactory.create().allowMissingPropertyException().scalarGroup("Integer","PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The && short-circuits, so the percentage test and its second D_Consts lookup run only
		// when RDBIOElapsed reaches the seconds threshold, where GE means an equal value passes.
		// Example: RDBIOElapsed 3 and TotalReqTime 12 give 3 × 100 / 12 = 25, which is true
		// against a percentage threshold of 20 and false against 25 because GT is strict.
		if (FUAUtil.compareTwoValues(
			rdbIoElapsedQuery.resolveToDouble(tools, myStepPage, 'R'),
				FUAUtil.C2VOp.GE,
				this.secTimeThresholdQuery.resolveToDouble(
						tools,
						pega.findPageWithException(
								"D_Consts", "PegaAES-Consts-"), 'E')) &&
		FUAUtil.compareTwoValues(
						FUAUtil.divide(
								this.rdbIoElapsedQuery.resolveToBigDecimal(
									tools, myStepPage, 'R'
                )
                .multiply(
								        BigDecimal.valueOf(100L)
                ),
								this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(),
				FUAUtil.C2VOp.GT,
				this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) {

			return true;
		}
		return false;
	}
}
