/*
 * Returns true when the PreviousNodesSnapshotDoesntExist parameter is true and the
 * D_NodeChangesForCluster data page for this page's ClusterName reports a pxResultCount above
 * zero. The constructor builds the ClusterName and pxResultCount queries once. evaluate resolves
 * ClusterName on the step page and pxResultCount on the data page.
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

public class ra_when_pegaaes_data_cluster_skipdetectingnodechanges__1893516265
extends AbstractWhen
{

	/**
	 * Resolved against the data page returned by findDataPage, not against the step page.
	 */
	private final ScalarValueQuery	resultCountQuery;
	private final ScalarValueQuery	clusterNameQuery;
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-CLUSTER SKIPDETECTINGNODECHANGES #20200702T101725.319 GMT","PegaAES-Data-Cluster SkipDetectingNodeChanges","NodeDetection_20190822T155303057",
	"01-01-08", "20200702T101725.319 GMT");


	public ra_when_pegaaes_data_cluster_skipdetectingnodechanges__1893516265(Loadtime loadTime)
	{

		super( ruleTracer );
		QueryBuilderFactory qbFactory;


		qbFactory = loadTime.get( QueryBuilderFactory.class );
		this.clusterNameQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("ClusterName").buildScalarValueQuery();
		this.resultCountQuery = qbFactory.create().allowMissingPropertyException().scalarProperty("pxResultCount").buildScalarValueQuery();
	}

	@Override
	protected boolean evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params )
	{

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

		// The && short-circuits, so the data page is looked up only when the boolean parameter is
		// true. The count must be strictly positive, so 0 gives false and 1 gives true. The step
		// page's ClusterName is passed as the data page's ClusterName parameter.
		if (tools.getParamAsBoolean('T', "PreviousNodesSnapshotDoesntExist") &&
			this.resultCountQuery.resolveToInt(
				tools,
				pega.findDataPage(
					"D_NodeChangesForCluster",
					false,
					"ClusterName",
					this.clusterNameQuery.resolveToString(
						tools,
						myStepPage,
						'T')), 'N') > 0) {
			return true;
		} else {
			return false;
		}
	}
}
