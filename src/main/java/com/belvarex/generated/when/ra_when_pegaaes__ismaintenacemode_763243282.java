/*
 * Tells whether the current operator's cluster appears in the recent maintenance mode list. The
 * constructor prepares a query for the "CurrentCluster" property. evaluate reads that property
 * from the "OperatorID" page and passes it to the ValueListContains method, together with the
 * "pyPreparedValues" property of the "D_RecentMaintenanceMode" page, and returns the method's
 * answer.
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

public class ra_when_pegaaes__ismaintenacemode_763243282 extends AbstractWhen
{
	private final ScalarValueQuery scalarValueQuery_1;

	private static final RuleTraceInfo ruleTracer;
  
	static
	{
		ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISMAINTENACEMODE #20191103T080505.690 GMT", "PegaAES- isMaintenaceMode", "MaintenanceMode_20190128T125516584", "02-01-04", "20191103T080505.690 GMT");		
	}
  
	public ra_when_pegaaes__ismaintenacemode_763243282(Loadtime loadtime)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
		// The query is built once in the constructor and reused on each evaluation;
		// missing-property exceptions are allowed on the builder.
		scalarValueQuery_1 = queryBuilderFactory
				.create()
				.allowMissingPropertyException()
				.scalarProperty("CurrentCluster")
				.buildScalarValueQuery();   
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
	{
		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		
		// Arguments are evaluated before the call, so both pages are fetched on every evaluation,
		// and the cluster value is read as text with the 'T' flag.
		if(((Boolean)pega.resolveMethodCall("ValueListContains--(ClipboardProperty,String)", "ValueListContains",(String)null,(String)null,
		/* value */ new Object[]{ 
		/*clipboard property*/pega.findPageWithException("D_RecentMaintenanceMode","Code-Pega-List").getProperty(pega,"pyPreparedValues")
		/* optional */
		,scalarValueQuery_1.resolveToString(tools,pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"),'T')  /* string */
		/* end */
		}/*value*/)).booleanValue())
		{
		return true; 
		}

		else
		{
		return false;   
		}
	}
}
