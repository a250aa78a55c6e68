/*
 * Builds an email-count summary on the primary page from three report lists on the clipboard. It
 * first clears CDHSMSReportPg.pxResults and the CurrentHourEmailCount page and zeroes five
 * snapshot-time parameters. It then copies the summary values of the first result of
 * CDHAggregateReportPg into RecordsTotal, ProcessingTime and AggregateValue, and adds those of the
 * first result of CDHAggregateSnapshotReportPg on top. When the snapshot list has results, the
 * parameters take StartSnapshotTime and CDHSMSReportPg.pxResults is loaded from a data page whose
 * results then update AggregateValue and RecordsTotal. Last, CurrentHourEmailCount.RecordsTotal is
 * reduced by a raw summary value and two chart labels are set, each numbered step traced through
 * one shared context.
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

/**
 * The numbered steps in evaluate run strictly in order, because later steps read values written by
 * earlier ones.
 */
public class ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedemailrecords_785097159 extends AbstractDataTransform {

	/**
	 * These read the first and second pySummaryValue entries of whichever page they are resolved
	 * against, which is the current result page inside the loops.
	 */
	private final ScalarValueQuery summaryValue1Query;
	private final ScalarValueQuery summaryValue2Query;


	/**
	 * These read scalar properties of the page they are resolved against, which is the primary
	 * page or CurrentHourEmailCount in evaluate; they let later steps read back what earlier steps
	 * wrote.
	 */
	private final ScalarValueQuery recordsTotalQuery;
	private final ScalarValueQuery processingTimeQuery;
	private final ScalarValueQuery aggregateValueQuery;
	/**
	 * Unlike summaryValue1Query, this goes through the pxPages entry keyed "Raw" before taking the
	 * first pySummaryValue, and it is resolved against the step page, not a result page.
	 */
	private final ScalarValueQuery rawSummaryValue1Query;

	/**
	 * Each array is passed with its matching dotted property name to setViaPropRef or
	 * getViaPropRef, and is kept static so no array is built per call.
	 */
	private final static String[]pxResultsRef={"","","pxResults",""};
	private final static String[]timeLineYaxisLabelRef={"","","TimeLineYaxisLabel",""};
	private final static String[]timeLineHeaderRef={"","","TimeLineHeader",""};
	private final static String[]aggregateValueRef={"","","AggregateValue",""};
	private final static String[]processingTimeRef={"","","ProcessingTime",""};
	private final static String[]recordsTotalRef={"","","RecordsTotal",""};

