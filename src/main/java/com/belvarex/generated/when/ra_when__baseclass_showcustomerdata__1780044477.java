/*
 * Returns true when the AggregateValue on D_CDHMetricsAggregate passes GT 0.0. The data page is
 * fetched with RunType CUSTOMER_DATA and a ClusterName that CurrentCluster yields from the
 * OperatorID page. The constructor builds the two scalar queries once from the loadtime's
 * QueryBuilderFactory, and evaluate reuses them on every call.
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

public class ra_when__baseclass_showcustomerdata__1780044477 extends AbstractWhen
{
    private final ScalarValueQuery aggregateValueQuery;
    private final ScalarValueQuery currentClusterQuery;
    /**
     * One static trace record for every instance, supplied to AbstractWhen through super.
     */
    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS SHOWCUSTOMERDATA #20210705T114540.947 GMT", "@baseclass ShowCustomerData", "CDHMetrics_20200814T132934378", "01-01-15", "20210705T114540.947 GMT");

    public ra_when__baseclass_showcustomerdata__1780044477(com.lanritec.platform.executionengine.runtime.Loadtime loadtime)
    {
        super(ra_when__baseclass_showcustomerdata__1780044477.ruleTracer);

        // Queries are built only here, so a property name change needs a change at this point and
        // nowhere else in the class.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        currentClusterQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
        aggregateValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("AggregateValue").buildScalarValueQuery();
    }

    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // The ClusterName key is resolved before the data page is requested, since it is an
        // argument to findDataPage. Example: an aggregate of 1.0 gives true, and exactly 0.0 gives
        // false under GT.
        if( (FUAUtil.compareTwoValues(aggregateValueQuery.resolveToDouble(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "CUSTOMER_DATA", "ClusterName", currentClusterQuery.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'), FUAUtil.C2VOp.GT, 0.0)
          ))
        {
            return true;
        }

        return false;
    }

}
