package com.belvarex.generated.model;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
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

/** @generated */
public class ra_model_mapcassandraaggregates_0f7366b16b731795dc997d447d8c1659 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  
  //------------------------------------------------------------------------
  private static final LogHelper log = new LogHelper("Rule_Obj_Model.MapCassandraAggregates.PegaAES_Data_CDHSnapshot_Aggregate.Model");
  //------------------------------------------------------------------------
  /**
   * Constructor.
   * @param aContext a PegaAPI context
   */
  public ra_model_mapcassandraaggregates_0f7366b16b731795dc997d447d8c1659(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }
  // ========================================================================
  // region --------------------------------------------------- Activity Start
  // ========================================================================
  /**
   * Main entry point for activity execution. 
   */
  public void perform()
  {
    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Obj-Model");
    final RuleTraceInfo traceInfo = traceInfo_0;
    pega.modelProlog(traceInfo);
    setDataTransformBeingTraced(
      pega.isTraceEnabled("Data Transform Begin", traceInfo)
        || pega.isTraceEnabled("Data Transform End", traceInfo)
        || pega.isTraceEnabled("Action Begin", traceInfo)
        || pega.isTraceEnabled("Action End", traceInfo));
    myStepPage = tools.getStepPage(); 
    try 
    { 
      
    // "BEGIN DIRECT TRANSFORM"
    
    //Action Begin
    ClipboardProperty target_1 = null;
    
    target_1 = pega.findPageWithException("CDHAggregateReportPg",
       "Code-Pega-List").getIfPresent("pxResults");
    
    actionProlog(traceInfo, "1", "For Each Page In",
       null, target_1); 
    
    // "FOR EACH LOOP"
    
    ClipboardProperty list_1 = target_1;
    if (list_1 != null)
    {
      Iterator it_1 = list_1.iterator();
      int nIndex_1 = 1;
      FOR1_LOOP: while(it_1.hasNext())
      {
         tools.putParamValue("pyForEachCount",
            Integer.toString(nIndex_1));
         
        // "ITERATION"
        ClipboardPage propItem_1 = ((ClipboardProperty)it_1.next()).getPageValue();
        boolean b_tgt_1 = false;
        boolean b_src_1 = false;
        try 
        {
          ClipboardPage scopedTarget_1 = null;
          
          scopedTarget_1 = propItem_1;
          
          b_tgt_1 = pega.pushScopedStepContext("TARGET",
             "CDHAggregateReportPg.pxResults(<CURRENT>)",
             scopedTarget_1);
          
          ClipboardPage scopedSource_1 = null;
          
          scopedSource_1 = propItem_1;
          
          b_src_1 = pega.pushScopedStepContext("SOURCE",
             "CDHAggregateReportPg.pxResults(<CURRENT>)",
             scopedSource_1);
          
          switch (forEach_1(nIndex_1, list_1.getReference(),
             traceInfo))
          {
            case CODE_EXIT_ITERATION:
              break FOR1_LOOP;
              
            case CODE_EXIT_MODEL:
              traceActionEnd(traceInfo, "Exit Data Transform",
                 null);
              return;
            
          }
          
          nIndex_1++;
        }
        finally 
        {
          if (b_tgt_1) { pega.popScopedStepContext("TARGET"); }
          if (b_src_1) { pega.popScopedStepContext("SOURCE"); }
        }
        // "END ITERATION"; 
      }
      // "END FOR EACH LOOP"
    }
    
    //Action End
    actionEpilog(traceInfo, "1", "For Each Page In",
       null, target_1);
    
    //Action Begin
    ClipboardProperty target_2 = null;
    
    target_2 = pega.findPageWithException("CDHAggregateSnapshotReportPg",
       "Code-Pega-List").getIfPresent("pxResults");
    
    actionProlog(traceInfo, "2", "For Each Page In",
       null, target_2); 
    
    // "FOR EACH LOOP"
    
    ClipboardProperty list_2 = target_2;
    if (list_2 != null)
    {
      Iterator it_2 = list_2.iterator();
      int nIndex_2 = 1;
      FOR2_LOOP: while(it_2.hasNext())
      {
         tools.putParamValue("pyForEachCount",
            Integer.toString(nIndex_2));
         
        // "ITERATION"
        ClipboardPage propItem_2 = ((ClipboardProperty)it_2.next()).getPageValue();
        boolean b_tgt_2 = false;
        boolean b_src_2 = false;
        try 
        {
          ClipboardPage scopedTarget_2 = null;
          
          scopedTarget_2 = propItem_2;
          
          b_tgt_2 = pega.pushScopedStepContext("TARGET",
             "CDHAggregateSnapshotReportPg.pxResults(<CURRENT>)",
             scopedTarget_2);
          
          ClipboardPage scopedSource_2 = null;
          
          scopedSource_2 = propItem_2;
          
          b_src_2 = pega.pushScopedStepContext("SOURCE",
             "CDHAggregateSnapshotReportPg.pxResults(<CURRENT>)",
             scopedSource_2);
          
          switch (forEach_2(nIndex_2, list_2.getReference(),
             traceInfo))
          {
            case CODE_EXIT_ITERATION:
              break FOR2_LOOP;
              
            case CODE_EXIT_MODEL:
              traceActionEnd(traceInfo, "Exit Data Transform",
                 null);
              return;
            
          }
          
          nIndex_2++;
        }
        finally 
        {
          if (b_tgt_2) { pega.popScopedStepContext("TARGET"); }
          if (b_src_2) { pega.popScopedStepContext("SOURCE"); }
        }
        // "END ITERATION"; 
      }
      // "END FOR EACH LOOP"
    }
    
    //Action End
    actionEpilog(traceInfo, "2", "For Each Page In",
       null, target_2);
    
    if (whenCondition_1(traceInfo))
    {
      
      ClipboardPage target_3 = pega.getScopedStepContext("TARGET");
      
      actionProlog(traceInfo, "3", "When", null,  target_3);
      
      switch (when_1(traceInfo))
      {
        case CODE_EXIT_MODEL:
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return;
      }
      actionEpilog(traceInfo, "3", "When", null,  target_3);
    }
    else
    {
      
      ClipboardPage target_4 = pega.getScopedStepContext("TARGET");
      
      actionProlog(traceInfo, "4", "Otherwise", null,  target_4);
      
      switch (otherwise_1(traceInfo))
      {
        case CODE_EXIT_MODEL:
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return;
      }
      
      actionEpilog(traceInfo, "4", "Otherwise", null,  target_4);
    }
    
    
    ClipboardPage src_8 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_8 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "8", "Set .TimeLineHeader",
       src_8, tgt_8);
    
    ClipboardPage target_8 = myStepPage;
    
    String property_8 = "";
    // "BEGIN SET"
    
    property_8 = "MB Cassandra space consumed";
    
    // "END SET"
    pega.setViaPropRef(".TimeLineHeader",
       pRef_3, target_8, property_8, "sTN",
       false, true);
    
    actionEpilog(traceInfo, "8", "Set .TimeLineHeader",
       src_8, tgt_8);
    
    ClipboardPage src_9 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_9 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "9",
       "Set .TimeLineYaxisLabel", src_9, tgt_9);
    
    ClipboardPage target_9 = myStepPage;
    
    String property_9 = "";
    // "BEGIN SET"
    
    property_9 = "Space consumed";
    
    // "END SET"
    pega.setViaPropRef(".TimeLineYaxisLabel",
       pRef_4, target_9, property_9,
       "sTN", false, true);
    
    actionEpilog(traceInfo, "9", "Set .TimeLineYaxisLabel",
       src_9, tgt_9);
    
    // "END DIRECT TRANSFORM"
    
     
    }
    catch (RuntimeException exp) { traceActionEnd(traceInfo, null, exp); throw exp; }
    finally { modelEpilog(traceInfo); }
  }
  
  
  private int forEach_1(int nLoopNumber, String py_IterationTarget,
     final RuleTraceInfo traceInfo)
  {
    if (whenCondition_2(nLoopNumber, py_IterationTarget, traceInfo))
    {
      
      ClipboardPage target_3 = pega.getScopedStepContext("TARGET");
      
      actionProlog(traceInfo, "1.1", "When", null,  target_3);
      
      // "CONDITION TEST - TRUE"; 
      switch (when_2(nLoopNumber, py_IterationTarget, traceInfo))
      {
        // "BEGIN STATEMENT"; 
        
        case CODE_EXIT_ITERATION:
          traceActionEnd(traceInfo, "For Each Page In", null);
          return CODE_EXIT_ITERATION;
          // "BREAK"; 
        
        case CODE_EXIT_MODEL:
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return CODE_EXIT_MODEL;
          // "EXIT DIRECT TRANSFORM"; 
        
      }
      
      actionEpilog(traceInfo, "1.1", "When", null,  target_3);
      // "END CONDITION" 
    }
    return  CODE_CONTINUE;
  }
  private boolean whenCondition_2(int nLoopNumber, String py_IterationTarget,
     final RuleTraceInfo traceInfo)
  {
    PRStackFrame savedStepPageCondition = null;
    try
    {
      savedStepPageCondition = pega.pushStackFrame("context switch for when",
         null,
         pega.getScopedStepContext("TARGET"), false,
         false);
      myStepPage = savedStepPageCondition.getStepPage();
      boolean exceptionOccurred_1 = true;
      PRStackFrame savedStepPage = pega.pushStackFrame("When", null, false, true);
      try
      {
        // "BEGIN CONDITION TEST"; 
        pega.activityStepWhenExpressionProlog(traceInfo,
           "Param.pyForEachCount==1");
        try
        {
          boolean fResult_1 = tools.getParamAsInteger('T', "pyForEachCount") == 1;
          
          pega.activityStepWhenExpressionEpilog(traceInfo,
             "Param.pyForEachCount==1", fResult_1);
          return fResult_1;
        }
        catch (RuntimeException e_1)
        {
          log.error("Exception caught while evaluating when", e_1);
          IndeterminateConditionalException exception_1 = new IndeterminateConditionalException("Param.pyForEachCount==1 " + e_1.getMessage(), e_1);
          throw exception_1;
        }
      }
      finally
      {
        
        // "END CONDITION TEST"; 
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,
           exceptionOccurred_1, savedStepPage);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(savedStepPageCondition);
    }
  }
  
  private int when_2(int nLoopNumber, String py_IterationTarget, final RuleTraceInfo traceInfo)
  {
    
    ClipboardPage src_4 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_4 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "1.1.1",
       "Set Primary.RecordsTotal", src_4, tgt_4);
    
    String property_4 = "";
    PRStackFrame pr_4 = null;
    try
    {
      pr_4 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = pr_4.getStepPage();
      
      /* "BEGIN INLINE EXPRESSION" */
      property_4 = recordsTotalQuery.resolveToString(tools, myStepPage, 'R');
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_4);
    }
    pr_4 = null;
    try
    {
      pr_4 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = pr_4.getStepPage();
      
      /* "BEGIN SET" */
      
      pega.setViaPropRef(".RecordsTotal", pRef_8,
         tools.getPrimaryPage(), property_4, "sRN",
         false, true);
      
      /* "END SET" */
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_4);
    }
    
    actionEpilog(traceInfo, "1.1.1",
       "Set Primary.RecordsTotal", src_4, tgt_4);
    
    ClipboardPage src_5 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_5 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "1.1.2",
       "Set Primary.AggregateValue", src_5, tgt_5);
    
    BigDecimal property_5 = null;
    PRStackFrame pr_5 = null;
    try
    {
      pr_5 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = pr_5.getStepPage();
      
      /* "BEGIN INLINE EXPRESSION" */
      // bytes to megabytes, two decimal places
      property_5 = (BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDeca49d5b1937938dbcb5d7dee848eb64e8",
         "divide", null, null, new Object[] {recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R'),
         BigDecimal.valueOf(1048576L),
         2});
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_5);
    }
    pr_5 = null;
    try
    {
      pr_5 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = pr_5.getStepPage();
      
      /* "BEGIN SET" */
      
      pega.setViaPropRef(".AggregateValue",
         pRef_11, tools.getPrimaryPage(), property_5, "sRN",
         false, true);
      
      /* "END SET" */
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_5);
    }
    
    actionEpilog(traceInfo, "1.1.2",
       "Set Primary.AggregateValue", src_5, tgt_5);
    
    ClipboardPage src_6 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_6 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "1.1.3",
       "Set Param.AggregateValFromAggTable", src_6, tgt_6);
    
    BigDecimal property_6 = null;
    PRStackFrame pr_6 = null;
    try
    {
      pr_6 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = pr_6.getStepPage();
      
      /* "BEGIN INLINE EXPRESSION" */
      property_6 = aggregateValueQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R');
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_6);
    }
    pr_6 = null;
    try
    {
      pr_6 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = pr_6.getStepPage();
      
      /* "BEGIN SET" */
      
      tools.putParamValue("AggregateValFromAggTable", 'E', property_6);
      
      /* "END SET" */
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_6);
    }
    
    actionEpilog(traceInfo, "1.1.3",
       "Set Param.AggregateValFromAggTable", src_6, tgt_6);
    
    return CODE_CONTINUE;
  }
  
  private int forEach_2(int nLoopNumber, String py_IterationTarget,
     final RuleTraceInfo traceInfo)
  {
    if (whenCondition_3(nLoopNumber, py_IterationTarget, traceInfo))
    {
      
      ClipboardPage target_5 = pega.getScopedStepContext("TARGET");
      
      actionProlog(traceInfo, "2.1", "When", null,  target_5);
      
      // "CONDITION TEST - TRUE"; 
      switch (when_3(nLoopNumber, py_IterationTarget, traceInfo))
      {
        // "BEGIN STATEMENT"; 
        
        case CODE_EXIT_ITERATION:
          traceActionEnd(traceInfo, "For Each Page In", null);
          return CODE_EXIT_ITERATION;
          // "BREAK"; 
        
        case CODE_EXIT_MODEL:
          traceActionEnd(traceInfo, "Exit Data Transform", null);
          return CODE_EXIT_MODEL;
          // "EXIT DIRECT TRANSFORM"; 
        
      }
      
      actionEpilog(traceInfo, "2.1", "When", null,  target_5);
      // "END CONDITION" 
    }
    return  CODE_CONTINUE;
  }
  private boolean whenCondition_3(int nLoopNumber, String py_IterationTarget,
     final RuleTraceInfo traceInfo)
  {
    PRStackFrame savedStepPageCondition = null;
    try
    {
      savedStepPageCondition = pega.pushStackFrame("context switch for when",
         null,
         pega.getScopedStepContext("TARGET"), false,
         false);
      myStepPage = savedStepPageCondition.getStepPage();
      boolean exceptionOccurred_2 = true;
      PRStackFrame savedStepPage = pega.pushStackFrame("When", null, false, true);
      try
      {
        // "BEGIN CONDITION TEST"; 
        pega.activityStepWhenExpressionProlog(traceInfo,
           "Param.pyForEachCount==1");
        try
        {
          boolean fResult_2 = tools.getParamAsInteger('T', "pyForEachCount") == 1;
          
          pega.activityStepWhenExpressionEpilog(traceInfo,
             "Param.pyForEachCount==1", fResult_2);
          return fResult_2;
        }
        catch (RuntimeException e_2)
        {
          log.error("Exception caught while evaluating when", e_2);
          IndeterminateConditionalException exception_2 = new IndeterminateConditionalException("Param.pyForEachCount==1 " + e_2.getMessage(), e_2);
          throw exception_2;
        }
      }
      finally
      {
        
        // "END CONDITION TEST"; 
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,
           exceptionOccurred_2, savedStepPage);
      }
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(savedStepPageCondition);
    }
  }
  
  private int when_3(int nLoopNumber, String py_IterationTarget, final RuleTraceInfo traceInfo)
  {
    
    ClipboardPage src_7 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_7 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "2.1.1",
       "Set Primary.RecordsTotal", src_7, tgt_7);
    
    String property_7 = "";
    PRStackFrame pr_7 = null;
    try
    {
      pr_7 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = pr_7.getStepPage();
      
      /* "BEGIN INLINE EXPRESSION" */
      property_7 = summaryValueQuery.resolveToString(tools, myStepPage, 'R');
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_7);
    }
    pr_7 = null;
    try
    {
      pr_7 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = pr_7.getStepPage();
      
      /* "BEGIN SET" */
      
      pega.setViaPropRef(".RecordsTotal",
         pRef_8, tools.getPrimaryPage(), property_7, "sRN",
         false, true);
      
      /* "END SET" */
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_7);
    }
    
    actionEpilog(traceInfo, "2.1.1",
       "Set Primary.RecordsTotal", src_7, tgt_7);
    
    ClipboardPage src_2 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_2 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "2.1.2",
       "Set Primary.AggregateValue", src_2, tgt_2);
    
    BigDecimal property_2 = null;
    PRStackFrame pr_2 = null;
    try
    {
      pr_2 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = pr_2.getStepPage();
      
      /* "BEGIN INLINE EXPRESSION" */
      // bytes to megabytes, two decimal places
      property_2 = (BigDecimal)pega.resolveMethodCall("divide--(com.lanritec.ibm.icu.math.BigDeca49d5b1937938dbcb5d7dee848eb64e8",
         "divide", null, null,
         new Object[] {recordsTotalQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R'),
         BigDecimal.valueOf(1048576L),
         2});
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_2);
    }
    pr_2 = null;
    try
    {
      pr_2 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = pr_2.getStepPage();
      
      /* "BEGIN SET" */
      
      pega.setViaPropRef(".AggregateValue",
         pRef_11, tools.getPrimaryPage(), property_2, "sRN",
         false, true);
      
      /* "END SET" */
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_2);
    }
    
    actionEpilog(traceInfo, "2.1.2",
       "Set Primary.AggregateValue", src_2, tgt_2);
    
    ClipboardPage src_3 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_3 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "2.1.3",
       "Set Param.AggregateValFromSnapshotTable", src_3,
       tgt_3);
    
    BigDecimal property_3 = null;
    PRStackFrame pr_3 = null;
    try
    {
      pr_3 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("SOURCE"), false, false);
      myStepPage = pr_3.getStepPage();
      
      /* "BEGIN INLINE EXPRESSION" */
      property_3 = aggregateValueQuery.resolveToBigDecimal(tools, tools.getPrimaryPage(), 'R');
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_3);
    }
    pr_3 = null;
    try
    {
      pr_3 = pega.pushStackFrame("", null,
         pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = pr_3.getStepPage();
      
      /* "BEGIN SET" */
      
      tools.putParamValue("AggregateValFromSnapshotTable", 'E', property_3);
      
      /* "END SET" */
      
    }
    finally
    {
      myStepPage = pega.popStackFrameAndReturnStepPage(pr_3);
    }
    
    actionEpilog(traceInfo, "2.1.3",
       "Set Param.AggregateValFromSnapshotTable", src_3,
       tgt_3);
    
    return CODE_CONTINUE;
  }
  
  private boolean whenCondition_1(final RuleTraceInfo traceInfo)
  {
    boolean exceptionOccurred_3 = true;
    PRStackFrame savedStepPage = pega.pushStackFrame("When", null, false, true);
    try
    {
      // "BEGIN CONDITION TEST"; 
      pega.activityStepWhenExpressionProlog(traceInfo,
         "Param.AggregateValFromSnapshotTable&gt;0");
      try
      {
        boolean fResult_3 = tools.getParamAsBigDecimal('E',
          "AggregateValFromSnapshotTable").compareTo(BigDecimal.ZERO) > 0;
        
        pega.activityStepWhenExpressionEpilog(traceInfo,
           "Param.AggregateValFromSnapshotTable&gt;0", fResult_3);
        return fResult_3;
      }
      catch (RuntimeException e_3)
      {
        log.error("Exception caught while evaluating when", e_3);
        IndeterminateConditionalException exception_3 = new IndeterminateConditionalException("Param.AggregateValFromSnapshotTable&gt;0 " + e_3.getMessage(), e_3);
        throw exception_3;
      }
    }
    finally
    {
      
      // "END CONDITION TEST"; 
      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega,
         exceptionOccurred_3, savedStepPage);
    }
  }
  
  private int when_1(final RuleTraceInfo traceInfo)
  {
    
    ClipboardPage src_10 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_10 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "3.1",
       "Set Primary.AggregateValue", src_10, tgt_10);
    
    ClipboardPage target_10 = tools.getPrimaryPage();
    
    // "BEGIN SET"
    pega.setViaPropRef(".AggregateValue",
       pRef_11, target_10, tools.getParamAsBigDecimal('E', "AggregateValFromSnapshotTable"), "sRN",
       false, true);
    
    // "END SET"
    
    actionEpilog(traceInfo, "3.1",
       "Set Primary.AggregateValue", src_10, tgt_10);
    
    return CODE_CONTINUE;
  }
  
  private int otherwise_1(final RuleTraceInfo traceInfo)
  {
    
    ClipboardPage src_11 =
       pega.getScopedStepContextIfPresent("SOURCE");
    
    ClipboardPage tgt_11 =
       pega.getScopedStepContextIfPresent("TARGET");
    
    actionProlog(traceInfo, "4.1",
       "Set Primary.AggregateValue", src_11, tgt_11);
    
    ClipboardPage target_11 = tools.getPrimaryPage();
    
    // "BEGIN SET"
    pega.setViaPropRef(".AggregateValue",
       pRef_11, target_11, tools.getParamAsBigDecimal('E', "AggregateValFromAggTable"), "sRN",
       false, true);
    
    // "END SET"
    
    actionEpilog(traceInfo, "4.1",
       "Set Primary.AggregateValue", src_11, tgt_11);
    
    return CODE_CONTINUE;
  }
  
  
  // endregion
  // ========================================================================
  // ---------------------------------------------------- Activity End
  // ========================================================================
  
  
  
  /**
   * Meta data for this rule.
   */
  private final static Map metaData = new HashMap(1);
  static {
    metaData.put(".pyCallSuperClassModel", "true");
  }
  public Map getMetadata()
  {
    return metaData;
  }
  
  
  
  /** @generated */
  public void fuaInit() {}
  /** @generated */
  public void fuaDestroy() {}
  
  
  private final static String[] dependencies = {"Rule-Obj-Model:MAPCASSANDRAAGGREGATES"};
  
  private final static DependentRuleInfo[] dependentRuleInfos =
  {
    new DependentRuleInfo("MAPCASSANDRAAGGREGATES",
       "Rule-Obj-Model", "PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE", false,
       "", "CDHMetrics_20200814T132934378", "01-01-15",
       "RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPCASSANDRAAGGREGATES #20210624T083812.664 GMT",
       "!MAPCASSANDRAAGGREGATES", true, false,
       "ABSOLUTE_ULTIMATE_STEP_PAGE", -264997851)
  };
  
  /** FUA dependencies */
  public String[] getUsedRules()
  {
    return dependencies;
  }
  /** @generated metadata */
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return dependentRuleInfos;
  }
  
  /** @generated */
  public static String getFUAContentHash()
  {
    return "598a96895c4aa12c3e8cd09c0f8c1599";
  }
  
  /** @generated */
  public String getDefinitionAppliesToClass() { return "PegaAES-Data-CDHSnapshot-Aggregate"; }
  /** @generated */
  public String getAspect() { return "Model"; }
  /** @generated */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return traceInfo_0; }
  /** @generated */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { traceInfo_0.getRuleSetName(), traceInfo_0.getRuleSetVersion() };
  }
  
  
  /**
   *  Restore this object for reuse.
   *  @param aContext a PegaAPI context
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext; pega = aContext; myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  
  String pz_CurrentRuleKey = "";
  
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  
  private ClipboardPage myStepPage;
  
  
  public static final String[] pRef_8 =
  {
    "", "", "RecordsTotal", ""
  };
  public static final String[] pRef_3 =
  {
    "", "", "TimeLineHeader", ""
  };
  public static final String[] pRef_11 =
  {
    "", "", "AggregateValue", ""
  };
  public static final String[] pRef_4 =
  {
    "", "", "TimeLineYaxisLabel", ""
  };
  private static final ScalarValueQuery recordsTotalQuery = FUAUtil.createQueryBuilder().scalarProperty("RecordsTotal").buildScalarValueQuery();
  private static final ScalarValueQuery aggregateValueQuery = FUAUtil.createQueryBuilder().scalarProperty("AggregateValue").buildScalarValueQuery();
  private static final ScalarValueQuery summaryValueQuery = FUAUtil.createQueryBuilder().scalarList("pySummaryValue", 1).buildScalarValueQuery();
  private static final RuleTraceInfo traceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-CDHSNAPSHOT-AGGREGATE MAPCASSANDRAAGGREGATES #20210624T083812.664 GMT", "PegaAES-Data-CDHSnapshot-Aggregate MapCassandraAggregates", "CDHMetrics_20200814T132934378", "01-01-15", "20210624T083812.664 GMT");
}
