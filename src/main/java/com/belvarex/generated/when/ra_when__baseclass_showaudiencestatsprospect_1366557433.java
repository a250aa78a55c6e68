/*
 * Answers whether the prospect audience condition holds. It reads AggregateValue from the
 * D_CDHMetricsAggregate data page, keyed by RunType ProspectCount and a ClusterName taken from
 * CurrentCluster on the OperatorID page, and then reads TimeInterval from the D_MetricsContext
 * page. The constructor builds the three scalar queries once, and evaluate reuses them on every
 * call. The cluster is resolved first because it is one of the keys of the data page lookup.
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

public class ra_when__baseclass_showaudiencestatsprospect_1366557433 extends AbstractWhen
{
    /**
     * Only read after the aggregate comparison succeeds, because the && in evaluate
     * short-circuits.
     */
    private final ScalarValueQuery timeIntervalQuery;
    private final ScalarValueQuery aggregateValueQuery;
    private final ScalarValueQuery currentClusterQuery;
    /**
     * Static, so every instance shares this one trace record, which the constructor hands to
     * AbstractWhen.
     */
    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWAUDIENCESTATSPROSPECT #20210624T083721.123 GMT", "@baseclass ShowAudienceStatsProspect", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083721.123 GMT");

    public ra_when__baseclass_showaudiencestatsprospect_1366557433(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
    {
        super(ra_when__baseclass_showaudiencestatsprospect_1366557433.ruleTracer);

        // The queries live in final fields, so they are built only here and then reused by each
        // evaluate call.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
        aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
        timeIntervalQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("TimeInterval").buildScalarValueQuery();
    }

    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // The leading false does not change the ||, so the result is the && of the two
        // comparisons. Example: aggregate 3.0 with interval Today gives false. Aggregate 0.0 fails
        // GT 0.0 and gives false without reading D_MetricsContext.
        if( (false
          || (FUAUtil.compareTwoValues(aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "ProspectCount", "ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'), FUAUtil.C2VOp.GT, 0.0)
          && FUAUtil.compareTwoValues(timeIntervalQuery.resolveToString(tools, pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 'T'), FUAUtil.C2VOp.NE, "Today"))
          ))
        {
            return true;
        }

        return false;
    }

}
