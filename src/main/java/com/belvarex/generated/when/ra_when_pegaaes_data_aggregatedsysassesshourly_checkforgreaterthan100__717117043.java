/*
 * Tests whether the first pySummaryValue entry on the step page exceeds 100. The constructor
 * builds a list-element query once, and evaluate resolves it as a double against myStepPage and
 * compares it strictly against 100.0. Unlike the operator and tenant rules, this one reads the
 * page the rule is run on.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Holds one query for a list element, and its result depends solely on the page passed to evaluate
 * as myStepPage.
 */
public class ra_when_pegaaes_data_aggregatedsysassesshourly_checkforgreaterthan100__717117043 extends AbstractWhen {

    // Declare scalar value query objects.
    private final ScalarValueQuery summaryValueQuery;

    // The rule tracer.
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-AGGREGATEDSYSASSESSHOURLY CHECKFORGREATERTHAN100 #20201022T123707.347 GMT",
            "PegaAES-Data-AggregatedSysAssessHourly CheckForGreaterthan100", "UsageViewer_20190214T080944193", "02-01-22", "20201022T123707.347 GMT");

    /**
     * Builds the query with scalarList and index 1, so it targets a single entry of the
     * pySummaryValue list rather than a plain scalar property.
     */
    public ra_when_pegaaes_data_aggregatedsysassesshourly_checkforgreaterthan100__717117043(Loadtime loadtime) {
        // The static tracer identifies this rule to AbstractWhen before the query field is
        // assigned.
        super(ruleTracer);

        // Obtain the QueryBuilderFactory.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

        // Create the query objects.
        this.summaryValueQuery = queryBuilderFactory.create()
                .allowMissingPropertyException()
                .scalarList("pySummaryValue", 1)
                .buildScalarValueQuery();
    }

    /**
     * Logic method for the <b>When</b> rule instance.
     */
    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
            ParameterPage params) {
        // Declare the Java utility object references.
        runtime.getPega();
        // The comparison uses GT with the double 100.0, so it is strict. For example, a value of
        // 100.0 yields false and 100.5 yields true. The value comes from resolveToDouble on
        // myStepPage, so the page the caller supplies decides the outcome.
        PublicAPI tools = runtime.getTools();

        // True if the first summary value is greater than 100.
        return (FUAUtil.compareTwoValues(summaryValueQuery.resolveToDouble(tools, myStepPage, 'R'), FUAUtil.C2VOp.GT, 100.0));
    }
}
