/*
 * Returns true when the AggregateValue of D_CDHMetricsAggregate passes GT 0.0 for RunType Email or
 * for RunType EmailStaging. Each lookup is keyed with a ClusterName read from CurrentCluster on
 * the OperatorID page. Unlike the staged check, no time interval is compared. The constructor
 * builds both scalar queries once from the loadtime's QueryBuilderFactory, and evaluate reuses
 * them.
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

public class ra_when__baseclass_showemailtile_1176411524 extends AbstractWhen
{
    private final ScalarValueQuery aggregateValueQuery;
    private final ScalarValueQuery currentClusterQuery;
    /**
     * Static, so one trace record serves every instance, passed to AbstractWhen.
     */
    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWEMAILTILE #20210624T083733.766 GMT", "@baseclass ShowEmailTile", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083733.766 GMT");

    public ra_when__baseclass_showemailtile_1176411524(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
    {
        super(ra_when__baseclass_showemailtile_1176411524.ruleTracer);

        // Queries are built once here and kept in final fields for every evaluate call.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
        aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
    }

    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // The leading false is inert. The || short-circuits, so the EmailStaging data page is
        // requested only when the Email aggregate fails, and the cluster is resolved again for
        // that request. Example: Email 0.0 with EmailStaging 1.0 gives true, and both at 0.0 give
        // false.
        if( (false
          || (FUAUtil.compareTwoValues(aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "Email", "ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'), FUAUtil.C2VOp.GT, 0.0)
          || FUAUtil.compareTwoValues(aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "EmailStaging", "ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'), FUAUtil.C2VOp.GT, 0.0))
          ))
        {
            return true;
        }

        return false;
    }

}
