/*
 * Flags a header setup in which the "ClusterNameHeader" parameter equals the empty string, the
 * "ClusterName" parameter does not, and public key data exists for that cluster. The constructor
 * builds a query for "pxResultCount". evaluate applies that query to the "D_GetPublicKey" data
 * page, keyed by the "ClusterName" parameter, and requires a count above zero.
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

public class ra_when_pegaaes__isincorrectheaderconfiguration__188213797 extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer;
  
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISINCORRECTHEADERCONFIGURATION #20210617T022737.426 GMT", "PegaAES- IsIncorrectHeaderConfiguration", "PegaAES", "09-01-01", "20210617T022737.426 GMT");		
	}
  
	public ra_when_pegaaes__isincorrectheaderconfiguration__188213797(Loadtime loadtime)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
		scalarValueQuery_1 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.scalarProperty("pxResultCount")
				.buildScalarValueQuery();   
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The three tests are joined with &&, so the data page is looked up, and its count read,
		// only after both parameter checks pass. For example, an empty ClusterNameHeader with
		// ClusterName "c1" and a count of 2 gives true, while a count of 0 gives false.
		if(((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals",(String)null,(String)null,
		/* value */ new Object[]{ 
		tools.getParamValue("ClusterNameHeader")
		/* optional */
		,""//<literal>
		/* end */
		}/*value*/)).booleanValue()&&((Boolean)pega.resolveMethodCall("notEquals--(String,String)", "notEquals",(String)null,(String)null,
		/* value */ new Object[]{ 
		tools.getParamValue("ClusterName")
		/* optional */
		,""//<literal>
		/* end */
		}/*value*/)).booleanValue()&&scalarValueQuery_1.resolveToInt(tools,pega.findDataPage("D_GetPublicKey",false,"ClusterName",tools.getParamValue("ClusterName")),'N') > 0)
		{
		return true; 
		}

		else
		{
		return false;   
		}
	}
}
