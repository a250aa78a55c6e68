/*
 * Works out how many email records are staged but not yet processed for the operator's current
 * cluster, and writes that figure onto the primary page. perform first clears
 * CDHSMSReportPg.pxResults. It then goes on only when D_MetricsContext.TimeInterval equals
 * "Today". when_1 then makes two passes: one under the saved interval and one under "Last 7 days".
 * In each pass it sums RecordsTotal over the per-node staging pages and reads AggregateValue from
 * the email aggregate data page, and it removes both data pages between passes. The primary page
 * then receives the difference, floored at zero, followed by parameter resets, chart labels and
 * removal of CurrentHourEmailCount. The loop callbacks and when_1 share the parameter page as
 * accumulators and the myStepPage field as the current step page.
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
 * perform is the entry point. Per-run state lives in myStepPage and pz_CurrentRuleKey, plus the
 * context stored by cleanForReuse, so an instance must pass through cleanForReuse (the constructor
 * does this) before perform runs.
 */
public class ra_model_maptaggedemailstagedrecords_8628b9a2f7b93d82a001d01821ef482f extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{

  /**
   * Shared by all instances; it writes the error text before an exception is rethrown in step 1
   * and when the when-condition cannot be evaluated.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.MapTaggedEmailStagedRecords.PegaAES_Data_CDHSnapshot_Aggregate.Model");

  /**
   * Delegating to cleanForReuse means a new instance and a reused one start from the same field
   * values.
   */
  public ra_model_maptaggedemailstagedrecords_8628b9a2f7b93d82a001d01821ef482f(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Runs the steps between modelProlog and modelEpilog. The epilog sits in finally, so it also
   * runs when the condition returns early and when a step throws.
   */
  @Override
  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass","Rule-Obj-Model");
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    pega.modelProlog(pz_CurrentTraceInfo);
    // The flag is true if any one of the four begin/end trace events is enabled for this rule; it
    // is computed once per run.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",pz_CurrentTraceInfo)||
                                pega.isTraceEnabled("Data Transform End",pz_CurrentTraceInfo)||
                                pega.isTraceEnabled("Action Begin",pz_CurrentTraceInfo)||
                                pega.isTraceEnabled("Action End",pz_CurrentTraceInfo));
    
