/*
 * Tells whether the caller page's Verb property equals truncate, ignoring case. The Verb query is
 * built once at construction from the load-time QueryBuilderFactory. evaluate resolves it on the
 * caller page and returns the Boolean from equalsIgnoreCase, which it runs through
 * resolveMethodCall.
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

// PegaAES-Data-Query.IsTruncateQuery

public class ra_when_pegaaes_data_query_istruncatequery_1329526380
	extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-QUERY ISTRUNCATEQUERY #20210617T022733.888 GMT", "PegaAES-Data-Query IsTruncateQuery", "PegaAES", "09-01-01", "20210617T022733.888 GMT");
	

	public ra_when_pegaaes_data_query_istruncatequery_1329526380(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		// The query reads Verb directly from whatever page is passed to resolveToString in
		// evaluate, which here is always the caller.
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Verb").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// The whole Verb must match, so TRUNCATE gives true but truncate table gives false. The
		// same two fixed strings as in the call check fill the third and fourth arguments, and a
		// null result would throw when unboxed.
		return (Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)","equalsIgnoreCase","Pega-RULES","String",new Object[]{scalarValueQuery_1.resolveToString(tools,caller,'T'),"truncate"}) ;
	}
}
