/*
 * Produces a message naming the lowest patch level needed for the step page's 8.x minor release,
 * or an empty string when no message applies. The three version parts are read in the same way as
 * in ra_decision_pegaaes__cdhmetricsavailableinpegaversion_1228425595. Its thresholds repeat that
 * table's values with < in place of >=. The two tables must therefore change together, or a
 * version could get "False" there and still receive no message here.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes__obtainmessageaboutpegaversionwithcdhmetricsenabled__2055683628 extends AbstractDecisionTable
{
	private final ScalarValueQuery patchQuery;
	private final ScalarValueQuery minorQuery;
	private final ScalarValueQuery majorQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES- OBTAINMESSAGEABOUTPEGAVERSIONWITHCDHMETRICSENABLED #20210310T083124.750 GMT", "PegaAES- ObtainMessageAboutPegaVersionWithCDHMetricsEnabled", "CDHMetrics_20200814T132934378", "01-01-08", "20210310T083124.750 GMT");
	
	public ra_decision_pegaaes__obtainmessageaboutpegaversionwithcdhmetricsenabled__2055683628(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// List entries 1, 2 and 3 stand for major, minor and patch, matching the other version
		// table.
		this.majorQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarList("pyIntegerValue", 1).buildScalarValueQuery();
		this.minorQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarList("pyIntegerValue", 2).buildScalarValueQuery();
		this.patchQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarList("pyIntegerValue", 3).buildScalarValueQuery();
	}
	
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		runtime.getPega();
		PublicAPI tools = runtime.getTools();
		int major  = this.majorQuery.resolveToInt(tools, myStepPage, 'N');
		int minor  = this.minorQuery.resolveToInt(tools, myStepPage, 'N');
		int patch  = this.patchQuery.resolveToInt(tools, myStepPage, 'N');
		
		// Example: version 8.1.7 gives major 8, minor 1 and patch 7, which is below 9, so the
		// 8.1.9 message is returned. Version 8.1.9 fails this check and every later one, and
		// returns the empty string.
		if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("1") && patch < FUAUtil.parseInt("9"))
		{
			return "You need Pega Platform 8.1.9 or higher to access the CDH metrics.";
		}
		else
			if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("2") && patch < FUAUtil.parseInt("8"))
			{
				return "You need Pega Platform 8.2.8 or higher to access the CDH metrics.";
			}
			else
				if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("3") && patch < FUAUtil.parseInt("5"))
				{
					return "You need Pega Platform 8.3.5 or higher to access the CDH metrics.";
				}
				else
					if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("4") && patch < FUAUtil.parseInt("4"))
					{
						return "You need Pega Platform 8.4.4 or higher to access the CDH metrics.";
					}
					else
						if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("5") && patch < FUAUtil.parseInt("2"))
						{
							// No branch covers minor 6, in line with the other table, which
							// accepts 8.6 at any patch.
							return "You need Pega Platform 8.5.2 or higher to access the CDH metrics.";
						}
		// An empty string means no upgrade message. It covers versions that already meet their
		// threshold and any version outside 8.1 to 8.5, such as 8.6 or 7.x.
		return "";
	}
}
