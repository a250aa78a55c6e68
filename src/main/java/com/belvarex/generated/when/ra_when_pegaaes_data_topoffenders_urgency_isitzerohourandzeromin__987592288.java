/*
 * Checks whether the caller page's CurrentWeekTotalTime text begins with zero hours and zero
 * minutes. The constructor builds a scalar query for that property once. evaluate resolves it on
 * the caller page and returns the Boolean that startsWith yields through resolveMethodCall.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// PegaAES-Data-TopOffenders-Urgency.IsItZeroHourAndZeroMin

public class ra_when_pegaaes_data_topoffenders_urgency_isitzerohourandzeromin__987592288
	extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-TOPOFFENDERS-URGENCY ISITZEROHOURANDZEROMIN #20210617T022737.151 GMT", "PegaAES-Data-TopOffenders-Urgency IsItZeroHourAndZeroMin", "PegaAES", "09-01-01", "20210617T022737.151 GMT");
	

	public ra_when_pegaaes_data_topoffenders_urgency_isitzerohourandzeromin__987592288(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		// The property is read as text, so its layout decides the outcome of the prefix test in
		// evaluate.
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentWeekTotalTime").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// This is a plain prefix match on text and does not read the value as a duration. 0 h 0 m
		// 45 s gives true. 0 h 10 m gives false because its fifth character is 1, and 10 h 0 m
		// gives false as well.
		return (Boolean)pega.resolveMethodCall("startsWith--(String,String)","startsWith",null,null,new Object[]{scalarValueQuery_1.resolveToString(tools,caller,'T'),"0 h 0 m"}) ;
	}
}
