/*
 * Tests whether the caller page's DBObjectType property equals VIEW, ignoring case. The
 * constructor builds a scalar query for that property once from the load-time QueryBuilderFactory.
 * Each evaluate call resolves the query against the caller page, runs equalsIgnoreCase through
 * resolveMethodCall, and passes the outcome to FUAUtil.compareTwoValues.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// PegaAES-Data-Query.IsDBObjectView

public class ra_when_pegaaes_data_query_isdbobjectview__1128124444
	extends AbstractWhen
{
	/**
	 * Built once in the constructor and reused by every evaluate call, so it holds no page of its
	 * own and reads DBObjectType from whichever page is passed in.
	 */
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-QUERY ISDBOBJECTVIEW #20210617T022733.838 GMT", "PegaAES-Data-Query IsDBObjectView", "PegaAES", "09-01-01", "20210617T022733.838 GMT");
	

	public ra_when_pegaaes_data_query_isdbobjectview__1128124444(Loadtime env)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory= env.get(QueryBuilderFactory.class);
		scalarValueQuery_1= queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("DBObjectType").buildScalarValueQuery();
	}

	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime stepRuntime, ClipboardPage caller, ParameterPage pageParams )
	{
		PegaAPI pega = stepRuntime.getPega();
		PublicAPI tools= stepRuntime.getTools();
		// The Boolean from equalsIgnoreCase is turned into the text true or false and compared
		// with String.valueOf(true). A DBObjectType of view therefore gives true, and table gives
		// false.
		return FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)","equalsIgnoreCase",null,null,new Object[]{scalarValueQuery_1.resolveToString(tools,caller,'T'),"VIEW"})).booleanValue()),FUAUtil.C2VOp.EQ,String.valueOf(true)) ;
	}
}
