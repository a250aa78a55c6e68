/*
 * Decides whether the operator's CurrentCluster value appears as a ClusterName entry in the
 * pxResults list of the D_HibernationMode page. The constructor builds one scalar query from the
 * Loadtime's QueryBuilderFactory. On each call, evaluate applies that query to the OperatorID
 * page. It then passes the resulting string, the key name ClusterName and the list to the
 * IsInPageList utility, and returns the Boolean it gives.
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

public class ra_when_data_portal_ishibernationmode__1687278527 extends AbstractWhen
{
	/**
	 * Built once in the constructor and reused by every evaluate call; it reads CurrentCluster
	 * from whichever page it is resolved against.
	 */
	private final ScalarValueQuery currentClusterQuery;

	private static final RuleTraceInfo ruleTracer=new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISHIBERNATIONMODE #20210617T022732.439 GMT", "Data-Portal IsHibernationMode", "PegaAES", "09-01-01", "20210617T022732.439 GMT");

	public ra_when_data_portal_ishibernationmode__1687278527(Loadtime l)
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
		// Both OperatorID and D_HibernationMode are looked up through findPageWithException, so
		// this check depends on both pages being found. The cast to Boolean is unboxed into the
		// return value, so a null result from resolveMethodCall would throw NullPointerException.
		return(Boolean)pega.resolveMethodCall("IsInPageList--(String,String,ClipboardProperty)", "IsInPageList", "Pega-RULES", "Utilities",new Object[]{currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'),"ClusterName",pega.findPageWithException("D_HibernationMode", "Code-Pega-List").getProperty(pega,"pxResults")});
	}
}
