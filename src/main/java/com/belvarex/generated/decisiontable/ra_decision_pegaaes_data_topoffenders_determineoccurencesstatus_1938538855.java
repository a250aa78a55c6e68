/*
 * Grades the week-over-week change in occurrences, read from CurrentVsLastWeekOccurrencesPct as a
 * BigDecimal, as "Better", "Neutral" or "Worse". The property query is built once in the
 * constructor. evaluate applies two ordered threshold checks, each of which returns early.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_topoffenders_determineoccurencesstatus_1938538855 extends AbstractDecisionTable
{

    private final ScalarValueQuery currentVsLastWeekOccurrencesPctQuery;

    public ra_decision_pegaaes_data_topoffenders_determineoccurencesstatus_1938538855(Loadtime loadtime)
    {
    	 super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          currentVsLastWeekOccurrencesPctQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentVsLastWeekOccurrencesPct").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // compareTo compares numeric value regardless of scale, so 15 and 15.00 count as equal at
        // the thresholds.
        BigDecimal occurrencesChangePct = currentVsLastWeekOccurrencesPctQuery.resolveToBigDecimal(tools, myStepPage, 'R');
        // Any negative change, such as -3.5, is "Better". Zero is not negative, so it falls
        // through to the next test.
        if(occurrencesChangePct.compareTo(FUAUtil.parseBigDecimal("0")) < 0)
        {
            return "Better";
        }
        // Reached only for values of 0 or more, so this branch covers 0 up to but not including
        // 15. For example, 0 and 14.9 are both "Neutral".
        if(occurrencesChangePct.compareTo(FUAUtil.parseBigDecimal("15")) < 0)
        {
            return "Neutral";
        } else
        {
            // Every value of 15 or above lands here, such as 15 or 40.2.
            return "Worse";
        }
    }

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-TOPOFFENDERS DETERMINEOCCURENCESSTATUS #20210617T022255.218 GMT", "PegaAES-Data-TopOffenders DetermineOccurencesStatus", "PegaAES", "09-01-01", "20210617T022255.218 GMT");

}
