/*
 * Decides whether the operator's CurrentCluster value is contained in the pyPreparedValues value
 * list of the D_RecentMaintenanceMode page. The constructor prepares one scalar query for
 * CurrentCluster from the Loadtime's QueryBuilderFactory. evaluate resolves that query against the
 * OperatorID page, hands the list and the string to the ValueListContains function, and returns
 * the Boolean it gives.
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

public class ra_when_data_portal_ismaintenacemode_1926460279 extends AbstractWhen
{
	/**
	 * Created once per instance and shared across evaluations; it holds no per-call state.
	 */
	private final ScalarValueQuery currentClusterQuery;

	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISMAINTENACEMODE #20191103T080505.596 GMT", "Data-Portal isMaintenaceMode", "MaintenanceMode_20190128T125516584", "02-01-04", "20191103T080505.596 GMT");

	public ra_when_data_portal_ismaintenacemode_1926460279(Loadtime l)
	{
		super(ruleTracer);

		QueryBuilderFactory queryBuilderFactory=l.get(QueryBuilderFactory.class);

		this.currentClusterQuery=queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage p)
	{
		PegaAPI pega=runtime.getPega();
		PublicAPI tools=runtime.getTools();
		// The list comes first and the cluster string second, matching the
		// (ClipboardProperty,String) signature named in the first argument. The library and class
		// arguments are null here, whereas the hibernation check names them for IsInPageList.
		return(Boolean)pega.resolveMethodCall("ValueListContains--(ClipboardProperty,String)", "ValueListContains", null, null,new Object[]{pega.findPageWithException("D_RecentMaintenanceMode", "Code-Pega-List").getProperty(pega,"pyPreparedValues"),currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')});
	}
}
