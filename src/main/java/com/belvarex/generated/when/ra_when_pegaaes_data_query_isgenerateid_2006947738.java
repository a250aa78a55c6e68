/*
 * Reports whether the SQL held on the QueryInfo page of pyWorkPage contains either of two fixed
 * statement fragments. The constructor builds the QueryInfo.SQL query once. evaluate resolves it
 * against pyWorkPage, looked up by name and class, rather than against the caller page, and checks
 * each fragment with contains through resolveMethodCall.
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

// PegaAES-Data-Query.IsGenerateID

public class ra_when_pegaaes_data_query_isgenerateid_2006947738
	extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-QUERY ISGENERATEID #20210617T022733.856 GMT", "PegaAES-Data-Query IsGenerateID", "PegaAES", "09-01-01", "20210617T022733.856 GMT");
	

	public ra_when_pegaaes_data_query_isgenerateid_2006947738(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		// The path steps into the QueryInfo page before reading SQL, so the page handed to
		// resolveToString has to be the one that holds QueryInfo.
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().page("QueryInfo").scalarProperty("SQL").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// The result is false only when both negated checks hold, so it is true as soon as either
		// fragment appears in the SQL. If the first fragment is found, && stops, and pyWorkPage is
		// neither looked up nor resolved a second time. If neither fragment is present, the page
		// is looked up twice, once for each check.
		if (!(Boolean)pega.resolveMethodCall("contains--(String,String)","contains",null,null,new Object[]{scalarValueQuery_1.resolveToString(tools,pega.findPageWithException("pyWorkPage","PegaAES-Work-Action-QueryPerformance"),'T'),"UPDATE pegadata.pc_data_uniqueid u SET pylastreservedid = pylastreservedid + 1"})&&!(Boolean)pega.resolveMethodCall("contains--(String,String)","contains",null,null,new Object[]{scalarValueQuery_1.resolveToString(tools,pega.findPageWithException("pyWorkPage","PegaAES-Work-Action-QueryPerformance"),'T'),"INSERT INTO pegadata.pc_data_uniqueid"}))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
