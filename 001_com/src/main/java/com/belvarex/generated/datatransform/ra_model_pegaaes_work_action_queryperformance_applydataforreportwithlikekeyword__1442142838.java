/*
 * Scans the query's unique WHERE columns on the step page, sorts each column used with the like
 * operator into one of two parameters, and turns each non-empty parameter into a new case
 * recommendation entry. The constructor builds three scalar property queries once, and evaluate
 * reuses them on every iteration: SQLOperator and Column are read from each iterated page,
 * IndexInfoRetrieved from the primary page. Data passes through the NonIndexedColumns and
 * IndexedColumns parameters, which the loop fills and the two later When steps read, so the loop
 * must run first. Each step is wrapped in paired actionProlog and actionEpilog calls with numbered
 * labels, and every failure is recorded on the trace context before being rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;

//
// Ruleset Version 09-01-01
//
// RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE APPLYDATAFORREPORTWITHLIKEKEYWORD #20210617T022650.310 GMT
//
// PegaAES-Work-Action-QueryPerformance ApplyDataForReportWithLikeKeyword #20210617T022650.310 GMT
//

public class ra_model_pegaaes_work_action_queryperformance_applydataforreportwithlikekeyword__1442142838 extends com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform {
    /**
     * Static tracer metadata handed to the superclass constructor. It is also passed to every
     * evaluateExpression call, so trace output for conditions and for actions is tied to the same
     * rule identity.
     */
    private final static com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE APPLYDATAFORREPORTWITHLIKEKEYWORD #20210617T022650.310 GMT", "PegaAES-Work-Action-QueryPerformance ApplyDataForReportWithLikeKeyword", "PegaAES", "09-01-01", "20210617T022650.310 GMT");

    /**
     * Each path array has six slots and is passed to getViaPropRef or setViaPropRef together with
     * the matching property reference text. Editing a reference string without editing its array,
     * or the reverse, would leave the two out of step.
     */
    private final static String[] indexedParametersPath = {"", "", "CaseRecommendations" , "<last>", "Parameters", "IndexedColumns"};
    /**
     * Scalar queries are built in the constructor and kept in final fields so they are created
     * once per instance rather than once per loop iteration. This one reads SQLOperator from the
     * current WHERE-column page.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery uniqueWhereColumnsWithOperator_SQLOperator;
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery indexInfoRetrieved;
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery uniqueWhereColumnsWithOperator_Column;
    private final static String[] recommendationPath = {"", "", "CaseRecommendations" , "<last>", "Recommendation", ""};
    private final static String[] nonIndexedParametersPath = {"", "", "CaseRecommendations" , "<last>", "Parameters", "NonIndexedColumns"};
    private final static String[] actionabilityPath = {"", "", "CaseRecommendations" , "<append>", "Actionability", ""};
    private final static String[] observationPath = {"", "", "CaseRecommendations" , "<last>", "Observation", ""};
    private final static String[] queryNonIndexedColumnsPath = {"", "", "QueryInfo", "", "NonIndexedColumns", ""};
    private final static String[] uniqueWhereColumnsPath = {"", "", "QueryInfo", "", "UniqueWhereColumnsWithOperator", ""};

    /**
     * The QueryBuilderFactory comes from the load-time context. Each query is built from a fresh
     * builder, so the three queries do not share builder state.
     */
    public ra_model_pegaaes_work_action_queryperformance_applydataforreportwithlikekeyword__1442142838(final com.lanritec.platform.executionengine.runtime.Loadtime loadtime) {
        super(ruleTracer, true);
          com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          uniqueWhereColumnsWithOperator_SQLOperator = queryBuilderFactory.create().scalarProperty("SQLOperator").buildScalarValueQuery();
          indexInfoRetrieved = queryBuilderFactory.create().scalarProperty("IndexInfoRetrieved").buildScalarValueQuery();
          uniqueWhereColumnsWithOperator_Column = queryBuilderFactory.create().scalarProperty("Column").buildScalarValueQuery();
    }

    /**
     * The result is always null. The work is done through side effects: parameters on the
     * parameter page and new CaseRecommendations entries on the step page.
     */
    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final com.lanritec.belvarex.pub.runtime.ParameterPage params) {
        final com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
        final com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();
        // A single trace context is shared by every step and catch block in this method. Any error
        // set on it at an inner level is still set there when the outer catch calls
        // traceActionEnd.
        final AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try {
            {
                ClipboardPage pyForEachPage;
                com.lanritec.platform.executionengine.runtime.PageIterator pag;
                // The original step page is saved here so that the When steps after the loop write
                // CaseRecommendations onto it and not onto the last iterated column page.
                final ClipboardPage originalStepPage = myStepPage;
                // The counter is 1-based. It is incremented before pyForEachCount is written, so
                // the first page sees "1".
                int pyForEachPageNumber0 = 0;
                // The final false, false arguments are passed unchanged, the same as on every
                // other getViaPropRef call in this class. The iterator's source is what the step 2
                // prolog and epilog report.
                pag = runtime.createIterator(pega.getViaPropRef(".QueryInfo.UniqueWhereColumnsWithOperator", uniqueWhereColumnsPath, originalStepPage, false, false));
                try {
                    actionProlog(runtime, "2", "For Each Page In .QueryInfo.UniqueWhereColumnsWithOperator", null, pag.getSource(), runtimeTraceContext);
                    while (pag.hasNext()) {
                        // pyForEachCount is updated before pag.next() is called, so the parameter
                        // already holds the count for the page that is about to be processed.
                        pyForEachPageNumber0++;
                        pega.putParamValue("pyForEachCount", Integer.toString(pyForEachPageNumber0));
                        pyForEachPage = pag.next();
                        // myStepPage is swapped to the iterated page so that the anonymous
                        // evaluators receive the column page. The finally block below restores
                        // parentPage even if the body throws.
                        final ClipboardPage parentPage = myStepPage;
                        myStepPage = pyForEachPage;
                        com.lanritec.belvarex.pub.context.PRStackFrame frame = null;
                        try {
                            // The frame is pushed for each column page and popped in finally. If
                            // the push itself throws, frame stays null and that null is what gets
                            // passed to popStackFrameAndReturnStepPage.
                            frame = pega.pushStackFrame("PegaAES-Data-SQLOperator", null, myStepPage, false, false);
                            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                                @Override
                                public Boolean apply(final ClipboardPage myStepPage) {
                                    // The comparison is an exact, case-sensitive String.equals
                                    // against "like", so a page whose SQLOperator is "LIKE" is
                                    // skipped completely and adds to neither parameter.
                                    return uniqueWhereColumnsWithOperator_SQLOperator.resolveToString(tools, myStepPage, 'T').equals("like");
                                }}, ".SQLOperator==like")) {
                                try {
                                    actionProlog(runtime, "2.1", "When .SQLOperator==like", pyForEachPage, myStepPage, runtimeTraceContext);
                                    if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                                        @Override
                                        public Boolean apply(final ClipboardPage myStepPage) {
                                            // && short-circuits: ValueListContains is resolved
                                            // only when the primary page's IndexInfoRetrieved is
                                            // true. When it is false, the column goes to the
                                            // Otherwise branch and is counted in IndexedColumns.
                                            if (indexInfoRetrieved.resolveToBoolean(tools, tools.getPrimaryPage(), 'S') && (Boolean) pega.resolveMethodCall("ValueListContains--(ClipboardProperty,String)", "ValueListContains", null, null, new Object[] {pega.getViaPropRef(".QueryInfo.NonIndexedColumns", queryNonIndexedColumnsPath, tools.getPrimaryPage(), false, false), uniqueWhereColumnsWithOperator_Column.resolveToString(tools, myStepPage, 'T')})) {
                                                return true;
                                            }
                                            return false;
                                        }}, "Primary.IndexInfoRetrieved && @ValueListContains(Primary.QueryInfo.NonIndexedColumns, .Column)")) {
                                        try {
                                            actionProlog(runtime, "2.1.1", "When Primary.IndexInfoRetrieved && @ValueListContains(Primary.QueryInfo.NonIndexedColumns, .Column)", pyForEachPage, myStepPage, runtimeTraceContext);
                                            actionProlog(runtime, "2.1.1.1", "Set param.NonIndexedColumns", pyForEachPage, myStepPage, runtimeTraceContext);
                                            // The value comes from the Closure3 class, evaluated
                                            // against the iterated page. putParamValue replaces
                                            // whatever the parameter held before with that result.
                                            tools.putParamValue("NonIndexedColumns", 'T', (java.lang.String) pega.evaluateWithPage(pyForEachPage, new RaModelPegaaesWorkActionQueryperformanceApplydataforreportwithlikekeyword_1442142838Closure3(this, tools)));
                                            actionEpilog(runtime, "2.1.1.1", "Set param.NonIndexedColumns", pyForEachPage, myStepPage, runtimeTraceContext);
                                        }
                                        catch (final Exception e) {
                                            runtimeTraceContext.setError(e);
                                            throw e;
                                        }
                                        finally {
                                            actionEpilog(runtime, "2.1.1", "When Primary.IndexInfoRetrieved && @ValueListContains(Primary.QueryInfo.NonIndexedColumns, .Column)", pyForEachPage, myStepPage, runtimeTraceContext);
                                        }
                                    } else {
                                        try {
                                            actionProlog(runtime, "2.1.2", "Otherwise ", pyForEachPage, myStepPage, runtimeTraceContext);
                                            actionProlog(runtime, "2.1.2.1", "Set param.IndexedColumns", pyForEachPage, myStepPage, runtimeTraceContext);
                                            // The lambda reads IndexedColumns before the new value
                                            // is stored, so each like column on this branch
                                            // extends the list. For columns A then B, the value
                                            // goes from "" to "\"A\"" and then to "\"A\", \"B\"".
                                            tools.putParamValue("IndexedColumns", 'T', pega.evaluateWithPage(pyForEachPage, new EvaluateFunction<String>() {
                                                @Override
                                                public String apply(final ClipboardPage myStepPage) {
                                                    return tools.getParamValue("IndexedColumns").equals("") ? new StringBuilder().append("\"").append(uniqueWhereColumnsWithOperator_Column.resolveToString(tools, myStepPage, 'T')).append("\"").toString() : new StringBuilder().append(tools.getParamValue("IndexedColumns")).append(", ").append("\"").append(uniqueWhereColumnsWithOperator_Column.resolveToString(tools, myStepPage, 'T')).append("\"").toString();
                                                }}));
                                            actionEpilog(runtime, "2.1.2.1", "Set param.IndexedColumns", pyForEachPage, myStepPage, runtimeTraceContext);
                                        }
                                        catch (final Exception e) {
                                            runtimeTraceContext.setError(e);
                                            throw e;
                                        }
                                        finally {
                                            actionEpilog(runtime, "2.1.2", "Otherwise ", pyForEachPage, myStepPage, runtimeTraceContext);
                                        }
                                    }
                                }
                                catch (final Exception e) {
                                    runtimeTraceContext.setError(e);
                                    throw e;
                                }
                                finally {
                                    actionEpilog(runtime, "2.1", "When .SQLOperator==like", pyForEachPage, myStepPage, runtimeTraceContext);
                                }
                            }
                        }
                        catch (final Exception e) {
                            runtimeTraceContext.setError(e);
                            throw e;
                        }
                        finally {
                            // The frame is popped before the parent page is restored, so the next
                            // iteration and the code after the loop never run with this column's
                            // frame or page still active.
                            pega.popStackFrameAndReturnStepPage(frame);
                            myStepPage = parentPage;
                        }
                    }
                }
                catch (final Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                }
                finally {
                    // After the last iteration, myStepPage is reset to the page saved before the
                    // loop, whether the loop ended normally or by an exception.
                    actionEpilog(runtime, "2", "For Each Page In .QueryInfo.UniqueWhereColumnsWithOperator", null, pag.getSource(), runtimeTraceContext);
                    myStepPage = originalStepPage;
                }
            }
            // This test runs on the original step page after the loop. An empty NonIndexedColumns
            // parameter means no like column was found in the non-indexed list, so no entry is
            // added.
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                @Override
                public Boolean apply(final ClipboardPage myStepPage) {
                    return tools.getParamValue("NonIndexedColumns").equals("") == false;
                }}, "param.NonIndexedColumns != ")) {
                try {
                    actionProlog(runtime, "3", "When param.NonIndexedColumns != ", null, null, runtimeTraceContext);
                    {
                        actionProlog(runtime, "3.2", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, runtimeTraceContext);
                        // <append> creates the new CaseRecommendations entry. Every later write in
                        // this step uses <last>, so this append must come first, or those writes
                        // would land on an earlier entry.
                        pega.setViaPropRef(".CaseRecommendations(<append>).Actionability", actionabilityPath, myStepPage, "ReportWithLikeNoIndexActionability", "sTN", false, true);
                        actionEpilog(runtime, "3.2", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, runtimeTraceContext);
                        actionProlog(runtime, "3.3", "Set .CaseRecommendations(<LAST>).Observation", null, null, runtimeTraceContext);
                        // The step writes the value "ReportWithLikeNoIndexObservation" with the
                        // "sTN" mode and flags, the same as on every setViaPropRef call in this
                        // file.
                        pega.setViaPropRef(".CaseRecommendations(<last>).Observation", observationPath, myStepPage, "ReportWithLikeNoIndexObservation", "sTN", false, true);
                        actionEpilog(runtime, "3.3", "Set .CaseRecommendations(<LAST>).Observation", null, null, runtimeTraceContext);
                        actionProlog(runtime, "3.4", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, runtimeTraceContext);
                        pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation", recommendationPath, myStepPage, "ReportWithLikeNoIndexRecommendation", "sTN", false, true);
                        actionEpilog(runtime, "3.4", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, runtimeTraceContext);
                        actionProlog(runtime, "3.5", "Set .CaseRecommendations(<LAST>).Parameters(NonIndexedColumns)", null, null, runtimeTraceContext);
                        // The accumulated parameter is copied into the Parameters group of the
                        // entry just appended, using the NonIndexedColumns subscript from
                        // nonIndexedParametersPath.
                        pega.setViaPropRef(".CaseRecommendations(<last>).Parameters(NonIndexedColumns)", nonIndexedParametersPath, myStepPage, tools.getParamValue("NonIndexedColumns"), "sTN", false, true);
                        actionEpilog(runtime, "3.5", "Set .CaseRecommendations(<LAST>).Parameters(NonIndexedColumns)", null, null, runtimeTraceContext);
                    }
                }
                catch (final Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                }
                finally {
                    actionEpilog(runtime, "3", "When param.NonIndexedColumns != ", null, null, runtimeTraceContext);
                }
            }
            // This check is independent of step 3. When both parameters are non-empty, a single
            // run appends two entries, the non-indexed one first and then the indexed one.
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                @Override
                public Boolean apply(final ClipboardPage myStepPage) {
                    return tools.getParamValue("IndexedColumns").equals("") == false;
                }}, "param.IndexedColumns != ")) {
                try {
                    actionProlog(runtime, "4", "When param.IndexedColumns != ", null, null, runtimeTraceContext);
                    {
                        actionProlog(runtime, "4.2", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, runtimeTraceContext);
                        // As in step 3, a new entry is appended first, so the three <last> writes
                        // that follow attach to this indexed-column entry and not to the entry
                        // step 3 may have appended.
                        pega.setViaPropRef(".CaseRecommendations(<append>).Actionability", actionabilityPath, myStepPage, "ReportWithLikeWithIndexActionability", "sTN", false, true);
                        actionEpilog(runtime, "4.2", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, runtimeTraceContext);
                        actionProlog(runtime, "4.3", "Set .CaseRecommendations(<LAST>).Observation", null, null, runtimeTraceContext);
                        pega.setViaPropRef(".CaseRecommendations(<last>).Observation", observationPath, myStepPage, "ReportWithLikeWithIndexObservation", "sTN", false, true);
                        actionEpilog(runtime, "4.3", "Set .CaseRecommendations(<LAST>).Observation", null, null, runtimeTraceContext);
                        actionProlog(runtime, "4.4", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, runtimeTraceContext);
                        pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation", recommendationPath, myStepPage, "ReportWithLikeWithIndexRecommendation", "sTN", false, true);
                        actionEpilog(runtime, "4.4", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, runtimeTraceContext);
                        actionProlog(runtime, "4.5", "Set .CaseRecommendations(<LAST>).Parameters(IndexedColumns)", null, null, runtimeTraceContext);
                        // The entry stores the comma-separated, quoted column list built in the
                        // Otherwise branch, for example "\"A\", \"B\"".
                        pega.setViaPropRef(".CaseRecommendations(<last>).Parameters(IndexedColumns)", indexedParametersPath, myStepPage, tools.getParamValue("IndexedColumns"), "sTN", false, true);
                        actionEpilog(runtime, "4.5", "Set .CaseRecommendations(<LAST>).Parameters(IndexedColumns)", null, null, runtimeTraceContext);
                    }
                }
                catch (final Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                }
                finally {
                    actionEpilog(runtime, "4", "When param.IndexedColumns != ", null, null, runtimeTraceContext);
                }
            }
            // Reached only when nothing above threw. The caller gets null, and the results live on
            // the clipboard and in the parameters.
            return null;
        } catch (final Exception e) {
            // The outer handler runs after any inner handler has already recorded the same
            // exception. It also ends the trace with traceActionEnd, which no inner handler does.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
