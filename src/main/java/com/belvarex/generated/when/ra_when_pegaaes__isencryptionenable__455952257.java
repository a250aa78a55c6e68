/*
 * Reports whether the privacy settings mark operator IDs for encryption. The constructor builds a
 * query for the "IsEncryptOperatorIDs" property of an entry in the "pxResults" list, once per
 * instance. evaluate runs that query against the "D_PrivacySettings" page and returns true only
 * when the resolved text compares equal to the text of true.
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

public class ra_when_pegaaes__isencryptionenable__455952257 extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer;
  
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISENCRYPTIONENABLE #20190710T084253.711 GMT", "PegaAES- IsEncryptionEnable", "SystemPolicies_20190301T090819282", "02-01-01", "20190710T084253.711 GMT");		
	}
  
	public ra_when_pegaaes__isencryptionenable__455952257(Loadtime loadtime)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
		// The index 1 passed with "pxResults" picks one element of that list, so only that entry's
		// "IsEncryptOperatorIDs" value is read.
		scalarValueQuery_1 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.pageList("pxResults",1)
				.scalarProperty("IsEncryptOperatorIDs")
				.buildScalarValueQuery();   
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		String scalarValue_2 = scalarValueQuery_1.resolveToString(tools,pega.findPageWithException("D_PrivacySettings","Code-Pega-List"),'S');
		// The value is resolved as text with the 'S' flag, and any value that is not equal to the
		// text of true under EQ leads to false.
		if(FUAUtil.compareTwoValues(scalarValue_2, FUAUtil.C2VOp.EQ, String.valueOf(true)))
		{
			return true;
		}
		else
		{
			return false;   
		}
	}
}
