/*
 * Seeds a work action's weekly KPI statistics on the step page from the single value at
 * FirstAlertDetails.KPIValue. Week 1 is filled from that value with a count of one, and week 2 is
 * zeroed. A when rule then decides whether the current-week KPI fields copy the value or start at
 * 0. The current-week count starts at one and every last-week field starts at 0. The constructor
 * builds the query and the rule handle once, and each evaluate call reuses them in a fixed, traced
 * sequence of steps.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.runtime.RuleHandle;
import com.lanritec.platform.executionengine.runtime.RuleHandleFactory;

@SuppressWarnings("unused")
public class ra_model_pegaaes_work_action_setinitialweeklystatistics_285506168 extends AbstractDataTransform
{
    /* RULE-OBJ-WHEN !USESAVERAGEWEEKLYKPI <When> */
    private final RuleHandle whenRule; /* PegaAES-Work-Action UsesAverageWeeklyKPI */

    /**
     * These arrays are the property references passed to setViaPropRef next to the matching
     * dot-path string. The "1" and "2" elements in the WeeklyStatistics arrays carry the list
     * index written in that path, so a path and its array must be changed together.
     */
    private static final String[] currentWeekOccurrencesRef = {"", "", "CurrentWeekOccurrences", ""};
    private static final String[] currentWeekKpiRef = {"", "", "CurrentWeekKPI", ""};
    private static final String[] currentWeekKpiAvgRef = {"", "", "CurrentWeekKPIAvg", ""};
    private static final String[] lastWeekKpiAvgRef = {"", "", "LastWeekKPIAvg", ""};
    private static final String[] weekTwoKpiSumRef = {"", "", "WeeklyStatistics", "2", "KPISum", ""};
    private static final String[] lastWeekKpiRef = {"", "", "LastWeekKPI", ""};
    private static final String[] weekTwoTotalOccurrencesRef = {"", "", "WeeklyStatistics", "2", "TotalOccurrences", ""};
    private static final String[] weekOneTotalOccurrencesRef = {"", "", "WeeklyStatistics", "1", "TotalOccurrences", ""};
    private static final String[] lastWeekOccurrencesRef = {"", "", "LastWeekOccurrences", ""};
    private static final String[] weekTwoAverageKpiRef = {"", "", "WeeklyStatistics", "2", "AverageKPI", ""};
    private static final String[] weekOneKpiSumRef = {"", "", "WeeklyStatistics", "1", "KPISum", ""};
    private static final String[] weekOneAverageKpiRef = {"", "", "WeeklyStatistics", "1", "AverageKPI", ""};
    /**
     * This query for FirstAlertDetails.KPIValue is built once at construction and resolved against
     * the step page on each evaluate, so every read sees the page's current value.
     */
    private final ScalarValueQuery kpiValueQuery;

    // For tracing
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION SETINITIALWEEKLYSTATISTICS #20210617T022654.054 GMT", "PegaAES-Work-Action SetInitialWeeklyStatistics", "PegaAES", "09-01-01", "20210617T022654.054 GMT");

    /**
     * The query and the when-rule handle both come from factories fetched from the Loadtime. They
     * are stored in final fields that every evaluation reuses.
     */
    public ra_model_pegaaes_work_action_setinitialweeklystatistics_285506168(Loadtime loadtime)
    {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        kpiValueQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("KPIValue").buildScalarValueQuery();
        RuleHandleFactory ruleHandleFactory = loadtime.get(RuleHandleFactory.class);
        // This is the handle to the when rule that step 7 dispatches to choose which branch sets
        // the current-week KPI fields.
        whenRule = ruleHandleFactory.create("Rule-Obj-When", "!USESAVERAGEWEEKLYKPI", "UsesAverageWeeklyKPI");
    }

    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params)
    {
        // Get Handles
        RuleDispatcher ruleDispatcher = runtime.get(RuleDispatcher.class);
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // Start the implementation
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        // Each set is bracketed by actionProlog and actionEpilog with the same step label and
        // text, which keeps the trace's steps matched. A new step needs both calls.
        try
        {
            actionProlog(runtime, "1", "Set .WeeklyStatistics(1).AverageKPI", null, null, runtimeTraceContext);
            // Week 1 is seeded from the one alert. With KPIValue 42.5, AverageKPI becomes 42.5 and
            // KPISum becomes the same value read as a string. TotalOccurrences is 1, so the
            // average and the sum agree for the single occurrence.
            pega.setViaPropRef(".WeeklyStatistics(1).AverageKPI", weekOneAverageKpiRef, myStepPage, kpiValueQuery.resolveToDouble(tools, myStepPage, 'R'), "sEN", false, true);
            actionEpilog(runtime, "1", "Set .WeeklyStatistics(1).AverageKPI", null, null, runtimeTraceContext);

            actionProlog(runtime, "2", "Set .WeeklyStatistics(1).KPISum", null, null, runtimeTraceContext);
            pega.setViaPropRef(".WeeklyStatistics(1).KPISum", weekOneKpiSumRef, myStepPage, kpiValueQuery.resolveToString(tools, myStepPage, 'R'), "sRN", false, true);
            actionEpilog(runtime, "2", "Set .WeeklyStatistics(1).KPISum", null, null, runtimeTraceContext);

            actionProlog(runtime, "3", "Set .WeeklyStatistics(1).TotalOccurrences", null, null, runtimeTraceContext);
            pega.setViaPropRef(".WeeklyStatistics(1).TotalOccurrences", weekOneTotalOccurrencesRef, myStepPage, 1, "sNN", false, true);
            actionEpilog(runtime, "3", "Set .WeeklyStatistics(1).TotalOccurrences", null, null, runtimeTraceContext);

            // Week 2 starts empty, with its average, sum and count all set to 0.
            actionProlog(runtime, "4", "Set .WeeklyStatistics(2).AverageKPI", null, null, runtimeTraceContext);
            pega.setViaPropRef(".WeeklyStatistics(2).AverageKPI", weekTwoAverageKpiRef, myStepPage, 0, "sEN", false, true);
            actionEpilog(runtime, "4", "Set .WeeklyStatistics(2).AverageKPI", null, null, runtimeTraceContext);

            actionProlog(runtime, "5", "Set .WeeklyStatistics(2).KPISum", null, null, runtimeTraceContext);
            pega.setViaPropRef(".WeeklyStatistics(2).KPISum", weekTwoKpiSumRef, myStepPage, 0, "sRN", false, true);
            actionEpilog(runtime, "5", "Set .WeeklyStatistics(2).KPISum", null, null, runtimeTraceContext);

            actionProlog(runtime, "6", "Set .WeeklyStatistics(2).TotalOccurrences", null, null, runtimeTraceContext);
            pega.setViaPropRef(".WeeklyStatistics(2).TotalOccurrences", weekTwoTotalOccurrencesRef, myStepPage, 0, "sNN", false, true);
            actionEpilog(runtime, "6", "Set .WeeklyStatistics(2).TotalOccurrences", null, null, runtimeTraceContext);

            // The branch is chosen by dispatching the when rule on the step page with the caller's
            // params. A true result copies KPIValue into the current-week fields; otherwise they
            // are set to 0.
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
                @Override
                public Boolean apply(ClipboardPage myStepPage)
                {
                    return ruleDispatcher.invokeBoolean(runtime, whenRule, myStepPage, params,
                            Aspect.When, RuleDispatcher.StackBehavior.STEP_AND_PRIMARY, "PegaAES-Work-Action");
                }
            }, ""))
            {
                //When {RuleObj:When} UsesAverageWeeklyKPI
                try
                {
                    // Step 7 is opened before its sub-steps 7.1 and 7.2, and the finally block
                    // closes it even if a sub-step throws, so the trace stays nested.
                    actionProlog(runtime, "7", "When UsesAverageWeeklyKPI", null, null, runtimeTraceContext);
                    actionProlog(runtime, "7.1", "Set .CurrentWeekKPI", null, null, runtimeTraceContext);
                    // Both current-week values take KPIValue read as a double, so KPIValue 42.5
                    // makes CurrentWeekKPI and CurrentWeekKPIAvg both 42.5.
                    pega.setViaPropRef(".CurrentWeekKPI", currentWeekKpiRef, myStepPage, kpiValueQuery.resolveToDouble(tools, myStepPage, 'R'), "sEN", false, true);
                    actionEpilog(runtime, "7.1", "Set .CurrentWeekKPI", null, null, runtimeTraceContext);

                    actionProlog(runtime, "7.2", "Set .CurrentWeekKPIAvg", null, null, runtimeTraceContext);
                    pega.setViaPropRef(".CurrentWeekKPIAvg", currentWeekKpiAvgRef, myStepPage, kpiValueQuery.resolveToDouble(tools, myStepPage, 'R'), "sEN", false, true);
                    actionEpilog(runtime, "7.2", "Set .CurrentWeekKPIAvg", null, null, runtimeTraceContext);
                }
                catch (Exception e)
                {
                    // The error is recorded here and rethrown, so the outer catch records it again
                    // and ends the trace.
                    runtimeTraceContext.setError(e);
                    throw e;
                }
                finally
                {
                    actionEpilog(runtime, "7", "When UsesAverageWeeklyKPI", null, null, runtimeTraceContext);
                }
            }
            else
            {
                // Otherwise
                try
                {
                    actionProlog(runtime, "8", "Otherwise ", null, null, runtimeTraceContext);
                    actionProlog(runtime, "8.1", "Set .CurrentWeekKPI", null, null, runtimeTraceContext);
                    // When the when rule returns false, the current-week KPI and its average both
                    // start at 0.
                    pega.setViaPropRef(".CurrentWeekKPI", currentWeekKpiRef, myStepPage, 0, "sEN", false, true);
                    actionEpilog(runtime, "8.1", "Set .CurrentWeekKPI", null, null, runtimeTraceContext);

                    actionProlog(runtime, "8.2", "Set .CurrentWeekKPIAvg", null, null, runtimeTraceContext);
                    pega.setViaPropRef(".CurrentWeekKPIAvg", currentWeekKpiAvgRef, myStepPage, 0, "sEN", false, true);
                    actionEpilog(runtime, "8.2", "Set .CurrentWeekKPIAvg", null, null, runtimeTraceContext);
                }
                catch (Exception e)
                {
                    runtimeTraceContext.setError(e);
                    throw e;
                }
                finally
                {
                    actionEpilog(runtime, "8", "Otherwise ", null, null, runtimeTraceContext);
                }
            }

            // These steps run after either branch: one current-week occurrence is counted and
            // every last-week value starts at 0.
            actionProlog(runtime, "9", "Set .CurrentWeekOccurrences", null, null, runtimeTraceContext);
            pega.setViaPropRef(".CurrentWeekOccurrences", currentWeekOccurrencesRef, myStepPage, 1, "sEN", false, true);
            actionEpilog(runtime, "9", "Set .CurrentWeekOccurrences", null, null, runtimeTraceContext);

            actionProlog(runtime, "10", "Set .LastWeekKPI", null, null, runtimeTraceContext);
            pega.setViaPropRef(".LastWeekKPI", lastWeekKpiRef, myStepPage, 0, "sEN", false, true);
            actionEpilog(runtime, "10", "Set .LastWeekKPI", null, null, runtimeTraceContext);

            actionProlog(runtime, "11", "Set .LastWeekKPIAvg", null, null, runtimeTraceContext);
            pega.setViaPropRef(".LastWeekKPIAvg", lastWeekKpiAvgRef, myStepPage, 0, "sEN", false, true);
            actionEpilog(runtime, "11", "Set .LastWeekKPIAvg", null, null, runtimeTraceContext);

            actionProlog(runtime, "12", "Set .LastWeekOccurrences", null, null, runtimeTraceContext);
            pega.setViaPropRef(".LastWeekOccurrences", lastWeekOccurrencesRef, myStepPage, 0, "sEN", false, true);
            actionEpilog(runtime, "12", "Set .LastWeekOccurrences", null, null, runtimeTraceContext);
        }
        catch (Exception e)
        {
            // On any failure the error is recorded and the trace is ended before the exception is
            // rethrown. On success the method returns null.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        return null;
    }
}
