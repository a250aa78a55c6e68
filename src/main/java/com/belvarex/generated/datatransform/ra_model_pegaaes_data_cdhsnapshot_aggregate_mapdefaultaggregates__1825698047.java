/*
 * Rolls up summary figures from two report result lists onto the primary page and then labels its
 * timeline. evaluate walks CDHAggregateReportPg.pxResults and, on the first result page only,
 * writes AggregateValue, RecordsTotal and ProcessingTime on the primary page from that page's
 * pySummaryValue entries. It then walks CDHAggregateSnapshotReportPg.pxResults and, again on the
 * first page only, adds that page's entries to the values just written, so the two loops must keep
 * their order. The five scalar queries are built once in the constructor and shared by every call,
 * while the pyForEachCount parameter carries each loop's position into its condition.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.PageIterator;

/**
 * Its work is done in the evaluate override; the constructor only prepares queries, and the static
 * block prepares the property references and tracer data.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapdefaultaggregates__1825698047 extends AbstractDataTransform {
    /**
     * Property references handed to setViaPropRef, one per target property; each holds its
     * property name in the third slot.
     */
    private static final String[] timeLineYaxisLabelRef;
    private static final String[] timeLineHeaderRef;
    private static final String[] processingTimeRef;
    private static final String[] recordsTotalRef;
    private static final String[] aggregateValueRef;
    /**
     * Read AggregateValue, RecordsTotal and ProcessingTime; in this code they are resolved only
     * against the primary page, in the second loop, to get the running totals.
     */
    private final ScalarValueQuery processingTimeQuery;
    private final ScalarValueQuery recordsTotalQuery;
    private final ScalarValueQuery aggregateValueQuery;
    /**
     * Read the second and first entries of the pySummaryValue list; both loops resolve them
     * against the current result page.
     */
    private final ScalarValueQuery summaryValue2Query;
    private final ScalarValueQuery summaryValue1Query;
    private static final RuleTraceInfo ruleTracer;

    public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapdefaultaggregates__1825698047(Loadtime loadtime) {
        // ruleTracer is assigned in the static initializer, which runs before any constructor, so
        // it is already set when passed here.
        super(ruleTracer, true);
        // Queries are built once per instance and kept in final fields, so evaluate only resolves
        // them and never rebuilds them.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.summaryValue1Query = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
        this.summaryValue2Query = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
        this.aggregateValueQuery = queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
        this.recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
        this.processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // One trace context serves the whole call; every catch block records the exception on it
        // before rethrowing, and the outermost catch also ends the trace.
        AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);

        try {
            // Saved because the loop reassigns myStepPage to each result page, and the step page
            // must be restored afterwards.
            ClipboardPage primaryPage = myStepPage;
            // The page lookup runs before the inner try, so if it throws, the step 1 epilog is
            // skipped and control goes straight to the outermost catch.
            PageIterator reportIterator = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg", null).getProperty("pxResults"));

            try {
                // Counts from 1, so the first result page sees pyForEachCount equal to 1.
                int loopCount = 0;
                actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, reportIterator.getSource(), runtimeTraceContext);

                while(reportIterator.hasNext()) {
                    ++loopCount;
                    // Published as a string parameter because the condition reads it back through
                    // getParamAsInteger instead of using loopCount; the second loop later
                    // overwrites it starting again from 1.
                    pega.putParamValue("pyForEachCount", Integer.toString(loopCount));
                    ClipboardPage itrSourcePage = reportIterator.next();
                    ClipboardPage sourcePage = itrSourcePage;
                    // The step page is swapped to the current result page for the body and put
                    // back in finally, so later steps still see the page they started with.
                    ClipboardPage savedStepPage = myStepPage;
                    myStepPage = itrSourcePage;
                    PRStackFrame stackFrame = null;

                    try {
                        // Pushes a frame with the result page as step page; the pop in finally
                        // pairs with it even when a Set step throws.
                        stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        // Only the first result page is mapped onto the primary page
                        if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                            @Override
                            public Boolean apply(final ClipboardPage stepPage) {
                                // With three result pages the counts 1, 2, 3 give true, false,
                                // false, so pages two and three change nothing on the primary
                                // page.
                                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }, "Param.pyForEachCount==1")) {
                            try {
                                // Prolog and epilog numbers mirror the rule's step tree; the 1.1
                                // epilog sits in finally so it is emitted even when one of the Set
                                // steps fails.
                                actionProlog(runtime, "1.1", "When Param.pyForEachCount==1", sourcePage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "1.1.1", "Set Primary.AggregateValue", sourcePage, myStepPage, runtimeTraceContext);
                                // Writes to the primary page, not the step page; evaluateWithPage
                                // runs the function with the current result page as its stepPage.
                                pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(ClipboardPage stepPage) {
                                        // Rounds the first pySummaryValue entry through a round
                                        // method call resolved by its signature string.
                                        return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{summaryValue1Query.resolveToBigDecimal(tools, stepPage, 'R')});
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "1.1.1", "Set Primary.AggregateValue", sourcePage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "1.1.2", "Set Primary.RecordsTotal", sourcePage, myStepPage, runtimeTraceContext);
                                // RecordsTotal takes the same first summary entry as
                                // AggregateValue, so after step 1 both hold the same rounded
                                // number.
                                pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(ClipboardPage stepPage) {
                                        return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{summaryValue1Query.resolveToBigDecimal(tools, stepPage, 'R')});
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "1.1.2", "Set Primary.RecordsTotal", sourcePage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "1.1.3", "Set Primary.ProcessingTime", sourcePage, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(ClipboardPage stepPage) {
                                        // ProcessingTime takes the second summary entry as is,
                                        // with no rounding call.
                                        return summaryValue2Query.resolveToBigDecimal(tools, stepPage, 'R');
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "1.1.3", "Set Primary.ProcessingTime", sourcePage, myStepPage, runtimeTraceContext);
                            } catch (Exception e) {
                                runtimeTraceContext.setError(e);
                                throw e;
                            } finally {
                                actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1", sourcePage, myStepPage, runtimeTraceContext);
                            }
                        }
                    } catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                    } finally {
                        // Runs on every iteration, including those where the condition was false
                        // and no Set step ran.
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        myStepPage = savedStepPage;
                    }
                }
            } catch (Exception e) {
                runtimeTraceContext.setError(e);
                throw e;
            } finally {
                actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, reportIterator.getSource(), runtimeTraceContext);
                // Restores the original step page so step 2 starts from the same page as step 1.
                myStepPage = primaryPage;
            }

            ClipboardPage primaryPage1 = myStepPage;
            // Unlike the step 1 lookup, this one passes the class Code-Pega-List instead of null.
            PageIterator snapshotIterator = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));

            try {
                int loopCount = 0;
                actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, snapshotIterator.getSource(), runtimeTraceContext);

                while(snapshotIterator.hasNext()) {
                    ++loopCount;
                    // Restarting the parameter at 1 makes the same first-page-only condition apply
                    // to the snapshot results.
                    pega.putParamValue("pyForEachCount", Integer.toString(loopCount));
                    ClipboardPage itrSourcePage1 = snapshotIterator.next();
                    ClipboardPage sourcePage = itrSourcePage1;
                    ClipboardPage savedStepPage = myStepPage;
                    myStepPage = itrSourcePage1;
                    PRStackFrame stackFrame = null;

                    try {
                        stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                            @Override
                            public Boolean apply(final ClipboardPage stepPage) {
                                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }, "Param.pyForEachCount==1")) {
                            try {
                                actionProlog(runtime, "2.1", "When Param.pyForEachCount==1", sourcePage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "2.1.1", "Set Primary.AggregateValue", sourcePage, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(ClipboardPage stepPage) {
                                        // Running total: the primary page's current AggregateValue
                                        // plus the snapshot page's first summary entry, then
                                        // rounded. Example: step 1 left 120 and the snapshot entry
                                        // is 30, giving 150. If the report list had no pages, step
                                        // 1 wrote nothing and the sum starts from whatever the
                                        // primary page already held.
                                        return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{aggregateValueQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValue1Query.resolveToBigDecimal(tools, stepPage, 'R'))});
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "2.1.1", "Set Primary.AggregateValue", sourcePage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "2.1.2", "Set Primary.RecordsTotal", sourcePage, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(ClipboardPage stepPage) {
                                        // Same pattern on RecordsTotal; when step 1 set both
                                        // fields to the same value, adding the same entry keeps
                                        // them equal after step 2.
                                        return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValue1Query.resolveToBigDecimal(tools, stepPage, 'R'))});
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "2.1.2", "Set Primary.RecordsTotal", sourcePage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "2.1.3", "Set Primary.ProcessingTime", sourcePage, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(ClipboardPage stepPage) {
                                        // Adds without rounding: 3.5 left by step 1 plus 1.5 from
                                        // the snapshot page gives a ProcessingTime of 5.
                                        return processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValue2Query.resolveToBigDecimal(tools, stepPage, 'R'));
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "2.1.3", "Set Primary.ProcessingTime", sourcePage, myStepPage, runtimeTraceContext);
                            } catch (Exception e) {
                                runtimeTraceContext.setError(e);
                                throw e;
                            } finally {
                                actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1", sourcePage, myStepPage, runtimeTraceContext);
                            }
                        }
                    } catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                    } finally {
                        // Same pairing as in the first loop: the frame is popped and the step page
                        // restored whether or not the body threw.
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        myStepPage = savedStepPage;
                    }
                }
            } catch (Exception e) {
                runtimeTraceContext.setError(e);
                throw e;
            } finally {
                actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, snapshotIterator.getSource(), runtimeTraceContext);
                // Restores the primary page before the label steps, which write through
                // myStepPage.
                myStepPage = primaryPage1;
            }

            actionProlog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
            // Fixed chart labels are written to the step page, which is the primary page again at
            // this point; they are set only after both totals are in place.
            pega.setViaPropRef(".TimeLineHeader", timeLineHeaderRef, myStepPage, "Processed records", "sTN", false, true);
            actionEpilog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
            actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
            pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Records", "sTN", false, true);
            actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
            // The transform's effect lies in the page properties it set, so it returns null.
            return null;
        } catch (Exception e) {
            // Only the failure path ends the trace here; the error is recorded first so
            // traceActionEnd sees it.
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }

    static {
        // Filled once per class load, before any instance exists, and shared by every instance and
        // call.
        timeLineYaxisLabelRef = new String[]{"", "", "TimeLineYaxisLabel", ""};
        timeLineHeaderRef = new String[]{"", "", "TimeLineHeader", ""};
        processingTimeRef = new String[]{"", "", "ProcessingTime", ""};
        recordsTotalRef = new String[]{"", "", "RecordsTotal", ""};
        aggregateValueRef = new String[]{"", "", "AggregateValue", ""};
        // Tracer identity for this rule, passed to the superclass constructor and to each
        // evaluateExpression call.
        ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPDEFAULTAGGREGATES #20210624T083813.802 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapDefaultAggregates", "CDHMetrics_20200814T132934378", "01-01-15", "20210701T092527.997 GMT");
    }
}
