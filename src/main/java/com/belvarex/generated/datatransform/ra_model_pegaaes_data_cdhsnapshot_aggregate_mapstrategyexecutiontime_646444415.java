/*
 * Rolls the first result rows of two clipboard reports into latency totals on the primary page,
 * then labels the step page for a timeline chart. The constructor builds four scalar queries,
 * which evaluate reads in every Set step. The first loop sets RecordsTotal and ProcessingTime from
 * the first row of CDHAggregateReportPg, and the second loop adds the first row of
 * CDHAggregateSnapshotReportPg onto those totals. Both loops then recompute AggregateValue from
 * the totals. The loops must run in this order because the second loop reads the totals the first
 * one wrote.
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

public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapstrategyexecutiontime_646444415  extends AbstractDataTransform {

  /**
   * Property reference arrays passed to setViaPropRef together with the matching property name; in
   * each one only the third slot holds the name.
   */
  private static final String [] timeLineHeaderRef = { "", "", "TimeLineHeader", "" };
  private static final String [] timeLineYaxisLabelRef = { "", "", "TimeLineYaxisLabel", "" };
  private static final String [] aggregateValueRef = { "", "", "AggregateValue", "" };
  private static final String [] processingTimeRef = { "", "", "ProcessingTime", "" };
  private static final String [] recordsTotalRef = { "", "", "RecordsTotal", "" };


  /**
   * The primary page's running totals, read by the second loop so that it can add to them and
   * divide them.
   */
  private final ScalarValueQuery processingTimeQuery;
  private final ScalarValueQuery recordsTotalQuery;

  private final ScalarValueQuery summaryValueTwoQuery;

  private final ScalarValueQuery summaryValueOneQuery;

  /**
   * Static trace identity for this rule, handed to the superclass constructor and to every
   * evaluateExpression call.
   */
  private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer =
    new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPSTRATEGYEXECUTIONTIME #20210624T083815.908 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapStrategyExecutionTime", "CDHMetrics_20200814T132934378", "01-01-15", "20210701T092528.717 GMT");

  /**
   * Builds every query once at load time, so each evaluate call reuses them instead of building
   * them again.
   */
  public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapstrategyexecutiontime_646444415(Loadtime loadtime) {
    super(ruleTracer, true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
  // Queries for the first and second entries of the pySummaryValue list on a report row; entry one
  // feeds RecordsTotal and entry two feeds ProcessingTime.
  summaryValueOneQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
  summaryValueTwoQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
  recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
  processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
      ParameterPage params) {

    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();

    // One trace context for the whole run, shared by every prolog, epilog and error record below.
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);
    try {

        ClipboardPage reportStepPage = myStepPage;
        // The iterator runs over the pxResults list of the named report page; if that list is
        // empty, the loop body never runs and the first loop sets nothing.
        PageIterator reportIter = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg", null).getProperty("pxResults"));
        try {
          ClipboardPage reportPage;
          int reportIndex = 0;
          actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults" ,null, reportIter.getSource() , runtimeTraceContext);
          while (reportIter.hasNext()) {
            ++reportIndex;
            // The 1-based row counter is published as a parameter because the When condition below
            // reads it back through getParamAsInteger, not from the local variable.
            pega.putParamValue("pyForEachCount", Integer.toString(reportIndex));
            reportPage = (ClipboardPage)reportIter.next();
            ClipboardPage step1Page = reportPage;
            ClipboardPage tempStepPage = myStepPage;
            // The current row becomes the step page for this iteration, and the finally block puts
            // the saved page back even when a step throws.
            myStepPage = reportPage;
            PRStackFrame stepSF = null;
            try {
              stepSF = pega.pushStackFrame("@baseclass", null, myStepPage, false, false) ;
              // The condition is true only for the first row (count 1), so only that row's values
              // are used; later rows are still iterated and framed but change nothing.
              if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {@Override public Boolean apply(ClipboardPage page) {
                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                  return true;
                }
                return false;
              }
              } , "Param.pyForEachCount==1")) {
                try {
                  actionProlog(runtime, "1.1", "When Param.pyForEachCount==1" ,step1Page, myStepPage , runtimeTraceContext);
                    actionProlog(runtime, "1.1.1", "Set Primary.RecordsTotal" , step1Page, myStepPage, runtimeTraceContext);
                    // This assigns rather than adds, so whatever RecordsTotal held before this
                    // step is replaced by the first report row's pySummaryValue(1).
                    pega.setViaPropRef (".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(step1Page, new EvaluateFunction<BigDecimal>() {@Override public BigDecimal apply(ClipboardPage page) {
                      return summaryValueOneQuery.resolveToBigDecimal(tools, page, 'R');
                    }
                    }) , "sRN", false, true ) ;
                    actionEpilog(runtime, "1.1.1", "Set Primary.RecordsTotal" , step1Page, myStepPage, runtimeTraceContext);
                    actionProlog(runtime, "1.1.2", "Set Primary.ProcessingTime" , step1Page, myStepPage, runtimeTraceContext);
                    // Also an assignment: ProcessingTime becomes the first report row's
                    // pySummaryValue(2).
                    pega.setViaPropRef (".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(step1Page, new EvaluateFunction<BigDecimal>() {@Override public BigDecimal apply(ClipboardPage page) {
                      return summaryValueTwoQuery.resolveToBigDecimal(tools, page, 'R');
                    }
                    }) , "sRN", false, true ) ;
                    actionEpilog(runtime, "1.1.2", "Set Primary.ProcessingTime" , step1Page, myStepPage, runtimeTraceContext);
                    actionProlog(runtime, "1.1.3", "Set Primary.AggregateValue" , step1Page, myStepPage, runtimeTraceContext);
                    // Processing time per record, divided by 1000000 to 3 decimal places; zero when there are no records
                    pega.setViaPropRef (".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(step1Page, new EvaluateFunction<BigDecimal>() {@Override public BigDecimal apply(ClipboardPage page) {
                      // The zero test guards the inner divide: when the count is zero or less,
                      // AggregateValue is set to zero. Example: with summary values 4 and
                      // 8,000,000, the inner divide gives 2,000,000, and the outer divide by
                      // 1,000,000 with the argument 3 gives 2.
                      return summaryValueOneQuery.resolveToBigDecimal(tools, page, 'R').compareTo(BigDecimal.ZERO) > 0 ? (BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDeca49d5b1937938dbcb5d7dee848eb64e8", "divide", null, "Math", new Object[]{pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDec6479e0195f6b35f17f2ac30d103972d9", "divide", null, "Math", new Object[]{summaryValueTwoQuery.resolveToBigDecimal(tools, page, 'R'),   summaryValueOneQuery.resolveToBigDecimal(tools, page, 'R')}) ,BigDecimal.valueOf(1000000),Integer.valueOf(3)}) : BigDecimal.ZERO;
                    }
                    }) , "sRN", false, true ) ;
                    actionEpilog(runtime, "1.1.3", "Set Primary.AggregateValue" , step1Page, myStepPage, runtimeTraceContext);
                }

                  catch (Exception e) {
                    // Each failure is recorded on the trace context before it is rethrown, so the
                    // tracer shows which step failed and the enclosing finally blocks still emit
                    // their epilogs.
                    runtimeTraceContext.setError( e);
                    throw e;
                  }
                  finally {
                    actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1" ,step1Page,  myStepPage  , runtimeTraceContext);
                  }

              }
            }

            catch (Exception e) {
              runtimeTraceContext.setError( e);
              throw e;
            }
            finally {
              // The frame pushed for this row is popped in finally, so frames stay balanced when a
              // step throws; stepSF is still null if the push itself failed.
              pega.popStackFrameAndReturnStepPage(stepSF);

              myStepPage=tempStepPage;
            }

          }

        }
        catch (Exception e) {
          runtimeTraceContext.setError( e);
          throw e;
        }
        finally {
          // The epilog for step 1 runs whether the loop completes or throws, and the step page is
          // reset so that the second loop starts from the caller's page.
          actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults" ,null, reportIter.getSource()  , runtimeTraceContext);
          myStepPage = reportStepPage;
        }

        ClipboardPage snapshotStepPage = myStepPage;
        // Unlike the first lookup, this one names the class Code-Pega-List for the report page.
        PageIterator snapshotIter = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));
        try {
          ClipboardPage snapshotPage;
          int snapshotIndex = 0;
          actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults" ,null, snapshotIter.getSource() , runtimeTraceContext);
          while (snapshotIter.hasNext()) {
            ++snapshotIndex;
            pega.putParamValue("pyForEachCount", Integer.toString(snapshotIndex));
            snapshotPage = (ClipboardPage)snapshotIter.next();
            ClipboardPage step2Page = snapshotPage;
            ClipboardPage tempStepPage = myStepPage;
            myStepPage = snapshotPage;
            PRStackFrame stepSF = null;
            try {
              stepSF = pega.pushStackFrame("@baseclass", null, myStepPage, false, false) ;
              if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {@Override public Boolean apply(ClipboardPage page) {
                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                  return true;
                }
                return false;
              }
              } , "Param.pyForEachCount==1")) {
                try {
                  actionProlog(runtime, "2.1", "When Param.pyForEachCount==1" ,step2Page, myStepPage , runtimeTraceContext);
                    actionProlog(runtime, "2.1.1", "Set Primary.RecordsTotal" , step2Page, myStepPage, runtimeTraceContext);
                    // This step accumulates where step 1.1.1 assigned: the primary page's current
                    // RecordsTotal plus this row's pySummaryValue(1). Example: 4 from the first
                    // loop plus 1 gives 5.
                    pega.setViaPropRef (".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(step2Page, new EvaluateFunction<BigDecimal>() {@Override public BigDecimal apply(ClipboardPage page) {
                      return recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueOneQuery.resolveToBigDecimal(tools, page, 'R'));
                    }
                    }) , "sRN", false, true ) ;
                    actionEpilog(runtime, "2.1.1", "Set Primary.RecordsTotal" , step2Page, myStepPage, runtimeTraceContext);
                    actionProlog(runtime, "2.1.2", "Set Primary.ProcessingTime" , step2Page, myStepPage, runtimeTraceContext);
                    pega.setViaPropRef (".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(step2Page, new EvaluateFunction<BigDecimal>() {@Override public BigDecimal apply(ClipboardPage page) {
                      // ProcessingTime accumulates the same way: the existing total plus this
                      // row's pySummaryValue(2). Example: 8,000,000 plus 2,000,000 gives
                      // 10,000,000.
                      return processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueTwoQuery.resolveToBigDecimal(tools, page, 'R'));
                    }
                    }) , "sRN", false, true ) ;
                    actionEpilog(runtime, "2.1.2", "Set Primary.ProcessingTime" , step2Page, myStepPage, runtimeTraceContext);
                    actionProlog(runtime, "2.1.3", "Set Primary.AggregateValue" , step2Page, myStepPage, runtimeTraceContext);
                    pega.setViaPropRef (".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(step2Page, new EvaluateFunction<BigDecimal>() {@Override public BigDecimal apply(ClipboardPage page) {
                      // The divide uses the primary page's totals, which steps 2.1.1 and 2.1.2
                      // have just updated, so swapping these steps would divide the older totals.
                      // Example: 10,000,000 / 5 = 2,000,000, then divided by 1,000,000 gives 2. A
                      // total of zero or less gives zero.
                      return recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').compareTo(BigDecimal.ZERO) > 0 ? (BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDeca49d5b1937938dbcb5d7dee848eb64e8", "divide", null, "Math", new Object[]{pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDec6479e0195f6b35f17f2ac30d103972d9", "divide", null, "Math", new Object[]{processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R'),   recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R')}) ,BigDecimal.valueOf(1000000),Integer.valueOf(3)}) : BigDecimal.ZERO;
                    }
                    }) , "sRN", false, true ) ;
                    actionEpilog(runtime, "2.1.3", "Set Primary.AggregateValue" , step2Page, myStepPage, runtimeTraceContext);
                }

                  catch (Exception e) {
                    runtimeTraceContext.setError( e);
                    throw e;
                  }
                  finally {
                    actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1" ,step2Page,  myStepPage  , runtimeTraceContext);
                  }

              }
            }

            catch (Exception e) {
              runtimeTraceContext.setError( e);
              throw e;
            }
            finally {
              // As in the first loop, the row's frame is popped and the previous step page
              // restored, whatever the outcome.
              pega.popStackFrameAndReturnStepPage(stepSF);

              myStepPage=tempStepPage;
            }

          }

        }
        catch (Exception e) {
          runtimeTraceContext.setError( e);
          throw e;
        }
        finally {
          actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults" ,null, snapshotIter.getSource()  , runtimeTraceContext);
          // The step page is restored to the caller's page here, so the two label steps below
          // write to that page and not to a report row.
          myStepPage = snapshotStepPage;
        }

        actionProlog(runtime, "4", "Set .TimeLineHeader" , null, null, runtimeTraceContext);
        // Fixed text literals; unlike the computed steps, these write to the step page rather than
        // to the primary page.
        pega.setViaPropRef (".TimeLineHeader", timeLineHeaderRef, myStepPage, "Latency", "sTN", false, true ) ;
        actionEpilog(runtime, "4", "Set .TimeLineHeader" , null, null, runtimeTraceContext);
        actionProlog(runtime, "5", "Set .TimeLineYaxisLabel" , null, null, runtimeTraceContext);
        pega.setViaPropRef (".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Latency in ms", "sTN", false, true ) ;
        actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel" , null, null, runtimeTraceContext);


    // The transform works only through clipboard side effects and returns nothing.
    return null;
    }

    catch (Exception e) {
      // The outermost handler also closes the action trace before rethrowing; on the normal path
      // only the per-step epilogs are emitted.
      runtimeTraceContext.setError( e);
      traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }
  }

}
