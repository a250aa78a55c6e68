/*
 * Answers "True" when a version held as three integers on the step page reaches the lowest patch
 * level set for its 8.x minor release, and "False" otherwise. The constructor prepares one list
 * query for each part of the version. evaluate resolves all three parts first. It then walks a
 * chain of checks and returns at the first one that holds.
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

public class ra_decision_pegaaes__cdhmetricsavailableinpegaversion_1228425595 extends AbstractDecisionTable
{
	private final ScalarValueQuery patchQuery;
	private final ScalarValueQuery minorQuery;
	private final ScalarValueQuery majorQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES- CDHMETRICSAVAILABLEINPEGAVERSION #20210310T083124.650 GMT", "PegaAES- CDHMetricsAvailableInPegaVersion", "CDHMetrics_20200814T132934378", "01-01-08", "20210310T083124.650 GMT");
	
	public ra_decision_pegaaes__cdhmetricsavailableinpegaversion_1228425595(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		// Entries 1, 2 and 3 of the pyIntegerValue list are read as major, minor and patch, so the
		// page must hold the version parts in that order.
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
		
		// Each branch fixes major 8 and one minor release and sets the lowest patch it accepts.
		// For example, 8.2.8 passes the second branch, while 8.2.7 fails that branch and every
		// later one and ends in "False".
		if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("1") && patch >= FUAUtil.parseInt("9"))
		{
			return "True";
		}
		else
			if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("2") && patch >= FUAUtil.parseInt("8"))
			{
				return "True";
			}
			else
				if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("3") && patch >= FUAUtil.parseInt("5"))
				{
					return "True";
				}
				else
					if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("4") && patch >= FUAUtil.parseInt("4"))
					{
						return "True";
					}
					else
						if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("5") && patch >= FUAUtil.parseInt("2"))
						{
							return "True";
						}
						else
							if (major == FUAUtil.parseInt("8") && minor == FUAUtil.parseInt("6"))
							{
								return "True";
							}
		// Reached for any major other than 8, any minor outside 1 to 6, and any patch below its
		// threshold. The results are the capitalised "True" and "False", unlike the String.valueOf
		// spelling used by other tables.
		return "False";
	}
}
