/*
 * Rebuilds SMS processing totals on the primary page from three report lists. It first clears
 * CDHSMSReportPg.pxResults and the CurrentHourSMSCount page and sets five Max*SnapshotTime
 * parameters to 0. It then copies the first page of CDHAggregateReportPg.pxResults into
 * RecordsTotal, ProcessingTime and AggregateValue, and adds the first page of
 * CDHAggregateSnapshotReportPg.pxResults on top. If that snapshot list is non-empty, the
 * parameters are set to StartSnapshotTime and CDHSMSReportPg.pxResults is refilled from the
 * D_GetChannelDestinationEntries data page; its pages are then walked to update the totals through
 * closure classes. Later steps read values that earlier steps wrote, so the step order matters,
 * and all steps share the queries built in the constructor.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PageUtility;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;
import com.lanritec.platform.executionengine.runtime.PageIterator;

public class ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedsmsrecords__1879071520 extends
        AbstractDataTransform {

    // Pre-checked property references
    private final static String[] resultsRef = { "", "", "pxResults", "" };

    /**
     * Property reference for TimeLineHeader, used with the ".TimeLineHeader" name in step 13. As
     * in the other *Ref arrays, the property name sits in slot 2.
     */
    private final static String[] timeLineHeaderRef = { "", "", "TimeLineHeader", "" };

    /**
     * Property reference for ErrorTotal, used only in step 11.3 when writing the value computed by
     * the third closure.
     */
    private final static String[] errorTotalRef = { "", "", "ErrorTotal", "" };

    /**
     * Property reference for TimeLineYaxisLabel, used only in step 14.
     */
    private final static String[] timeLineYaxisLabelRef = { "", "", "TimeLineYaxisLabel", "" };

    /**
     * Property reference for AggregateValue, shared by steps 8.1.3, 9.1.4 and 11.1, which all
     * write the primary page's AggregateValue.
     */
    private final static String[] aggregateValueRef = { "", "", "AggregateValue", "" };

    /**
     * Property reference for ProcessingTime, used when the first aggregate page seeds the value
     * (8.1.2) and when the first snapshot page adds to it (9.1.3).
     */
    private final static String[] processingTimeRef = { "", "", "ProcessingTime", "" };

    /**
     * Property reference for RecordsTotal, reused for both the primary page and the
     * CurrentHourSMSCount page, because setViaPropRef takes the target page as a separate
     * argument.
     */
    private final static String[] recordsTotalRef = { "", "", "RecordsTotal", "" };

    // Prebuilt queries for query expressions
    private final ScalarValueQuery rawSummaryValueQuery;

    /**
     * Reads AggregateValue from the primary page. Step 11.4 resolves it as a string and copies it
     * into RecordsTotal, and access$4 exposes it outside this class.
     */
    private final ScalarValueQuery aggregateValueQuery;

    /**
     * Reads the current ProcessingTime of the primary page, so step 9.1.3 can add to the value
     * that step 8.1.2 stored rather than replace it.
     */
    private final ScalarValueQuery processingTimeQuery;

    /**
     * Reads the primary page's RecordsTotal. It is the input to round() in 8.1.3 and 9.1.4 and the
     * left operand of the sum in 9.1.2, so it must be read after RecordsTotal is written in the
     * same branch.
     */
    private final ScalarValueQuery recordsTotalQuery;

    /**
     * Reads entry 2 of the pySummaryValue list on the page passed in; in steps 8 and 9 this is the
     * loop page, and the value is the ProcessingTime contribution.
     */
    private final ScalarValueQuery summaryValueSecondQuery;

    /**
     * Reads entry 1 of the pySummaryValue list on the page passed in; steps 8.1.1, 9.1.1 and 9.1.2
     * use it as the record count of the loop page.
     */
    private final ScalarValueQuery summaryValueFirstQuery;

    /**
     * Tracer identity of this rule. It is passed to the superclass constructor and to every
     * evaluateExpression call, so When conditions are reported under the same rule.
     */
    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPTAGGEDSMSRECORDS #20201015T100822.038 GMT",
            "PegaAES-Data-CDHSnapshot-Aggregate MapTaggedSMSRecords", "CDHMetrics_20200814T132934378", "01-01-02",
            "20201015T100822.038 GMT");

    /**
     * Builds the six scalar queries once per instance from the loader's QueryBuilderFactory, so
     * evaluate reuses them on every run instead of rebuilding them.
     */
    public ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedsmsrecords__1879071520(Loadtime loadtime) {
        super(ruleTracer, true);
        // The factory must come from loadtime; each create() call starts a fresh builder, so the
        // six queries do not share builder state.
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // List positions here are 1-based: 1 selects the first pySummaryValue entry and 2 (next
        // line) the second.
        summaryValueFirstQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
        summaryValueSecondQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
        recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
        processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
        aggregateValueQuery = queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
        // Goes through the "Raw" entry of the pxPages page group before taking pySummaryValue(1).
        // In the shown code, this query is reached only through access$5.
        rawSummaryValueQuery = queryBuilderFactory.create().pageGroup("pxPages", "Raw").scalarList("pySummaryValue", 1)
                .buildScalarValueQuery();
    }

    /**
     * Runs the steps in order: clear, zero parameters, seed totals from the aggregate list, add
     * the snapshot list, conditionally reload the SMS list, walk it, then set chart labels. Each
     * step is wrapped in actionProlog/actionEpilog with its step number for tracing, and any
     * exception is recorded on the trace context and rethrown, so a failure stops all later steps.
     * It always returns null; results live only on clipboard pages and parameters.
     */
    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
            ParameterPage params) {
        PageUtility pageUtility = runtime.get(PageUtility.class);
        PropertyUtility propertyUtility = runtime.get(PropertyUtility.class);
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // One trace context is shared by every step and loop, so setError at any nesting level
        // marks the same trace that traceActionEnd closes on failure.
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try {
            // Remove CDHSMSReportPg.pxResults
            actionProlog(runtime, "1", "Remove CDHSMSReportPg.pxResults", null, null, runtimeTraceContext);
            // findPageWithException names the expected class Code-Pega-List. Removing pxResults
            // here empties the SMS list before step 10 may refill it, so stale results from an
            // earlier run are not walked again in step 11 if step 10 is skipped.
            ClipboardProperty property = pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List").getProperty(
                    "pxResults");
            propertyUtility.removePropertyFromClipboard(property);
            actionEpilog(runtime, "1", "Remove CDHSMSReportPg.pxResults", null, null, runtimeTraceContext);
            // Remove CurrentHourSMSCount
            actionProlog(runtime, "2", "Remove CurrentHourSMSCount", null, null, runtimeTraceContext);
            // Drops the CurrentHourSMSCount page so steps 9.1.1 and 11.2 start from a fresh
            // RecordsTotal rather than one left by an earlier run.
            ClipboardPage page = tools.findPage("CurrentHourSMSCount");
            pageUtility.removePageFromClipboard(page);
            actionEpilog(runtime, "2", "Remove CurrentHourSMSCount", null, null, runtimeTraceContext);
            // Set Param.MaxYearlySnapshotTime
            actionProlog(runtime, "3", "Set Param.MaxYearlySnapshotTime", null, null, runtimeTraceContext);
            // The five Max*SnapshotTime parameters start at 0, and step 10 overwrites them only
            // when the snapshot list has pages, so 0 is the value left for later readers when it
            // is empty.
            tools.putParamValue("MaxYearlySnapshotTime", 'T', 0);
            actionEpilog(runtime, "3", "Set Param.MaxYearlySnapshotTime", null, null, runtimeTraceContext);
            // Set Param.MaxMonthlySnapshotTime
            actionProlog(runtime, "4", "Set Param.MaxMonthlySnapshotTime", null, null, runtimeTraceContext);
            tools.putParamValue("MaxMonthlySnapshotTime", 'T', 0);
            actionEpilog(runtime, "4", "Set Param.MaxMonthlySnapshotTime", null, null, runtimeTraceContext);
            // Set Param.MaxPartialMonthlySnapshotTime
            actionProlog(runtime, "5", "Set Param.MaxPartialMonthlySnapshotTime", null, null, runtimeTraceContext);
            tools.putParamValue("MaxPartialMonthlySnapshotTime", 'T', 0);
            actionEpilog(runtime, "5", "Set Param.MaxPartialMonthlySnapshotTime", null, null, runtimeTraceContext);
            // Set Param.MaxDailySnapshotTime
            actionProlog(runtime, "6", "Set Param.MaxDailySnapshotTime", null, null, runtimeTraceContext);
            tools.putParamValue("MaxDailySnapshotTime", 'T', 0);
            actionEpilog(runtime, "6", "Set Param.MaxDailySnapshotTime", null, null, runtimeTraceContext);
            // Set Param.MaxPartialSnapshotTime
            actionProlog(runtime, "7", "Set Param.MaxPartialSnapshotTime", null, null, runtimeTraceContext);
            tools.putParamValue("MaxPartialSnapshotTime", 'T', 0);
            actionEpilog(runtime, "7", "Set Param.MaxPartialSnapshotTime", null, null, runtimeTraceContext);
            // For Each Page In CDHAggregateReportPg.pxResults
            ClipboardPage pageBuffer = myStepPage;
            // pageBuffer keeps the original step page, so the finally block can restore it after
            // the loop changes myStepPage for each page.
            PageIterator iterator = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg",
                    "Code-Pega-List").getProperty("pxResults"));
            try {
                // The counter is incremented before next(), so pyForEachCount is 1-based: the
                // first page sees 1, the second 2, and so on.
                int count = 0;
                actionProlog(runtime, "8", "For Each Page In CDHAggregateReportPg.pxResults", null,
                        iterator.getSource(), runtimeTraceContext);
                while (iterator.hasNext()) {
                    ClipboardPage loopPage = null;
                    count++;
                    // The When test below reads this parameter back, so it must be written before
                    // the condition is evaluated for the current page.
                    pega.putParamValue("pyForEachCount", Integer.toString(count));
                    loopPage = iterator.next();
                    ClipboardPage sourcePage = loopPage;
                    ClipboardPage buffer = myStepPage;
                    // Each page temporarily becomes the step page; the previous one is saved in
                    // buffer and restored in the finally block, even when a step throws.
                    myStepPage = loopPage;
                    PRStackFrame stackFrame = null;
                    try {
                        // A frame is pushed with the loop page, and it is popped in the finally
                        // block. tools.getPrimaryPage() in the steps below is read while this
                        // frame is active.
                        stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        // When Param.pyForEachCount==1
                        if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
                                new EvaluateFunction<Boolean>() {

                                    public Boolean apply(ClipboardPage myStepPage) {
                                        // True only for pyForEachCount 1, so only the first page
                                        // of CDHAggregateReportPg.pxResults feeds the totals.
                                        // Later pages still push and pop a frame but write
                                        // nothing.
                                        if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                }, "Param.pyForEachCount==1")) {
                            try {
                                 actionProlog(runtime, "8.1", "When Param.pyForEachCount==1", sourcePage, myStepPage, runtimeTraceContext);
                                // Set Primary.RecordsTotal
                                 actionProlog(runtime, "8.1.1", "Set Primary.RecordsTotal", sourcePage, myStepPage, runtimeTraceContext);
                                 // Seeds RecordsTotal with the first page's pySummaryValue(1). For
                                 // example, a summary value of 120 gives RecordsTotal 120,
                                 // replacing any earlier value.
                                 pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(),
                                                 pega.evaluateWithPage(sourcePage,new EvaluateFunction<BigDecimal>() {
                                            public BigDecimal apply(
                                                        ClipboardPage myStepPage) {

                                                    // The myStepPage parameter shadows the loop
                                                    // variable; it is the page evaluateWithPage passes
                                                    // in, which here is sourcePage.
                                                    return summaryValueFirstQuery
                                                                    .resolveToBigDecimal(
                                                                                    tools,
                                                                                    myStepPage,
                                                                                    'R');
                                            }
                                 }),"sRN", false, true);
                                 actionEpilog(runtime, "8.1.1", "Set Primary.RecordsTotal", sourcePage, myStepPage,
                                          runtimeTraceContext);
                                // Set Primary.ProcessingTime
                                 actionProlog(runtime, "8.1.2", "Set Primary.ProcessingTime", sourcePage, myStepPage,
                                                 runtimeTraceContext);
                                 // Seeds ProcessingTime from pySummaryValue(2) of the same first
                                 // page, again replacing rather than adding.
                                 pega.setViaPropRef(".ProcessingTime",processingTimeRef, tools.getPrimaryPage(),
                                                 pega.evaluateWithPage(sourcePage,
                                                                  new EvaluateFunction<BigDecimal>() {
                                                                   public BigDecimal apply(ClipboardPage myStepPage) {
                                                                        return summaryValueSecondQuery
                                                                                  .resolveToBigDecimal(tools, myStepPage, 'R');
                                                            }
                                                                       }), "sRN", false, true);
                                  actionEpilog(runtime, "8.1.2", "Set Primary.ProcessingTime", sourcePage, myStepPage,
                                                   runtimeTraceContext);
                                 // Set Primary.AggregateValue
                                  actionProlog(runtime, "8.1.3", "Set Primary.AggregateValue", sourcePage, myStepPage,
                                                   runtimeTraceContext);
                                  // AggregateValue is computed from the RecordsTotal just written
                                  // in 8.1.1, so this step must stay after that one.
                                  pega.setViaPropRef(".AggregateValue",aggregateValueRef, tools.getPrimaryPage(),
                                                   pega.evaluateWithPage(sourcePage,new EvaluateFunction<BigDecimal>()
                                                        {
                                                       public BigDecimal apply(ClipboardPage myStepPage) {
                                                     // The query reads RecordsTotal from the primary
                                                     // page, not from the loop page passed to apply. Its
                                                     // result is passed as the only argument to the round
                                                     // function through resolveMethodCall, and the result
                                                     // is cast back to BigDecimal.
                                                     return (BigDecimal) pega.resolveMethodCall(
                                                     "round--(BigDecimal)",
                                                      "round",
                                                         null,
                                                   null,
                                                    new Object[]{recordsTotalQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R')});
                                                                    }
                                                              }), "sRN", false,
                                                true);
                                   actionEpilog(runtime, "8.1.3",
                                                "Set Primary.AggregateValue",
                                                sourcePage, myStepPage,
                                                runtimeTraceContext);
                            } catch (Exception e) {
                                runtimeTraceContext.setError(e);
                                throw e;
                            } finally {
                                actionEpilog(runtime, "8.1", "When Param.pyForEachCount==1", sourcePage, myStepPage,
                                        runtimeTraceContext);
                            }
                        }
                    } catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                    } finally {
                        // Popping in finally keeps frames balanced for every page, including pages
                        // where the When is false or a step throws.
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        myStepPage = buffer;
                    }
                }
            } catch (Exception e) {
                runtimeTraceContext.setError(e);
                throw e;
            } finally {
                // The loop's closing trace entry and the step-page restore run even when iteration
                // fails, so the next loop starts from the original step page.
                actionEpilog(runtime, "8", "For Each Page In CDHAggregateReportPg.pxResults", null, iterator.getSource(),
                        runtimeTraceContext);
                myStepPage = pageBuffer;
            }
            // For Each Page In CDHAggregateSnapshotReportPg.pxResults
            pageBuffer = myStepPage;
            // The iterator variable is reused for the snapshot list; pageBuffer was re-saved just
            // above for the same restore pattern.
            iterator = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg",
                    "Code-Pega-List").getProperty("pxResults"));
            try {
                int count = 0;
                actionProlog(runtime, "9", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null,
                        iterator.getSource(), runtimeTraceContext);
                while (iterator.hasNext()) {
                    ClipboardPage loopPage = null;
                    count++;
                    pega.putParamValue("pyForEachCount", Integer.toString(count));
                    loopPage = iterator.next();
                    ClipboardPage sourcePage = loopPage;
                    ClipboardPage buffer = myStepPage;
                    myStepPage = loopPage;
                    PRStackFrame stackFrame = null;
                    try {
                        stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        // When Param.pyForEachCount==1
                        if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
                                new EvaluateFunction<Boolean>() {

                                    public Boolean apply(ClipboardPage myStepPage) {
                                        // As in step 8, only the first snapshot page
                                        // (pyForEachCount 1) is processed.
                                        if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                                            return true;
                                        } else {
                                            return false;
                                        }
                                    }
                                }, "Param.pyForEachCount==1")) {
                            try {
                                actionProlog(runtime, "9.1", "When Param.pyForEachCount==1", sourcePage, myStepPage,
                                        runtimeTraceContext);
                                // Set CurrentHourSMSCount.RecordsTotal
                                actionProlog(runtime, "9.1.1", "Set CurrentHourSMSCount.RecordsTotal", sourcePage,
                                        myStepPage, runtimeTraceContext);
                                // Writes pySummaryValue(1) of the first snapshot page into
                                // RecordsTotal on the CurrentHourSMSCount page, looked up with
                                // class PegaAES-Data-CDHSnapshot-Details.
                                pega.setViaPropRef(".RecordsTotal",
                                                recordsTotalRef,
                                                pega.findPageWithException("CurrentHourSMSCount","PegaAES-Data-CDHSnapshot-Details"),
                                                pega.evaluateWithPage(sourcePage,new EvaluateFunction<BigDecimal>() {
                                           @Override
                                                        public BigDecimal apply(ClipboardPage myStepPage) {
                                                  return summaryValueFirstQuery
                                                       .resolveToBigDecimal(tools, myStepPage,'R');
                                          }
                              }), "sRN",false, true);
                                actionEpilog(runtime, "9.1.1", "Set CurrentHourSMSCount.RecordsTotal", sourcePage,
                                        myStepPage, runtimeTraceContext);
                                // Set Primary.RecordsTotal
                                actionProlog(runtime, "9.1.2", "Set Primary.RecordsTotal", sourcePage, myStepPage,
                                        runtimeTraceContext);
                                // Adds to the running total rather than replacing it. For example,
                                // RecordsTotal 120 from step 8 plus a snapshot pySummaryValue(1)
                                // of 30 stores 150.
                                pega.setViaPropRef(".RecordsTotal",recordsTotalRef, tools.getPrimaryPage(),
                                                pega.evaluateWithPage(sourcePage,new EvaluateFunction<BigDecimal>() { 
                                         public BigDecimal apply(ClipboardPage myStepPage) {
                               // The left operand is read from the primary page before the write
                               // and the right operand from the snapshot page, so the order of the
                               // two steps decides the sum.
                               return recordsTotalQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R')
                                                                  .add(summaryValueFirstQuery.resolveToBigDecimal(tools,myStepPage,'R'));
                                                                     }
                   }),"sRN", false,true);
                                actionEpilog(runtime, "9.1.2", "Set Primary.RecordsTotal", sourcePage, myStepPage,
                                        runtimeTraceContext);
                                // Set Primary.ProcessingTime
                                actionProlog(runtime, "9.1.3", "Set Primary.ProcessingTime", sourcePage, myStepPage,
                                        runtimeTraceContext);
                                pega.setViaPropRef(".ProcessingTime",processingTimeRef, tools.getPrimaryPage(),
                                                pega.evaluateWithPage(sourcePage,new EvaluateFunction<BigDecimal>()
                                                 {
                         public BigDecimal apply(ClipboardPage myStepPage) {
                          // Same accumulation for ProcessingTime. For example, 4.5 already stored
                          // plus 1.5 from pySummaryValue(2) stores 6.0.
                          return processingTimeQuery.resolveToBigDecimal(tools,
                                  tools.getPrimaryPage(), 'R')
                      .add(summaryValueSecondQuery.resolveToBigDecimal(tools,
                        myStepPage,
                        'R'));
                                                                 }
                                 }),"sRN",false, true);
                                actionEpilog(runtime, "9.1.3", "Set Primary.ProcessingTime", sourcePage, myStepPage,
                                        runtimeTraceContext);
                                // Set Primary.AggregateValue
                                 actionProlog(runtime, "9.1.4", "Set Primary.AggregateValue", sourcePage, myStepPage,
                                         runtimeTraceContext);
                                pega.setViaPropRef(".AggregateValue",aggregateValueRef, tools.getPrimaryPage(),
                                                  pega.evaluateWithPage(sourcePage, new EvaluateFunction<BigDecimal>() {
                                       public BigDecimal apply(ClipboardPage myStepPage) {
                                                       // AggregateValue is recomputed as round of the
                                                       // summed RecordsTotal from 9.1.2. In the example
                                                       // above, round(150) gives 150.
                                                       return (BigDecimal) pega.resolveMethodCall(
                                                                       "round--(BigDecimal)",
                                                                       "round",
                                                                       null,
                                                                       null,
                                                                       new Object[]{recordsTotalQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R')});  
                                                }
                                 }),"sRN",false, true);
                                  actionEpilog(runtime, "9.1.4", "Set Primary.AggregateValue", sourcePage, myStepPage,
                                          runtimeTraceContext);
                            } catch (Exception e) {
                                runtimeTraceContext.setError(e);
                                throw e;
                            } finally {
                                actionEpilog(runtime, "9.1", "When Param.pyForEachCount==1", sourcePage, myStepPage,
                                        runtimeTraceContext);
                            }
                        }
                    } catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                    } finally {
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        myStepPage = buffer;
                    }
                }
            } catch (Exception e) {
                runtimeTraceContext.setError(e);
                throw e;
            } finally {
                actionEpilog(runtime, "9", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null,
                        iterator.getSource(), runtimeTraceContext);
                myStepPage = pageBuffer;
            }
            // When
            // @LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0
            
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {

                public Boolean apply(ClipboardPage myStepPage) {
                    // Counts the pages in CDHAggregateSnapshotReportPg.pxResults through the
                    // LengthOfPageList function; the branch runs only when there is at least one
                    // page.
                    if (((Integer) pega.resolveMethodCall("LengthOfPageList--(ClipboardProperty)", "LengthOfPageList",
                            null, null,
                            new Object[] { pega.findPageWithException("CDHAggregateSnapshotReportPg",
                                    "Code-Pega-List").getProperty("pxResults") })).intValue() > 0) {
                        return true;
                    } else {
                        return false;
                    }
                }

            }, "@LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0")) {
                try {
                    actionProlog(runtime, "10", "When @LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0", null, null,
                            runtimeTraceContext);
                    // Set Param.MaxYearlySnapshotTime
                    actionProlog(runtime, "10.1", "Set Param.MaxYearlySnapshotTime", null, null, runtimeTraceContext);
                    // Each of the five Max parameters is set to StartSnapshotTime before the data
                    // page call in 10.6, because that call passes these parameter values as its
                    // keys.
                    tools.putParamValue("MaxYearlySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
                    actionEpilog(runtime, "10.1", "Set Param.MaxYearlySnapshotTime", null, null, runtimeTraceContext);
                    // Set Param.MaxMonthlySnapshotTime
                    actionProlog(runtime, "10.2", "Set Param.MaxMonthlySnapshotTime", null, null, runtimeTraceContext);
                    tools.putParamValue("MaxMonthlySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
                    actionEpilog(runtime, "10.2", "Set Param.MaxMonthlySnapshotTime", null, null, runtimeTraceContext);
                    // Set Param.MaxPartialMonthlySnapshotTime
                    actionProlog(runtime, "10.3", "Set Param.MaxPartialMonthlySnapshotTime", null, null,
                            runtimeTraceContext);
                    tools.putParamValue("MaxPartialMonthlySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
                    actionEpilog(runtime, "10.3", "Set Param.MaxPartialMonthlySnapshotTime", null, null,
                            runtimeTraceContext);
                    // Set Param.MaxDailySnapshotTime
                    actionProlog(runtime, "10.4", "Set Param.MaxDailySnapshotTime", null, null, runtimeTraceContext);
                    tools.putParamValue("MaxDailySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
                    actionEpilog(runtime, "10.4", "Set Param.MaxDailySnapshotTime", null, null, runtimeTraceContext);
                    // Set Param.MaxPartialSnapshotTime
                    actionProlog(runtime, "10.5", "Set Param.MaxPartialSnapshotTime", null, null, runtimeTraceContext);
                    tools.putParamValue("MaxPartialSnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
                    actionEpilog(runtime, "10.5", "Set Param.MaxPartialSnapshotTime", null, null, runtimeTraceContext);
                    // Set CDHSMSReportPg.pxResults
                    actionProlog(runtime, "10.6", "Set CDHSMSReportPg.pxResults", null, null, runtimeTraceContext);
                    // Replaces CDHSMSReportPg.pxResults with the pxResults of
                    // D_GetChannelDestinationEntries. The data page is keyed by fixed values
                    // (DataflowName DF_ProcessSMS, DataflowClass Data-Corr-SMS) and by the current
                    // snapshot, cluster and run-type parameters. The parameter reads happen at the
                    // moment of the call.
                    pega.getViaPropRef(".pxResults", resultsRef,pega.findPageWithException("CDHSMSReportPg","Code-Pega-List"),false,false)
                            .setValue(pega.findDataPage("D_GetChannelDestinationEntries",false,"MaxPartialMonthlySnapshotTime",
                                                        tools.getParamValue("MaxPartialMonthlySnapshotTime"), "DataflowName",
                                                                        "DF_ProcessSMS", "MaxYearlySnapshotTime",
                                                                        tools.getParamValue("MaxYearlySnapshotTime"),
                                                                        "MaxMonthlySnapshotTime",
                                                                        tools.getParamValue("MaxMonthlySnapshotTime"),"MaxDailySnapshotTime",
                                                                        tools.getParamValue("MaxDailySnapshotTime"),"StartSnapshotTime",
                                                                        tools.getParamValue("StartSnapshotTime"),"EndSnapshotTime",
                                                                        tools.getParamValue("EndSnapshotTime"), "ClusterName",
                                                                        tools.getParamValue("ClusterName"),"RunType",
                                                                        tools.getParamValue("RunType"), "DataflowClass",
                                                                        "Data-Corr-SMS", "MaxPartialSnapshotTime",
                                                                        tools.getParamValue("MaxPartialSnapshotTime")).getProperty("pxResults"));
                    actionEpilog(runtime, "10.6", "Set CDHSMSReportPg.pxResults", null, null, runtimeTraceContext);
                } catch (Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                } finally {
                    actionEpilog(runtime, "10", "When @LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0", null, null,
                            runtimeTraceContext);
                }
            }
            // For Each Page In CDHSMSReportPg.pxResults
            pageBuffer = myStepPage;
            // Walks the SMS list as it stands now: the data page results if step 10 ran, or
            // whatever pxResults holds after the removal in step 1 if it did not.
            iterator = runtime.createIterator(pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List")
                    .getProperty("pxResults"));
            try {
                int count = 0;
                actionProlog(runtime, "11", "For Each Page In CDHSMSReportPg.pxResults", null, iterator.getSource(),
                        runtimeTraceContext);
                while (iterator.hasNext()) {
                    ClipboardPage loopPage = null;
                    count++;
                    pega.putParamValue("pyForEachCount", Integer.toString(count));
                    loopPage = iterator.next();
                    ClipboardPage sourcePage = loopPage;
                    ClipboardPage buffer = myStepPage;
                    myStepPage = loopPage;
                    PRStackFrame stackFrame = null;
                    try {
                        stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
                        // Set Primary.AggregateValue
                        actionProlog(runtime, "11.1", "Set Primary.AggregateValue", sourcePage, myStepPage,
                                runtimeTraceContext);
                        // Unlike steps 8 and 9, there is no When here, so every SMS page runs
                        // steps 11.1 to 11.4 in order. The computation is delegated to a closure
                        // that is given this, pega and tools.
                        pega
                            .setViaPropRef(
                                ".AggregateValue",
                                aggregateValueRef,
                                tools.getPrimaryPage(),
                                (BigDecimal) pega.evaluateWithPage(sourcePage,
                                        new RaModelPegaaesDataCdhsnapshotAggregateMaptaggedsmsrecords_1879071520Closure11(
                                                this, pega, tools)),
                                "sRN", false, true);
                        actionEpilog(runtime, "11.1", "Set Primary.AggregateValue", sourcePage, myStepPage,
                                runtimeTraceContext);
                        // Set CurrentHourSMSCount.RecordsTotal
                        actionProlog(runtime, "11.2", "Set CurrentHourSMSCount.RecordsTotal", sourcePage,
                                myStepPage, runtimeTraceContext);
                        // The second closure's result, evaluated with the current SMS page,
                        // becomes CurrentHourSMSCount.RecordsTotal on every iteration. The value
                        // from the last page remains after the loop.
                        pega.setViaPropRef(
                            ".RecordsTotal",
                            recordsTotalRef,
                            pega.findPageWithException("CurrentHourSMSCount", "PegaAES-Data-CDHSnapshot-Details"),
                            (BigDecimal) pega.evaluateWithPage(sourcePage,
                                    new RaModelPegaaesDataCdhsnapshotAggregateMaptaggedsmsrecords_1879071520Closure12(
                                            this, tools, pega)), "sRN", false, true);
                        actionEpilog(runtime, "11.2", "Set CurrentHourSMSCount.RecordsTotal", sourcePage,
                                myStepPage, runtimeTraceContext);
                        // Set Primary.ErrorTotal
                        actionProlog(runtime, "11.3", "Set Primary.ErrorTotal", sourcePage, myStepPage,
                                runtimeTraceContext);
                        // The third closure gets this and tools; its BigDecimal result is written
                        // to the primary page's ErrorTotal.
                        pega
                            .setViaPropRef(
                                ".ErrorTotal",
                                errorTotalRef,
                                tools.getPrimaryPage(),
                                (BigDecimal) pega.evaluateWithPage(sourcePage,
                                        new RaModelPegaaesDataCdhsnapshotAggregateMaptaggedsmsrecords_1879071520Closure13(
                                                this, tools)), "sRN", false, true);
                        actionEpilog(runtime, "11.3", "Set Primary.ErrorTotal", sourcePage, myStepPage,
                                runtimeTraceContext);
                        // Set Primary.RecordsTotal
                        actionProlog(runtime, "11.4", "Set Primary.RecordsTotal", sourcePage, myStepPage,
                                runtimeTraceContext);
                        // Copies the AggregateValue written in 11.1 of the same iteration into
                        // RecordsTotal as a string. Reordering 11.1 and 11.4 would copy the
                        // previous page's value instead.
                        pega.setViaPropRef(".RecordsTotal", recordsTotalRef,
                                tools.getPrimaryPage(),
                                aggregateValueQuery.resolveToString(tools, tools.getPrimaryPage(), 'R'), "sRN", false,
                                true);
                        actionEpilog(runtime, "11.4", "Set Primary.RecordsTotal", sourcePage, myStepPage,
                                runtimeTraceContext);
                    } catch (Exception e) {
                        runtimeTraceContext.setError(e);
                        throw e;
                    } finally {
                        pega.popStackFrameAndReturnStepPage(stackFrame);
                        myStepPage = buffer;
                    }
                }
            } catch (Exception e) {
                runtimeTraceContext.setError(e);
                throw e;
            } finally {
                actionEpilog(runtime, "11", "For Each Page In CDHSMSReportPg.pxResults", null, iterator.getSource(),
                        runtimeTraceContext);
                myStepPage = pageBuffer;
            }
            // Set .TimeLineHeader
            actionProlog(runtime, "13", "Set .TimeLineHeader", null, null, runtimeTraceContext);
            // Runs after all loops have restored myStepPage, so the label is set on the original
            // step page, not on a loop page.
            pega.setViaPropRef(".TimeLineHeader", timeLineHeaderRef, myStepPage, "SMS processed", "sTN", false, true);
            actionEpilog(runtime, "13", "Set .TimeLineHeader", null, null, runtimeTraceContext);
            // Set .TimeLineYaxisLabel
            actionProlog(runtime, "14", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
            // The Y axis label is a constant, written to the same restored step page as the header
            // in step 13.
            pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Count", "sTN", false, true);
            actionEpilog(runtime, "14", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
        } catch (Exception e) {
            // On any failure, the error is recorded and the trace is closed with traceActionEnd
            // before the exception propagates to the caller.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        // No value is returned; callers observe the result only through the pages and parameters
        // changed above.
        return null;
    }

    // Accessors used by the separately compiled closures
    static ScalarValueQuery access$4(ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedsmsrecords__1879071520 transform) {
        // Returns the instance's AggregateValue query, so code outside this class can reuse the
        // query built in the constructor rather than build its own.
        return transform.aggregateValueQuery;
    }

    static ScalarValueQuery access$5(ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedsmsrecords__1879071520 transform) {
        // Returns the query for pxPages("Raw").pySummaryValue(1); this accessor is its only use in
        // the code shown.
        return transform.rawSummaryValueQuery;
    }
}
