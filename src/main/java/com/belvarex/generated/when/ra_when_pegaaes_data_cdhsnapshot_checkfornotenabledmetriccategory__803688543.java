/*
 * Returns true when the step page's MetricCategory equals the MetricCategory parameter and its
 * pyIsEnabled text equals "false", and both conditions must hold. Both scalar queries are built
 * once in the constructor and resolved against the step page on each evaluate call.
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

public class ra_when_pegaaes_data_cdhsnapshot_checkfornotenabledmetriccategory__803688543
extends AbstractWhen
{

	private final ScalarValueQuery	isEnabledQuery;
	private final ScalarValueQuery	metricCategoryQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-CDHSNAPSHOT CHECKFORNOTENABLEDMETRICCATEGORY #20200925T040713.799 GMT","PegaAES-Data-CDHSnapshot CheckForNotEnabledMetricCategory","CDHMetrics_20200814T132934378",
	"01-01-01", "20200925T041032.332 GMT");


	public ra_when_pegaaes_data_cdhsnapshot_checkfornotenabledmetriccategory__803688543(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		// The parameter compared against this property shares its name but is read through
		// tools.getParamValue, not from the step page.
		this.metricCategoryQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("MetricCategory").buildScalarValueQuery();
		this.isEnabledQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("pyIsEnabled").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{

		runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The && short-circuits, so pyIsEnabled is only resolved when the category matches.
		// String.valueOf(false) yields "false", so a page whose pyIsEnabled text is "true" gives
		// false here.
		if (FUAUtil.compareTwoValues(
					this.metricCategoryQuery.resolveToString(tools, myStepPage, 'T'),
				    FUAUtil.C2VOp.EQ,
				    tools.getParamValue(
					        "MetricCategory")) &&
		    FUAUtil.compareTwoValues(
			    	this.isEnabledQuery.resolveToString(tools, myStepPage, 'S'),
					FUAUtil.C2VOp.EQ,
					String.valueOf(false))) {
			return true;
		}
		return false;
	}
}
