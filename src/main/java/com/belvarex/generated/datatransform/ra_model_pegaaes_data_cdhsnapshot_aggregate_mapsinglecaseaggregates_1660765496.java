/*
 * Fills the primary page's AggregateValue, RecordsTotal and ProcessingTime from the first result
 * row of CDHAggregateReportPg, adds the first result row of CDHAggregateSnapshotReportPg on top,
 * and then sets the step page's timeline header and y-axis label to "Decisions". The constructor
 * builds five scalar queries once, and evaluate reuses them. Evaluate runs the two loops in a
 * fixed order, so the snapshot loop's additions read the totals that the report loop just wrote to
 * the primary page. Both loops visit every row but act only when the pyForEachCount parameter,
 * which each loop rewrites starting from 1, equals 1. Each row becomes the step page inside a
 * pushed stack frame that is popped and undone in finally. Every step is bracketed by traced
 * prolog and epilog calls, and any exception is recorded and rethrown.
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
 * The superclass supplies the tracing helpers used below, such as actionProlog, actionEpilog,
 * evaluateExpression and traceActionEnd.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapsinglecaseaggregates_1660765496 extends AbstractDataTransform
{

  /**
   * Property reference arrays passed to setViaPropRef together with the matching dotted path; only
   * the third slot names the property.
   */
  private static final String[] timeLineYaxisLabelRef = new String[] {"","","TimeLineYaxisLabel",""};
  private static final String[] timeLineHeaderRef = new String[] {"","","TimeLineHeader",""};
  private static final String[] processingTimeRef = new String[] {"","","ProcessingTime",""};
  private static final String[] recordsTotalRef = new String[] {"","","RecordsTotal",""};
  private static final String[] aggregateValueRef = new String[] {"","","AggregateValue",""};

  /**
   * Built once in the constructor and reused on every evaluate call; the pySummaryValue list
   * queries are resolved against result rows, and the property queries against the primary page.
   */
  private final ScalarValueQuery processingTimeSummaryQuery;
  private final ScalarValueQuery recordsTotalSummaryQuery;
  private final ScalarValueQuery aggregateValueSummaryQuery;
  private final ScalarValueQuery processingTimeQuery;
  private final ScalarValueQuery summaryValueQuery;

  /**
   * Rule identity passed to the superclass constructor and to each evaluateExpression call.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo( "RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPSINGLECASEAGGREGATES #20210624T083815.409 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapSingleCaseAggregates", "CDHMetrics_20200814T132934378", "01-01-15", "20210701T092528.476 GMT" );

  public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapsinglecaseaggregates_1660765496(Loadtime loadtime)
  {
    super(ruleTracer, true);
    // The factory comes from the load-time context, so the queries below are built once per
    // instance and not on each evaluation.
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    // Reads entry 1 of the pySummaryValue list; both loops use it for AggregateValue and for
    // RecordsTotal.
    summaryValueQuery = queryBuilderFactory.create()
      .scalarList("pySummaryValue",1)
      .buildScalarValueQuery();

    // Reads entry 2 of the pySummaryValue list from a result row; it feeds ProcessingTime in both
    // loops.
    processingTimeSummaryQuery = queryBuilderFactory.create()
      .scalarList("pySummaryValue",2)
      .buildScalarValueQuery();

    // These three property queries read the running totals back from the primary page during the
    // snapshot loop.
    aggregateValueSummaryQuery = queryBuilderFactory.create()
      .scalarProperty("AggregateValue")
      .buildScalarValueQuery();

    recordsTotalSummaryQuery = queryBuilderFactory.create()
      .scalarProperty("RecordsTotal")
      .buildScalarValueQuery();

    processingTimeQuery = queryBuilderFactory.create()
      .scalarProperty("ProcessingTime")
      .buildScalarValueQuery();
  }

  /**
   * Runs step 1 (report loop), step 2 (snapshot loop), then steps 4 and 5 (labels) on the given
   * step page, and returns null; the loop counter is stored with pega.putParamValue and read back
   * with tools.getParamAsInteger.
   */
  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final ParameterPage params)
  {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();

    // One trace context spans the whole evaluation; every catch below records its exception here
    // before rethrowing.
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

    try
    {
      /*~~~~
      Create page iterator on page CDHAggregateReportPg.pxResults
      ~~~~*/
      //>>  For Each Page In CDHAggregateReportPg.pxResults
      ClipboardPage savedStepPage = myStepPage;
      // Looks up CDHAggregateReportPg with no class given and iterates its pxResults page list.
      PageIterator reportIterator = runtime.createIterator(pega.findPageWithException( "CDHAggregateReportPg" , null ).getProperty( "pxResults" ));
      try
      {
        // 1-based row counter, written as a string into pyForEachCount before each row so the When
        // condition can test it.
        int reportLoopOffset = 0;
        // Step 1 opens here and is closed in the finally below, even when a row fails.
        actionProlog(runtime,"1","For Each Page In CDHAggregateReportPg.pxResults",null,reportIterator.getSource(),runtimeTraceContext);
        while(reportIterator.hasNext())
        {
          reportLoopOffset = reportLoopOffset + 1;
          pega.putParamValue("pyForEachCount", Integer.toString(reportLoopOffset));

          /*~~~~
          Set step page to current Page in CDHAggregateReportPg.pxResults iterator
          ~~~~*/
          ClipboardPage reportPage = reportIterator.next();
          // Final copy so the anonymous evaluate functions below can capture the current row.
          final ClipboardPage reportSourcePage = reportPage;
          // The step page from before this row, restored in the finally after the row is
          // processed.
          ClipboardPage savedReportStepPage = myStepPage;
          myStepPage = reportPage;
          PRStackFrame reportStackFrame = null;
          try
          {
            // Pushes a frame with the current row as step page; the finally pops it.
            reportStackFrame = pega.pushStackFrame("@baseclass",null,myStepPage,false,false);

            /*~~~~
            Param.pyForEachCount==1
            ~~~~*/
            //>>  When Param.pyForEachCount==1
            if(super.evaluateExpression(runtime, ruleTracer,myStepPage, new EvaluateFunction<Boolean>(){
              // Only the first row passes: for rows 2, 3 and so on the counter is above 1 and the
              // set steps are skipped, but the row is still iterated and its frame pushed and
              // popped.
              public Boolean apply(ClipboardPage myStepPage)
              {
                /*~~~~
                Param.pyForEachCount==1
                ~~~~*/
                if(tools.getParamAsInteger('T',"pyForEachCount")==((int)1))
                {
                  return true;
                }
                return false;
              }
            },"Param.pyForEachCount==1"))
            {
              try
              {

                /*~~~~
                Round(pySummaryValue(1))
                ~~~~*/
                //>>  Set Primary.AggregateValue
                actionProlog(runtime,"1.1","When Param.pyForEachCount==1",reportSourcePage,myStepPage,runtimeTraceContext);
                actionProlog(runtime,"1.1.1","Set Primary.AggregateValue",reportSourcePage,myStepPage,runtimeTraceContext);
                // Evaluated with the row as step page, so summaryValueQuery reads that row's
                // pySummaryValue(1); the value goes through the platform round function and
                // overwrites the primary AggregateValue.
                pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(reportSourcePage, new EvaluateFunction<BigDecimal>() {
                  public BigDecimal apply(ClipboardPage myStepPage) {
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{summaryValueQuery.resolveToBigDecimal(tools, myStepPage ,'R')});
                  }
                }  ), "sRN", false, true );
                actionEpilog(runtime,"1.1.1","Set Primary.AggregateValue",reportSourcePage,myStepPage,runtimeTraceContext);

                /*~~~~
                Round(pySummaryValue(1))
                ~~~~*/
                //>>  Set Primary.RecordsTotal
                actionProlog(runtime,"1.1.2","Set Primary.RecordsTotal",reportSourcePage,myStepPage,runtimeTraceContext);
                // Takes the same rounded pySummaryValue(1) as AggregateValue, so after step 1 both
                // properties hold equal values.
                pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(reportSourcePage, new EvaluateFunction<BigDecimal>() {
                  public BigDecimal apply(ClipboardPage myStepPage) {
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{summaryValueQuery.resolveToBigDecimal(tools, myStepPage ,'R')});
                  }
                }  ), "sRN", false, true );
                actionEpilog(runtime,"1.1.2","Set Primary.RecordsTotal",reportSourcePage,myStepPage,runtimeTraceContext);

                /*~~~~
                pySummaryValue(2)
                ~~~~*/
                //>>  Set Primary.ProcessingTime
                actionProlog(runtime,"1.1.3","Set Primary.ProcessingTime",reportSourcePage,myStepPage,runtimeTraceContext);
                // ProcessingTime takes the row's pySummaryValue(2) without rounding.
                pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(reportSourcePage, new EvaluateFunction<BigDecimal>() {
                  public BigDecimal apply(ClipboardPage myStepPage) {
                    return processingTimeSummaryQuery.resolveToBigDecimal(tools, myStepPage ,'R');
                  }
                }  ), "sRN", false, true );
                actionEpilog(runtime,"1.1.3","Set Primary.ProcessingTime",reportSourcePage,myStepPage,runtimeTraceContext);

                //<<  Set Primary.ProcessingTime
              }
              //<<  When Param.pyForEachCount==1
              catch(Exception reportConditionException)
              {
                // Records the failure and rethrows; the finally still closes step 1.1.
                runtimeTraceContext.setError(reportConditionException);
                throw reportConditionException;
              }
              finally
              {
                actionEpilog(runtime,"1.1","When Param.pyForEachCount==1",reportSourcePage,myStepPage,runtimeTraceContext);
              }
            }
          }
          catch(Exception reportFrameException)
          {
            runtimeTraceContext.setError(reportFrameException);
            throw reportFrameException;
          }
          finally
          {
            // Runs for every row, matched or not, so each pushed frame is popped before the next
            // row is taken.
            pega.popStackFrameAndReturnStepPage(reportStackFrame);

            // Restores the step page that was current before this row.
            myStepPage = savedReportStepPage;
          }

        }

      }
      catch (Exception reportLoopException)
      {
        // The outer catches call setError again on the same exception as it propagates up.
        runtimeTraceContext.setError(reportLoopException);
        throw reportLoopException;
      }
      finally
      {
        //<<  For Each Page In CDHAggregateReportPg.pxResults
        actionEpilog(runtime,"1","For Each Page In CDHAggregateReportPg.pxResults",null,reportIterator.getSource(),runtimeTraceContext);

        // Restores the caller's step page so the snapshot loop and steps 4 and 5 start from it.
        myStepPage = savedStepPage;
      }

      /*~~~~
      Create page iterator on page CDHAggregateSnapshotReportPg.pxResults
      ~~~~*/
      //>>  For Each Page In CDHAggregateSnapshotReportPg.pxResults
      ClipboardPage savedSnapshotStepPage = myStepPage;
      // The second list is looked up with class Code-Pega-List. This loop must come after the
      // first because it adds to the primary totals that loop wrote.
      PageIterator snapshotIterator = runtime.createIterator(pega.findPageWithException( "CDHAggregateSnapshotReportPg" , "Code-Pega-List" ).getProperty( "pxResults" ));
      try
      {
        // The counter restarts at 0, so pyForEachCount becomes 1 again for the first snapshot row.
        int snapshotLoopOffset = 0;
        actionProlog(runtime,"2","For Each Page In CDHAggregateSnapshotReportPg.pxResults",null,snapshotIterator.getSource(),runtimeTraceContext);
        while(snapshotIterator.hasNext())
        {
          snapshotLoopOffset = snapshotLoopOffset + 1;
          pega.putParamValue("pyForEachCount", Integer.toString(snapshotLoopOffset));

          /*~~~~
          Set step page to current Page in CDHAggregateSnapshotReportPg.pxResults iterator
          ~~~~*/
          ClipboardPage snapshotPage = snapshotIterator.next();
          final ClipboardPage snapshotSourcePage = snapshotPage;
          ClipboardPage savedSnapshotPageStepPage = myStepPage;
          myStepPage = snapshotPage;
          PRStackFrame snapshotStackFrame = null;
          try
          {
            snapshotStackFrame = pega.pushStackFrame("@baseclass",null,myStepPage,false,false);

            /*~~~~
            Param.pyForEachCount==1
            ~~~~*/
            //>>  When Param.pyForEachCount==1
            if(super.evaluateExpression(runtime, ruleTracer,myStepPage, new EvaluateFunction<Boolean>(){
              // Same first-row test as step 1.1; only the first snapshot row adds to the totals.
              public Boolean apply(ClipboardPage myStepPage)
              {
                /*~~~~
                Param.pyForEachCount==1
                ~~~~*/
                if(tools.getParamAsInteger('T',"pyForEachCount")==((int)1))
                {
                  return true;
                }
                return false;
              }
            },"Param.pyForEachCount==1"))
            {
              try
              {

                /*~~~~
                Round(Primary.AggregateValue+pySummaryValue(1))
                ~~~~*/
                //>>  Set Primary.AggregateValue
                actionProlog(runtime,"2.1","When Param.pyForEachCount==1",snapshotSourcePage,myStepPage,runtimeTraceContext);
                actionProlog(runtime,"2.1.1","Set Primary.AggregateValue",snapshotSourcePage,myStepPage,runtimeTraceContext);
                // The sum is formed before rounding: with a primary AggregateValue of 10 and a row
                // pySummaryValue(1) of 5.4, round receives 15.4. If step 1 never ran because the
                // report list was empty, the addition starts from whatever AggregateValue the
                // primary page already held.
                pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(snapshotSourcePage, new EvaluateFunction<BigDecimal>() {
                  public BigDecimal apply(ClipboardPage myStepPage) {
                    // The running total is resolved on tools.getPrimaryPage(); the added value is
                    // resolved on the inner myStepPage, which is the snapshot row.
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{aggregateValueSummaryQuery.resolveToBigDecimal(tools, tools.getPrimaryPage() ,'R').add(summaryValueQuery.resolveToBigDecimal(tools, myStepPage ,'R'))});
                  }
                }  ), "sRN", false, true );
                actionEpilog(runtime,"2.1.1","Set Primary.AggregateValue",snapshotSourcePage,myStepPage,runtimeTraceContext);

                /*~~~~
                Round(Primary.RecordsTotal+pySummaryValue(1))
                ~~~~*/
                //>>  Set Primary.RecordsTotal
                actionProlog(runtime,"2.1.2","Set Primary.RecordsTotal",snapshotSourcePage,myStepPage,runtimeTraceContext);
                // Adds the same row pySummaryValue(1) to RecordsTotal, so AggregateValue and
                // RecordsTotal both grow by the same amount before rounding.
                pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(snapshotSourcePage, new EvaluateFunction<BigDecimal>() {
                  public BigDecimal apply(ClipboardPage myStepPage) {
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{recordsTotalSummaryQuery.resolveToBigDecimal(tools, tools.getPrimaryPage() ,'R').add(summaryValueQuery.resolveToBigDecimal(tools, myStepPage ,'R'))});
                  }
                }  ), "sRN", false, true );
                actionEpilog(runtime,"2.1.2","Set Primary.RecordsTotal",snapshotSourcePage,myStepPage,runtimeTraceContext);

                /*~~~~
                Primary.ProcessingTime+pySummaryValue(2)
                ~~~~*/
                //>>  Set Primary.ProcessingTime
                actionProlog(runtime,"2.1.3","Set Primary.ProcessingTime",snapshotSourcePage,myStepPage,runtimeTraceContext);
                // No rounding here: a primary ProcessingTime of 3.25 plus a row pySummaryValue(2)
                // of 1.5 stores 4.75.
                pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(snapshotSourcePage, new EvaluateFunction<BigDecimal>() {
                  public BigDecimal apply(ClipboardPage myStepPage) {
                    return processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage() ,'R').add(processingTimeSummaryQuery.resolveToBigDecimal(tools, myStepPage ,'R'));
                  }
                }  ), "sRN", false, true );
                actionEpilog(runtime,"2.1.3","Set Primary.ProcessingTime",snapshotSourcePage,myStepPage,runtimeTraceContext);

                //<<  Set Primary.ProcessingTime
              }
              //<<  When Param.pyForEachCount==1
              catch(Exception snapshotConditionException)
              {
                runtimeTraceContext.setError(snapshotConditionException);
                throw snapshotConditionException;
              }
              finally
              {
                actionEpilog(runtime,"2.1","When Param.pyForEachCount==1",snapshotSourcePage,myStepPage,runtimeTraceContext);
              }
            }
          }
          catch(Exception snapshotFrameException)
          {
            runtimeTraceContext.setError(snapshotFrameException);
            throw snapshotFrameException;
          }
          finally
          {
            // Pops this row's frame whether or not the condition matched or an exception was
            // thrown.
            pega.popStackFrameAndReturnStepPage(snapshotStackFrame);

            myStepPage = savedSnapshotPageStepPage;
          }

        }

      }
      catch (Exception snapshotLoopException)
      {
        runtimeTraceContext.setError(snapshotLoopException);
        throw snapshotLoopException;
      }
      finally
      {
        //<<  For Each Page In CDHAggregateSnapshotReportPg.pxResults
        actionEpilog(runtime,"2","For Each Page In CDHAggregateSnapshotReportPg.pxResults",null,snapshotIterator.getSource(),runtimeTraceContext);

        // Steps 4 and 5 below write to this restored caller step page.
        myStepPage = savedSnapshotStepPage;
      }


      /*~~~~
      "Decisions"
      ~~~~*/
      //>>  Set .TimeLineHeader
      actionProlog(runtime,"4","Set .TimeLineHeader",null,null,runtimeTraceContext);
      // Writes a fixed text value to the caller's step page, not to the primary page.
      pega.setViaPropRef(".TimeLineHeader", timeLineHeaderRef, myStepPage, "Decisions", "sTN", false, true );
      actionEpilog(runtime,"4","Set .TimeLineHeader",null,null,runtimeTraceContext);

      /*~~~~
      "Decisions"
      ~~~~*/
      //>>  Set .TimeLineYaxisLabel
      actionProlog(runtime,"5","Set .TimeLineYaxisLabel",null,null,runtimeTraceContext);
      // The y-axis label gets the same literal as the header.
      pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Decisions", "sTN", false, true );
      actionEpilog(runtime,"5","Set .TimeLineYaxisLabel",null,null,runtimeTraceContext);
    }
    catch(Exception e)
    {
      // Final catch, for anything thrown outside the loops or rethrown from them; it records the
      // error and ends the trace before rethrowing.
      runtimeTraceContext.setError(e);
      this.traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }

    // Nothing is returned on success; the results are left on the primary page and the step page.
    return null;

  }
}