	/**
	 * This identifies the rule to the tracer; it is handed to the superclass and to every
	 * evaluateExpression call.
	 */
	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPTAGGEDEMAILRECORDS #20201015T100821.844 GMT", 
	   "PegaAES-Data-CDHSnapshot-Aggregate MapTaggedEmailRecords","CDHMetrics_20200814T132934378", "01-01-02", "20201015T100821.844 GMT");

	//--------------------------------------------------------------------------
	// Constructor
	//     Establish the superclass with the static values.
	//--------------------------------------------------------------------------
	public ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedemailrecords_785097159(Loadtime loader) {
		// The tracer info must reach the superclass first, since the actionProlog/actionEpilog
		// calls and tracerInfo used in evaluate come from there.
		super(ruleTracer, true);
		// The factory is needed only while building queries, so it is taken from the loader here
		// and not kept.
		QueryBuilderFactory queryBuilderFactory = loader.get(QueryBuilderFactory.class);
		// Build the clipboard queries once at load time.
		summaryValue1Query = queryBuilderFactory.create().scalarList("pySummaryValue", 1).buildScalarValueQuery();
		summaryValue2Query = queryBuilderFactory.create().scalarList("pySummaryValue", 2).buildScalarValueQuery();
		recordsTotalQuery=queryBuilderFactory.create().scalarProperty("RecordsTotal").buildScalarValueQuery();
		processingTimeQuery=queryBuilderFactory.create().scalarProperty("ProcessingTime").buildScalarValueQuery();
		aggregateValueQuery=queryBuilderFactory.create().scalarProperty("AggregateValue").buildScalarValueQuery();
		// The query is built in the same one-time way as the others and reused on every evaluate
		// call, so building queries costs nothing at run time.
		rawSummaryValue1Query=queryBuilderFactory.create().pageGroup("pxPages","Raw").scalarList("pySummaryValue", 1).buildScalarValueQuery();


	}


	//--------------------------------------------------------------------------
	// Implementation of the derived methods
	//--------------------------------------------------------------------------
	@Override
	protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
	
		PageUtility pageUtility=runtime.get(PageUtility.class);

		PropertyUtility propertyUtility=runtime.get(PropertyUtility.class);

		final PegaAPI pega=runtime.getPega();

		final PublicAPI tools=runtime.getTools();

		// Every catch block below records its exception on this context before rethrowing, so the
		// tracer shows which step failed.
		final RuntimeTraceContext runtimeTraceContext=new RuntimeTraceContext(runtime,tracerInfo);

		try{
			// Step 1 empties the SMS result list so that, when step 10 is skipped, step 11
			// iterates over what is left here rather than over results from an earlier run.
			actionProlog(runtime,"1","Remove CDHSMSReportPg.pxResults",null,null,runtimeTraceContext);
			                                                                                      // Remove CDHSMSReportPg.pxResults
			ClipboardProperty otherProperty=pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List").getProperty("pxResults");
			propertyUtility.removePropertyFromClipboard(otherProperty);
			actionEpilog(runtime,"1","Remove CDHSMSReportPg.pxResults",null, null,runtimeTraceContext);
			// The CurrentHourEmailCount page is dropped so that step 9 sets its RecordsTotal from
			// scratch.
			actionProlog(runtime,"2","Remove CurrentHourEmailCount",null,null,runtimeTraceContext);
			                                                                                      // Remove CurrentHourEmailCount
			ClipboardPage otherPage=tools.findPage("CurrentHourEmailCount");
			pageUtility.removePageFromClipboard(otherPage);
			actionEpilog(runtime,"2","Remove CurrentHourEmailCount",null, null,runtimeTraceContext);
			actionProlog(runtime,"3","Set Param.MaxYearlySnapshotTime",null,null,runtimeTraceContext);
			// Steps 3 to 7 zero each snapshot-time parameter; they stay 0 unless step 10
			// overwrites them with StartSnapshotTime.
			tools.putParamValue("MaxYearlySnapshotTime", 'T', 0);
			actionEpilog(runtime,"3","Set Param.MaxYearlySnapshotTime",null, null,runtimeTraceContext);
			actionProlog(runtime,"4","Set Param.MaxMonthlySnapshotTime",null,null,runtimeTraceContext);
			tools.putParamValue("MaxMonthlySnapshotTime", 'T', 0);
			actionEpilog(runtime,"4","Set Param.MaxMonthlySnapshotTime",null, null,runtimeTraceContext);
			actionProlog(runtime,"5","Set Param.MaxPartialMonthlySnapshotTime",null,null,runtimeTraceContext);
			tools.putParamValue("MaxPartialMonthlySnapshotTime", 'T', 0);
			actionEpilog(runtime,"5","Set Param.MaxPartialMonthlySnapshotTime",null, null,runtimeTraceContext);
			actionProlog(runtime,"6","Set Param.MaxDailySnapshotTime",null,null,runtimeTraceContext);
			tools.putParamValue("MaxDailySnapshotTime", 'T', 0);
			actionEpilog(runtime,"6","Set Param.MaxDailySnapshotTime",null, null,runtimeTraceContext);
			actionProlog(runtime,"7","Set Param.MaxPartialSnapshotTime",null,null,runtimeTraceContext);
			tools.putParamValue("MaxPartialSnapshotTime", 'T', 0);
			actionEpilog(runtime,"7","Set Param.MaxPartialSnapshotTime",null, null,runtimeTraceContext);
			// The step page is saved because the loop swaps myStepPage for each result page; the
			// outer finally puts this value back.
			ClipboardPage myStepPage8=myStepPage;

			final PageIterator iter8 =runtime.createIterator(pega.findPageWithException("CDHAggregateReportPg", "Code-Pega-List").getProperty("pxResults"));
			int pageIndex8 =0;
			try { 
				 	
				actionProlog(runtime,"8","For Each Page In CDHAggregateReportPg.pxResults",null,iter8.getSource(),runtimeTraceContext);  
				while (iter8.hasNext()) {
					// The counter is raised before the check, so the first page sees
					// pyForEachCount 1, the second sees 2, and so on.
					pega.putParamValue("pyForEachCount", Integer.toString(++pageIndex8));
					ClipboardPage currentPage8=iter8.next();                                                          // CDHAggregateReportPg.pxResults(.)
					ClipboardPage myStepPage8_1=currentPage8;
					ClipboardPage savedStepPage8=myStepPage;
					// The result page becomes the step page for the condition and the stack frame,
					// and the old value is kept to restore in finally.
					myStepPage=currentPage8;

					PRStackFrame tempFrame = null;
					try {
					// tempFrame starts null so that finally can still pop when the push itself
					// throws.
					tempFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
					// Only the first result passes this test, so later pages of
					// CDHAggregateReportPg contribute nothing; an empty list leaves all three
					// primary values as they were.
					if(this.evaluateExpression(runtime,ruleTracer,myStepPage,new EvaluateFunction<Boolean>() {
						@Override
						public Boolean apply(ClipboardPage myStepPage) {
							                                     //Param.pyForEachCount  == 1
							if(tools.getParamAsInteger('T',"pyForEachCount")==1)
								return true;
							return false;
						}
					},"Param.pyForEachCount==1"))
					{
					
						try {
						actionProlog(runtime,"8.1","When Param.pyForEachCount==1",myStepPage8_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"8.1.1","Set Primary.RecordsTotal",myStepPage8_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set Primary.RecordsTotal
						pega.setViaPropRef(".RecordsTotal",recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage8_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage8_1) {
								return (summaryValue1Query.resolveToBigDecimal(tools, myStepPage8_1,'R'));
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"8.1.1","Set Primary.RecordsTotal",myStepPage8_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"8.1.2","Set Primary.ProcessingTime",myStepPage8_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set Primary.ProcessingTime
						pega.setViaPropRef(".ProcessingTime",processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage8_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage8_1) {
								return (summaryValue2Query.resolveToBigDecimal(tools, myStepPage8_1,'R'));
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"8.1.2","Set Primary.ProcessingTime",myStepPage8_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"8.1.3","Set Primary.AggregateValue",myStepPage8_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set Primary.AggregateValue
						pega.setViaPropRef(".AggregateValue",aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage8_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage8_1) {
								                                                                                      // round(RecordsTotal of the primary page)
								Object[] runtimeArgs=new Object[1];
								runtimeArgs[0]=recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(),'R');
								return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,runtimeArgs);
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"8.1.3","Set Primary.AggregateValue",myStepPage8_1,myStepPage,runtimeTraceContext);
				
						}catch(Exception e) {
							runtimeTraceContext.setError(e);
						throw e;
						}
						finally { 
							actionEpilog(runtime,"8.1","When Param.pyForEachCount==1",myStepPage8_1,myStepPage, runtimeTraceContext);
						}
					}
					} catch(Exception e){
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						// Popping and restoring in finally keeps the stack and the step page
						// balanced even when a step throws partway through a page.
						pega.popStackFrameAndReturnStepPage(tempFrame);
						myStepPage=savedStepPage8;
					}
				}
			}catch(Exception e) {
				runtimeTraceContext.setError(e);
				throw e;
			}finally { myStepPage=myStepPage8;
			 actionEpilog(runtime,"8","For Each Page In CDHAggregateReportPg.pxResults",null,iter8.getSource(), runtimeTraceContext);	}

			ClipboardPage myStepPage9=myStepPage;

			// The same first-page-only pattern is applied to the snapshot list, but here values
			// are added to the totals from step 8 instead of replacing them.
			final PageIterator iter9 =runtime.createIterator(pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults"));
			int pageIndex9 =0;
			try { 
				 	
				actionProlog(runtime,"9","For Each Page In CDHAggregateSnapshotReportPg.pxResults",null,iter9.getSource(),runtimeTraceContext);  
				while (iter9.hasNext()) {
					pega.putParamValue("pyForEachCount", Integer.toString(++pageIndex9));
					ClipboardPage currentPage9=iter9.next();                                                          // CDHAggregateSnapshotReportPg.pxResults(.)
					ClipboardPage myStepPage9_1=currentPage9;
					ClipboardPage savedStepPage9=myStepPage;
					myStepPage=currentPage9;

					PRStackFrame tempFrame = null;
					try {
					tempFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
					if(this.evaluateExpression(runtime,ruleTracer,myStepPage,new EvaluateFunction<Boolean>() {
						@Override
						public Boolean apply(ClipboardPage myStepPage) {
							                                     //Param.pyForEachCount  == 1
							if(tools.getParamAsInteger('T',"pyForEachCount")==1)
								return true;
							return false;
						}
					},"Param.pyForEachCount==1"))
					{
					
						try {
						actionProlog(runtime,"9.1","When Param.pyForEachCount==1",myStepPage9_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"9.1.1","Set CurrentHourEmailCount.RecordsTotal",myStepPage9_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set CurrentHourEmailCount.RecordsTotal
						pega.setViaPropRef(".RecordsTotal",recordsTotalRef, pega.findPageWithException("CurrentHourEmailCount", "PegaAES-Data-CDHSnapshot-Details"), pega.evaluateWithPage(myStepPage9_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage9_1) {
								return (summaryValue1Query.resolveToBigDecimal(tools, myStepPage9_1,'R'));
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"9.1.1","Set CurrentHourEmailCount.RecordsTotal",myStepPage9_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"9.1.2","Set Primary.RecordsTotal",myStepPage9_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set Primary.RecordsTotal
						pega.setViaPropRef(".RecordsTotal",recordsTotalRef, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage9_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage9_1) {
								                                                                                      // primary RecordsTotal + first summary value of the current page
								return (recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(),'R')).add(summaryValue1Query.resolveToBigDecimal(tools, myStepPage9_1,'R'));
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"9.1.2","Set Primary.RecordsTotal",myStepPage9_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"9.1.3","Set Primary.ProcessingTime",myStepPage9_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set Primary.ProcessingTime
						pega.setViaPropRef(".ProcessingTime",processingTimeRef, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage9_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage9_1) {
								                                                                                      // primary ProcessingTime + second summary value of the current page
								return (processingTimeQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(),'R')).add(summaryValue2Query.resolveToBigDecimal(tools, myStepPage9_1,'R'));
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"9.1.3","Set Primary.ProcessingTime",myStepPage9_1,myStepPage,runtimeTraceContext);
						actionProlog(runtime,"9.1.4","Set Primary.AggregateValue",myStepPage9_1,myStepPage,runtimeTraceContext);
						                                                                                      // Set Primary.AggregateValue
						pega.setViaPropRef(".AggregateValue",aggregateValueRef, tools.getPrimaryPage(), pega.evaluateWithPage(myStepPage9_1,new EvaluateFunction<BigDecimal>() {
							@Override
							public BigDecimal apply(ClipboardPage myStepPage9_1) {
								                                                                                      // round(RecordsTotal of the primary page)
								Object[] runtimeArgs=new Object[1];
								runtimeArgs[0]=recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(),'R');
								return (BigDecimal)pega.resolveMethodCall("round--(BigDecimal)","round",null,null,runtimeArgs);
							}
						}), "sRN", false, true);
						actionEpilog(runtime,"9.1.4","Set Primary.AggregateValue",myStepPage9_1,myStepPage,runtimeTraceContext);
				
						}catch(Exception e) {
							runtimeTraceContext.setError(e);
						throw e;
						}
						finally { 
							actionEpilog(runtime,"9.1","When Param.pyForEachCount==1",myStepPage9_1,myStepPage, runtimeTraceContext);
						}
					}
					} catch(Exception e){
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						pega.popStackFrameAndReturnStepPage(tempFrame);
						myStepPage=savedStepPage9;
					}
				}
			}catch(Exception e) {
				runtimeTraceContext.setError(e);
				throw e;
			}finally { myStepPage=myStepPage9;
			 actionEpilog(runtime,"9","For Each Page In CDHAggregateSnapshotReportPg.pxResults",null,iter9.getSource(), runtimeTraceContext);	}

			// The snapshot list's length decides whether the email results are fetched at all;
			// with zero results, steps 10.1 to 10.6 are skipped and the five parameters stay 0.
			if(this.evaluateExpression(runtime,ruleTracer,myStepPage,new EvaluateFunction<Boolean>() {
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					                                     //@LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)  > 0
					if((((Integer)pega.resolveMethodCall("LengthOfPageList--(ClipboardProperty)","LengthOfPageList",null,null,new Object[]{pega.findPageWithException("CDHAggregateSnapshotReportPg", "Code-Pega-List").getProperty("pxResults")}))).intValue()>0)
						return true;
					return false;
				}
			},"@LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0"))
			{
			
				try {
				actionProlog(runtime,"10","When @LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0",null,null,runtimeTraceContext);
				actionProlog(runtime,"10.1","Set Param.MaxYearlySnapshotTime",null,null,runtimeTraceContext);
				// Steps 10.1 to 10.5 must run before 10.6, because the data page lookup passes
				// these parameter values as its keys.
				tools.putParamValue("MaxYearlySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
				actionEpilog(runtime,"10.1","Set Param.MaxYearlySnapshotTime",null, null,runtimeTraceContext);
				actionProlog(runtime,"10.2","Set Param.MaxMonthlySnapshotTime",null,null,runtimeTraceContext);
				tools.putParamValue("MaxMonthlySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
				actionEpilog(runtime,"10.2","Set Param.MaxMonthlySnapshotTime",null, null,runtimeTraceContext);
				actionProlog(runtime,"10.3","Set Param.MaxPartialMonthlySnapshotTime",null,null,runtimeTraceContext);
				tools.putParamValue("MaxPartialMonthlySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
				actionEpilog(runtime,"10.3","Set Param.MaxPartialMonthlySnapshotTime",null, null,runtimeTraceContext);
				actionProlog(runtime,"10.4","Set Param.MaxDailySnapshotTime",null,null,runtimeTraceContext);
				tools.putParamValue("MaxDailySnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
				actionEpilog(runtime,"10.4","Set Param.MaxDailySnapshotTime",null, null,runtimeTraceContext);
				actionProlog(runtime,"10.5","Set Param.MaxPartialSnapshotTime",null,null,runtimeTraceContext);
				tools.putParamValue("MaxPartialSnapshotTime", 'T', tools.getParamValue("StartSnapshotTime"));
				actionEpilog(runtime,"10.5","Set Param.MaxPartialSnapshotTime",null, null,runtimeTraceContext);
				actionProlog(runtime,"10.6","Set CDHSMSReportPg.pxResults",null,null,runtimeTraceContext);
				                                                                                      // Set CDHSMSReportPg.pxResults
				pega.getViaPropRef(".pxResults",pxResultsRef, pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List"), false, false).setValue(pega.findDataPage("D_GetChannelDestinationEntries",false,"MaxPartialMonthlySnapshotTime",tools.getParamValue("MaxPartialMonthlySnapshotTime"),"DataflowName","DF_ProcessEmails","MaxYearlySnapshotTime",tools.getParamValue("MaxYearlySnapshotTime"),"MaxMonthlySnapshotTime",tools.getParamValue("MaxMonthlySnapshotTime"),"MaxDailySnapshotTime",tools.getParamValue("MaxDailySnapshotTime"),"StartSnapshotTime",tools.getParamValue("StartSnapshotTime"),"EndSnapshotTime",tools.getParamValue("EndSnapshotTime"),"ClusterName",tools.getParamValue("ClusterName"),"RunType",tools.getParamValue("RunType"),"DataflowClass","Data-Corr-Email","MaxPartialSnapshotTime",tools.getParamValue("MaxPartialSnapshotTime")).getProperty("pxResults"));
				actionEpilog(runtime,"10.6","Set CDHSMSReportPg.pxResults",null, null,runtimeTraceContext);
		
				}catch(Exception e) {
					runtimeTraceContext.setError(e);
				throw e;
				}
				finally { 
					actionEpilog(runtime,"10","When @LengthOfPageList(CDHAggregateSnapshotReportPg.pxResults)>0",null,null, runtimeTraceContext);
				}
			}
			ClipboardPage myStepPage11=myStepPage;

			// Unlike steps 8 and 9, this loop acts on every result page, so each page overwrites
			// the values written by the one before it.
			final PageIterator iter11 =runtime.createIterator(pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List").getProperty("pxResults"));
			int pageIndex11 =0;
			try { 
				 	
				actionProlog(runtime,"11","For Each Page In CDHSMSReportPg.pxResults",null,iter11.getSource(),runtimeTraceContext);  
				while (iter11.hasNext()) {
					pega.putParamValue("pyForEachCount", Integer.toString(++pageIndex11));
					ClipboardPage currentPage11=iter11.next();                                                          // CDHSMSReportPg.pxResults(.)
					ClipboardPage myStepPage11_1=currentPage11;
					ClipboardPage savedStepPage11=myStepPage;
					myStepPage=currentPage11;

					PRStackFrame tempFrame = null;
					try {
					tempFrame = pega.pushStackFrame("@baseclass", null, myStepPage, false, false);
					actionProlog(runtime,"11.1","Set Primary.AggregateValue",myStepPage11_1,myStepPage,runtimeTraceContext);
					                                                                                      // Set Primary.AggregateValue
					pega.setViaPropRef(".AggregateValue",aggregateValueRef, tools.getPrimaryPage(), (BigDecimal)pega.evaluateWithPage(myStepPage11_1,new RaModelPegaaesDataCdhsnapshotAggregateMaptaggedemailrecords785097159Closure11(this, pega, tools)), "sRN", false, true);
					actionEpilog(runtime,"11.1","Set Primary.AggregateValue",myStepPage11_1,myStepPage,runtimeTraceContext);
					actionProlog(runtime,"11.2","Set Primary.RecordsTotal",myStepPage11_1,myStepPage,runtimeTraceContext);
					                                                                                      // Set Primary.RecordsTotal
					pega.setViaPropRef(".RecordsTotal",recordsTotalRef, tools.getPrimaryPage(), aggregateValueQuery.resolveToString(tools,tools.getPrimaryPage(),'R'), "sRN", false, true);
					actionEpilog(runtime,"11.2","Set Primary.RecordsTotal",myStepPage11_1,myStepPage,runtimeTraceContext);
				
					} catch(Exception e){
						runtimeTraceContext.setError(e);
						throw e;
					} finally {
						pega.popStackFrameAndReturnStepPage(tempFrame);
						myStepPage=savedStepPage11;
					}
				}
			}catch(Exception e) {
				runtimeTraceContext.setError(e);
				throw e;
			}finally { myStepPage=myStepPage11;
			 actionEpilog(runtime,"11","For Each Page In CDHSMSReportPg.pxResults",null,iter11.getSource(), runtimeTraceContext);	}

			actionProlog(runtime,"12","Set CurrentHourEmailCount.RecordsTotal",null,null,runtimeTraceContext);
			                                                                                      // Set CurrentHourEmailCount.RecordsTotal
			pega.setViaPropRef(".RecordsTotal",recordsTotalRef, pega.findPageWithException("CurrentHourEmailCount", "PegaAES-Data-CDHSnapshot-Details"), recordsTotalQuery.resolveToBigDecimal(tools,pega.findPageWithException("CurrentHourEmailCount", "PegaAES-Data-CDHSnapshot-Details"),'R').subtract((BigDecimal)pega.resolveMethodCall("toDecimal--(String)","toDecimal",null,null,new Object[]{rawSummaryValue1Query.resolveToString(tools,myStepPage,'R')})), "sRN", false, true);
			actionEpilog(runtime,"12","Set CurrentHourEmailCount.RecordsTotal",null,null,runtimeTraceContext);
			actionProlog(runtime,"14","Set .TimeLineHeader",null,null,runtimeTraceContext);
			// Steps 14 and 15 write fixed chart labels onto the restored step page, not onto the
			// primary page.
			pega.setViaPropRef(".TimeLineHeader",timeLineHeaderRef, myStepPage, "Emails processed", "sTN", false, true);
			actionEpilog(runtime,"14","Set .TimeLineHeader",null, null,runtimeTraceContext);
			actionProlog(runtime,"15","Set .TimeLineYaxisLabel",null,null,runtimeTraceContext);
			pega.setViaPropRef(".TimeLineYaxisLabel",timeLineYaxisLabelRef, myStepPage, "Count", "sTN", false, true);
			actionEpilog(runtime,"15","Set .TimeLineYaxisLabel",null, null,runtimeTraceContext);
		
		// The transform works only by changing clipboard pages, so it returns nothing.
		return null;
		}catch(Exception e) {
			runtimeTraceContext.setError(e);
			// On failure the error is recorded and the trace is ended before the exception is
			// rethrown to the caller.
			traceActionEnd(runtime,runtimeTraceContext);
			throw e;
		}
		}

	/**
	 * Static accessor that hands the private aggregateValueQuery to code outside the class body.
	 */
	static ScalarValueQuery access$4(ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedemailrecords_785097159 transform) {
		return transform.aggregateValueQuery;
	}

	/**
	 * Static accessor that hands the private rawSummaryValue1Query to code outside the class body.
	 */
	static ScalarValueQuery access$5(ra_model_pegaaes_data_cdhsnapshot_aggregate_maptaggedemailrecords_785097159 transform) {
		return transform.rawSummaryValue1Query;
	}
}
