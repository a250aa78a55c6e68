/*
 * Fills AggregateValue, RecordsTotal and ProcessingTime on the primary page from two result lists,
 * then sets two timeline labels on the step page. The constructor compiles five scalar queries
 * once, and evaluate reuses them. evaluate walks CDHAggregateReportPg.pxResults and then
 * CDHAggregateSnapshotReportPg.pxResults, acting only on the row where the pyForEachCount
 * parameter equals 1. The first walk overwrites the three totals; the second reads them back from
 * the primary page and adds to them, so the walks must run in this order. Each step is bracketed
 * by actionProlog/actionEpilog tracing, and each failure is recorded on a RuntimeTraceContext
 * before it is rethrown.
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
* -------------------------------------------------------------
* RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPOTHERDFAGGREGATES
* -------------------------------------------------------------
* Used by        :	Rule-Obj-Model:PegaAES-Data-CDHSnapshot-Aggregate.MapOtherDFAggregates
* 
* Description    : Copies the first report result into the aggregate totals,
*                  then adds the first snapshot result to them
*/
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapotherdfaggregates_443696642 extends AbstractDataTransform
{
    /**
     * Property references passed to setViaPropRef; the target property name sits at index 2 of
     * each array.
     */
    private static final String[] timeLineYaxisLabelRef = new String[]{"","",
        "TimeLineYaxisLabel",""};
    private static final String[] timeLineHeaderRef = new String[]{"","",
        "TimeLineHeader",""};
    private static final String[] processingTimeRef = new String[]{"","",
        "ProcessingTime",""};
    private static final String[] recordsTotalRef = new String[]{"","",
        "RecordsTotal",""};
    private static final String[] aggregateValueRef = new String[]{"","",
        "AggregateValue",""};
    /**
     * Built once in the constructor: _2 and _5 read entries 1 and 2 of pySummaryValue on a result
     * row, while _6, _7 and _8 read the current totals back from a page.
     */
    private final ScalarValueQuery scalarValueQuery_8;
    private final ScalarValueQuery scalarValueQuery_7;
    private final ScalarValueQuery scalarValueQuery_6;
    private final ScalarValueQuery scalarValueQuery_5;
    private final ScalarValueQuery scalarValueQuery_2;
    /**
     * Trace identity handed to the superclass and to each When evaluation, so tracer output names
     * this rule.
     */
    static final private RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPOTHERDFAGGREGATES #20210624T083814.466 GMT",
		"PegaAES-Data-CDHSnapshot-Aggregate MapOtherDFAggregates",
		"CDHMetrics_20200814T132934378",
		"01-01-15",
		"20210701T092528.186 GMT");

	/**
	 * Gets the QueryBuilderFactory from the load-time context and compiles every query up front,
	 * so evaluate builds no queries per call.
	 */
	public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapotherdfaggregates_443696642(Loadtime loadtime)
	{
		super(ruleTracer, true);
		final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		scalarValueQuery_2 = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
		scalarValueQuery_5 = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
		scalarValueQuery_6 = queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
		scalarValueQuery_7 = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
		scalarValueQuery_8 = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
	}
    
	
    /**
     * Runs the two result walks and then the two label steps in sequence, and returns null on
     * success; all results are side effects on clipboard pages.
     */
    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
     
    {
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools  = runtime.getTools();
		RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, super.tracerInfo);
		try {
		// Kept so the original step page can be restored once the first walk ends, whether it
		// finishes or throws.
		ClipboardPage savedStepPage_0 = myStepPage;
            // The report page's pxResults becomes the iterator; the class argument is null here,
            // unlike the snapshot lookup below.
            PageIterator reportIterator = runtime.createIterator(((pega.findPageWithException("CDHAggregateReportPg", null)).getProperty("pxResults")));
	try {
	int action1ueLoopCount = 0;
	actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, reportIterator.getSource(), runtimeTraceContext);
            while (reportIterator.hasNext())
            {
		action1ueLoopCount++;
		// The one-based row counter is stored as a string parameter and read back as an integer by
		// the When condition below.
		pega.putParamValue("pyForEachCount", java.lang.Integer.toString(action1ueLoopCount));
ClipboardPage actionSource = reportIterator.next();
                ClipboardPage savedStepPage_1 = myStepPage;
                myStepPage = actionSource;
	PRStackFrame stackFrame=null;
         try {
		// Pushes a frame with the current row as the step page; the matching finally pops it and
		// restores the step page for every row.
		stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
            if(super.evaluateExpression(runtime, ruleTracer, myStepPage,new EvaluateFunction<Boolean>(){
@Override
public Boolean apply(ClipboardPage myStepPage)
{
                // Only the first row passes, so later rows are iterated but leave the totals
                // alone; an empty pxResults sets nothing at all.
                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                    return (true);
                }
                     return (false);
}}, "Param.pyForEachCount==1")){
		try 
			{
			actionProlog(runtime, "1.1", "When Param.pyForEachCount==1", actionSource, myStepPage, runtimeTraceContext);
			actionProlog(runtime, "1.1.1", "Set Primary.AggregateValue", actionSource, myStepPage, runtimeTraceContext);
		// The value is computed against the result row (actionSource) but written to the primary
		// page, replacing any earlier AggregateValue.
		pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(actionSource,new EvaluateFunction<BigDecimal>(){
@Override
public BigDecimal apply(ClipboardPage myStepPage)
{
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{ ( scalarValueQuery_2.resolveToBigDecimal(tools, myStepPage, 'R') )});
}})
 , "sRN", false, true);
			actionEpilog(runtime, "1.1.1", "Set Primary.AggregateValue", actionSource, myStepPage, runtimeTraceContext);

			actionProlog(runtime, "1.1.2", "Set Primary.RecordsTotal", actionSource, myStepPage, runtimeTraceContext);
		// Uses the same query as AggregateValue (entry 1 of pySummaryValue), so after this walk
		// both totals hold the same rounded number.
		pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(actionSource,new EvaluateFunction<BigDecimal>(){
@Override
public BigDecimal apply(ClipboardPage myStepPage)
{
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{ ( scalarValueQuery_2.resolveToBigDecimal(tools, myStepPage, 'R') )});
}})
 , "sRN", false, true);
			actionEpilog(runtime, "1.1.2", "Set Primary.RecordsTotal", actionSource, myStepPage, runtimeTraceContext);

			actionProlog(runtime, "1.1.3", "Set Primary.ProcessingTime", actionSource, myStepPage, runtimeTraceContext);
		// ProcessingTime takes entry 2 of pySummaryValue and, unlike the two totals above, is
		// stored without rounding.
		pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(actionSource,new EvaluateFunction<BigDecimal>(){
@Override
public BigDecimal apply(ClipboardPage myStepPage)
{
                    return ( scalarValueQuery_5.resolveToBigDecimal(tools, myStepPage, 'R') );
}})
 , "sRN", false, true);
			actionEpilog(runtime, "1.1.3", "Set Primary.ProcessingTime", actionSource, myStepPage, runtimeTraceContext);

			}
			 
		catch (Exception exception) 
			{
			// Marks the trace context as failed before rethrowing; the finally still closes the
			// When step in the trace.
			runtimeTraceContext.setError(exception);
	throw exception;
			}
			finally
			{
			actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1", actionSource, myStepPage, runtimeTraceContext);
			}

            }
         } 
 	catch (Exception exception) 
	{
	runtimeTraceContext.setError(exception);
	throw exception;
	}
 	finally
             {
                  // Runs on failure too, so the frame stack and the step page stay balanced for
                  // the next row or step.
                  pega.popStackFrameAndReturnStepPage(stackFrame);
	myStepPage = savedStepPage_1;
             }

	}
}

 	catch (Exception exception) 
	{
	runtimeTraceContext.setError(exception);
	throw exception;
	}
 	finally
             {
	// Closes the walk in the trace and restores the original step page, which the label steps at
	// the end write to.
	actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null, reportIterator.getSource(), runtimeTraceContext);
            myStepPage = savedStepPage_0;
             }

            ClipboardPage savedStepPage_0_1 = myStepPage;
            // This lookup passes Code-Pega-List as the class, whereas the report lookup passed
            // none.
            PageIterator snapshotIterator = runtime.createIterator(((pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List")).getProperty("pxResults")));
	try {
	int action2ueLoopCount = 0;
	actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, snapshotIterator.getSource(), runtimeTraceContext);
            while (snapshotIterator.hasNext())
            {
		action2ueLoopCount++;
		pega.putParamValue("pyForEachCount", java.lang.Integer.toString(action2ueLoopCount));
ClipboardPage actionSource = snapshotIterator.next();
                ClipboardPage savedStepPage_1 = myStepPage;
                myStepPage = actionSource;
	PRStackFrame stackFrame=null;
         try {
		stackFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
            if(super.evaluateExpression(runtime, ruleTracer, myStepPage,new EvaluateFunction<Boolean>(){
@Override
public Boolean apply(ClipboardPage myStepPage)
{
                if (tools.getParamAsInteger('T', "pyForEachCount") == 1) {
                    return (true);
                }
                     return (false);
}}, "Param.pyForEachCount==1")){
		try 
			{
			actionProlog(runtime, "2.1", "When Param.pyForEachCount==1", actionSource, myStepPage, runtimeTraceContext);
			actionProlog(runtime, "2.1.1", "Set Primary.AggregateValue", actionSource, myStepPage, runtimeTraceContext);
		// Adds the first snapshot row to the total already on the primary page. For example, with
		// AggregateValue 120 from the report walk and snapshot entry 1 equal to 30, the rounded
		// sum written back is 150.
		pega.setViaPropRef(".AggregateValue", aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(actionSource,new EvaluateFunction<BigDecimal>(){
@Override
public BigDecimal apply(ClipboardPage myStepPage)
{
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{ ( scalarValueQuery_6.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add( scalarValueQuery_2.resolveToBigDecimal(tools, myStepPage, 'R')) )});
}})
 , "sRN", false, true);
			actionEpilog(runtime, "2.1.1", "Set Primary.AggregateValue", actionSource, myStepPage, runtimeTraceContext);

			actionProlog(runtime, "2.1.2", "Set Primary.RecordsTotal", actionSource, myStepPage, runtimeTraceContext);
		pega.setViaPropRef(".RecordsTotal", recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(actionSource,new EvaluateFunction<BigDecimal>(){
@Override
public BigDecimal apply(ClipboardPage myStepPage)
{
                    // Same pattern as AggregateValue: the RecordsTotal left by the first walk plus
                    // entry 1 of the snapshot row, rounded and written back to the primary page.
                    return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)", "round", null, null, new Object[]{ ( scalarValueQuery_7.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add( scalarValueQuery_2.resolveToBigDecimal(tools, myStepPage, 'R')) )});
}})
 , "sRN", false, true);
			actionEpilog(runtime, "2.1.2", "Set Primary.RecordsTotal", actionSource, myStepPage, runtimeTraceContext);

			actionProlog(runtime, "2.1.3", "Set Primary.ProcessingTime", actionSource, myStepPage, runtimeTraceContext);
		pega.setViaPropRef(".ProcessingTime", processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(actionSource,new EvaluateFunction<BigDecimal>(){
@Override
public BigDecimal apply(ClipboardPage myStepPage)
{
                    // Sums without rounding: a ProcessingTime of 3.5 plus a snapshot entry 2 of
                    // 1.25 gives 4.75. If the report walk had no rows, the sum starts from
                    // whatever ProcessingTime the primary page already held.
                    return ( scalarValueQuery_8.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add( scalarValueQuery_5.resolveToBigDecimal(tools, myStepPage, 'R')) );
}})
 , "sRN", false, true);
			actionEpilog(runtime, "2.1.3", "Set Primary.ProcessingTime", actionSource, myStepPage, runtimeTraceContext);

			}
			 
		catch (Exception exception) 
			{
			runtimeTraceContext.setError(exception);
	throw exception;
			}
			finally
			{
			actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1", actionSource, myStepPage, runtimeTraceContext);
			}

            }
         } 
 	catch (Exception exception) 
	{
	runtimeTraceContext.setError(exception);
	throw exception;
	}
 	finally
             {
                  pega.popStackFrameAndReturnStepPage(stackFrame);
	myStepPage = savedStepPage_1;
             }

	}
}

 	catch (Exception exception) 
	{
	runtimeTraceContext.setError(exception);
	throw exception;
	}
 	finally
             {
	actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null, snapshotIterator.getSource(), runtimeTraceContext);
            myStepPage = savedStepPage_0_1;
             }

		actionProlog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
		// Writes a fixed header to the step page passed into evaluate, rather than through
		// getPrimaryPage as the totals are.
		pega.setViaPropRef(".TimeLineHeader", timeLineHeaderRef, myStepPage, "Processed records", "sTN", false, true);
			
		actionEpilog(runtime, "4", "Set .TimeLineHeader", null, null, runtimeTraceContext);
		actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
		// The axis label is set the same way, only after both walks have finished.
		pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelRef, myStepPage, "Records", "sTN", false, true);
			
		actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null, null, runtimeTraceContext);
		} 
	catch (Exception exception) 
	{
		// Outermost handler: records the error and ends the trace for the whole transform before
		// rethrowing, so a failure in either walk or in the label steps reaches the caller.
		runtimeTraceContext.setError(exception);
	traceActionEnd(runtime, runtimeTraceContext);
	throw exception;
	}
	// Reached only when every step has succeeded.
	return null;
    }
}
