/*
 * Builds a paid-media aggregate on the primary page from two report lists. The list on
 * CDHAggregateReportPg supplies the starting RecordsTotal and ProcessingTime. The list on
 * CDHAggregateSnapshotReportPg then adds to them, and AggregateValue is recomputed from
 * RecordsTotal after each list. Only the first result row of each list changes anything, because
 * every write sits behind the pyForEachCount==1 check. The two lists must run in this order, since
 * the second adds onto the primary-page values that the first one wrote. Last, the step page gets
 * its chart header and y-axis label.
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

public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mappaidmediarecords_176292510 extends AbstractDataTransform
{
  /**
   * Property reference arrays that setViaPropRef takes together with the matching dotted property
   * name; one array per property this transform writes.
   */
  private final static String[] timeLineHeaderRef = new String[] {"","","TimeLineHeader",""};
  private final static String[] timeLineYaxisLabelRef = new String[] {"","","TimeLineYaxisLabel",""};
  private final static String[] aggregateValueRef = new String[] {"","","AggregateValue",""};
  private final static String[] processingTimeRef = new String[] {"","","ProcessingTime",""};
  private final static String[] recordsTotalRef = new String[] {"","","RecordsTotal",""};
  /**
   * Each query is built once in the constructor and bound to a page only when it is resolved, so
   * every row and the primary page reuse the same instances.
   */
  private final ScalarValueQuery processingTimeQuery;
  private final ScalarValueQuery recordsTotalQuery;
  private final ScalarValueQuery pySummaryValue2Query;
  private final ScalarValueQuery pySummaryValue1Query;

  /**
   * Rule identity handed to the superclass and to evaluateExpression so that tracer events are
   * tagged with this transform.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPPAIDMEDIARECORDS #20210624T083815.249 GMT","PegaAES-Data-CDHSnapshot-Aggregate MapPaidMediaRecords","CDHMetrics_20200814T132934378","01-01-15","20210624T083815.249 GMT");

  public ra_model_pegaaes_data_cdhsnapshot_aggregate_mappaidmediarecords_176292510(Loadtime loadtime)
  {
    super(ruleTracer,true);
    
    // Four queries are built here: list entries 1 and 2 of pySummaryValue, read from a result row,
    // and the scalars RecordsTotal and ProcessingTime, read back from the primary page.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.pySummaryValue1Query = queryBuilderFactory.create().scalarList("pySummaryValue",Integer.valueOf(1)).buildScalarValueQuery();
    this.pySummaryValue2Query = queryBuilderFactory.create().scalarList("pySummaryValue",Integer.valueOf(2)).buildScalarValueQuery();
    this.recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
    this.processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
  }

  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    // A single trace context spans the whole run; every catch block below records its error here
    // before rethrowing.
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime,tracerInfo);




    try
    {
      // Actions

      ClipboardPage aggregateReport_3_sourcePage = myStepPage;
      // The report list page is looked up by name and class, and its pxResults rows feed the
      // iterator.
      PageIterator aggregateReport_3_pageList = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg","Code-Pega-List").getProperty("pxResults"));
      try
      {
        int aggregateReport_3_forEachcount = 0;
        {
        actionProlog(runtime,"1","For Each Page In CDHAggregateReportPg.pxResults",null,aggregateReport_3_pageList.getSource(),runtimeTraceContext);
        while (aggregateReport_3_pageList.hasNext())
        {
          ++aggregateReport_3_forEachcount;
          // The counter is stored as a string parameter so that the When condition can read it
          // back as an integer.
          pega.putParamValue("pyForEachCount",Integer.toString(aggregateReport_3_forEachcount));
          ClipboardPage sourcePage_2 = aggregateReport_3_pageList.next();
          {
          ClipboardPage sourcePage_3 = sourcePage_2;
          {
          // The step page is switched to the current row for the duration of its stack frame and
          // restored in the finally block, so later steps still see the original page.
          ClipboardPage savedTopOfStep1 = myStepPage;
          myStepPage = sourcePage_2;
          PRStackFrame aggregateReport_3_frame = null;
          try
          {
          aggregateReport_3_frame = pega.pushStackFrame("@baseclass",null,myStepPage,false,false);
          // Only the first row passes; later rows only push and pop a frame. An empty list skips
          // every Set in step 1.
          if (evaluateExpression(runtime,ruleTracer,myStepPage,new EvaluateFunction<Boolean>()
          {
            public Boolean apply(ClipboardPage myStepPage)
            {
              if (tools.getParamAsInteger('T',"pyForEachCount") == 1) {
                return Boolean.TRUE;
              }
        return Boolean.FALSE;
            }
          },"Param.pyForEachCount==1"))
          {
          try
          {
          actionProlog(runtime,"1.1","When Param.pyForEachCount==1",sourcePage_3,myStepPage,runtimeTraceContext);




            {
            actionProlog(runtime,"1.1.1","Set Primary.RecordsTotal",sourcePage_3,myStepPage,runtimeTraceContext);

            // The value is read from the report row (sourcePage_3 is the page the function
            // receives) but written to the primary page, which seeds the running total.
            pega.setViaPropRef(".RecordsTotal",recordsTotalRef,tools.getPrimaryPage(),pega.evaluateWithPage(sourcePage_3,new EvaluateFunction<BigDecimal>()
            {
              public BigDecimal apply(ClipboardPage myStepPage)
              {
                return pySummaryValue1Query.resolveToBigDecimal(tools,myStepPage,'R');
              }
            }),"sRN",false,true);
            }
          actionEpilog(runtime,"1.1.1","Set Primary.RecordsTotal",sourcePage_3,myStepPage,runtimeTraceContext);




            {
            actionProlog(runtime,"1.1.2","Set Primary.ProcessingTime",sourcePage_3,myStepPage,runtimeTraceContext);

            // Same pattern as RecordsTotal, but this takes list entry 2 of pySummaryValue from the
            // row.
            pega.setViaPropRef(".ProcessingTime",processingTimeRef,tools.getPrimaryPage(),pega.evaluateWithPage(sourcePage_3,new EvaluateFunction<BigDecimal>()
            {
              public BigDecimal apply(ClipboardPage myStepPage)
              {
                return pySummaryValue2Query.resolveToBigDecimal(tools,myStepPage,'R');
              }
            }),"sRN",false,true);
            }
          actionEpilog(runtime,"1.1.2","Set Primary.ProcessingTime",sourcePage_3,myStepPage,runtimeTraceContext);




            {
            actionProlog(runtime,"1.1.3","Set Primary.AggregateValue",sourcePage_3,myStepPage,runtimeTraceContext);

            pega.setViaPropRef(".AggregateValue",aggregateValueRef,tools.getPrimaryPage(),pega.evaluateWithPage(sourcePage_3,new EvaluateFunction<BigDecimal>()
            {
              public BigDecimal apply(ClipboardPage myStepPage)
              {
                // This reads RecordsTotal back from the primary page, so it must run after 1.1.1
                // and sees the value written there. Example: a first row with
                // pySummaryValue(1)=120 gives RecordsTotal 120 and AggregateValue round(120)=120.
                return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{recordsTotalQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R')});
              }
            }),"sRN",false,true);
            }
          actionEpilog(runtime,"1.1.3","Set Primary.AggregateValue",sourcePage_3,myStepPage,runtimeTraceContext);

          }
          catch(Exception e)
          {
            // The error is recorded on the trace context and rethrown, so the finally below still
            // closes the When action in the trace.
            runtimeTraceContext.setError(e);
            throw e;
          }
          finally
          {
            actionEpilog(runtime,"1.1","When Param.pyForEachCount==1",sourcePage_3,myStepPage,runtimeTraceContext);

          }
          }
          }
          catch(Exception e)
          {
            runtimeTraceContext.setError(e);
            throw e;
          }
          finally
          {
            // The frame is popped and the step page is restored even when a Set fails, which keeps
            // the frame stack balanced for the outer catch.
            pega.popStackFrameAndReturnStepPage(aggregateReport_3_frame);
            myStepPage = savedTopOfStep1;
          }
          }
          }
        }
        }
        }
        catch(Exception e)
        {
          runtimeTraceContext.setError(e);
          throw e;
        }
        finally
        {
          actionEpilog(runtime,"1","For Each Page In CDHAggregateReportPg.pxResults",null,aggregateReport_3_pageList.getSource(),runtimeTraceContext);

          // The saved page is restored here so step 2 starts from the same step page as step 1.
          myStepPage = aggregateReport_3_sourcePage;
        }

      ClipboardPage aggregateSnapshotReport_4_sourcePage = myStepPage;
      // The snapshot list is processed the same way as the report list. Its values are added to
      // what step 1 left on the primary page rather than replacing it.
      PageIterator aggregateSnapshotReport_4_pageList = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg","Code-Pega-List").getProperty("pxResults"));
      try
      {
        int aggregateSnapshotReport_4_forEachcount = 0;
        {
        actionProlog(runtime,"2","For Each Page In CDHAggregateSnapshotReportPg.pxResults",null,aggregateSnapshotReport_4_pageList.getSource(),runtimeTraceContext);
        while (aggregateSnapshotReport_4_pageList.hasNext())
        {
          ++aggregateSnapshotReport_4_forEachcount;
          pega.putParamValue("pyForEachCount",Integer.toString(aggregateSnapshotReport_4_forEachcount));
          ClipboardPage sourcePage_5 = aggregateSnapshotReport_4_pageList.next();
          {
          ClipboardPage sourcePage_6 = sourcePage_5;
          {
          ClipboardPage savedTopOfStep2 = myStepPage;
          myStepPage = sourcePage_5;
          PRStackFrame aggregateSnapshotReport_4_frame = null;
          try
          {
          aggregateSnapshotReport_4_frame = pega.pushStackFrame("@baseclass",null,myStepPage,false,false);
          // This is again the first-row check; pyForEachCount now holds this loop's own counter,
          // which restarted at 1.
          if (evaluateExpression(runtime,ruleTracer,myStepPage,new EvaluateFunction<Boolean>()
          {
            public Boolean apply(ClipboardPage myStepPage)
            {
              if (tools.getParamAsInteger('T',"pyForEachCount") == 1) {
                return Boolean.TRUE;
              }
        return Boolean.FALSE;
            }
          },"Param.pyForEachCount==1"))
          {
          try
          {
          actionProlog(runtime,"2.1","When Param.pyForEachCount==1",sourcePage_6,myStepPage,runtimeTraceContext);




            {
            actionProlog(runtime,"2.1.1","Set Primary.RecordsTotal",sourcePage_6,myStepPage,runtimeTraceContext);

            pega.setViaPropRef(".RecordsTotal",recordsTotalRef,tools.getPrimaryPage(),pega.evaluateWithPage(sourcePage_6,new EvaluateFunction<BigDecimal>()
            {
              public BigDecimal apply(ClipboardPage myStepPage)
              {
                // The running total is accumulated: the primary page's RecordsTotal plus list
                // entry 1 of pySummaryValue from the snapshot row. Example: 120 from step 1 plus
                // 80 gives 200. If step 1 ran on an empty list, the addition starts from whatever
                // the primary page already held.
                return recordsTotalQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R').add(pySummaryValue1Query.resolveToBigDecimal(tools,myStepPage,'R'));
              }
            }),"sRN",false,true);
            }
          actionEpilog(runtime,"2.1.1","Set Primary.RecordsTotal",sourcePage_6,myStepPage,runtimeTraceContext);




            {
            actionProlog(runtime,"2.1.2","Set Primary.ProcessingTime",sourcePage_6,myStepPage,runtimeTraceContext);

            pega.setViaPropRef(".ProcessingTime",processingTimeRef,tools.getPrimaryPage(),pega.evaluateWithPage(sourcePage_6,new EvaluateFunction<BigDecimal>()
            {
              public BigDecimal apply(ClipboardPage myStepPage)
              {
                // ProcessingTime is accumulated the same way. Example: 30 from step 1 plus list
                // entry 2 = 5 gives 35.
                return processingTimeQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R').add(pySummaryValue2Query.resolveToBigDecimal(tools,myStepPage,'R'));
              }
            }),"sRN",false,true);
            }
          actionEpilog(runtime,"2.1.2","Set Primary.ProcessingTime",sourcePage_6,myStepPage,runtimeTraceContext);




            {
            actionProlog(runtime,"2.1.3","Set Primary.AggregateValue",sourcePage_6,myStepPage,runtimeTraceContext);

            pega.setViaPropRef(".AggregateValue",aggregateValueRef,tools.getPrimaryPage(),pega.evaluateWithPage(sourcePage_6,new EvaluateFunction<BigDecimal>()
            {
              public BigDecimal apply(ClipboardPage myStepPage)
              {
                // AggregateValue is recomputed from the updated total, so it reflects both lists.
                // Continuing the example, round(200)=200.
                return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{recordsTotalQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R')});
              }
            }),"sRN",false,true);
            }
          actionEpilog(runtime,"2.1.3","Set Primary.AggregateValue",sourcePage_6,myStepPage,runtimeTraceContext);

          }
          catch(Exception e)
          {
            runtimeTraceContext.setError(e);
            throw e;
          }
          finally
          {
            actionEpilog(runtime,"2.1","When Param.pyForEachCount==1",sourcePage_6,myStepPage,runtimeTraceContext);

          }
          }
          }
          catch(Exception e)
          {
            runtimeTraceContext.setError(e);
            throw e;
          }
          finally
          {
            // The step page is restored here so that steps 4 and 5 write onto the page this
            // transform was called with, not onto a snapshot row.
            pega.popStackFrameAndReturnStepPage(aggregateSnapshotReport_4_frame);
            myStepPage = savedTopOfStep2;
          }
          }
          }
        }
        }
        }
        catch(Exception e)
        {
          runtimeTraceContext.setError(e);
          throw e;
        }
        finally
        {
          actionEpilog(runtime,"2","For Each Page In CDHAggregateSnapshotReportPg.pxResults",null,aggregateSnapshotReport_4_pageList.getSource(),runtimeTraceContext);

          myStepPage = aggregateSnapshotReport_4_sourcePage;
        }




            {
            actionProlog(runtime,"4","Set .TimeLineHeader",null,null,runtimeTraceContext);

            // Literal chart labels are set on the step page rather than through
            // tools.getPrimaryPage() as the totals are.
            pega.setViaPropRef(".TimeLineHeader",timeLineHeaderRef,myStepPage,"Paid media","sTN",false,true);
            }
          actionEpilog(runtime,"4","Set .TimeLineHeader",null,null,runtimeTraceContext);




            {
            actionProlog(runtime,"5","Set .TimeLineYaxisLabel",null,null,runtimeTraceContext);

            pega.setViaPropRef(".TimeLineYaxisLabel",timeLineYaxisLabelRef,myStepPage,"Count","sTN",false,true);
            }
          actionEpilog(runtime,"5","Set .TimeLineYaxisLabel",null,null,runtimeTraceContext);

    }
    catch(Exception e)
    {
      // On any failure the error is recorded and the trace action is ended before the exception
      // propagates to the caller.
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime,runtimeTraceContext);
      throw e;
    }
    // The result is returned as null; the transform's work consists only of the property writes
    // above.
    return null;
  }
}
