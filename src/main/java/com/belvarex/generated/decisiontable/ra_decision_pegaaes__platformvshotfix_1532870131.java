/*
 * Converts a dotted version string from the PegaVersion property of the step page into a two-part
 * code, for example "7.3.1" into "07-31". It does this for the four versions listed and returns an
 * empty string for every other value. The value is trimmed through the PegaAPI method-call
 * mechanism before any comparison.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes__platformvshotfix_1532870131 extends AbstractDecisionTable
{
	private final ScalarValueQuery pegaVersionQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES- PLATFORMVSHOTFIX #20190710T084320.500 GMT", "PegaAES- PlatformVsHotfix", "UsageViewer_20190214T080944193", "02-01-01", "20190710T084320.500 GMT");
	
	public ra_decision_pegaaes__platformvshotfix_1532870131(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.pegaVersionQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("PegaVersion").buildScalarValueQuery();
	}
	
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// Trimming lets a value with surrounding spaces, such as " 7.4.0 ", still match. The cast
		// requires resolveMethodCall to return a String here.
		String version = (String)pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { this.pegaVersionQuery.resolveToString(tools, myStepPage, 'T') });
		
		// Only the exact three-part versions listed match, so "7.4" or "7.4.1" fall through to the
		// empty result.
		if (version.equals("7.4.0"))
		{
			return "07-40";
		}
		else
			if (version.equals("7.3.0"))
			{
				return "07-30";
			}
			else
				if (version.equals("7.3.1"))
				{
					return "07-31";
				}
				else
					if (version.equals("7.2.2"))
					{
						return "07-22";
					}
		// An empty string stands for any version not in the list.
		return "";
	}
}
