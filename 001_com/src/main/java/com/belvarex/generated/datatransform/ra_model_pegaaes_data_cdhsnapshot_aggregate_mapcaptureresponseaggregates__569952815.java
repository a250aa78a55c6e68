/*
 * Copies summary figures from the first row of two report result lists onto the primary page, then
 * writes fixed timeline labels onto the step page. The evaluate method first walks
 * CDHAggregateReportPg.pxResults and then CDHAggregateSnapshotReportPg.pxResults. For each row, it
 * sets the pyForEachCount parameter, pushes a stack frame whose step page is that row, and tests
 * whether the count equals 1. Only that first row feeds AggregateValue, RecordsTotal and
 * ProcessingTime. If both lists have rows, the second loop runs later and its values overwrite
 * those from the first. Every step is bracketed by actionProlog and actionEpilog calls that share
 * one RuntimeTraceContext, so that tracing can follow the steps.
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
 * The constructor builds the query objects once, and evaluate reuses them on every run, so a
 * single instance serves repeated executions.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815
    extends AbstractDataTransform
{
    /**
     * Property reference arrays passed to setViaPropRef alongside the dotted property name; only
     * the third slot holds the property name, and the other slots are empty.
     */
    private static final String[] timeLineYaxisLabelRef = { "", "", "TimeLineYaxisLabel", "" };
    private static final String[] timeLineHeaderRef = { "", "", "TimeLineHeader", "" };
    private static final String[] processingTimeRef = { "", "", "ProcessingTime", "" };
    private static final String[] recordsTotalRef = { "", "", "RecordsTotal", "" };
    private static final String[] aggregateValueRef = { "", "", "AggregateValue", "" };
    /**
     * The last three queries read plain properties and are used in this class only through the
     * static accessors below; the first two index into the pySummaryValue list.
     */
    private final ScalarValueQuery aggregateProcessingTimeQuery;
    private final ScalarValueQuery recordsTotalQuery;
    private final ScalarValueQuery aggregateValueQuery;
    private final ScalarValueQuery scalarListSecondQuery;
    private final ScalarValueQuery scalarListFirstQuery;
    /**
     * Shared by the superclass constructor and every evaluateExpression call, so all trace output
     * of this transform carries the same rule identity.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPCAPTURERESPONSEAGGREGATES #20210624T083811.736 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapCaptureResponseAggregates", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083811.736 GMT");
    
    /**
     * Obtains the QueryBuilderFactory from the load-time context, so it must be available there
     * when the instance is created.
     */
    public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815(final Loadtime loadtime) {
        super(ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.ruleTracer, true);
        final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // The same list property is read at index 1 and at index 2; the step 1 closures below use
        // the first entry for the value and total and the second for processing time.
        this.scalarListFirstQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
        this.scalarListSecondQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
        this.aggregateValueQuery = queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
        this.recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
        this.aggregateProcessingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
    }
    
    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();
        // One trace context covers the whole run, so any error recorded by an inner catch is
        // visible to the outer catch and to traceActionEnd.
        final RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try {
            ClipboardPage savedStepPage = myStepPage;
            // The result list is looked up by page name with a null class argument, and the
            // iterator runs over its pxResults property.
            PageIterator pageIterator = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg", null).getProperty("pxResults"));
            try {
                int currentItem = 0;
                // Opens trace step 1 with the list itself as the step page; the matching epilog is
                // in the finally block, so it runs even if a row fails.
                actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, pageIterator.getSource(), runtimeTraceContext);
                while (pageIterator.hasNext()) {
                    ++currentItem;
                    // The counter starts at 1 and is stored as a string parameter before each row
                    // is fetched, which is what the condition below reads. For a list of 3 rows it
                    // holds "1", "2", "3" in turn, and only the first passes the test.
                    pega.putParamValue("pyForEachCount", Integer.toString(currentItem));
                    final ClipboardPage clipboardPage = pageIterator.next();
                    ClipboardPage savedStepPage2 = myStepPage;
                    myStepPage = clipboardPage;
                    PRStackFrame pushStackFrame = null;
                    try {
                        // Pushes a frame whose step page is the current row; it is popped in the
                        // finally block even when the push itself threw and the frame is still
                        // null.
                        pushStackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        if (super.evaluateExpression(runtime, ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                            @Override
                            public Boolean apply(final ClipboardPage myStepPage) {
                                // Reads the counter back as an integer from the parameter page;
                                // rows after the first return false and are iterated without any
                                // property being set.
                                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                    return true;
                                }
                                return false;
                            }
                        }, "Param.pyForEachCount==1")) {
                            try {
                                actionProlog(runtime, "1.1", "When Param.pyForEachCount==1", clipboardPage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "1.1.1", "Set Primary.AggregateValue", clipboardPage, myStepPage, runtimeTraceContext);
                                // The value is computed against the current row, while the target
                                // is the primary page. The result of step 1.1.1 is therefore the
                                // rounded first pySummaryValue of row 1.
                                pega.setViaPropRef(".AggregateValue", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(clipboardPage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(final ClipboardPage myStepPage) {
                                        return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[] { scalarListFirstQuery.resolveToBigDecimal(tools, myStepPage, 'R') });
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "1.1.1", "Set Primary.AggregateValue", clipboardPage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "1.1.2", "Set Primary.RecordsTotal", clipboardPage, myStepPage, runtimeTraceContext);
                                // Uses the same expression as AggregateValue, so after this step
                                // both properties hold the same rounded figure taken from row 1.
                                pega.setViaPropRef(".RecordsTotal", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(clipboardPage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(final ClipboardPage myStepPage) {
                                        return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[] { scalarListFirstQuery.resolveToBigDecimal(tools, myStepPage, 'R') });
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "1.1.2", "Set Primary.RecordsTotal", clipboardPage, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "1.1.3", "Set Primary.ProcessingTime", clipboardPage, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".ProcessingTime", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(clipboardPage, new EvaluateFunction<BigDecimal>() {
                                    @Override
                                    public BigDecimal apply(final ClipboardPage myStepPage) {
                                        // Takes the second pySummaryValue entry without rounding,
                                        // so fractional values reach ProcessingTime unchanged.
                                        return scalarListSecondQuery.resolveToBigDecimal(tools, myStepPage, 'R');
                                    }
                                }), "sRN", false, true);
                                actionEpilog(runtime, "1.1.3", "Set Primary.ProcessingTime", clipboardPage, myStepPage, runtimeTraceContext);
                            }
                            catch (Exception e2) {
                                // The error is recorded before rethrowing so the trace marks this
                                // step as failed; the finally block below still closes step 1.1.
                                runtimeTraceContext.setError(e2);
                                throw e2;
                            }
                            finally {
                                actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1", clipboardPage, myStepPage, runtimeTraceContext);
                            }
                        }
                    }
                    catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                    }
                    finally {
                        // Restoring myStepPage after popping ensures the next row, and the code
                        // after the loop, see the page that was current before this row.
                        pega.popStackFrameAndReturnStepPage(pushStackFrame);
                        myStepPage = savedStepPage2;
                    }
                }
            }
            catch (Exception e3) {
                runtimeTraceContext.setError(e3);
                throw e3;
            }
            finally {
                // The step page restored here is the original argument, and step 2 and the final
                // Set steps rely on it.
                actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, pageIterator.getSource(), runtimeTraceContext);
                myStepPage = savedStepPage;
            }
            // myStepPage was already restored in the finally block above, so this captures the
            // same original page again for the second loop.
            savedStepPage = myStepPage;
            // This lookup also passes the class name Code-Pega-List. If the list has rows, its
            // first row replaces the three values written in step 1.
            pageIterator = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));
            try {
                int currentItem = 0;
                actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, pageIterator.getSource(), runtimeTraceContext);
                while (pageIterator.hasNext()) {
                    ++currentItem;
                    pega.putParamValue("pyForEachCount", Integer.toString(currentItem));
                    final ClipboardPage clipboardPage2 = pageIterator.next();
                    ClipboardPage savedStepPage3 = myStepPage;
                    myStepPage = clipboardPage2;
                    PRStackFrame pushStackFrame2 = null;
                    try {
                        pushStackFrame2 = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        // The condition is evaluated by a separate closure class, given this
                        // instance and the tools; its trace text matches the step 1 test.
                        if (super.evaluateExpression(runtime, ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.ruleTracer, myStepPage, new RaModelPegaaesDataCdhsnapshotAggregateMapcaptureresponseaggregates_569952815Closure5(this, tools), "Param.pyForEachCount==1")) {
                            try {
                                actionProlog(runtime, "2.1", "When Param.pyForEachCount==1", clipboardPage2, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "2.1.1", "Set Primary.AggregateValue", clipboardPage2, myStepPage, runtimeTraceContext);
                                // Here the value closures are separate classes that receive this
                                // instance, which is why the private query fields are exposed
                                // through the static accessors. The result of evaluateWithPage is
                                // cast explicitly to BigDecimal.
                                pega.setViaPropRef(".AggregateValue", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.aggregateValueRef, tools.getPrimaryPage(), (BigDecimal)pega.evaluateWithPage(clipboardPage2, new RaModelPegaaesDataCdhsnapshotAggregateMapcaptureresponseaggregates_569952815Closure6(this, pega, tools)), "sRN", false, true);
                                actionEpilog(runtime, "2.1.1", "Set Primary.AggregateValue", clipboardPage2, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "2.1.2", "Set Primary.RecordsTotal", clipboardPage2, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".RecordsTotal", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.recordsTotalRef, tools.getPrimaryPage(), (BigDecimal)pega.evaluateWithPage(clipboardPage2, new RaModelPegaaesDataCdhsnapshotAggregateMapcaptureresponseaggregates_569952815Closure7(this, pega, tools)), "sRN", false, true);
                                actionEpilog(runtime, "2.1.2", "Set Primary.RecordsTotal", clipboardPage2, myStepPage, runtimeTraceContext);
                                actionProlog(runtime, "2.1.3", "Set Primary.ProcessingTime", clipboardPage2, myStepPage, runtimeTraceContext);
                                pega.setViaPropRef(".ProcessingTime", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.processingTimeRef, tools.getPrimaryPage(), (BigDecimal)pega.evaluateWithPage(clipboardPage2, new RaModelPegaaesDataCdhsnapshotAggregateMapcaptureresponseaggregates_569952815Closure8(this, tools)), "sRN", false, true);
                                actionEpilog(runtime, "2.1.3", "Set Primary.ProcessingTime", clipboardPage2, myStepPage, runtimeTraceContext);
                            }
                            catch (Exception e5) {
                                // This catch has the same role as in step 1: it records the error
                                // and rethrows it, and the finally block below closes trace step
                                // 2.1.
                                runtimeTraceContext.setError(e5);
                                throw e5;
                            }
                            finally {
                                actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1", clipboardPage2, myStepPage, runtimeTraceContext);
                            }
                        }
                    }
                    catch (Exception e4) {
                        runtimeTraceContext.setError(e4);
                        throw e4;
                    }
                    finally {
                        // This step pops the row frame and restores the step page, in the same way
                        // as in step 1.
                        pega.popStackFrameAndReturnStepPage(pushStackFrame2);
                        myStepPage = savedStepPage3;
                    }
                }
            }
            catch (Exception e6) {
                runtimeTraceContext.setError(e6);
                throw e6;
            }
            finally {
                actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, pageIterator.getSource(), runtimeTraceContext);
                myStepPage = savedStepPage;
            }
            actionProlog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
            // The two labels go to myStepPage, which is the page passed in, while the copied
            // figures went to the primary page. The two may differ.
            pega.setViaPropRef(".TimeLineHeader", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.timeLineHeaderRef, myStepPage, "Responses", "sTN", false, true);
            actionEpilog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
            actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
            pega.setViaPropRef(".TimeLineYaxisLabel", ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815.timeLineYaxisLabelRef, myStepPage, "Count", "sTN", false, true);
            actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
            // This line is reached only after both loops and both label writes have completed
            // without throwing.
            return null;
        }
        catch (Exception e7) {
            // On the failure path the error is recorded and the trace action is ended before the
            // exception leaves the method.
            runtimeTraceContext.setError(e7);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e7;
        }
    }

    // Accessors used by the separately compiled closure classes
    static ScalarValueQuery access$2(ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815 dataTransform) {
        // Returns the query for the AggregateValue property as a plain scalar.
        return dataTransform.aggregateValueQuery;
    }

    static ScalarValueQuery access$3(ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815 dataTransform) {
        // Returns the query for the RecordsTotal property, which the step 1 code never reads
        // directly.
        return dataTransform.recordsTotalQuery;
    }

    static ScalarValueQuery access$4(ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcaptureresponseaggregates__569952815 dataTransform) {
        // Returns the query for the ProcessingTime property, built in the constructor like the
        // other two.
        return dataTransform.aggregateProcessingTimeQuery;
    }
}
