/*
 * Builds timeline totals on the primary page from two clipboard report lists, CDHAggregateReportPg
 * and then CDHAggregateSnapshotReportPg. evaluate walks each list's pxResults, but only the first
 * row of each list is used. The first list sets RecordsTotal and ProcessingTime from that row's
 * pySummaryValue entries 1 and 2, and the second list adds its row's entries to them. After each
 * pass AggregateValue is set to the rounded RecordsTotal, so the order of the lists and of the
 * three Sets matters. Last, the incoming step page gets a fixed header and y-axis label.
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
 * A data transform whose single evaluate call runs a fixed sequence of traced steps, each
 * bracketed by actionProlog and actionEpilog.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815
  extends AbstractDataTransform
{
  /**
   * Property-reference arrays handed to setViaPropRef next to the matching property name; there is
   * one per target property, and both loops share them.
   */
  private static final String[] pRefTimeLineHeader = new String[] { "", "", "TimeLineHeader", "" }; 
  private static final String[] pRefTimeLineYaxisLabel = new String[] { "", "", "TimeLineYaxisLabel", "" }; 
  private static final String[] pRefAggregateValue = new String[] { "", "", "AggregateValue", "" }; 
  private static final String[] pRefProcessingTime = new String[] { "", "", "ProcessingTime", "" }; 
  private static final String[] pRefRecordsTotal = new String[] { "", "", "RecordsTotal", "" }; 
  /**
   * Built once in the constructor and reused on every evaluate call; processingTimeQuery and
   * recordsTotalQuery are resolved against the primary page's running totals, while the two
   * summary queries are resolved against a result row.
   */
  private final ScalarValueQuery processingTimeQuery;
  private final ScalarValueQuery recordsTotalQuery;
  private final ScalarValueQuery summaryValueQuery2;
  private final ScalarValueQuery summaryValueQuery1;
  /**
   * Rule trace identity given to the superclass and to each evaluateExpression call, so tracer
   * steps are attributed to this rule.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPPUSHNOTIFICATIONSTAGEDRECORDS #20210624T083815.335 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapPushNotificationStagedRecords", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083815.335 GMT");
 
  
  public ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815(Loadtime loadtime)
  {
    super(ruleTracer, true);
    // The factory comes from the load-time context, so all four queries are built when the rule is
    // loaded rather than on each evaluation.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    
    // Indexes 1 and 2 select the first and second entries of the pySummaryValue list on whichever
    // page the query is resolved against.
    this.summaryValueQuery1 = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
    this.summaryValueQuery2 = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
    this.recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
    this.processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
  }
  

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // Collects errors from every nested step; on failure, the outer catch ends the trace action
    // with it before rethrowing.
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
    
    try
    {
      // The incoming step page is saved so the finally block can restore it after the loop points
      // myStepPage at each row; the header and label Sets at the end depend on that restore.
      ClipboardPage savedStepPage1 = myStepPage;
      
      // Created outside the inner try, so a failure to find the report page or its pxResults goes
      // straight to the outer catch, which records it and ends the trace.
      PageIterator reportIter = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg", "Code-Pega-List").getProperty("pxResults"));
      
      try
      {
        int forEachCount = 0;
        
        actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, reportIter.getSource(), runtimeTraceContext);
        
        // Every row is visited even though only the first one does any work; with an empty
        // pxResults nothing is set here and the primary page keeps whatever totals it already had.
        while (reportIter.hasNext())
        {
          forEachCount++;
          
          // Published as a parameter on each round because the when-condition reads it back
          // through tools.getParamAsInteger, not from the local counter.
          pega.putParamValue("pyForEachCount", Integer.toString(forEachCount));
          
          ClipboardPage myStepPage2 = reportIter.next();
          
          ClipboardPage savedStepPage2 = myStepPage;
          
          myStepPage = myStepPage2;
          
          PRStackFrame frame = null;
          
          try
          {
            // Each row becomes the step page on its own stack frame; the finally pops it and
            // restores myStepPage even when a Set throws.
            frame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
            
            // Only the first result page is mapped
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
              @Override
              public Boolean apply(ClipboardPage p)
              {
                // Reads the parameter written just above in this round; it equals 1 only on the
                // first row, so later rows run none of the Sets.
                if (tools.getParamAsInteger('T', "pyForEachCount") == 1)
                {
                  return Boolean.valueOf(true);
                }
                
                return Boolean.valueOf(false);
              }
            }, "Param.pyForEachCount==1"))
            {
              try
              {
                actionProlog(runtime, "1.1", "When Param.pyForEachCount==1", myStepPage2, myStepPage, runtimeTraceContext);
                
                actionProlog(runtime, "1.1.1", "Set Primary.RecordsTotal", myStepPage2, myStepPage, runtimeTraceContext);
                
                // p is the current row, so RecordsTotal on the primary page is overwritten with
                // that row's first summary value, for example 120.
                pega.setViaPropRef(".RecordsTotal", pRefRecordsTotal, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage2, new EvaluateFunction<BigDecimal>()
                {
                  @Override
                  public BigDecimal apply(ClipboardPage p)
                  {
                    return ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.summaryValueQuery1.resolveToBigDecimal(tools, p, 'R');
                  }
                }), "sRN", false, true);
                
                actionEpilog(runtime, "1.1.1", "Set Primary.RecordsTotal", myStepPage2, myStepPage, runtimeTraceContext);
                
                actionProlog(runtime, "1.1.2", "Set Primary.ProcessingTime", myStepPage2, myStepPage, runtimeTraceContext);
                
                // Same pattern with the second summary value, so ProcessingTime becomes, for
                // example, 30.
                pega.setViaPropRef(".ProcessingTime", pRefProcessingTime, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage2, new EvaluateFunction<BigDecimal>()
                {
                  @Override
                  public BigDecimal apply(ClipboardPage p)
                  {
                    return ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.summaryValueQuery2.resolveToBigDecimal(tools, p, 'R');
                  }
                }), "sRN", false, true);
                
                actionEpilog(runtime, "1.1.2", "Set Primary.ProcessingTime", myStepPage2, myStepPage, runtimeTraceContext);
                
                actionProlog(runtime, "1.1.3", "Set Primary.AggregateValue", myStepPage2, myStepPage, runtimeTraceContext);
                
                // Reads RecordsTotal back from the primary page, not from the row, so this step
                // must come after step 1.1.1; with RecordsTotal at 120, AggregateValue becomes
                // round applied to 120.
                pega.setViaPropRef(".AggregateValue", pRefAggregateValue, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage2, new EvaluateFunction<BigDecimal>()
                {
                  @Override
                  public BigDecimal apply(ClipboardPage p)
                  {
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[] { ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R') });
                  }
                }), "sRN", false, true);
                
                actionEpilog(runtime, "1.1.3", "Set Primary.AggregateValue", myStepPage2, myStepPage, runtimeTraceContext);
              }
              catch (Exception ex)
              {
                // Marks the trace context failed before rethrowing; the finally still closes step
                // 1.1, so each prolog keeps a matching epilog.
                runtimeTraceContext.setError(ex);
                throw ex;
              }
              finally
              {
                actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1", myStepPage2, myStepPage, runtimeTraceContext);
              }
            }
          }
          catch (Exception ex)
          {
            runtimeTraceContext.setError(ex);
            throw ex;
          }
          finally
          {
            pega.popStackFrameAndReturnStepPage(frame);
            myStepPage = savedStepPage2;
          }
        }
      }
      catch (Exception ex)
      {
        runtimeTraceContext.setError(ex);
        throw ex;
      }
      finally
      {
        // Closes the loop's trace step whether or not a row failed, then restores the saved step
        // page.
        actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, reportIter.getSource(), runtimeTraceContext);
        myStepPage = savedStepPage1;
      }
      
      ClipboardPage savedStepPage3 = myStepPage;
      
      // Processed only after the first list, so its values add on top of the totals just set
      // there.
      PageIterator snapshotIter = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));
      
      try
      {
        int forEachCount = 0;
        
        actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, snapshotIter.getSource(), runtimeTraceContext);
        
        while (snapshotIter.hasNext())
        {
          forEachCount++;
          
          pega.putParamValue("pyForEachCount", Integer.toString(forEachCount));
          
          ClipboardPage myStepPage2 = snapshotIter.next();
          
          ClipboardPage savedStepPage4 = myStepPage;
          
          myStepPage = myStepPage2;
          
          PRStackFrame frame2 = null;
          
          try
          {
            frame2 = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
            
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
              @Override
              public Boolean apply(ClipboardPage p)
              {
                // Same first-row test as the first loop, driven by the parameter reset on each
                // round of this loop.
                if (tools.getParamAsInteger('T', "pyForEachCount") == 1)
                {
                  return Boolean.valueOf(true);
                }
                
                return Boolean.valueOf(false);
              }
            }, "Param.pyForEachCount==1"))
            {
              try
              {
                actionProlog(runtime, "2.1", "When Param.pyForEachCount==1", myStepPage2, myStepPage, runtimeTraceContext);
                
                actionProlog(runtime, "2.1.1", "Set Primary.RecordsTotal", myStepPage2, myStepPage, runtimeTraceContext);
                
                // Adds the snapshot row's first summary value to the primary page's current
                // RecordsTotal: 120 plus 80 gives 200. If the first list was empty, the sum builds
                // on whatever RecordsTotal held before this call.
                pega.setViaPropRef(".RecordsTotal", pRefRecordsTotal, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage2, new EvaluateFunction<BigDecimal>()
                {
                  @Override
                  public BigDecimal apply(ClipboardPage p)
                  {
                    return ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.recordsTotalQuery
                      .resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.summaryValueQuery1
                      .resolveToBigDecimal(tools, p, 'R'));
                  }
                }), "sRN", false, true);
                
                actionEpilog(runtime, "2.1.1", "Set Primary.RecordsTotal", myStepPage2, myStepPage, runtimeTraceContext);
                
                actionProlog(runtime, "2.1.2", "Set Primary.ProcessingTime", myStepPage2, myStepPage, runtimeTraceContext);
                
                // ProcessingTime accumulates the same way: 30 plus the row's second summary value
                // of 15 gives 45.
                pega.setViaPropRef(".ProcessingTime", pRefProcessingTime, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage2, new EvaluateFunction<BigDecimal>()
                {
                  @Override
                  public BigDecimal apply(ClipboardPage p)
                  {
                    return ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.processingTimeQuery
                      .resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.summaryValueQuery2
                      .resolveToBigDecimal(tools, p, 'R'));
                  }
                }), "sRN", false, true);
                
                actionEpilog(runtime, "2.1.2", "Set Primary.ProcessingTime", myStepPage2, myStepPage, runtimeTraceContext);
                
                actionProlog(runtime, "2.1.3", "Set Primary.AggregateValue", myStepPage2, myStepPage, runtimeTraceContext);
                
                // Recomputed from the new RecordsTotal after step 2.1.1, so AggregateValue ends as
                // round applied to 200, replacing the value from the first loop.
                pega.setViaPropRef(".AggregateValue", pRefAggregateValue, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage2, new EvaluateFunction<BigDecimal>()
                {
                  @Override
                  public BigDecimal apply(ClipboardPage p)
                  {
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[] { ra_model_pegaaes_data_cdhsnapshot_aggregate_mappushnotificationstagedrecords_764857815.this.recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R') });
                  }
                }), "sRN", false, true);
                
                actionEpilog(runtime, "2.1.3", "Set Primary.AggregateValue", myStepPage2, myStepPage, runtimeTraceContext);
              }
              catch (Exception ex2)
              {
                runtimeTraceContext.setError(ex2);
                throw ex2;
              }
              finally
              {
                actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1", myStepPage2, myStepPage, runtimeTraceContext);
              }
            }
          }
          catch (Exception ex2)
          {
            runtimeTraceContext.setError(ex2);
            throw ex2;
          }
          finally
          {
            pega.popStackFrameAndReturnStepPage(frame2);
            myStepPage = savedStepPage4;
          }
        }
      }
      catch (Exception ex2)
      {
        runtimeTraceContext.setError(ex2);
        throw ex2;
      }
      finally
      {
        actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, snapshotIter.getSource(), runtimeTraceContext);
        myStepPage = savedStepPage3;
      }
      
      actionProlog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
      
      // Written to the restored step page passed into evaluate, not through tools.getPrimaryPage()
      // as the totals are; the header text is a fixed literal.
      pega.setViaPropRef(".TimeLineHeader", pRefTimeLineHeader, myStepPage, "Push notification", "sTN", false, true);
      
      actionEpilog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
      
      actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
      
      // A fixed y-axis label set alongside the header; these two Sets run even when both lists are
      // empty.
      pega.setViaPropRef(".TimeLineYaxisLabel", pRefTimeLineYaxisLabel, myStepPage, "Count", "sTN", false, true);
      
      actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
      
      // Nothing is returned; all output is written onto clipboard pages.
      return null;
    }
    catch (Exception ex)
    {
      // Any exception from either loop or the final Sets ends here: the trace action is ended
      // before the exception is rethrown to the caller.
      runtimeTraceContext.setError(ex);
      traceActionEnd(runtime, runtimeTraceContext);
      throw ex;
    }
  }
}
