/*
 * Rolls up summary numbers from two report result lists onto the primary page, then labels a
 * timeline on the step page. evaluate walks CDHAggregateReportPg.pxResults and, for the first
 * result only, sets AggregateValue and RecordsTotal from that page's first pySummaryValue and
 * ProcessingTime from its second. It then walks CDHAggregateSnapshotReportPg.pxResults and, again
 * for the first result only, adds that page's values to the totals already on the primary page.
 * The order matters because the second pass reads what the first wrote. Finally both timeline
 * labels are set to "Decisions" and null is returned.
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
 * Built once from a Loadtime so the five queries are made a single time and reused by every
 * evaluate call.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_mapbatchaggregates__2054908201 extends AbstractDataTransform
{

// Digested strings of property references
	private static final String[]aggregateValuePropRef = {"","","AggregateValue",""};
	/**
	 * Each digested reference holds the bare property name in its third slot and is handed to
	 * setViaPropRef together with the dotted name.
	 */
	private static final String[]timeLineYaxisLabelPropRef = {"","","TimeLineYaxisLabel",""};
	private static final String[]processingTimePropRef = {"","","ProcessingTime",""};
	private static final String[]recordsTotalPropRef = {"","","RecordsTotal",""};
	private static final String[]timeLineHeaderPropRef = {"","","TimeLineHeader",""};

	// Queries
	private final ScalarValueQuery summaryValueFirstQuery;
	/**
	 * summaryValueFirstQuery and summaryValueSecondQuery read entries 1 and 2 of the
	 * pySummaryValue list on whatever page they are given; the other three read one scalar and are
	 * used only against the primary page to fetch a running total.
	 */
	private final ScalarValueQuery summaryValueSecondQuery;
	private final ScalarValueQuery aggregateValueQuery;
	private final ScalarValueQuery recordsTotalQuery;
	private final ScalarValueQuery processingTimeQuery;
	
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPBATCHAGGREGATES #20210624T083811.253 GMT","PegaAES-Data-CDHSnapshot-Aggregate MapBatchAggregates","CDHMetrics_20200814T132934378","01-01-15","20210701T092527.439 GMT");

  	public ra_model_pegaaes_data_cdhsnapshot_aggregate_mapbatchaggregates__2054908201(Loadtime loadtime){
		super(ruleTracer,true); 
		QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
		summaryValueFirstQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
		summaryValueSecondQuery = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
		aggregateValueQuery = queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
		recordsTotalQuery = queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
		processingTimeQuery = queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
	}

  	/**
  	 * Totals are written to tools.getPrimaryPage(), while the labels go to inStep, so the two
  	 * targets need not be the same page; returns null whenever no exception escapes.
  	 */
  	protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage inStep, ParameterPage inParams)
  	{
		final PegaAPI pega = runtime.getPega();
		final PublicAPI tools = runtime.getTools();
		// Shared by every prolog and epilog call; each catch records the exception here before
		// rethrowing it.
		com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);
		try
		{
			ClipboardPage myStepPage = inStep;
			ClipboardPage pgCDHAggregateReportPGPage;
			// Holds the page to restore after each iteration, so the label steps at the end run
			// against inStep again.
			ClipboardPage _Saved_myStepPage = myStepPage;
			
			// Iterates the pxResults property of the named page; a list with no pages skips this
			// loop and leaves the primary page unchanged.
			PageIterator __cp3__ = runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg",null).getProperty("pxResults"));	
			try
			{
				int __cp3__offset = 0;
				actionProlog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null,  __cp3__.getSource(), runtimeTraceContext);
				while (__cp3__.hasNext()){
					// The counter starts at 1 and is published as the pyForEachCount parameter,
					// because the condition below reads it as a parameter rather than from this
					// local.
					__cp3__offset++;
					pega.putParamValue("pyForEachCount",Integer.toString(__cp3__offset));
					pgCDHAggregateReportPGPage = __cp3__.next();
					final ClipboardPage _SourcePage_1 = pgCDHAggregateReportPGPage;
					_Saved_myStepPage = myStepPage;
					myStepPage = pgCDHAggregateReportPGPage;
					PRStackFrame stkframe_2 = null;
					try
					{
					// Pushes a frame with the result page as step page; the finally pops it even
					// on failure so frames stay balanced.
					stkframe_2 = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
						if(super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){public Boolean apply(ClipboardPage inEvalPage) {
						
								// Only the first result passes; with three results, offsets 2 and
								// 3 cost a push and pop and write nothing.
								if ((tools.getParamAsInteger('T',"pyForEachCount") == 1)) {
									return true;
								}
								else {
									return false;
								}
						}
					}, "Param.pyForEachCount==1")) {
						try
						{
							actionProlog(runtime, "1.1", "When Param.pyForEachCount==1", _SourcePage_1,  myStepPage, runtimeTraceContext);
							actionProlog(runtime, "1.1.1", "Set Primary.AggregateValue", _SourcePage_1,  myStepPage, runtimeTraceContext);
							// AggregateValue and RecordsTotal both take the same first summary
							// value of the result page, passed through the runtime's round method.
							pega.setViaPropRef(".AggregateValue", aggregateValuePropRef,tools.getPrimaryPage(), pega.evaluateWithPage(_SourcePage_1,new EvaluateFunction<BigDecimal>(){
								public BigDecimal apply(ClipboardPage inEvalPage) {
									return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{summaryValueFirstQuery.resolveToBigDecimal(tools, inEvalPage, 'R')});

								}
							}), "sRN",false,true); 
							actionEpilog(runtime, "1.1.1", "Set Primary.AggregateValue", _SourcePage_1,  myStepPage, runtimeTraceContext);
							actionProlog(runtime, "1.1.2", "Set Primary.RecordsTotal", _SourcePage_1,  myStepPage, runtimeTraceContext);
							pega.setViaPropRef(".RecordsTotal", recordsTotalPropRef,tools.getPrimaryPage(), pega.evaluateWithPage(_SourcePage_1,new EvaluateFunction<BigDecimal>(){
								public BigDecimal apply(ClipboardPage inEvalPage) {
									return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{summaryValueFirstQuery.resolveToBigDecimal(tools, inEvalPage, 'R')});

								}
							}), "sRN",false,true); 
							actionEpilog(runtime, "1.1.2", "Set Primary.RecordsTotal", _SourcePage_1,  myStepPage, runtimeTraceContext);
							actionProlog(runtime, "1.1.3", "Set Primary.ProcessingTime", _SourcePage_1,  myStepPage, runtimeTraceContext);
							// ProcessingTime takes the second summary value with no rounding.
							pega.setViaPropRef(".ProcessingTime", processingTimePropRef,tools.getPrimaryPage(), pega.evaluateWithPage(_SourcePage_1,new EvaluateFunction<BigDecimal>(){
								public BigDecimal apply(ClipboardPage inEvalPage) {
									return summaryValueSecondQuery.resolveToBigDecimal(tools, inEvalPage, 'R');
								}
							}), "sRN",false,true); 
							actionEpilog(runtime, "1.1.3", "Set Primary.ProcessingTime", _SourcePage_1,  myStepPage, runtimeTraceContext);
						}
						catch(Exception e)
						{
							// Records the error and rethrows; the enclosing catches record it
							// again as it propagates outward.
							runtimeTraceContext.setError(e);
							throw e;
						}
						finally 
						{
							// Closes trace step 1.1 even when one of the Set steps throws.
							actionEpilog(runtime, "1.1", "When Param.pyForEachCount==1", _SourcePage_1,  myStepPage, runtimeTraceContext);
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
						pega.popStackFrameAndReturnStepPage(stkframe_2);
						// Restores the step page so the next iteration's save captures inStep, not
						// a result page.
						myStepPage = _Saved_myStepPage;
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
				// Closes trace step 1 whether the loop finished or threw.
				actionEpilog(runtime, "1", "For Each Page In CDHAggregateReportPg.pxResults", null,  __cp3__.getSource(), runtimeTraceContext);
				myStepPage = _Saved_myStepPage;
			}
			
			ClipboardPage pgCDHAggregateSnapshotReportPGPage;
			
			// This lookup passes Code-Pega-List as its second argument where the first loop passed
			// null.
			PageIterator __cp4__ = runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg","Code-Pega-List").getProperty("pxResults"));	
			try
			{
				int __cp4__offset = 0;
				actionProlog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null,  __cp4__.getSource(), runtimeTraceContext);
				while (__cp4__.hasNext()){
					__cp4__offset++;
					// The parameter counts from 1 again, so the first snapshot result passes the
					// check below just as in the first loop.
					pega.putParamValue("pyForEachCount",Integer.toString(__cp4__offset));
					pgCDHAggregateSnapshotReportPGPage = __cp4__.next();
					final ClipboardPage _SourcePage_5 = pgCDHAggregateSnapshotReportPGPage;
					_Saved_myStepPage = myStepPage;
					myStepPage = pgCDHAggregateSnapshotReportPGPage;
					PRStackFrame stkframe_6 = null;
					try
					{
					stkframe_6 = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
						if(super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){public Boolean apply(ClipboardPage inEvalPage) {
						
								if ((tools.getParamAsInteger('T',"pyForEachCount") == 1)) {
									return true;
								}
								else {
									return false;
								}
						}
					}, "Param.pyForEachCount==1")) {
						try
						{
							actionProlog(runtime, "2.1", "When Param.pyForEachCount==1", _SourcePage_5,  myStepPage, runtimeTraceContext);
							actionProlog(runtime, "2.1.1", "Set Primary.AggregateValue", _SourcePage_5,  myStepPage, runtimeTraceContext);
							pega.setViaPropRef(".AggregateValue", aggregateValuePropRef,tools.getPrimaryPage(), pega.evaluateWithPage(_SourcePage_5,new EvaluateFunction<BigDecimal>(){
								public BigDecimal apply(ClipboardPage inEvalPage) {
									// Adds the first summary value to the AggregateValue already
									// on the primary page before rounding; 40 from the first loop
									// and 10 here give round(50).
									return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{aggregateValueQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueFirstQuery.resolveToBigDecimal(tools, inEvalPage, 'R'))});

								}
							}), "sRN",false,true); 
							actionEpilog(runtime, "2.1.1", "Set Primary.AggregateValue", _SourcePage_5,  myStepPage, runtimeTraceContext);
							actionProlog(runtime, "2.1.2", "Set Primary.RecordsTotal", _SourcePage_5,  myStepPage, runtimeTraceContext);
							pega.setViaPropRef(".RecordsTotal", recordsTotalPropRef,tools.getPrimaryPage(), pega.evaluateWithPage(_SourcePage_5,new EvaluateFunction<BigDecimal>(){
								public BigDecimal apply(ClipboardPage inEvalPage) {
									// RecordsTotal accumulates the same first summary value, so it
									// stays equal to AggregateValue when both started equal.
									return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,new Object[]{recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueFirstQuery.resolveToBigDecimal(tools, inEvalPage, 'R'))});

								}
							}), "sRN",false,true); 
							actionEpilog(runtime, "2.1.2", "Set Primary.RecordsTotal", _SourcePage_5,  myStepPage, runtimeTraceContext);
							actionProlog(runtime, "2.1.3", "Set Primary.ProcessingTime", _SourcePage_5,  myStepPage, runtimeTraceContext);
							pega.setViaPropRef(".ProcessingTime", processingTimePropRef,tools.getPrimaryPage(), pega.evaluateWithPage(_SourcePage_5,new EvaluateFunction<BigDecimal>(){
								public BigDecimal apply(ClipboardPage inEvalPage) {
									// ProcessingTime accumulates the second summary value
									// unrounded: 7.5 from the first loop plus 2.5 here gives 10.
									return processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').add(summaryValueSecondQuery.resolveToBigDecimal(tools, inEvalPage, 'R'));
								}
							}), "sRN",false,true); 
							actionEpilog(runtime, "2.1.3", "Set Primary.ProcessingTime", _SourcePage_5,  myStepPage, runtimeTraceContext);
						}
						catch(Exception e)
						{
							runtimeTraceContext.setError(e);
							throw e;
						}
						finally 
						{
							actionEpilog(runtime, "2.1", "When Param.pyForEachCount==1", _SourcePage_5,  myStepPage, runtimeTraceContext);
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
						pega.popStackFrameAndReturnStepPage(stkframe_6);
						// Same restore as in the first loop, keeping inStep as the page to return
						// to.
						myStepPage = _Saved_myStepPage;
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
				actionEpilog(runtime, "2", "For Each Page In CDHAggregateSnapshotReportPg.pxResults", null,  __cp4__.getSource(), runtimeTraceContext);
				myStepPage = _Saved_myStepPage;
			}
			
			// These two steps write to myStepPage, which the finally blocks have put back to
			// inStep, not to the primary page.
			actionProlog(runtime, "4", "Set .TimeLineHeader", null,  null, runtimeTraceContext);
			pega.setViaPropRef(".TimeLineHeader", timeLineHeaderPropRef,myStepPage, "Decisions", "sTN",false,true); 
			actionEpilog(runtime, "4", "Set .TimeLineHeader", null,  null, runtimeTraceContext);
			actionProlog(runtime, "5", "Set .TimeLineYaxisLabel", null,  null, runtimeTraceContext);
			// Header and y-axis label receive the same constant text.
			pega.setViaPropRef(".TimeLineYaxisLabel", timeLineYaxisLabelPropRef,myStepPage, "Decisions", "sTN",false,true); 
			actionEpilog(runtime, "5", "Set .TimeLineYaxisLabel", null,  null, runtimeTraceContext);
		}
		catch(Exception e)
		{
			// Only this outermost catch calls traceActionEnd before rethrowing.
			runtimeTraceContext.setError(e);
			traceActionEnd(runtime, runtimeTraceContext);
			throw e;
		}
	 // On success the result is carried only by the pages written above.
	 return(null);
	}
}
