/*
 * Flags a step page whose RuleIOElapsed is at least a seconds threshold and also takes strictly
 * more than a percentage threshold of TotalReqTime. The four scalar queries are built once in the
 * constructor from the Loadtime's QueryBuilderFactory. evaluate resolves the two timings on the
 * step page and both thresholds on the D_Consts page of class PegaAES-Consts-, found with
 * findPageWithException. The logic matches the RDBIOElapsed check except for the elapsed property
 * it reads.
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

public class ra_when_pegaaes_data_alert_isruleioexceedthreshold_1910091578
extends AbstractWhen
{

	private final ScalarValueQuery	percentageThresholdQuery;
	private final ScalarValueQuery	totalReqTimeQuery;
	private final ScalarValueQuery	secTimeThresholdQuery;
	/**
	 * Read twice per evaluation: as a double for the seconds test and as a BigDecimal for the
	 * percentage arithmetic.
	 */
	private final ScalarValueQuery	ruleIoElapsedQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISRULEIOEXCEEDTHRESHOLD #20190710T083121.277 GMT","PegaAES-Data-Alert isRuleIOExceedThreshold","PALAlerts_20190322T083543700",
	"02-01-01", "20190710T083121.277 GMT");


	public ra_when_pegaaes_data_alert_isruleioexceedthreshold_1910091578(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		// Property names and the two scalarGroup keys are fixed here, so changing one changes what
		// every later evaluate call compares.
		this.ruleIoElapsedQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("RuleIOElapsed").buildScalarValueQuery();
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
		// after RuleIOElapsed reaches the seconds threshold, with equality counting as reached.
		// Example: RuleIOElapsed 6 and TotalReqTime 20 give 6 × 100 / 20 = 30, which passes a
		// threshold of 25 but not one of 30.
		if (FUAUtil.compareTwoValues(
			this.ruleIoElapsedQuery.resolveToDouble(tools, myStepPage, 'R'),
				FUAUtil.C2VOp.GE,
				this.secTimeThresholdQuery.resolveToDouble(
						tools,
						pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) &&
		     FUAUtil.compareTwoValues(
                            FUAUtil.divide(
                                    this.ruleIoElapsedQuery.resolveToBigDecimal(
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
