/*
 * Tells whether the caller page's Verb property equals call, ignoring case. The Verb query is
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

// PegaAES-Data-Query.IsStoredProcedure

public class ra_when_pegaaes_data_query_isstoredprocedure_1109972897
	extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-QUERY ISSTOREDPROCEDURE #20210617T022733.873 GMT", "PegaAES-Data-Query IsStoredProcedure", "PegaAES", "09-01-01", "20210617T022733.873 GMT");
	

	public ra_when_pegaaes_data_query_isstoredprocedure_1109972897(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		// The query reads Verb straight off the page given to resolveToString, with no
		// intermediate page in its path.
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Verb").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// Here the third and fourth arguments are two fixed strings instead of null. CALL and Call
		// both give true, while callproc gives false because the match is on the whole value. The
		// cast Boolean is unboxed on return, so a null result would throw.
		return (Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)","equalsIgnoreCase","Pega-RULES","String",new Object[]{scalarValueQuery_1.resolveToString(tools,caller,'T'),"call"}) ;
	}
}
