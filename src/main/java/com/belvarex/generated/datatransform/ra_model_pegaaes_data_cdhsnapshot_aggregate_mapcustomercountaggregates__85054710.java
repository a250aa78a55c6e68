/*
 * Copies customer counts from two report result lists onto the primary page, then labels a
 * timeline on the step page. The first loop walks CDHAggregateReportPg.pxResults. On its first
 * page only, it sets the primary page's AggregateValue and RecordsTotal to the rounded first
 * pySummaryValue entry of that page. The second loop walks CDHAggregateSnapshotReportPg.pxResults
 * and, again on its first page only, adds that page's first pySummaryValue to both totals and
 * rounds the sums. The primary page holds the running totals between the loops, so the second loop
 * must run after the first.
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
 * The base class receives the shared trace info here, and evaluate holds every step of the
 * transform.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710 extends AbstractDataTransform {

    /**
     * Property references passed to setViaPropRef next to the matching dotted property name. Each
     * array carries the property name in its third slot.
     */
    private static final String[] pRefTimeLineHeader = new String[] {"", "", "TimeLineHeader", ""};
    private static final String[] pRefTimeLineYaxisLabel = new String[] {"", "", "TimeLineYaxisLabel", ""};
    private static final String[] pRefRecordsTotal = new String[] {"", "", "RecordsTotal", ""};
    private static final String[] pRefAggregateValue = new String[] {"", "", "AggregateValue", ""};
    /**
     * Built once in the constructor and reused on every call. A query resolves against whichever
     * page it is given, so one query can read a result page or the primary page.
     */
    private final ScalarValueQuery summaryValueQuery;
    private final ScalarValueQuery aggregateValueQuery;
    private final ScalarValueQuery recordsTotalQuery;
    /**
     * Shared by every instance. It goes to the base class and to each when-condition evaluation,
     * so trace output names this rule.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPCUSTOMERCOUNTAGGREGATES #20210624T083812.788 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapCustomerCountAggregates", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083812.788 GMT");

    /**
     * Needs a QueryBuilderFactory from the load-time context. Each query starts from its own
     * queryFactory.create() builder.
     */
    public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710(Loadtime ___loadtime__) {
        super(ruleTracer, true);
        QueryBuilderFactory queryFactory = ___loadtime__.get(QueryBuilderFactory.class);
        // Reads entry 1 of the pySummaryValue list of whatever page it is resolved on. Both loops
        // use it for the count they take from a result page.
        summaryValueQuery = queryFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
        // Resolved only against the primary page in the second loop, so it sees the value the
        // first loop wrote there.
        aggregateValueQuery = queryFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
        recordsTotalQuery = queryFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
    }

    /**
     * Returns null; its effect is the writes to the primary page and the step page. Each step is
     * wrapped in actionProlog/actionEpilog with a step label for the trace. Each catch records the
     * exception on the trace context and then rethrows it unchanged.
     */
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime ___runtime__, ClipboardPage myStepPage, ParameterPage ___paramPage__) {
        final PegaAPI pega = ___runtime__.getPega();
        PublicAPI tools = ___runtime__.getTools();
        RuntimeTraceContext ___runtimeTraceContext__ = new RuntimeTraceContext(___runtime__, this.tracerInfo);

        try {
            ClipboardPage containerPageForIterator;
            //begin outer action loop
            containerPageForIterator = myStepPage;
            // The step page is saved first and restored in this loop's finally, because the loop
            // swaps myStepPage to each result page. This report page is looked up by name with no
            // class argument.
            PageIterator _outer_itr__ = ___runtime__.createIterator(pega.findPageWithException("CDHAggregateReportPg", null).getProperty("pxResults"));
            try {
                // The counter restarts at zero for each loop and is copied into the pyForEachCount
                // parameter, which the when-condition reads back. So "first page" means the first
                // page of this list.
                int pyForEachCount = 0;

                this.actionProlog(___runtime__, "1", "For Each Page In CDHAggregateReportPg.pxResults", (ClipboardPage)null, _outer_itr__.getSource(), ___runtimeTraceContext__);

                while (_outer_itr__.hasNext()) {
                    ++pyForEachCount;
                    pega.putParamValue("pyForEachCount", String.valueOf(pyForEachCount));
                    ClipboardPage _outer_itrNewPage__ = _outer_itr__.next();
                    ClipboardPage contextPageForStep = _outer_itrNewPage__;
                    // Keeps the outer step page so the finally can put it back even if the step
                    // throws.
                    ClipboardPage myStepPageBeforeIterator0 = myStepPage;
                    myStepPage = _outer_itrNewPage__;
                    PRStackFrame myStackFrame = null;

                    try {
                        // A stack frame is pushed for the current result page and popped in the
                        // finally. myStackFrame starts as null so the finally can still reference
                        // it if the push throws.
                        myStackFrame = pega.pushStackFrame("@baseclass", null, (ClipboardPage)myStepPage, false, false);

                        boolean when0 = this.evaluateExpression(___runtime__, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                            public Boolean apply(ClipboardPage myStepPageClosure) {
                                // Compares the parameter value written just before this page's
                                // step, so only the page counted as 1 passes. For a list of three
                                // pages, the sets run once, on the first page. An empty list runs
                                // no set at all.
                                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                    return true;
                                } else {

                                    return false;
                                }
                            }
                        }, "Param.pyForEachCount==1");
                        if (when0) {
                            try {
                                this.actionProlog(___runtime__, "1.1", "When Param.pyForEachCount==1", (ClipboardPage)contextPageForStep, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                this.actionProlog(___runtime__, "1.1.1", "Set Primary.AggregateValue", (ClipboardPage)contextPageForStep, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                // Writes to the primary page, not the result page. The closure
                                // resolves pySummaryValue entry 1 on the result page and passes it
                                // to round. For example, if the first result page holds 40,
                                // AggregateValue becomes 40.
                                pega.setViaPropRef(".AggregateValue", this.pRefAggregateValue, tools.getPrimaryPage(), pega.evaluateWithPage(contextPageForStep, new EvaluateFunction<BigDecimal>() {
                                    public BigDecimal apply(final ClipboardPage myStepPage123) {
                                        return (BigDecimal)pega.resolveMethodCall((String)"round--(BigDecimal)", (String)"round", (ClipboardPage)null, (String)null, (Object[])(new Object[]{ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710.this.summaryValueQuery.resolveToBigDecimal(tools, myStepPage123, 'R')}));
                                    }
                                 }), "sRN", false, true);
                                this.actionEpilog(___runtime__, "1.1.1", "Set Primary.AggregateValue", (ClipboardPage)contextPageForStep, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                this.actionProlog(___runtime__, "1.1.2", "Set Primary.RecordsTotal", (ClipboardPage)contextPageForStep, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                // RecordsTotal starts from the same first-page summary value as
                                // AggregateValue, so after this step both hold the same number.
                                pega.setViaPropRef(".RecordsTotal", this.pRefRecordsTotal, tools.getPrimaryPage(), pega.evaluateWithPage(contextPageForStep, new EvaluateFunction<BigDecimal>() {
                                    public BigDecimal apply(final ClipboardPage myStepPage123) {
                                        return (BigDecimal)pega.resolveMethodCall((String)"round--(BigDecimal)", (String)"round", (ClipboardPage)null, (String)null, (Object[])(new Object[]{ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710.this.summaryValueQuery.resolveToBigDecimal(tools, myStepPage123, 'R')}));
                                    }
                                 }), "sRN", false, true);
                                this.actionEpilog(___runtime__, "1.1.2", "Set Primary.RecordsTotal", (ClipboardPage)contextPageForStep, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                            } catch (Exception whenException) {
                                ___runtimeTraceContext__.setError(whenException);
                                throw whenException;
                            } finally {
                                this.actionEpilog(___runtime__, "1.1", "When Param.pyForEachCount==1", (ClipboardPage)contextPageForStep, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                            }
                        }
                    } catch (Exception stepException) {
                        ___runtimeTraceContext__.setError(stepException);
                        throw stepException;
                    } finally {
                        // Pops the frame and restores the step page on every exit path. The next
                        // page and the next loop therefore start from the original step page.
                        pega.popStackFrameAndReturnStepPage((PRStackFrame)myStackFrame);
                        myStepPage = myStepPageBeforeIterator0;
                    }
                }
            //end outer action loop
            } catch (Exception loopException) {
                ___runtimeTraceContext__.setError(loopException);
                throw loopException;
            } finally {
                this.actionEpilog(___runtime__, "1", "For Each Page In CDHAggregateReportPg.pxResults", (ClipboardPage)null, _outer_itr__.getSource(), ___runtimeTraceContext__);
                // Restores the original step page before the second loop, which saves it again as
                // its own container page.
                myStepPage = containerPageForIterator;
            }

            //begin outer action loop
            containerPageForIterator = myStepPage;
            // Unlike the first lookup, this one passes Code-Pega-List as the class argument. If
            // this list has no pages, the totals keep the values the first loop left.
            PageIterator _outer_itr__1 = ___runtime__.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));
            try {
                int pyForEachCount = 0;

                this.actionProlog(___runtime__, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", (ClipboardPage)null, _outer_itr__1.getSource(), ___runtimeTraceContext__);

                while (_outer_itr__1.hasNext()) {
                    ++pyForEachCount;
                    pega.putParamValue("pyForEachCount", String.valueOf(pyForEachCount));
                    ClipboardPage _outer_itrNewPage__1 = _outer_itr__1.next();
                    ClipboardPage contextPageForStep1 = _outer_itrNewPage__1;
                    ClipboardPage myStepPageBeforeIterator0 = myStepPage;
                    myStepPage = _outer_itrNewPage__1;
                    PRStackFrame myStackFrame = null;

                    try {
                        myStackFrame = pega.pushStackFrame("@baseclass", null, (ClipboardPage)myStepPage, false, false);

                        boolean when0 = this.evaluateExpression(___runtime__, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                            public Boolean apply(ClipboardPage myStepPageClosure) {
                                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                    return true;
                                } else {

                                    return false;
                                }
                            }
                        }, "Param.pyForEachCount==1");
                        if (when0) {
                            try {
                                this.actionProlog(___runtime__, "2.1", "When Param.pyForEachCount==1", (ClipboardPage)contextPageForStep1, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                this.actionProlog(___runtime__, "2.1.1", "Set Primary.AggregateValue", (ClipboardPage)contextPageForStep1, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                pega.setViaPropRef(".AggregateValue", this.pRefAggregateValue, tools.getPrimaryPage(), pega.evaluateWithPage(contextPageForStep1, new EvaluateFunction<BigDecimal>() {
                                    public BigDecimal apply(final ClipboardPage myStepPage123) {
                                        // Adds the first snapshot page's summary value to the
                                        // AggregateValue already on the primary page, then rounds
                                        // the sum. Continuing the example, 40 plus a snapshot
                                        // value of 15 gives 55. If the first list was empty, the
                                        // left operand is whatever the primary page held before
                                        // this transform ran, since the first loop set nothing.
                                        return (BigDecimal)pega.resolveMethodCall((String)"round--(BigDecimal)", (String)"round", (ClipboardPage)null, (String)null, (Object[])(new Object[]{ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710.this.aggregateValueQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710.this.summaryValueQuery.resolveToBigDecimal(tools, myStepPage123, 'R'))}));
                                    }
                                 }), "sRN", false, true);
                                this.actionEpilog(___runtime__, "2.1.1", "Set Primary.AggregateValue", (ClipboardPage)contextPageForStep1, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                this.actionProlog(___runtime__, "2.1.2", "Set Primary.RecordsTotal", (ClipboardPage)contextPageForStep1, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                                // Does the same addition for RecordsTotal, reading its current
                                // value from the primary page through recordsTotalQuery. The
                                // snapshot side again uses pySummaryValue entry 1 of the result
                                // page.
                                pega.setViaPropRef(".RecordsTotal", this.pRefRecordsTotal, tools.getPrimaryPage(), pega.evaluateWithPage(contextPageForStep1, new EvaluateFunction<BigDecimal>() {
                                    public BigDecimal apply(final ClipboardPage myStepPage123) {
                                        return (BigDecimal)pega.resolveMethodCall((String)"round--(BigDecimal)", (String)"round", (ClipboardPage)null, (String)null, (Object[])(new Object[]{ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710.this.recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomercountaggregates__85054710.this.summaryValueQuery.resolveToBigDecimal(tools, myStepPage123, 'R'))}));
                                    }
                                 }), "sRN", false, true);
                                this.actionEpilog(___runtime__, "2.1.2", "Set Primary.RecordsTotal", (ClipboardPage)contextPageForStep1, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                            } catch (Exception whenException) {
                                ___runtimeTraceContext__.setError(whenException);
                                throw whenException;
                            } finally {
                                this.actionEpilog(___runtime__, "2.1", "When Param.pyForEachCount==1", (ClipboardPage)contextPageForStep1, (ClipboardPage)myStepPage, ___runtimeTraceContext__);
                            }
                        }
                    } catch (Exception stepException) {
                        ___runtimeTraceContext__.setError(stepException);
                        throw stepException;
                    } finally {
                        pega.popStackFrameAndReturnStepPage((PRStackFrame)myStackFrame);
                        myStepPage = myStepPageBeforeIterator0;
                    }
                }
            //end outer action loop
            } catch (Exception loopException) {
                ___runtimeTraceContext__.setError(loopException);
                throw loopException;
            } finally {
                this.actionEpilog(___runtime__, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", (ClipboardPage)null, _outer_itr__1.getSource(), ___runtimeTraceContext__);
                // After this, myStepPage is again the page evaluate received, so the two labels
                // below land on that page rather than on a result page.
                myStepPage = containerPageForIterator;
            }

            this.actionProlog(___runtime__, "4", "Set .TimeLineHeader", (ClipboardPage)null, (ClipboardPage)null, ___runtimeTraceContext__);
            // Fixed literal text that depends on neither loop, so it is written even when both
            // lists are empty.
            pega.setViaPropRef(".TimeLineHeader", this.pRefTimeLineHeader, myStepPage, "Customer count", "sTN", false, true);
            this.actionEpilog(___runtime__, "4", "Set .TimeLineHeader", (ClipboardPage)null, (ClipboardPage)null, ___runtimeTraceContext__);
            this.actionProlog(___runtime__, "5", "Set .TimeLineYaxisLabel", (ClipboardPage)null, (ClipboardPage)null, ___runtimeTraceContext__);
            pega.setViaPropRef(".TimeLineYaxisLabel", this.pRefTimeLineYaxisLabel, myStepPage, "Count", "sTN", false, true);
            this.actionEpilog(___runtime__, "5", "Set .TimeLineYaxisLabel", (ClipboardPage)null, (ClipboardPage)null, ___runtimeTraceContext__);
            return null;
        } catch (Exception e) {
            ___runtimeTraceContext__.setError(e);
            // Only this outermost handler ends the trace action. The inner handlers just record
            // the error and rethrow, so one exception can be passed to setError at several levels
            // before it reaches here.
            traceActionEnd(___runtime__, ___runtimeTraceContext__);
            throw e;
        }
    }
}
