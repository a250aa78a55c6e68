/*
 * Chooses the correlation text for an alert from the crossclustercorrelation value on the step
 * page. When MsgID is PEGA0055, the value is passed through the whatComesAfterFirst function
 * together with ':'; otherwise it is returned as it is. Both queries are built once in the
 * constructor. evaluate reads MsgID first and resolves the correlation value only on the branch it
 * takes.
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

public class ra_decision_pegaaes_data_alert_custommsgidprocessing__2107281996 extends AbstractDecisionTable
{
	/**
	 * Read on both branches of evaluate, but resolved only once per call because the branches
	 * return separately.
	 */
	private final ScalarValueQuery crossClusterCorrelationQuery;
	private final ScalarValueQuery msgIdQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT CUSTOMMSGIDPROCESSING #20210617T022253.868 GMT", "PegaAES-Data-Alert CustomMsgIDProcessing", "PegaAES", "09-01-01", "20210617T022253.868 GMT");
	
	public ra_decision_pegaaes_data_alert_custommsgidprocessing__2107281996(Loadtime loadtime)
	{
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		this.msgIdQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
		this.crossClusterCorrelationQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("crossclustercorrelation").buildScalarValueQuery();
	}
	
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();
		String msgId  = this.msgIdQuery.resolveToString(tools, myStepPage, 'T');
		
		// The match is exact and case-sensitive, so "pega0055" takes the pass-through path.
		if (msgId.equals("PEGA0055"))
		{
			// The call goes through PegaAPI with the resolved correlation value and the character
			// ':' as its arguments. The cast requires a String result.
			return (String)pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, null, new Object[] { this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T'), ':' });
		}
		
		// Every other message ID, including an empty one, returns the correlation value unchanged.
		return  this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T');
	}
}
