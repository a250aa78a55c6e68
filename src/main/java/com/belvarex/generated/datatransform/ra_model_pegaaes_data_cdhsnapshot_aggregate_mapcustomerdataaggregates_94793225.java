/*
 * Copies summary figures from the first row of two report result lists onto the primary page, then
 * sets two chart labels on the step page. The constructor builds five scalar queries once, and
 * evaluate reuses them on every call: two read entries 1 and 2 of a result row's pySummaryValue
 * list, and three read totals already on the primary page. evaluate walks
 * CDHAggregateReportPg.pxResults first, seeding AggregateValue, RecordsTotal and ProcessingTime
 * from its first row. It then walks CDHAggregateSnapshotReportPg.pxResults and adds that list's
 * first-row values to those totals, so the two loops must run in this order. Every step is
 * bracketed by trace prolog and epilog calls, and finally blocks restore the step page and pop
 * stack frames.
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

public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomerdataaggregates_94793225 extends AbstractDataTransform
{
 /**
  * Each reference array carries the target property name in its third slot and is passed to
  * setViaPropRef together with the matching dotted name.
  */
 private static final String [] timeLineYaxisLabelRef = {"", "", "TimeLineYaxisLabel", ""};
 private static final String [] timeLineHeaderRef = {"", "", "TimeLineHeader", ""};
 private static final String [] processingTimeRef = {"", "", "ProcessingTime", ""};
 private static final String [] recordsTotalRef = {"", "", "RecordsTotal", ""};
 private static final String [] aggregateValueRef = {"", "", "AggregateValue", ""};
 /**
  * These queries are built in the constructor and shared by all evaluate calls. The three property
  * queries are resolved against the primary page; the two list queries are resolved against the
  * current result row.
  */
 private final ScalarValueQuery processingTimeQuery;
 private final ScalarValueQuery recordsTotalQuery;
 private final ScalarValueQuery aggregateValueQuery;
 private final ScalarValueQuery summaryValueAt2Query;
 private final ScalarValueQuery summaryValueAt1Query;
 /**
  * This trace descriptor goes to the superclass and to each evaluateExpression call.
  */
 private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPCUSTOMERDATAAGGREGATES #20210624T083812.889 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapCustomerDataAggregates", "CDHMetrics_20200814T132934378", "01-01-15", "20210701T092527.856 GMT");

 public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapcustomerdataaggregates_94793225(Loadtime loadtime)
 {
  super(ruleTracer, true);
  QueryBuilderFactory queryBuilderFactory = loadtime.get(
   QueryBuilderFactory.class);
  // Entry 1 of a row's pySummaryValue list feeds AggregateValue and RecordsTotal; the entry-2
  // query built next feeds ProcessingTime.
  summaryValueAt1Query = queryBuilderFactory.create().scalarList(
   "pySummaryValue", 1).buildScalarValueQuery();
  summaryValueAt2Query = queryBuilderFactory.create().scalarList(
   "pySummaryValue", 2).buildScalarValueQuery();
  aggregateValueQuery = queryBuilderFactory.create().scalarProperty(
   "AggregateValue").buildScalarValueQuery();
  recordsTotalQuery = queryBuilderFactory.create().scalarProperty(
   "RecordsTotal").buildScalarValueQuery();
  processingTimeQuery = queryBuilderFactory.create().scalarProperty(
   "ProcessingTime").buildScalarValueQuery();
 }

 /**
  * Runs both loops and then the label steps. It returns null on success; on failure the exception
  * is recorded on the trace context, the trace action is ended and the exception is rethrown.
  */
 protected Object evaluate(
  final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final ParameterPage params)
 {
  final PegaAPI pega = runtime.getPega();
  final PublicAPI tools = runtime.getTools();
  RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime,
   tracerInfo);
  try
  {
   // Each iteration repoints myStepPage at the current row, so the page is saved here and put back
   // by the loop's finally block.
   ClipboardPage outerStepPage = myStepPage;
   ClipboardPage aggregateReportSourcePage;
   PageIterator aggregateReportIter = runtime.createIterator(pega
    .findPageWithException("CDHAggregateReportPg", null)
    .getProperty("pxResults"));
   try
   {
    // The counter starts at 0 and is incremented before use, so the first row is numbered 1.
    int aggregateReportLoopOffset = 0;
    actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults"
     , null, aggregateReportIter.getSource(), runtimeTraceContext);
    while (aggregateReportIter.hasNext())
    {
     aggregateReportLoopOffset++;
     // The counter is published as the pyForEachCount parameter so the When condition can read it.
     // Only the first row (count 1) passes; later rows are still iterated but change nothing.
     pega.putParamValue("pyForEachCount", Integer.toString(
      aggregateReportLoopOffset));
     ClipboardPage aggregateReportExp = aggregateReportIter.next();
     aggregateReportSourcePage = aggregateReportExp;
     // The saved page is restored in the finally block even when the row's steps throw, so the
     // next row starts from the outer page.
     ClipboardPage aggregateReportSavedStepPage = myStepPage;
     myStepPage = aggregateReportExp;
     PRStackFrame aggregateReportStackFrame = null;
     try
     {
      // The frame is pushed with the row as step page and popped in the finally block. If the push
      // itself throws, the frame is still null and that null is what gets popped.
      aggregateReportStackFrame = pega.pushStackFrame("@baseclass", null,
       myStepPage, false, false);
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
      {
       public Boolean apply(ClipboardPage myStepPage)
       {
        if (tools.getParamAsInteger('T',
         "pyForEachCount") == 1)
        {
         return true;
        }
        else
        {
         return false;
        }
       }
      }, "Param.pyForEachCount==1"))
      {
       try
       {
        actionProlog(runtime, "1.1", "When Param.pyForEachCount==1",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
        actionProlog(runtime, "1.1.1", "Set Primary.AggregateValue",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
        // evaluateWithPage hands the source row to the function, but the result is written to the
        // primary page. The value is the round method applied to entry 1; for example, entry 1 =
        // 100 gives round(100).
        pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega
         .evaluateWithPage(aggregateReportSourcePage, new EvaluateFunction<BigDecimal>()
        {
         public BigDecimal apply(ClipboardPage myStepPage)
         {
          return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round", null, null, new Object [] {summaryValueAt1Query
           .resolveToBigDecimal(tools, myStepPage, 'R')});
         }
        }), "sRN", false, true);
        actionEpilog(runtime, "1.1.1", "Set Primary.AggregateValue",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
        actionProlog(runtime, "1.1.2", "Set Primary.RecordsTotal",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
        // RecordsTotal is seeded from the same entry-1 value as AggregateValue, so after this step
        // both hold the same rounded number.
        pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega
         .evaluateWithPage(aggregateReportSourcePage, new EvaluateFunction<BigDecimal>()
        {
         public BigDecimal apply(ClipboardPage myStepPage)
         {
          return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round", null, null, new Object [] {summaryValueAt1Query
           .resolveToBigDecimal(tools, myStepPage, 'R')});
         }
        }), "sRN", false, true);
        actionEpilog(runtime, "1.1.2", "Set Primary.RecordsTotal",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
        actionProlog(runtime, "1.1.3", "Set Primary.ProcessingTime",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
        // ProcessingTime takes entry 2 as is, without the round call used for the two values
        // above.
        pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega
         .evaluateWithPage(aggregateReportSourcePage, new EvaluateFunction<BigDecimal>()
        {
         public BigDecimal apply(ClipboardPage myStepPage)
         {
          return summaryValueAt2Query.resolveToBigDecimal(tools, myStepPage, 'R');
         }
        }), "sRN", false, true);
        actionEpilog(runtime, "1.1.3", "Set Primary.ProcessingTime",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
       }
       catch (Exception e)
       {
        // The error is recorded on the trace context before rethrowing, so the trace shows the
        // failing step; the outer handlers record the same exception again.
        runtimeTraceContext.setError(e);
        throw e;
       }
       finally
       {
        // This epilog sits in the finally block so trace step 1.1 is closed even if one of its Set
        // steps fails.
        actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1",
         aggregateReportSourcePage, myStepPage, runtimeTraceContext);
       }
      }
     }
     catch (Exception e)
     {
      runtimeTraceContext.setError(e);
      throw e;
     }
     finally
     {
      // Popping here, together with the step-page restore below, keeps the frame stack balanced
      // whether or not the row's steps succeeded.
      pega.popStackFrameAndReturnStepPage(aggregateReportStackFrame);
      myStepPage = aggregateReportSavedStepPage;
     }
    }
   }
   catch (Exception e)
   {
    runtimeTraceContext.setError(e);
    throw e;
   }
   finally
   {
    // The myStepPage reset below matters because the second loop saves whatever page myStepPage
    // holds at this point.
    actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults"
     , null, aggregateReportIter.getSource(), runtimeTraceContext);
    myStepPage = outerStepPage;
   }
   ClipboardPage aggregateSnapshotSourcePage;
   ClipboardPage snapshotOuterStepPage = myStepPage;
   // The second list is looked up with class Code-Pega-List, while the first lookup passes null
   // for the class.
   PageIterator aggregateSnapshotIter = runtime.createIterator(pega
    .findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List")
    .getProperty("pxResults"));
   try
   {
    // The counter restarts at 0, so pyForEachCount is 1 again for this list's first row.
    int aggregateSnapshotLoopOffset = 0;
    actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults"
     , null, aggregateSnapshotIter.getSource(), runtimeTraceContext);
    while (aggregateSnapshotIter.hasNext())
    {
     aggregateSnapshotLoopOffset++;
     pega.putParamValue("pyForEachCount", Integer.toString(
      aggregateSnapshotLoopOffset));
     ClipboardPage aggregateSnapshotExp = aggregateSnapshotIter.next();
     aggregateSnapshotSourcePage = aggregateSnapshotExp;
     ClipboardPage aggregateSnapshotSavedStepPage = myStepPage;
     myStepPage = aggregateSnapshotExp;
     PRStackFrame aggregateSnapshotStackFrame = null;
     try
     {
      aggregateSnapshotStackFrame = pega.pushStackFrame("@baseclass", null,
       myStepPage, false, false);
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
      {
       public Boolean apply(ClipboardPage myStepPage)
       {
        if (tools.getParamAsInteger('T',
         "pyForEachCount") == 1)
        {
         return true;
        }
        else
        {
         return false;
        }
       }
      }, "Param.pyForEachCount==1"))
      {
       try
       {
        actionProlog(runtime, "2.1", "When Param.pyForEachCount==1",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
        actionProlog(runtime, "2.1.1", "Set Primary.AggregateValue",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
        pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega
         .evaluateWithPage(aggregateSnapshotSourcePage, new EvaluateFunction<BigDecimal>()
        {
         public BigDecimal apply(ClipboardPage myStepPage)
         {
          // Adds entry 1 of the snapshot row to the AggregateValue that step 1 left on the primary
          // page, then rounds the sum. Example: stored 100 plus a row value of 25 gives
          // round(125). If the first list was empty, the stored value is whatever the primary page
          // already held.
          return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round", null, null, new Object [] {aggregateValueQuery
           .resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueAt1Query
           .resolveToBigDecimal(tools, myStepPage, 'R'))});
         }
        }), "sRN", false, true);
        actionEpilog(runtime, "2.1.1", "Set Primary.AggregateValue",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
        actionProlog(runtime, "2.1.2", "Set Primary.RecordsTotal",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
        pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega
         .evaluateWithPage(aggregateSnapshotSourcePage, new EvaluateFunction<BigDecimal>()
        {
         public BigDecimal apply(ClipboardPage myStepPage)
         {
          // Uses the same read-add-round pattern for RecordsTotal. Because step 1 seeded
          // RecordsTotal from the same entry as AggregateValue, adding the same entry 1 here keeps
          // the two totals equal.
          return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round", null, null, new Object [] {recordsTotalQuery
           .resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueAt1Query
           .resolveToBigDecimal(tools, myStepPage, 'R'))});
         }
        }), "sRN", false, true);
        actionEpilog(runtime, "2.1.2", "Set Primary.RecordsTotal",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
        actionProlog(runtime, "2.1.3", "Set Primary.ProcessingTime",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
        pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega
         .evaluateWithPage(aggregateSnapshotSourcePage, new EvaluateFunction<BigDecimal>()
        {
         public BigDecimal apply(ClipboardPage myStepPage)
         {
          // ProcessingTime is summed without rounding; for example, stored 40 plus entry 2 of 2.5
          // gives 42.5.
          return processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R')
           .add(summaryValueAt2Query.resolveToBigDecimal(tools, myStepPage, 'R'));
         }
        }), "sRN", false, true);
        actionEpilog(runtime, "2.1.3", "Set Primary.ProcessingTime",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
       }
       catch (Exception e)
       {
        // Records the failure for step 2.1 before the rethrow unwinds through the row's finally
        // block.
        runtimeTraceContext.setError(e);
        throw e;
       }
       finally
       {
        // Closes trace step 2.1 on both success and failure.
        actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1",
         aggregateSnapshotSourcePage, myStepPage, runtimeTraceContext);
       }
      }
     }
     catch (Exception e)
     {
      // Reached when the frame push, the When evaluation or one of the Set steps fails for the
      // current row.
      runtimeTraceContext.setError(e);
      throw e;
     }
     finally
     {
      // Pops the frame and restores the saved step page before the next row or before the
      // exception leaves the loop.
      pega.popStackFrameAndReturnStepPage(aggregateSnapshotStackFrame);
      myStepPage = aggregateSnapshotSavedStepPage;
     }
    }
   }
   catch (Exception e)
   {
    // Records a failure from the iterator or from any row of the second list before rethrowing.
    runtimeTraceContext.setError(e);
    throw e;
   }
   finally
   {
    actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults"
     , null, aggregateSnapshotIter.getSource(), runtimeTraceContext);
    // Restores the page evaluate was called with, so the label steps after the loops write there
    // rather than to a result row.
    myStepPage = snapshotOuterStepPage;
   }
   // Both labels are fixed text written to the step page, not to the primary page that holds the
   // totals; they run only if both loops finished without throwing.
   actionProlog(runtime, "4", "Set .TimeLineHeader", null, null,
    runtimeTraceContext);
   pega.setViaPropRef(".TimeLineHeader", timeLineHeaderRef, myStepPage, "Processed records"
    , "sTN", false, true);
   actionEpilog(runtime, "4", "Set .TimeLineHeader", null, null,
    runtimeTraceContext);
   actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null, null,
    runtimeTraceContext);
   pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Records"
    , "sTN", false, true);
   actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null, null,
    runtimeTraceContext);
  }
  catch (Exception e)
  {
   // Only this outermost handler calls traceActionEnd, so the trace action is ended once per
   // failed evaluate, even though inner handlers have already called setError on the same
   // exception.
   runtimeTraceContext.setError(e);
   traceActionEnd(runtime, runtimeTraceContext);
   throw e;
  }
  // Callers always get null; the results live on the primary page and the step page.
  return null;
 }

}
