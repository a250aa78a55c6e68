/*
 * Returns true when the caller page's IsTOP5Reliability property resolves to the text true. The
 * property query is built once from the load-time QueryBuilderFactory. evaluate resolves it with
 * the character argument 'S' and compares the result with String.valueOf(true) through
 * FUAUtil.compareTwoValues.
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

// PegaAES-Data-TopOffenders-Urgency.IsTOP5ReliabilityFlag

public class ra_when_pegaaes_data_topoffenders_urgency_istop5reliabilityflag_430992165
	extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-TOPOFFENDERS-URGENCY ISTOP5RELIABILITYFLAG #20210617T022737.205 GMT", "PegaAES-Data-TopOffenders-Urgency IsTOP5ReliabilityFlag", "PegaAES", "09-01-01", "20210617T022737.205 GMT");
	

	public ra_when_pegaaes_data_topoffenders_urgency_istop5reliabilityflag_430992165(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		// The query holds only the property path; which page it reads from is decided by each
		// evaluate call.
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("IsTOP5Reliability").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// This check resolves with 'S', while the IsUrgent flag check uses 'T'. The resolved text
		// is compared with String.valueOf(true), so a stored true matches and a stored false does
		// not.
		return FUAUtil.compareTwoValues(scalarValueQuery_1.resolveToString(tools,caller,'S'),FUAUtil.C2VOp.EQ,String.valueOf(true)) ;
	}
}
