/*
 * Flags an alert whose commit time is too long, both in absolute seconds and as a share of the
 * total request time. The constructor builds four queries once. CommitElapsed and TotalReqTime are
 * read from the step page. The two thresholds are read from the D_Consts page of class
 * PegaAES-Consts-, which evaluate looks up by name during each call.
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

public class ra_when_pegaaes_data_alert_iscommitexceedthreshold_2085761880 extends AbstractWhen
{
	private final ScalarValueQuery percentageThresholdQuery;
	private final ScalarValueQuery totalReqTimeQuery;
	private final ScalarValueQuery secTimeThresholdQuery;
	private final ScalarValueQuery commitElapsedQuery;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-ALERT ISCOMMITEXCEEDTHRESHOLD #20190710T083121.148 GMT", "PegaAES-Data-Alert isCommitExceedThreshold", "PALAlerts_20190322T083543700", "02-01-01", "20190710T083121.148 GMT");

	public ra_when_pegaaes_data_alert_iscommitexceedthreshold_2085761880(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.commitElapsedQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CommitElapsed").buildScalarValueQuery();
		// Seconds threshold, a scalarGroup query typed Double and keyed
		// PALALERTS_SEC_TIME_THRESHOLD. It resolves against the constants page, not the step page.
		this.secTimeThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Double", "PALALERTS_SEC_TIME_THRESHOLD").buildScalarValueQuery();
		this.totalReqTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TotalReqTime").buildScalarValueQuery();
		// Percentage threshold, typed Integer here but resolved to a double at the comparison in
		// evaluate.
		this.percentageThresholdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarGroup("Integer", "PALALERTS_PERCENTAGE_THRESHOLD").buildScalarValueQuery();
	}

	// True when commit time reaches the seconds threshold and its share of the total request time exceeds the percentage threshold
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// The percentage test is reached only when the seconds test holds, so TotalReqTime is read
		// only then. It multiplies CommitElapsed by 100 as a BigDecimal, divides by TotalReqTime
		// with FUAUtil.divide, and compares the double result with the percentage threshold.
		// Example: CommitElapsed 3, seconds threshold 2, TotalReqTime 10 and percentage threshold
		// 25 give 3 >= 2, then 300 / 10 = 30 > 25, so true; with TotalReqTime 20 the share is 15
		// and the result is false.
		if (FUAUtil.compareTwoValues(this.commitElapsedQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GE, this.secTimeThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'E')) && FUAUtil.compareTwoValues(FUAUtil.divide(this.commitElapsedQuery.resolveToBigDecimal(tools, myStepPage, 'R').multiply(BigDecimal.valueOf(100L)), this.totalReqTimeQuery.resolveToBigDecimal(tools, myStepPage, 'R')).doubleValue(), FUAUtil.C2VOp.GT, this.percentageThresholdQuery.resolveToDouble(tools, pega.findPageWithException("D_Consts", "PegaAES-Consts-"), 'N'))) return true;
		return false;
	}
}