    // Captured before any step runs, because when_1 repoints myStepPage at other pages and must
    // restore it afterwards.
    myStepPage = tools.getStepPage();
    try
    {
      //Step 1 -- Action --  Remove CDHSMSReportPg.pxResults
      actionProlog(pz_CurrentTraceInfo,"1","Remove CDHSMSReportPg.pxResults",null,null);
      // The null check below covers the case where getIfPresent yields no property, so a list with
      // no results is skipped rather than treated as an error.
      ClipboardProperty resultsProp = pega.findPageWithException("CDHSMSReportPg", "Code-Pega-List").getIfPresent("pxResults");
      try
      {
        if(resultsProp!=null){resultsProp.removeFromClipboard();}
      }
      catch(Exception ex)
      {
        // The failure is logged and rethrown with the original exception kept as its cause. The
        // outer catch then traces it and rethrows it again.
        String strErrMessage = new StringBuilder("Exception caught in ").append(pz_CurrentRuleKey).append(".").toString();
        oLog.error(strErrMessage);
        throw new PRRuntimeException(strErrMessage,ex);
      }
      actionEpilog(pz_CurrentTraceInfo,"1","Remove CDHSMSReportPg.pxResults",null,null);
    
      //Step 2 -- When
      if (!whenCondition_1(pz_CurrentTraceInfo)) return;
        /*Begin Scoped Step Context ==> TARGET*/
        ClipboardPage targetStep2 = pega.getScopedStepContext("TARGET");
      // Reached only when whenCondition_1 returned true; the earlier return still passes through
      // the finally that calls modelEpilog.
      actionProlog(pz_CurrentTraceInfo,"2","When",null,targetStep2);
        // when_1 returns CODE_CONTINUE at its normal end, which closes step 2 with actionEpilog
        // and returns. Only CODE_EXIT_MODEL falls through to the exit trace below.
        if (when_1(pz_CurrentTraceInfo) != CODE_EXIT_MODEL) {
          /*End Scoped Step Context ==> TARGET*/
        actionEpilog(pz_CurrentTraceInfo,"2","When",null,targetStep2);return;}
      traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null);
    }
    catch (RuntimeException e)
    {
      // The exception is traced as the end of the current action and then rethrown unchanged;
      // modelEpilog still runs in finally.
      traceActionEnd(pz_CurrentTraceInfo,null,e);
      throw e;
    }
    finally
    {
      modelEpilog(pz_CurrentTraceInfo);
    }
  }

  /**
   * Evaluates D_MetricsContext.TimeInterval == "Today" inside its own "When" stack frame and
   * returns the result for perform to gate step 2.
   */
  private boolean whenCondition_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean checkMessage = true;
    PRStackFrame conditionFrame = pega.pushStackFrame("When",null,false,true);
    try
    {
      pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,"D_MetricsContext.TimeInterval==\"Today\"");
      try
      {
        // String.equals is case-sensitive. "Today" gives true, while "today" or "Last 7 days"
        // gives false, and perform then stops after step 1.
        boolean conditionResult = timeIntervalQuery.resolveToString(tools,pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"),'T').equals("Today");
        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,"D_MetricsContext.TimeInterval==\"Today\"",conditionResult);
        return conditionResult;
      }
      catch(RuntimeException anyException)
      {
        oLog.error("Exception caught while evaluating when",anyException);
        // Any runtime failure during evaluation is logged and wrapped in an
        // IndeterminateConditionalException. Its message is the expression text followed by the
        // original message, and the cause is kept.
        throw new IndeterminateConditionalException(new StringBuilder("D_MetricsContext.TimeInterval==\"Today\" ").append(anyException.getMessage()).toString(),anyException);
      }
    }
    finally
    {
      // Runs whether the condition returned or threw, and passes the frame pushed above together
      // with checkMessage to the FUAUtil check.
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,checkMessage,conditionFrame);
    }
  }

  /**
   * Body of step 2, run in order 2.1 to 2.25. The order matters because
   * D_MetricsContext.TimeInterval is switched and restored around data-page removals, and later
   * steps read parameters that earlier steps fill. It returns CODE_EXIT_MODEL only when a loop
   * callback asks for it; otherwise it returns CODE_CONTINUE.
   */
  private int when_1(RuleTraceInfo pz_CurrentTraceInfo)
  {
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_1 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_1 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.1","Set Param.currentcontext",sourceStep2_1,targetStep2_1);
    // Saves the current interval into Param.currentcontext before step 2.4 overwrites it, because
    // step 2.9 restores the interval from this parameter. Given the gate in perform, the saved
    // value is "Today".
    tools.putParamValue("currentcontext",'T',timeIntervalQuery.resolveToString(tools,pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"),'T'));
    actionEpilog(pz_CurrentTraceInfo,"2.1","Set Param.currentcontext",sourceStep2_1,targetStep2_1);
    ClipboardProperty loopPropStep2_2 = null;
    Iterator collectionIt = null;
    int currentLoopOffset2_2 = 0;
    // The per-node data page is keyed by RunType "EmailStaging" and ClusterName taken from
    // OperatorID.CurrentCluster. Its pxResults list drives the loop; when no such list exists, the
    // loop is skipped.
    ClipboardProperty perNodeResultsStep2_2 = pega.findDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "EmailStaging", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T')).getIfPresent("pxResults");
    loopPropStep2_2 = perNodeResultsStep2_2;
    actionProlog(pz_CurrentTraceInfo,"2.2","For Each Page In",null,perNodeResultsStep2_2);
    if(loopPropStep2_2 != null)
    {
      collectionIt = loopPropStep2_2.iterator();
      // The counter is 1-based and is written to pyForEachCount before each callback, so the third
      // node page is seen as "3".
      currentLoopOffset2_2 = 1;
      iterationLoop:while(collectionIt.hasNext())
      {
        tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset2_2));
        ClipboardProperty nodeProperty = (ClipboardProperty) collectionIt.next();
        ClipboardPage nodePage = nodeProperty.getPageValue();
        String iterationTarget = null;
        boolean popTarget = false;
        boolean popSource = false;
        try
        {
          ClipboardPage targetNodePage = null;
          targetNodePage = nodePage;
          iterationTarget = "D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)";
          // Each push reports whether it took place, and the finally block pops only what was
          // pushed. SOURCE and TARGET both point at the same node page for the callback.
          popTarget = pega.pushScopedStepContext("TARGET",iterationTarget,targetNodePage);
          ClipboardPage sourceNodePage = null;
          sourceNodePage = nodePage;
          iterationTarget = "D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)";
          popSource = pega.pushScopedStepContext("SOURCE",iterationTarget,sourceNodePage);
          // CODE_EXIT_ITERATION leaves the loop. CODE_EXIT_MODEL traces the exit and returns at
          // once, which skips the 2.2 epilog and every later step. CODE_CONTINUE advances the
          // counter.
          switch (accumulateEmailStaged(currentLoopOffset2_2,loopPropStep2_2.getReference(),pz_CurrentTraceInfo))
          {
            case CODE_EXIT_ITERATION: break iterationLoop;
            case CODE_EXIT_MODEL: traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null); return(CODE_EXIT_MODEL);
          }
          currentLoopOffset2_2++;
        }
        finally
        {
          if(popTarget) pega.popScopedStepContext("TARGET");
          if(popSource) pega.popScopedStepContext("SOURCE");
        }
      }
    }
    actionEpilog(pz_CurrentTraceInfo,"2.2","For Each Page In",null,perNodeResultsStep2_2);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_3 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_3 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.3","Set Param.emailprocessed",sourceStep2_3,targetStep2_3);
    // Reads the processed total for RunType "Email" on the same cluster while the interval is
    // still the saved one.
    tools.putParamValue("emailprocessed",'R',aggregateValueQuery.resolveToString(tools,pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "Email", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T')),'R'));
    actionEpilog(pz_CurrentTraceInfo,"2.3","Set Param.emailprocessed",sourceStep2_3,targetStep2_3);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_4 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_4 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.4","Set D_MetricsContext.TimeInterval",sourceStep2_4,targetStep2_4);
    // Switches the shared metrics context to "Last 7 days" for the second pass; step 2.9 switches
    // it back.
    pega.setViaPropRef(".TimeInterval",pRef_7,pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"),"Last 7 days","stN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.4","Set D_MetricsContext.TimeInterval",sourceStep2_4,targetStep2_4);
    actionProlog(pz_CurrentTraceInfo,"2.5","Remove D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster]",null,null);
    // Drops this cluster's per-node instance so that the lookup in step 2.7 does not return the
    // instance held from the first pass. myStepPage is re-read after each removal.
    pega.removeDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "EmailStaging", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T'));
    myStepPage = tools.getStepPage();
    actionEpilog(pz_CurrentTraceInfo,"2.5","Remove D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster]",null,null);
    actionProlog(pz_CurrentTraceInfo,"2.6","Remove D_CDHMetricsAggregate[RunType:\"Email\",ClusterName:OperatorID.CurrentCluster]",null,null);
    pega.removeDataPage("D_CDHMetricsAggregate", true, "RunType", "Email", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T'));
    myStepPage = tools.getStepPage();
    actionEpilog(pz_CurrentTraceInfo,"2.6","Remove D_CDHMetricsAggregate[RunType:\"Email\",ClusterName:OperatorID.CurrentCluster]",null,null);
    ClipboardProperty loopPropStep2_7 = null;
    Iterator collectionIt2_7 = null;
    int currentLoopOffset2_7 = 0;
    // Same keys as step 2.2, looked up after the interval change and the removals in steps 2.5 and
    // 2.6.
    ClipboardProperty perNodeResultsStep2_7 = pega.findDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "EmailStaging", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T')).getIfPresent("pxResults");
    loopPropStep2_7 = perNodeResultsStep2_7;
    actionProlog(pz_CurrentTraceInfo,"2.7","For Each Page In",null,perNodeResultsStep2_7);
    if(loopPropStep2_7 != null)
    {
      collectionIt2_7 = loopPropStep2_7.iterator();
      currentLoopOffset2_7 = 1;
      iterationLoop:while(collectionIt2_7.hasNext())
      {
        tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset2_7));
        ClipboardProperty nodeProperty = (ClipboardProperty) collectionIt2_7.next();
        ClipboardPage nodePage = nodeProperty.getPageValue();
        String iterationTarget = null;
        boolean popTarget = false;
        boolean popSource = false;
        try
        {
          ClipboardPage targetNodePage = null;
          targetNodePage = nodePage;
          iterationTarget = "D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)";
          popTarget = pega.pushScopedStepContext("TARGET",iterationTarget,targetNodePage);
          ClipboardPage sourceNodePage = null;
          sourceNodePage = nodePage;
          iterationTarget = "D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)";
          popSource = pega.pushScopedStepContext("SOURCE",iterationTarget,sourceNodePage);
          // The weekly pass adds into Param.weeklymailstaged, kept apart from the daily sum in
          // Param.emailstaged.
          switch (accumulateWeeklyMailStaged(currentLoopOffset2_7,loopPropStep2_7.getReference(),pz_CurrentTraceInfo))
          {
            case CODE_EXIT_ITERATION: break iterationLoop;
            case CODE_EXIT_MODEL: traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null); return(CODE_EXIT_MODEL);
          }
          currentLoopOffset2_7++;
        }
        finally
        {
          if(popTarget) pega.popScopedStepContext("TARGET");
          if(popSource) pega.popScopedStepContext("SOURCE");
        }
      }
    }
    actionEpilog(pz_CurrentTraceInfo,"2.7","For Each Page In",null,perNodeResultsStep2_7);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_8 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_8 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.8","Set Param.weeklymailprocessed",sourceStep2_8,targetStep2_8);
    // Reads the processed total again, now after the removal in step 2.6 and under "Last 7 days".
    tools.putParamValue("weeklymailprocessed",'R',aggregateValueQuery.resolveToString(tools,pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "Email", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T')),'R'));
    actionEpilog(pz_CurrentTraceInfo,"2.8","Set Param.weeklymailprocessed",sourceStep2_8,targetStep2_8);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_9 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_9 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.9","Set D_MetricsContext.TimeInterval",sourceStep2_9,targetStep2_9);
    // Restores the interval saved in step 2.1, for example back to "Today", so D_MetricsContext no
    // longer carries the weekly setting.
    pega.setViaPropRef(".TimeInterval",pRef_7,pega.findPageWithException("D_MetricsContext", "PegaAES-Data-CDHSnapshot"),tools.getParamValue("currentcontext"),"stN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.9","Set D_MetricsContext.TimeInterval",sourceStep2_9,targetStep2_9);
    actionProlog(pz_CurrentTraceInfo,"2.10","Remove D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster]",null,null);
    // Removes both data pages again so that later reads do not see the instances loaded for the
    // weekly pass.
    pega.removeDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "EmailStaging", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T'));
    myStepPage = tools.getStepPage();
    actionEpilog(pz_CurrentTraceInfo,"2.10","Remove D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster]",null,null);
    actionProlog(pz_CurrentTraceInfo,"2.11","Remove D_CDHMetricsAggregate[RunType:\"Email\",ClusterName:OperatorID.CurrentCluster]",null,null);
    pega.removeDataPage("D_CDHMetricsAggregate", true, "RunType", "Email", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T'));
    myStepPage = tools.getStepPage();
    actionEpilog(pz_CurrentTraceInfo,"2.11","Remove D_CDHMetricsAggregate[RunType:\"Email\",ClusterName:OperatorID.CurrentCluster]",null,null);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_12 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_12 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.12","Set Param.dailycount",sourceStep2_12,targetStep2_12);
    // Reads the aggregate once more under the restored interval; step 2.22 sets the parameter back
    // to 0.
    tools.putParamValue("dailycount",'R',aggregateValueQuery.resolveToString(tools,pega.findDataPage("D_CDHMetricsAggregate", false, "RunType", "Email", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T')),'R'));
    actionEpilog(pz_CurrentTraceInfo,"2.12","Set Param.dailycount",sourceStep2_12,targetStep2_12);
    ClipboardProperty loopPropStep2_13 = null;
    Iterator collectionIt2_13 = null;
    int currentLoopOffset2_13 = 0;
    ClipboardProperty perNodeResultsStep2_13 = pega.findDataPage("D_CDHMetricsAggrgatePerNode", true, "RunType", "EmailStaging", "ClusterName", clusterNameQuery.resolveToString(tools,pega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"),'T')).getIfPresent("pxResults");
    loopPropStep2_13 = perNodeResultsStep2_13;
    actionProlog(pz_CurrentTraceInfo,"2.13","For Each Page In",null,perNodeResultsStep2_13);
    if(loopPropStep2_13 != null)
    {
      collectionIt2_13 = loopPropStep2_13.iterator();
      currentLoopOffset2_13 = 1;
      iterationLoop:while(collectionIt2_13.hasNext())
      {
        tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset2_13));
        ClipboardProperty nodeProperty = (ClipboardProperty) collectionIt2_13.next();
        ClipboardPage nodePage = nodeProperty.getPageValue();
        String iterationTarget = null;
        boolean popTarget = false;
        try
        {
          ClipboardPage targetNodePage = null;
          targetNodePage = nodePage;
          iterationTarget = "D_CDHMetricsAggrgatePerNode[RunType:\"EmailStaging\",ClusterName:OperatorID.CurrentCluster].pxResults(<CURRENT>)";
          popTarget = pega.pushScopedStepContext("TARGET",iterationTarget,targetNodePage);
          // skipIteration does no work. Each pass here only writes pyForEachCount and pushes and
          // pops TARGET, so after the loop pyForEachCount holds the number of node pages, if there
          // were any.
          switch (skipIteration(currentLoopOffset2_13,loopPropStep2_13.getReference(),pz_CurrentTraceInfo))
          {
            case CODE_EXIT_ITERATION: break iterationLoop;
            case CODE_EXIT_MODEL: traceActionEnd(pz_CurrentTraceInfo,"Exit Data Transform",null); return(CODE_EXIT_MODEL);
          }
          currentLoopOffset2_13++;
        }
        finally
        {
          if(popTarget) pega.popScopedStepContext("TARGET");
        }
      }
    }
    actionEpilog(pz_CurrentTraceInfo,"2.13","For Each Page In",null,perNodeResultsStep2_13);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_14 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_14 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.14","Set Primary.AggregateValue",sourceStep2_14,targetStep2_14);
    // Staged minus processed, over both passes. For example, staged 120 + 500 and processed 100 +
    // 450 give 620 − 550 = 70.
    pega.setViaPropRef(".AggregateValue",pRef_14,tools.getPrimaryPage(),tools.getParamAsBigDecimal('R', "emailstaged").add(tools.getParamAsBigDecimal('R', "weeklymailstaged")).subtract(tools.getParamAsBigDecimal('R', "emailprocessed").add(tools.getParamAsBigDecimal('R', "weeklymailprocessed"))),"sRN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.14","Set Primary.AggregateValue",sourceStep2_14,targetStep2_14);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_15 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_15 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.15","Set Primary.AggregateValue",sourceStep2_15,targetStep2_15);
    // Floors the difference at zero by reading AggregateValue back from the primary page. For
    // example, 620 − 700 = −80 is stored as 0, while 70 is kept.
    pega.setViaPropRef(".AggregateValue",pRef_14,tools.getPrimaryPage(),(aggregateValueQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R').compareTo(BigDecimal.ZERO)) >= 0 ? aggregateValueQuery.resolveToBigDecimal(tools,tools.getPrimaryPage(),'R') : BigDecimal.ZERO,"sRN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.15","Set Primary.AggregateValue",sourceStep2_15,targetStep2_15);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_16 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_16 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.16","Set Primary.RecordsTotal",sourceStep2_16,targetStep2_16);
    // Copies the floored AggregateValue into RecordsTotal on the same primary page.
    pega.setViaPropRef(".RecordsTotal",pRef_15,tools.getPrimaryPage(),aggregateValueQuery.resolveToString(tools,tools.getPrimaryPage(),'R'),"sRN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.16","Set Primary.RecordsTotal",sourceStep2_16,targetStep2_16);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_17 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_17 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.17","Set Param.emailprocessed",sourceStep2_17,targetStep2_17);
    // Steps 2.17 to 2.22 leave the accumulators and saved values at zero or empty once the totals
    // are written. The loop callbacks add to whatever value these parameters already hold.
    tools.putParamValue("emailprocessed",'R',0);
    actionEpilog(pz_CurrentTraceInfo,"2.17","Set Param.emailprocessed",sourceStep2_17,targetStep2_17);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_18 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_18 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.18","Set Param.emailstaged",sourceStep2_18,targetStep2_18);
    tools.putParamValue("emailstaged",'R',0);
    actionEpilog(pz_CurrentTraceInfo,"2.18","Set Param.emailstaged",sourceStep2_18,targetStep2_18);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_19 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_19 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.19","Set Param.weeklymailprocessed",sourceStep2_19,targetStep2_19);
    tools.putParamValue("weeklymailprocessed",'R',0);
    actionEpilog(pz_CurrentTraceInfo,"2.19","Set Param.weeklymailprocessed",sourceStep2_19,targetStep2_19);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_20 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_20 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.20","Set Param.weeklymailstaged",sourceStep2_20,targetStep2_20);
    tools.putParamValue("weeklymailstaged",'R',0);
    actionEpilog(pz_CurrentTraceInfo,"2.20","Set Param.weeklymailstaged",sourceStep2_20,targetStep2_20);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_21 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_21 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.21","Set Param.currentcontext",sourceStep2_21,targetStep2_21);
    // Clears the interval saved in step 2.1 now that step 2.9 has used it.
    tools.putParamValue("currentcontext",'T',"");
    actionEpilog(pz_CurrentTraceInfo,"2.21","Set Param.currentcontext",sourceStep2_21,targetStep2_21);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_22 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_22 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.22","Set Param.dailycount",sourceStep2_22,targetStep2_22);
    tools.putParamValue("dailycount",'R',0);
    actionEpilog(pz_CurrentTraceInfo,"2.22","Set Param.dailycount",sourceStep2_22,targetStep2_22);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_23 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_23 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.23","Set .TimeLineHeader",sourceStep2_23,targetStep2_23);
    // Written to myStepPage, which step 2.11 last re-read from tools.getStepPage().
    pega.setViaPropRef(".TimeLineHeader",pRef_16,myStepPage,"Emails queued","sTN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.23","Set .TimeLineHeader",sourceStep2_23,targetStep2_23);
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_24 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_24 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.24","Set .TimeLineYaxisLabel",sourceStep2_24,targetStep2_24);
    pega.setViaPropRef(".TimeLineYaxisLabel",pRef_17,myStepPage,"Count","sTN",false,true);
    actionEpilog(pz_CurrentTraceInfo,"2.24","Set .TimeLineYaxisLabel",sourceStep2_24,targetStep2_24);
    actionProlog(pz_CurrentTraceInfo,"2.25","Remove CurrentHourEmailCount",null,null);
    // myStepPage is briefly used to hold the found page. If the page has a parent property, that
    // property is removed from its parent; otherwise the page itself is removed. An absent page is
    // left alone.
    myStepPage = tools.findPage("CurrentHourEmailCount");
    if(myStepPage != null)
    {
      ClipboardProperty parentProp = myStepPage.getParentProperty();
      if(parentProp != null)
      {
        parentProp.removeFromClipboard();
      }
      else
      {
        myStepPage.removeFromClipboard();
      }
    }
    // Points myStepPage back at the step page after it was used to hold CurrentHourEmailCount.
    myStepPage = tools.getStepPage();
    actionEpilog(pz_CurrentTraceInfo,"2.25","Remove CurrentHourEmailCount",null,null);
    return(CODE_CONTINUE);
  }

  /**
   * Callback for step 2.2. It reads inside a frame on the SOURCE node page and writes
   * Param.emailstaged inside a frame on the TARGET page. For example, a running value of 10 and a
   * node RecordsTotal of 25 give 35; a next node with 5 gives 40.
   */
  private int accumulateEmailStaged(int forEachCounter,String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
  {
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_2_1 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_2_1 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.2.1","Set Param.emailstaged",sourceStep2_2_1,targetStep2_2_1);
    BigDecimal roundedTotal = null;
    PRStackFrame sourceFrame = null;
    try
    {
      sourceFrame = pega.pushStackFrame("",null,pega.getScopedStepContext("SOURCE"),false,false);
      myStepPage = sourceFrame.getStepPage();
      // Both operands go through the function resolved as round--(double,int) with 3 as the second
      // argument, and are then added as doubles.
      double left = ((Double) pega.resolveMethodCall("round--(double,int)","round",null,null,new Object[]{tools.getParamAsDouble('R', "emailstaged"), 3})).doubleValue();
      double right = ((Double) pega.resolveMethodCall("round--(double,int)","round",null,null,new Object[]{recordsTotalQuery.resolveToDouble(tools,myStepPage,'R'), 3})).doubleValue();
      roundedTotal = BigDecimal.valueOf(left + right);
    }
    finally
    {
      // Popping in finally restores myStepPage even when the read throws.
      myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame);
    }
    PRStackFrame targetFrame = null;
    try
    {
      targetFrame = pega.pushStackFrame("",null,pega.getScopedStepContext("TARGET"),false,false);
      myStepPage = targetFrame.getStepPage();
      // The target frame only sets the step page during the write, since the value goes to the
      // parameter page.
      tools.putParamValue("emailstaged",'R',roundedTotal);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame);
    }
    actionEpilog(pz_CurrentTraceInfo,"2.2.1","Set Param.emailstaged",sourceStep2_2_1,targetStep2_2_1);
    return(CODE_CONTINUE);
  }

  /**
   * Callback for step 2.7, the same as accumulateEmailStaged but adding into
   * Param.weeklymailstaged.
   */
  private int accumulateWeeklyMailStaged(int forEachCounter,String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
  {
    ////Begin Scoped Step Context ==> SOURCE
    ClipboardPage sourceStep2_7_1 = pega.getScopedStepContextIfPresent("SOURCE");
    ////End Scoped Step Context ==> SOURCE
    ////Begin Scoped Step Context ==> TARGET
    ClipboardPage targetStep2_7_1 = pega.getScopedStepContextIfPresent("TARGET");
    ////End Scoped Step Context ==> TARGET
    actionProlog(pz_CurrentTraceInfo,"2.7.1","Set param.weeklymailstaged",sourceStep2_7_1,targetStep2_7_1);
    BigDecimal roundedTotal = null;
    PRStackFrame sourceFrame = null;
    try
    {
      sourceFrame = pega.pushStackFrame("",null,pega.getScopedStepContext("SOURCE"),false,false);
      myStepPage = sourceFrame.getStepPage();
      // Rounds the running weekly sum and this node's RecordsTotal before adding them.
      double left = ((Double) pega.resolveMethodCall("round--(double,int)","round",null,null,new Object[]{tools.getParamAsDouble('R', "weeklymailstaged"), 3})).doubleValue();
      double right = ((Double) pega.resolveMethodCall("round--(double,int)","round",null,null,new Object[]{recordsTotalQuery.resolveToDouble(tools,myStepPage,'R'), 3})).doubleValue();
      roundedTotal = BigDecimal.valueOf(left + right);
    }
    finally
    {
      // Restores myStepPage from the popped frame whether or not the read succeeded.
      myStepPage = pega.popStackFrameAndReturnStepPage(sourceFrame);
    }
    PRStackFrame targetFrame = null;
    try
    {
      targetFrame = pega.pushStackFrame("",null,pega.getScopedStepContext("TARGET"),false,false);
      myStepPage = targetFrame.getStepPage();
      // Stores the new weekly total on the parameter page while the TARGET frame is active.
      tools.putParamValue("weeklymailstaged",'R',roundedTotal);
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(targetFrame);
    }
    actionEpilog(pz_CurrentTraceInfo,"2.7.1","Set param.weeklymailstaged",sourceStep2_7_1,targetStep2_7_1);
    return(CODE_CONTINUE);
  }

  /**
   * Callback for step 2.13; it ignores its arguments and lets the loop continue.
   */
  private int skipIteration(int forEachCounter,String py_IterationTarget,RuleTraceInfo pz_CurrentTraceInfo)
  {
    return(CODE_CONTINUE);
  }

  /**
   * Return codes of the step methods: CODE_CONTINUE goes on, CODE_EXIT_ITERATION leaves the
   * current loop, and CODE_EXIT_MODEL stops the model.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  //Special reference to the step page
  private ClipboardPage myStepPage;

  /**
   * A static map shared by every instance; it holds the single entry added in the static block
   * below.
   */
  private static final  Map oMetaData = new HashMap(1);

  /**
   * Returns the shared static map itself, not a copy.
   */
  public Map getMetadata()
  {
    return(oMetaData);
  }

  /**
   * Runs once at class load, before any getMetadata call.
   */
  static
  {
    oMetaData.put(".pyCallSuperClassModel","true");
  }

  /**
   * No per-instance setup is needed; fuaInit and fuaDestroy are both empty.
   */
  public void fuaInit() {}

  public void fuaDestroy() {}

  /**
   * Returns the shared static array of rule keys that this model uses.
   */
  @Override
  public String[] getUsedRules()
  {
    return(oDependencies);
  }

  /**
   * Returns the shared static descriptor array defined below.
   */
  @Override
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return(oDependentRuleInfos);
  }

  /**
   * A fixed content hash, returned unchanged on every call.
   */
  public static String getFUAContentHash()
  {
    return("556d5fe935a556c16970ed215f290010");
  }

  /**
   * The class whose pages this model is defined for.
   */
  public String getDefinitionAppliesToClass()
  {
    return("PegaAES-Data-CDHSnapshot-Aggregate");
  }

  public String getAspect()
  {
    return("Model");
  }

  /**
   * The same trace info that perform passes to every prolog and epilog call.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return(oTraceInfo_0);
  }

  /**
   * Builds a new two-element array on each call, holding the rule set name and then its version
   * from oTraceInfo_0.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
          return(new String[]{oTraceInfo_0.getRuleSetName(),oTraceInfo_0.getRuleSetVersion()});
  }

  /**
   * Points both tools and pega at the new context and clears myStepPage, so that no page from an
   * earlier run carries over.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  /**
   * Used only in the step 1 error message; cleanForReuse resets it to empty.
   */
  String pz_CurrentRuleKey = "";

  /**
   * One entry: this model's own rule key.
   */
  private static final String oDependencies[] =  new String[]{"Rule-Obj-Model:MAPTAGGEDEMAILSTAGEDRECORDS"};

  /**
   * A single descriptor naming this model, its rule type, its applies-to class and its rule set,
   * returned by getDependentRuleInfos.
   */
  private static final DependentRuleInfo oDependentRuleInfos[] =
               {
  new DependentRuleInfo("MAPTAGGEDEMAILSTAGEDRECORDS","Rule-Obj-Model","PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE",false,"","CDHMetrics_20200814T132934378","01-01-03","RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPTAGGEDEMAILSTAGEDRECORDS #20201030T151555.818 GMT","!MAPTAGGEDEMAILSTAGEDRECORDS",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",716969501)
         };
  /**
   * Property reference used by setViaPropRef, with the property name at index 2; it pairs with
   * ".RecordsTotal" in step 2.16.
   */
  public static final String[] pRef_15 = {"","","RecordsTotal",""};

  /**
   * Paired with ".TimeInterval" in steps 2.4 and 2.9.
   */
  public static final String[] pRef_7 = {"","","TimeInterval",""};

  /**
   * Paired with ".AggregateValue" in steps 2.14 and 2.15.
   */
  public static final String[] pRef_14 = {"","","AggregateValue",""};

  /**
   * Paired with ".TimeLineHeader" in step 2.23.
   */
  public static final String[] pRef_16 = {"","","TimeLineHeader",""};

  /**
   * Paired with ".TimeLineYaxisLabel" in step 2.24.
   */
  public static final String[] pRef_17 = {"","","TimeLineYaxisLabel",""};
  /**
   * Reads TimeInterval from whatever page is passed; it is used on D_MetricsContext in both the
   * gate and step 2.1. It is built once at class load and shared by all instances.
   */
  private static final ScalarValueQuery timeIntervalQuery = FUAUtil.createQueryBuilder().scalarProperty("TimeInterval").buildScalarValueQuery();
  /**
   * Reads CurrentCluster from OperatorID to supply the ClusterName key of every data-page lookup
   * and removal.
   */
  private static final ScalarValueQuery clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("CurrentCluster").buildScalarValueQuery();
  /**
   * Reads AggregateValue, both from the email aggregate data page and from the primary page.
   */
  private static final ScalarValueQuery aggregateValueQuery = FUAUtil.createQueryBuilder().scalarProperty("AggregateValue").buildScalarValueQuery();
  /**
   * Reads RecordsTotal from each node page inside the loop callbacks.
   */
  private static final ScalarValueQuery recordsTotalQuery = FUAUtil.createQueryBuilder().scalarProperty("RecordsTotal").buildScalarValueQuery();
  /**
   * Shared by perform, getTraceInfoForUnqualifiedVersion and getRuleSetForUnqualifiedVersion.
   */
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPTAGGEDEMAILSTAGEDRECORDS #20201030T151555.818 GMT","PegaAES-Data-CDHSnapshot-Aggregate MapTaggedEmailStagedRecords","CDHMetrics_20200814T132934378","01-01-03","20201030T151555.818 GMT");
}
