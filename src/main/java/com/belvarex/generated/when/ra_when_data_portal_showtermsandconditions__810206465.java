/*
 * Decides whether to show terms and conditions by comparing the operator's acceptance status and
 * acceptance time with a system-wide update time. Two queries built in the constructor read
 * TAndCStatus and TAndCDateTime from the OperatorID page. Evaluate takes one of three branches:
 * not accepted, accepted but older than the update setting, or neither.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// Rule-Obj-When.Data-Portal.ShowTermsAndConditions
public class ra_when_data_portal_showtermsandconditions__810206465 extends AbstractWhen {

	public ra_when_data_portal_showtermsandconditions__810206465(Loadtime loadtime) {
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.tAndCStatusQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TAndCStatus")
				.buildScalarValueQuery();
		this.tAndCDateTimeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TAndCDateTime")
				.buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
			ParameterPage params) {
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// Any status other than "Accepted" returns true with no date checks. The next branch needs
		// the status to equal Accepted and the PegaAESService TAndCUpdatedDateTime setting to
		// compare greater than the operator's TAndCDateTime; it then checks the current time
		// against that setting, fetching the setting again. Example: accepted at T1 with setting
		// T2 after T1 gives false while now is before T2, and true once now reaches T2.
		if (FUAUtil.compareTwoValues(
				this.tAndCStatusQuery
						.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
				FUAUtil.C2VOp.NE, "Accepted")) {
			return true;
		} else if (FUAUtil.compareTwoValues(
				this.tAndCStatusQuery
						.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),
				FUAUtil.C2VOp.EQ, "Accepted")
				&& FUAUtil.compareTwoValues((String) pega.resolveMethodCall("getDataSystemSetting--(String,String)",
						"getDataSystemSetting", null, null,
						new Object[] { "PegaAESService", "TAndCUpdatedDateTime" }), FUAUtil.C2VOp.GT,
						this.tAndCDateTimeQuery.resolveToString(tools,
								pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'M'))) {
			// accepted terms are outdated only once the update time has been reached
			return FUAUtil.parseStringAsDateTime(pega, PRDateFormat.formatIDT(System.currentTimeMillis())).compareTo(
					FUAUtil.parseStringAsDateTime(pega, (String) pega.resolveMethodCall(
							"getDataSystemSetting--(String,String)", "getDataSystemSetting", null,
							null, new Object[] { "PegaAESService", "TAndCUpdatedDateTime" })))
					>= 0;
		} else {
			// Reached when the status is Accepted and the update setting does not compare greater
			// than the operator's stored acceptance time.
			return false;
		}
	}

	/**
	 * Both queries are resolved against the OperatorID page, not against myStepPage.
	 */
	private final ScalarValueQuery tAndCStatusQuery;
	private final ScalarValueQuery tAndCDateTimeQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
			"RULE-OBJ-WHEN DATA-PORTAL SHOWTERMSANDCONDITIONS #20210617T023610.462 GMT",
			"Data-Portal ShowTermsAndConditions", "PegaAESService", "09-01-01", "20210617T023610.462 GMT");
}
