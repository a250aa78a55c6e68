/*
 * Maps a two-part release code, read from the PegaCurrentVersion property of the step page, to a
 * longer release string by exact text lookup. There are separate answers for one release marked
 * unavailable and for codes it does not know. The single query is built in the constructor and
 * resolved once per evaluate call. The chain of equals checks returns at the first match.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes__pegaaesremotefixversion_1934082638 extends AbstractDecisionTable
{
	/**
	 * Built once from the Loadtime's QueryBuilderFactory and shared by all evaluate calls.
	 */
	private final ScalarValueQuery currentVersionQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES- PEGAAESREMOTEFIXVERSION #20210617T022255.344 GMT", "PegaAES- PegaAESRemoteFixVersion", "PegaAES", "09-01-01", "20210617T022255.344 GMT");
	
	public ra_decision_pegaaes__pegaaesremotefixversion_1934082638(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.currentVersionQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("PegaCurrentVersion").buildScalarValueQuery();
	}
	
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		runtime.getPega();
		PublicAPI tools = runtime.getTools();
		// The value must match a listed code exactly, so a three-part value such as "08-01-02"
		// matches nothing and yields "NA".
		String currentVersion  = this.currentVersionQuery.resolveToString(tools, myStepPage, 'T');
		
		if (currentVersion.equals("07-10"))
		{
			// "07-10" is recognised but answered with "Not Available", which is not the same as
			// the "NA" returned for codes outside the table.
			return "Not Available";
		}
		else
			if (currentVersion.equals("07-21"))
			{
				return "07-21-04";
			}
			else
				if (currentVersion.equals("07-22"))
				{
					return "07-22-04";
				}
				else
					if (currentVersion.equals("07-30"))
					{
						return "07-30-04";
					}
					else
						if (currentVersion.equals("07-31"))
						{
							return "07-31-04";
						}
						else
							if (currentVersion.equals("07-40"))
							{
								return "07-40-04";
							}
							else
								if (currentVersion.equals("08-01"))
								{
									// For a known code the answer is that code with a third part
									// added, for example "08-01" gives "08-01-11".
									return "08-01-11";
								}
								else
									if (currentVersion.equals("08-02"))
									{
										return "08-02-10";
									}
									else
										if (currentVersion.equals("08-03"))
										{
											return "08-03-06";
										}
										else
											if (currentVersion.equals("08-04"))
											{
												return "08-04-04";
											}
											else
												if (currentVersion.equals("08-05"))
												{
													return "08-05-02";
												}
												else
													if (currentVersion.equals("08-06"))
													{
														return "08-06-02";
													}
		// Any code not listed, including an empty value, gets "NA".
		return "NA";
	}
}
