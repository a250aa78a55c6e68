/*
 * Computes an SMS backlog figure on the primary page. It first clears CDHSMSReportPg.pxResults,
 * then continues only when D_MetricsContext.TimeInterval is "Today". In that case it sums
 * RecordsTotal over the per-node staging data page and reads the aggregate processed count twice:
 * once under the current interval and once under "Last 7 days". perform runs the guard and calls
 * when_1, which walks the numbered steps in order; forEach_1 and forEach_2 add each looped page's
 * RecordsTotal into Param.smsstaged and Param.weeklysmsstaged. The running totals live on the
 * shared parameter page and myStepPage tracks the step page across steps, so the steps depend on
 * their written order. At the end it stores staged minus processed, floored at zero, then zeroes
 * the parameters, sets timeline labels and removes CurrentHourSMSCount.
 */
package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Runs through perform(); an instance is bound to one PegaAPI context, held in both tools and
 * pega, and cleanForReuse can rebind it for another run.
 */
public class ra_model_maptaggedsmsstagedrecords_3ad9756f4daebd28f6395c7719d73784
	extends AbstractModel
	implements Activity, FUASupport, FUAReusable, MetadataAvail
{

	/**
	 * Shared logger for both failure paths: the removal in step 1 and a when-condition that cannot
	 * be evaluated.
	 */
	private static final LogHelper oLog = 
		new LogHelper("Rule_Obj_Model.MapTaggedSMSStagedRecords.PegaAES_Data_CDHSnapshot_Aggregate.Model");

  /**
   * Binds the new instance to aContext through cleanForReuse, so construction and reuse leave the
   * same state.
   */
  public ra_model_maptaggedsmsstagedrecords_3ad9756f4daebd28f6395c7719d73784(PegaAPI aContext)
    {
      cleanForReuse(aContext);
    } 

/**
 * Step 1 always runs; the rest of the model runs only when whenCondition_1 holds. The finally
 * block calls modelEpilog on every exit, including the early return and a thrown RuntimeException,
 * which is traced and rethrown unchanged.
 */
public void perform()
 {
	  HashStringMap modelKeys = new HashStringMap();
	  modelKeys.putString("pxObjClass","Rule-Obj-Model");
	  RuleTraceInfo pz_CurrentTraceInfo  = oTraceInfo_0;
	  pega.modelProlog(pz_CurrentTraceInfo);
	  // Step tracing is on when any one of the four begin/end event types is enabled for this
	  // rule.
	  setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo)|| pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo)|| pega.isTraceEnabled("Action Begin",pz_CurrentTraceInfo)|| pega.isTraceEnabled("Action End",pz_CurrentTraceInfo));
	  // Seeds myStepPage with the current step page; when_1 reassigns it after each data page
	  // removal and each stack frame pop.
	  myStepPage = tools.getStepPage();
	  try
	  {

    actionProlog(pz_CurrentTraceInfo, "1", "Remove CDHSMSReportPg.pxResults", null, null);
    // getIfPresent yields null when the report page has no pxResults, so the null check below
    // leaves such a page as it is.
    ClipboardProperty pz_1 = pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List").getIfPresent("pxResults");
    try {
      if (pz_1 != null) {
        pz_1.removeFromClipboard();
      };
    } catch (Exception ex) {
      String strErrMessage = new StringBuilder().append("Exception caught in ").append(pz_CurrentRuleKey).append(".").toString();
      oLog.error(strErrMessage);
      throw new PRRuntimeException(strErrMessage, ex);
    };
	actionEpilog(pz_CurrentTraceInfo, "1", "Remove CDHSMSReportPg.pxResults", null, null);

    // Guard: if D_MetricsContext.TimeInterval is not exactly "Today", the model stops after step 1
    // without tracing Exit Data Transform, while the finally block still runs modelEpilog.
    if (!whenCondition_1(pz_CurrentTraceInfo)) {
      return;
    } else {
      {
    // TARGET is read with getScopedStepContext here, unlike the IfPresent variant used inside
    // when_1, and is passed only to the step 2 trace calls.
    ClipboardPage target_1 = pega.getScopedStepContext("TARGET");
		actionProlog(pz_CurrentTraceInfo,"2","When",null,target_1);
        // Only an exit-model result falls through to the end trace
        if ((when_1(pz_CurrentTraceInfo)!=CODE_EXIT_MODEL)) {
		actionEpilog(pz_CurrentTraceInfo,"2","When",null,target_1);
		  return;
		};
       };
    };
  traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
	  }
	  catch (RuntimeException e){
	  // Traces the failure before rethrowing it; modelEpilog still runs in the finally block.
	  traceActionEnd(pz_CurrentTraceInfo, null, e);
	  throw e;	 }
	  finally{
	  modelEpilog(pz_CurrentTraceInfo);
	  }
 }

  /**
   * Evaluates D_MetricsContext.TimeInterval == "Today" with a case-sensitive String.equals, so
   * "today" or "Last 7 days" both yield false.
   */
  private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo) {
    boolean result;
    // D_MetricsContext.TimeInterval=="Today"
    boolean pz_CheckMessage_1 = true;
    // Pushes a When frame; the finally block hands it to
    // FUAUtil.activityPreTranIndeterminateConditionalCheck together with pz_CheckMessage_1, which
    // is always true here.
    PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);
    try {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "D_MetricsContext.TimeInterval==\"Today\"");
      try {
      boolean pz_3 = scalarValueQuery_2.resolveToString(tools, pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 'T').equals("Today");
      pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "D_MetricsContext.TimeInterval==\"Today\"", pz_3);
      result =  pz_3;
      } catch(RuntimeException anyException) {
       oLog.error("Exception caught while evaluating when", anyException);
       throw new IndeterminateConditionalException(new StringBuilder().append("D_MetricsContext.TimeInterval==\"Today\" ").append(anyException.getMessage()).toString(), anyException);
       };
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
    };
    return result;
  }

  /**
   * Runs steps 2.1 to 2.25 in order and returns CODE_CONTINUE, or CODE_EXIT_MODEL if a loop body
   * asks to leave the model. Each processed count has to be read while
   * D_MetricsContext.TimeInterval holds the interval matching its staged total, because step 2.14
   * combines them.
   */
  private int when_1(RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardProperty foreach_prop_1=null;
    ClipboardProperty foreach_prop_2=null;
    ClipboardProperty foreach_prop_3=null;

  // SOURCE and TARGET are fetched only for the trace calls; either may be null when no loop has
  // pushed it.
  ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.1 saves the current TimeInterval, "Today" given the guard, in Param.context so that
    // step 2.9 can restore it after the 7-day pass.
    actionProlog(pz_CurrentTraceInfo, "2.1", "Set Param.context", source_1, target_2);

    // SetAction
    // postvalue
    tools.putParamValue( "context" , 'T', scalarValueQuery_2.resolveToString(tools, pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"), 'T'));
	actionEpilog(pz_CurrentTraceInfo, "2.1", "Set Param.context", source_1, target_2);


    // ForEach
    ClipboardProperty pz_5 = pega.findDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "SMSStaging", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')).getIfPresent("pxResults");
	// pz_5 is the pxResults list of the per-node staging data page keyed by RunType "SMSStaging"
	// and the operator's CurrentCluster; when that page has no pxResults it is null and the loop
	// is skipped.
	foreach_prop_1 = pz_5;
	actionProlog(pz_CurrentTraceInfo, "2.2", "For Each Page In", null, pz_5);
    if (foreach_prop_1 != null)
      {
		// currentLoopOffset is 1-based and is published as Param.pyForEachCount before each item,
		// so a list of three pages yields 1, 2, 3.
		int currentLoopOffset = 1;
		loop:
        for (Iterator collectionIt = foreach_prop_1.iterator(); collectionIt.hasNext(); ) {

          tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
          ClipboardPage ctxt_page_1 = ((ClipboardProperty) collectionIt.next()).getPageValue();
          // The pop flags record whether each push actually added a context, so the finally block
          // pops only what was pushed, even if forEach_1 throws.
          boolean pop_ctxt_page_1 = false;
          boolean pop_ctxt_page_2 = false;
          try {
          // The do/while(false) and if(true) run the body once; a plain break only leaves the
          // switch, while CODE_EXIT_ITERATION's labeled break ends the whole loop.
          do {

            if (true) {
            { // begin target page ID block
            ClipboardPage ctxt_page_target_1 = null;

                ctxt_page_target_1 = ctxt_page_1;
            	// The current result page becomes both TARGET and SOURCE, so forEach_1 reads
            	// RecordsTotal from it and writes the parameter in frames on that same page.
            	pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET","D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)",ctxt_page_target_1);
   }            { // begin source page ID block
            ClipboardPage ctxt_page_source_1 = null;

                ctxt_page_source_1 = ctxt_page_1;
            	pop_ctxt_page_2 = pega.pushScopedStepContext("SOURCE","D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)",ctxt_page_source_1);
   }

              // forEach_1 returns only CODE_CONTINUE, so every page in the list is visited; the
              // other cases apply only to bodies that return those codes.
              switch (forEach_1(currentLoopOffset, foreach_prop_1.getReference(), pz_CurrentTraceInfo)) {
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;

              case CODE_EXIT_ITERATION:
                break loop;

              case CODE_CONTINUE:
              default:
            		break;
              }
            }
            } while (false);
          } finally {
          if (pop_ctxt_page_1) {pega.popScopedStepContext("TARGET");

	 }
          if (pop_ctxt_page_2) {pega.popScopedStepContext("SOURCE");

	 }
          }
          currentLoopOffset++;
        }
      }
    actionEpilog(pz_CurrentTraceInfo, "2.2", "For Each Page In", null, pz_5);

  ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_3 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.3 stores the aggregate data page's AggregateValue for RunType "SMS" and the current
    // cluster in Param.smsprocessed, read while TimeInterval still holds its original value.
    actionProlog(pz_CurrentTraceInfo, "2.3", "Set Param.smsprocessed", source_2, target_3);

    // SetAction
    // postvalue
    tools.putParamValue( "smsprocessed" , 'R', scalarValueQuery_6.resolveToString(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "SMS", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'));
	actionEpilog(pz_CurrentTraceInfo, "2.3", "Set Param.smsprocessed", source_2, target_3);


  ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_4 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.4 switches the shared metrics context to "Last 7 days" before the 7-day pass.
    actionProlog(pz_CurrentTraceInfo, "2.4", "Set D_MetricsContext.TimeInterval", source_3, target_4);

    // SetAction
    // postvalue
    pega.setViaPropRef(".TimeInterval", pRef_7,pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"),"Last 7 days","stN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.4", "Set D_MetricsContext.TimeInterval", source_3, target_4);


    // RemoveAction
	actionProlog(pz_CurrentTraceInfo, "2.5", "Remove D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster]", null, null);
    // Both data pages are removed after the interval change, so the findDataPage calls in steps
    // 2.7 and 2.8 do not return the pages already loaded for the earlier interval.
    pega.removeDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "SMSStaging", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'));
	// myStepPage is refreshed from tools after each removal, so later steps write to the current
	// step page.
	myStepPage = tools.getStepPage();
	actionEpilog(pz_CurrentTraceInfo, "2.5", "Remove D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster]", null, null);
;


    // RemoveAction
	actionProlog(pz_CurrentTraceInfo, "2.6", "Remove D_CDHMetricsAggregate[RunType:\"SMS\",ClusterName:OperatorID.CurrentCluster]", null, null);
    pega.removeDataPage("D_CDHMetricsAggregate", true, "RunType", "SMS", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'));
	myStepPage = tools.getStepPage();
	actionEpilog(pz_CurrentTraceInfo, "2.6", "Remove D_CDHMetricsAggregate[RunType:\"SMS\",ClusterName:OperatorID.CurrentCluster]", null, null);
;


    // ForEach
    ClipboardProperty pz_10 = pega.findDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "SMSStaging", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')).getIfPresent("pxResults");
	// Step 2.7 repeats the staging loop, now adding each page's RecordsTotal into
	// Param.weeklysmsstaged through forEach_2.
	foreach_prop_2 = pz_10;
	actionProlog(pz_CurrentTraceInfo, "2.7", "For Each Page In", null, pz_10);
    if (foreach_prop_2 != null)
      {
		int currentLoopOffset = 1;
		loop:
        for (Iterator collectionIt = foreach_prop_2.iterator(); collectionIt.hasNext(); ) {

          tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
          ClipboardPage ctxt_page_2 = ((ClipboardProperty) collectionIt.next()).getPageValue();
          boolean pop_ctxt_page_3 = false;
          boolean pop_ctxt_page_4 = false;
          try {
          do {

            if (true) {
            { // begin target page ID block
            ClipboardPage ctxt_page_target_2 = null;

                ctxt_page_target_2 = ctxt_page_2;
            	pop_ctxt_page_3 = pega.pushScopedStepContext("TARGET","D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)",ctxt_page_target_2);
   }            { // begin source page ID block
            ClipboardPage ctxt_page_source_2 = null;

                ctxt_page_source_2 = ctxt_page_2;
            	pop_ctxt_page_4 = pega.pushScopedStepContext("SOURCE","D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)",ctxt_page_source_2);
   }

              switch (forEach_2(currentLoopOffset, foreach_prop_2.getReference(), pz_CurrentTraceInfo)) {
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;

              case CODE_EXIT_ITERATION:
                break loop;

              case CODE_CONTINUE:
              default:
            		break;
              }
            }
            } while (false);
          } finally {
          if (pop_ctxt_page_3) {pega.popScopedStepContext("TARGET");

	 }
          if (pop_ctxt_page_4) {pega.popScopedStepContext("SOURCE");

	 }
          }
          currentLoopOffset++;
        }
      }
    actionEpilog(pz_CurrentTraceInfo, "2.7", "For Each Page In", null, pz_10);

  ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.8 reads the aggregate count again, this time under "Last 7 days", into
    // Param.weeklysmsprocessed.
    actionProlog(pz_CurrentTraceInfo, "2.8", "Set Param.weeklysmsprocessed", source_4, target_5);

    // SetAction
    // postvalue
    tools.putParamValue( "weeklysmsprocessed" , 'R', scalarValueQuery_6.resolveToString(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "SMS", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'));
	actionEpilog(pz_CurrentTraceInfo, "2.8", "Set Param.weeklysmsprocessed", source_4, target_5);


  ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.9 restores TimeInterval from Param.context, which step 2.1 saved.
    actionProlog(pz_CurrentTraceInfo, "2.9", "Set D_MetricsContext.TimeInterval", source_5, target_6);

    // SetAction
    // postvalue
    pega.setViaPropRef(".TimeInterval", pRef_7,pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"),tools.getParamValue("context" ),"stN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.9", "Set D_MetricsContext.TimeInterval", source_5, target_6);


    // RemoveAction
	actionProlog(pz_CurrentTraceInfo, "2.10", "Remove D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster]", null, null);
    // The data pages are dropped again, so the next reads reflect the restored interval.
    pega.removeDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "SMSStaging", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'));
	myStepPage = tools.getStepPage();
	actionEpilog(pz_CurrentTraceInfo, "2.10", "Remove D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster]", null, null);
;


    // RemoveAction
	actionProlog(pz_CurrentTraceInfo, "2.11", "Remove D_CDHMetricsAggregate[RunType:\"SMS\",ClusterName:OperatorID.CurrentCluster]", null, null);
    pega.removeDataPage("D_CDHMetricsAggregate", true, "RunType", "SMS", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'));
	myStepPage = tools.getStepPage();
	actionEpilog(pz_CurrentTraceInfo, "2.11", "Remove D_CDHMetricsAggregate[RunType:\"SMS\",ClusterName:OperatorID.CurrentCluster]", null, null);
;


  ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.12 puts the aggregate count under the restored interval in Param.dailycount.
    actionProlog(pz_CurrentTraceInfo, "2.12", "Set Param.dailycount", source_6, target_7);

    // SetAction
    // postvalue
    tools.putParamValue( "dailycount" , 'R', scalarValueQuery_6.resolveToString(tools, pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "SMS", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')), 'R'));
	actionEpilog(pz_CurrentTraceInfo, "2.12", "Set Param.dailycount", source_6, target_7);


    // ForEach
    ClipboardProperty pz_13 = pega.findDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "SMSStaging", "ClusterName", scalarValueQuery_4.resolveToString(tools, pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T')).getIfPresent("pxResults");
	// Step 2.13 iterates the reloaded staging list with only TARGET pushed, setting
	// Param.pyForEachCount for each page and calling forEach_3.
	foreach_prop_3 = pz_13;
	actionProlog(pz_CurrentTraceInfo, "2.13", "For Each Page In", null, pz_13);
    if (foreach_prop_3 != null)
      {
		int currentLoopOffset = 1;
		loop:
        for (Iterator collectionIt = foreach_prop_3.iterator(); collectionIt.hasNext(); ) {

          tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
          ClipboardPage ctxt_page_3 = ((ClipboardProperty) collectionIt.next()).getPageValue();
          boolean pop_ctxt_page_5 = false;
          try {
          do {

            if (true) {
            { // begin target page ID block
            ClipboardPage ctxt_page_target_3 = null;

                ctxt_page_target_3 = ctxt_page_3;
            	pop_ctxt_page_5 = pega.pushScopedStepContext("TARGET","D_CDHMetricsAggrgatePerNode[RunType:\"SMSStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)",ctxt_page_target_3);
   }
              switch (forEach_3(currentLoopOffset, foreach_prop_3.getReference(), pz_CurrentTraceInfo)) {
              case CODE_EXIT_MODEL:
                traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
                return CODE_EXIT_MODEL;

              case CODE_EXIT_ITERATION:
                break loop;

              case CODE_CONTINUE:
              default:
            		break;
              }
            }
            } while (false);
          } finally {
          if (pop_ctxt_page_5) {pega.popScopedStepContext("TARGET");

	 }
          }
          currentLoopOffset++;
        }
      }
    actionEpilog(pz_CurrentTraceInfo, "2.13", "For Each Page In", null, pz_13);

  ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_8 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.14 computes AggregateValue = (smsstaged + weeklysmsstaged) - (smsprocessed +
    // weeklysmsprocessed) in BigDecimal. For example, staged 120 and 500 with processed 100 and
    // 450 gives 620 - 550 = 70.
    actionProlog(pz_CurrentTraceInfo, "2.14", "Set Primary.AggregateValue", source_7, target_8);

    // SetAction
    // postvalue
    pega.setViaPropRef(".AggregateValue", pRef_14,tools.getPrimaryPage(),tools.getParamAsBigDecimal('R', "smsstaged").add(tools.getParamAsBigDecimal('R', "weeklysmsstaged")).subtract(tools.getParamAsBigDecimal('R', "smsprocessed").add(tools.getParamAsBigDecimal('R', "weeklysmsprocessed"))),"sRN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.14", "Set Primary.AggregateValue", source_7, target_8);


  ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.15 floors the result at zero by re-reading AggregateValue from the primary page: 70
    // stays 70, while -15 becomes 0.
    actionProlog(pz_CurrentTraceInfo, "2.15", "Set Primary.AggregateValue", source_8, target_9);

    // SetAction
    // postvalue
    pega.setViaPropRef(".AggregateValue", pRef_14,tools.getPrimaryPage(),scalarValueQuery_6.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R').compareTo(BigDecimal.ZERO)>=0?scalarValueQuery_6.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R'):BigDecimal.ZERO,"sRN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.15", "Set Primary.AggregateValue", source_8, target_9);


  ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
    // Step 2.16 copies the floored AggregateValue into RecordsTotal as a string.
    actionProlog(pz_CurrentTraceInfo, "2.16", "Set Primary.RecordsTotal", source_9, target_10);

    // SetAction
    // postvalue
    pega.setViaPropRef(".RecordsTotal", pRef_15,tools.getPrimaryPage(),scalarValueQuery_6.resolveToString(tools, tools.getPrimaryPage(), 'R'),"sRN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.16", "Set Primary.RecordsTotal", source_9, target_10);


  ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
    // Steps 2.17 to 2.22 reset the running totals, dailycount and Param.context, so the numeric
    // parameters stand at 0 once the model ends.
    actionProlog(pz_CurrentTraceInfo, "2.17", "Set Param.smsstaged", source_10, target_11);

    // SetAction
    // postvalue
    tools.putParamValue( "smsstaged" , 'R', 0);
	actionEpilog(pz_CurrentTraceInfo, "2.17", "Set Param.smsstaged", source_10, target_11);


  ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.18", "Set Param.smsprocessed", source_11, target_12);

    // SetAction
    // postvalue
    tools.putParamValue( "smsprocessed" , 'R', 0);
	actionEpilog(pz_CurrentTraceInfo, "2.18", "Set Param.smsprocessed", source_11, target_12);


  ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.19", "Set Param.weeklysmsprocessed", source_12, target_13);

    // SetAction
    // postvalue
    tools.putParamValue( "weeklysmsprocessed" , 'R', 0);
	actionEpilog(pz_CurrentTraceInfo, "2.19", "Set Param.weeklysmsprocessed", source_12, target_13);


  ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_14 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.20", "Set Param.weeklysmsstaged", source_13, target_14);

    // SetAction
    // postvalue
    tools.putParamValue( "weeklysmsstaged" , 'R', 0);
	actionEpilog(pz_CurrentTraceInfo, "2.20", "Set Param.weeklysmsstaged", source_13, target_14);


  ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.21", "Set Param.context", source_14, target_15);

    // SetAction
    // postvalue
    tools.putParamValue( "context" , 'T',"");
	actionEpilog(pz_CurrentTraceInfo, "2.21", "Set Param.context", source_14, target_15);


  ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.22", "Set Param.dailycount", source_15, target_16);

    // SetAction
    // postvalue
    tools.putParamValue( "dailycount" , 'R', 0);
	actionEpilog(pz_CurrentTraceInfo, "2.22", "Set Param.dailycount", source_15, target_16);


  ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_17 = pega.getScopedStepContextIfPresent("TARGET");
    // The timeline labels go to myStepPage, which at this point is the step page re-read after
    // step 2.11.
    actionProlog(pz_CurrentTraceInfo, "2.23", "Set .TimeLineHeader", source_16, target_17);

    // SetAction
    // postvalue
    pega.setViaPropRef(".TimeLineHeader", pRef_16,myStepPage,"SMS queued","sTN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.23", "Set .TimeLineHeader", source_16, target_17);


  ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "2.24", "Set .TimeLineYaxisLabel", source_17, target_18);

    // SetAction
    // postvalue
    pega.setViaPropRef(".TimeLineYaxisLabel", pRef_17,myStepPage,"Count","sTN",false,true);
	actionEpilog(pz_CurrentTraceInfo, "2.24", "Set .TimeLineYaxisLabel", source_17, target_18);


    // RemoveAction
	actionProlog(pz_CurrentTraceInfo, "2.25", "Remove CurrentHourSMSCount", null, null);
    // Step 2.25 briefly reuses myStepPage to hold CurrentHourSMSCount. A page embedded in a
    // property is removed through that property and a top-level page is removed directly; if the
    // page is absent, nothing happens.
    myStepPage = tools.findPage("CurrentHourSMSCount");
    if (myStepPage != null) {
    ClipboardProperty parentProp = myStepPage.getParentProperty();
    if (parentProp != null) {
    // remove property
            parentProp.removeFromClipboard();
        }
    else { myStepPage.removeFromClipboard(); }
     }
	// Restores myStepPage to the step page after it held the removed page.
	myStepPage = tools.getStepPage();
	actionEpilog(pz_CurrentTraceInfo, "2.25", "Remove CurrentHourSMSCount", null, null);
return CODE_CONTINUE;
  }

  /**
   * Adds the current page's RecordsTotal to Param.smsstaged. Each operand is passed through the
   * runtime-resolved round(double,int) with 3 as the second argument, and the double sum is then
   * wrapped with BigDecimal.valueOf.
   */
  private int forEach_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {

    // SetAction

  ClipboardPage source_18 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");
	actionProlog(pz_CurrentTraceInfo, "2.2.1", "Set Param.smsstaged", source_18, target_19);
    BigDecimal pzSourceVar18 = null;
    PRStackFrame ctxt_frame_14 = null;
    try {
    // A frame on SOURCE makes myStepPage the current staging page so scalarValueQuery_19 reads its
    // RecordsTotal; popping in finally restores myStepPage even if resolution fails.
    ctxt_frame_14 = pega.pushStackFrame("", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = ctxt_frame_14.getStepPage();
      // Example: over pages with RecordsTotal 5, 7 and 3 and a starting total of 0,
      // Param.smsstaged becomes 5, then 12, then 15.
      pzSourceVar18 = BigDecimal.valueOf(((Double)pega.resolveMethodCall("round--(double,int)", "round", null,null,new Object[]{Double.valueOf(tools.getParamAsDouble('R', "smsstaged")),Integer.valueOf(3)})).doubleValue()+((Double)pega.resolveMethodCall("round--(double,int)", "round", null,null,new Object[]{ Double.valueOf(scalarValueQuery_19.resolveToDouble(tools, myStepPage, 'R')),Integer.valueOf(3)})).doubleValue());
    } finally {
    myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_14);
    };
    PRStackFrame ctxt_frame_13 = null;
    try {
    // The write happens in a separate frame on TARGET, which the caller pushed as the same page as
    // SOURCE.
    ctxt_frame_13 = pega.pushStackFrame("", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = ctxt_frame_13.getStepPage();
    // postvalue
    tools.putParamValue( "smsstaged" , 'R', pzSourceVar18);
    } finally {
    myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_13);
    };

	actionEpilog(pz_CurrentTraceInfo, "2.2.1", "Set Param.smsstaged", source_18, target_19);

  return CODE_CONTINUE;
  }

  /**
   * Same accumulation as forEach_1, but into Param.weeklysmsstaged, during the 7-day loop of step
   * 2.7.
   */
  private int forEach_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {

    // SetAction

  ClipboardPage source_19 = pega.getScopedStepContextIfPresent("SOURCE");
  ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");
	actionProlog(pz_CurrentTraceInfo, "2.7.1", "Set Param.weeklysmsstaged", source_19, target_20);
    BigDecimal pzSourceVar21 = null;
    PRStackFrame ctxt_frame_18 = null;
    try {
    ctxt_frame_18 = pega.pushStackFrame("", null, pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = ctxt_frame_18.getStepPage();
      pzSourceVar21 = BigDecimal.valueOf(((Double)pega.resolveMethodCall("round--(double,int)", "round", null,null,new Object[]{Double.valueOf(tools.getParamAsDouble('R', "weeklysmsstaged")),Integer.valueOf(3)})).doubleValue()+((Double)pega.resolveMethodCall("round--(double,int)", "round", null,null,new Object[]{ Double.valueOf(scalarValueQuery_19.resolveToDouble(tools, myStepPage, 'R')),Integer.valueOf(3)})).doubleValue());
    } finally {
    myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_18);
    };
    PRStackFrame ctxt_frame_17 = null;
    try {
    ctxt_frame_17 = pega.pushStackFrame("", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = ctxt_frame_17.getStepPage();
    // postvalue
    tools.putParamValue( "weeklysmsstaged" , 'R', pzSourceVar21);
    } finally {
    myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_17);
    };

	actionEpilog(pz_CurrentTraceInfo, "2.7.1", "Set Param.weeklysmsstaged", source_19, target_20);

  return CODE_CONTINUE;
  }

  /**
   * Loop body for step 2.13; it only returns CODE_CONTINUE, so that loop never ends early.
   */
  private int forEach_3(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {

  return CODE_CONTINUE;
  }




  /*
   * Rule metadata and dependencies
   */

private static final Map oMetaData = new HashMap(1);


  /**
   * Returned by getUsedRules; it names this model rule itself as its one dependency.
   */
  private static final String[] oDependencies = {"Rule-Obj-Model:MAPTAGGEDSMSSTAGEDRECORDS"};

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("MAPTAGGEDSMSSTAGEDRECORDS", "Rule-Obj-Model", "PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE",  false, "", "CDHMetrics_20200814T132934378", "01-01-03", "RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPTAGGEDSMSSTAGEDRECORDS #20201030T151555.993 GMT", "!MAPTAGGEDSMSSTAGEDRECORDS",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1697095328)};

  /*
   * Constants
   */

   private static final int CODE_CONTINUE = 0;
   /**
    * Codes returned by when_1 and the forEach methods: CODE_CONTINUE goes on, CODE_EXIT_ITERATION
    * ends the current loop, and CODE_EXIT_MODEL ends the model after tracing Exit Data Transform.
    */
   private static final int CODE_EXIT_ITERATION = 1;
   private static final int CODE_EXIT_MODEL = 2;

   /**
    * Page that .TimeLineHeader and .TimeLineYaxisLabel are written to; it is reassigned by stack
    * frame pops, data page removals and step 2.25, and cleared by cleanForReuse.
    */
   private ClipboardPage myStepPage;

  /*
   * Implementation of the MetadataAvail and FUASupport interfaces
   */

  public Map getMetadata() {return oMetaData;};
  public void fuaInit() {};
  public void fuaDestroy(){};

  /*
   * Rule reuse information
   */
  public String[] getUsedRules() { return oDependencies; }
  public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }
  public static String getFUAContentHash() { return "d3bd3381b24b0c184b35ea13d35711e5"; }

  /*
   * Rule definition information
   */

  public String getDefinitionAppliesToClass() {return "PegaAES-Data-CDHSnapshot-Aggregate";};
  public String getAspect(){return "Model";};

  /*
   * Unqualified version information
   */

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {return oTraceInfo_0;} ;
  /**
   * Builds a new two-element array on each call, holding the rule set name and version from
   * oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[] {oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()};};

  /**
   * Rebinds the instance to a context: tools and pega both point at aContext, and myStepPage and
   * pz_CurrentRuleKey are reset so nothing from a previous run carries over. The constructor calls
   * it, so perform always finds a bound context.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
  tools = aContext;
  pega = aContext;
  myStepPage = null;
  pz_CurrentRuleKey = "";
  }

   /**
    * Read only by the step 1 error message; cleanForReuse resets it to empty.
    */
   String pz_CurrentRuleKey = "";

  /*
   * Property references
   */
         public static final String[] pRef_15 =
                {
                "",
                "",
                "RecordsTotal",
                ""
                };
         /**
          * Each property reference holds the property name in its third slot with the other slots
          * empty; setViaPropRef receives it alongside the dotted name, as pRef_7 does with
          * ".TimeInterval".
          */
         public static final String[] pRef_7 =
                {
                "",
                "",
                "TimeInterval",
                ""
                };
         public static final String[] pRef_14 =
                {
                "",
                "",
                "AggregateValue",
                ""
                };
         public static final String[] pRef_16 =
                {
                "",
                "",
                "TimeLineHeader",
                ""
                };
         public static final String[] pRef_17 =
                {
                "",
                "",
                "TimeLineYaxisLabel",
                ""
                };


   /*
    * Query Declarations
    */

  private static final ScalarValueQuery scalarValueQuery_2=FUAUtil.createQueryBuilder().
		scalarProperty("TimeInterval").
		buildScalarValueQuery();
  /**
   * Each query reads one named scalar from whatever page it is given: _2 reads TimeInterval, _4
   * reads CurrentCluster from OperatorID, _6 reads AggregateValue from the aggregate data page or
   * the primary page, and _19 reads RecordsTotal from a staging result page.
   */
  private static final ScalarValueQuery scalarValueQuery_4=FUAUtil.createQueryBuilder().
		scalarProperty("CurrentCluster").
		buildScalarValueQuery();
  private static final ScalarValueQuery scalarValueQuery_6=FUAUtil.createQueryBuilder().
		scalarProperty("AggregateValue").
		buildScalarValueQuery();
  private static final ScalarValueQuery scalarValueQuery_19=FUAUtil.createQueryBuilder().
		scalarProperty("RecordsTotal").
		buildScalarValueQuery();

  /**
   * Trace info for this rule; perform passes it to every trace call, and the unqualified-version
   * methods expose it.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPTAGGEDSMSSTAGEDRECORDS #20201030T151555.993 GMT"
    , "PegaAES-Data-CDHSnapshot-Aggregate MapTaggedSMSStagedRecords", "CDHMetrics_20200814T132934378", "01-01-03", "20201030T151555.993 GMT");

	static {
       // The only metadata entry, returned by getMetadata.
       oMetaData.put(".pyCallSuperClassModel","true");
	}

}
