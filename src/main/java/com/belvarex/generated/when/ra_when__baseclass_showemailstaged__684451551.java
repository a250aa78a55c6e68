/*
 * Returns true when either the Email or the EmailStaging aggregate passes GT 0.0 and TimeInterval
 * compares EQ to Today. It reads AggregateValue from D_CDHMetricsAggregate up to twice, keyed by
 * each RunType and by a ClusterName from CurrentCluster on the OperatorID page. It also reads
 * TimeInterval from D_MetricsContext. The three scalar queries are built once in the constructor
 * and reused per call.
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

public class ra_when__baseclass_showemailstaged__684451551 extends AbstractWhen
{
    /**
     * Consulted only after one of the two aggregate checks passes, because the && short-circuits.
     */
    private final ScalarValueQuery timeIntervalQuery;
    private final ScalarValueQuery aggregateValueQuery;
    private final ScalarValueQuery currentClusterQuery;
    /**
     * Static trace record shared by all instances and given to AbstractWhen.
     */
    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWEMAILSTAGED #20200924T044513.978 GMT", "@baseclass ShowEmailStaged", "CDHMetrics_20200814T132934378", "01-01-01", "20200924T044640.059 GMT");

    public ra_when__baseclass_showemailstaged__684451551(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
    {
        super(ra_when__baseclass_showemailstaged__684451551.ruleTracer);

        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
        aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
        timeIntervalQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TimeInterval").buildScalarValueQuery();
    }

    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // The leading false has no effect on the result. The inner || skips the EmailStaging
        // lookup when the Email aggregate already passes, and the cluster query is resolved again
        // for the second lookup. Example: Email 0.0, EmailStaging 4.0 and interval Today give
        // true. The same aggregates with any other interval give false. When both aggregates are
        // 0.0 the result is false, and D_MetricsContext is never read.
        if( (false
          || ( (FUAUtil.compareTwoValues(aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "Email", "ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'), FUAUtil.C2VOp.GT, 0.0)
                  || FUAUtil.compareTwoValues(aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "EmailStaging", "ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'), FUAUtil.C2VOp.GT, 0.0))
          && FUAUtil.compareTwoValues(timeIntervalQuery.resolveToString(tools, pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 'T'), FUAUtil.C2VOp.EQ, "Today"))
          ))
        {
            return true;
        }

        return false;
    }

}
