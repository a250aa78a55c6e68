/*
 * Builds node-change records for every cluster page in D_Clusters.pxResults, using each cluster's
 * open Current and Previous node snapshots. perform drives the outer loop and hands each cluster
 * to forEach_1, which sets the ClusterName and PreviousNodesSnapshotDoesntExist parameters and,
 * unless SkipDetectingNodeChanges holds, calls otherwise_1. That method copies both snapshots into
 * temporary pages and walks their Nodes lists through forEach_2 and forEach_3, appending
 * NodeChanges pages to the primary page's pxResults; it then removes the temporary pages. All
 * steps share the myStepPage field, the scoped SOURCE and TARGET contexts and the parameter page,
 * and pass results upward as return codes 0, 1 and 2.
 */
package com.belvarex.generated.model;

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
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each nested step method returns 0 to go on, 1 to leave the innermost For Each loop, or 2 to
 * leave the whole transform; callers turn 1 and 2 into a trace end plus an early return or break.
 * Instance state is limited to tools, pega, myStepPage and pz_CurrentRuleKey, all reset by
 * cleanForReuse, so one instance can be pooled and rebound to a new context instead of being
 * rebuilt.
 */
public class ra_model_preparenodechanges_f8a207cf4a5423d284446634bfd9bac1
  extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail
{
  /**
   * Used only by whenCondition_3, to log a failure of the D_GetNodeType count expression before it
   * is rethrown as an indeterminate-condition error.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.PrepareNodeChanges.Code_Pega_List.Model");
  
  /**
   * Binding the context through cleanForReuse keeps a new instance and a reused one in the same
   * starting state: tools and pega set, no step page, empty rule key.
   */
  public ra_model_preparenodechanges_f8a207cf4a5423d284446634bfd9bac1(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }
  
  @Override
  public void perform()
  {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    
    // The same trace info object is handed to every nested step, so all prolog and epilog events
    // of one run are attributed to this one rule.
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    
    // Paired with modelEpilog in the outer finally, so the model-level trace closes even when a
    // step throws or an early return is taken.
    pega.modelProlog(pz_CurrentTraceInfo);
    
    // Data transform tracing is switched on if any one of the four begin and end event types is
    // enabled; with all four off, tracing stays off.
    setDataTransformBeingTraced((pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || (pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || 
      (pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || 
      (pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));
    
    // Starting value for the shared step-page field; nested steps overwrite it on every frame push
    // and restore it from each frame pop.
    this.myStepPage = tools.getStepPage();
    try
    {
      ClipboardPage foreach_page_1 = null;
      ClipboardProperty foreach_prop_1 = null;
      

      // The outer loop is driven by the pxResults list of this data page; each entry is one
      // cluster page.
      ClipboardPage pz_2 = pega.findPageWithException("D_Clusters", "PegaAES-Data-Cluster");
      
      // getIfPresent can return null when the list is absent, in which case the null check below
      // skips the loop and only the prolog and epilog trace events are emitted.
      ClipboardProperty pz_1 = pz_2.getIfPresent("pxResults");
      
      foreach_prop_1 = pz_1;
      actionProlog(pz_CurrentTraceInfo, "1", "For Each Page In", null, pz_1);
      if (foreach_prop_1 != null)
      {
        Iterator collectionIt = foreach_prop_1.iterator();
        
        loop_1:
        for (int currentLoopOffset = 1; collectionIt.hasNext(); currentLoopOffset++)
        {
          // pyForEachCount holds the 1-based position of the current cluster as a string: the
          // third cluster sets it to "3". The inner loops in otherwise_1 overwrite it and put this
          // value back when they finish.
          tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
          
          // Each list element is a property wrapping an embedded page; the page, not the property,
          // becomes the step context.
          foreach_page_1 = ((ClipboardProperty)collectionIt.next()).getPageValue();
          
          boolean pop_ctxt_page_1 = false;
          boolean pop_ctxt_page_2 = false;
          try
          {
            ClipboardPage ctxt_page_target_1 = null;
            ctxt_page_target_1 = foreach_page_1;
            // The current cluster page becomes both TARGET and SOURCE, so reads and writes in
            // forEach_1 act on the same page. Each push returns whether it took effect, and the
            // finally block pops only the contexts that were pushed, keeping the scoped stacks
            // balanced.
            pop_ctxt_page_1 = pega.pushScopedStepContext("TARGET", "D_Clusters.pxResults(<CURRENT>)", ctxt_page_target_1);
            ClipboardPage ctxt_page_source_1 = null;
            ctxt_page_source_1 = foreach_page_1;
            pop_ctxt_page_2 = pega.pushScopedStepContext("SOURCE", "D_Clusters.pxResults(<CURRENT>)", ctxt_page_source_1);
            
            // Code 2 ends the transform after tracing an exit, code 1 leaves the cluster loop, and
            // code 0 (no case) moves on to the next cluster.
            switch (forEach_1(currentLoopOffset, foreach_prop_1.getReference(), pz_CurrentTraceInfo))
            {
            case 2: 
              traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
              return;
            case 1: 
              break loop_1;
            }
          } finally {
            if (pop_ctxt_page_1) {
              pega.popScopedStepContext("TARGET");
            }
            if (pop_ctxt_page_2) {
              pega.popScopedStepContext("SOURCE");
            }
          }
        }
      }
      // Reached after the loop finishes or breaks; the code-2 return above bypasses this epilog
      // and traces its own end instead.
      actionEpilog(pz_CurrentTraceInfo, "1", "For Each Page In", null, pz_1);
    }
    catch (RuntimeException e0) {
      traceActionEnd(pz_CurrentTraceInfo, null, e0);
      throw e0;
    } finally {
      modelEpilog(pz_CurrentTraceInfo);
    }
  }
  
  /**
   * Handles one cluster page. It copies ClusterName into a parameter, records whether the
   * cluster's Previous snapshot lookup reports failure, then branches on SkipDetectingNodeChanges:
   * true runs when_1, false runs otherwise_1. Either branch result of 1 or 2 is passed straight
   * back to perform.
   */
  private int forEach_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source_1 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_1 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.1", "Set Param.ClusterName", source_1, target_1);
    
    String value_3 = "";
    
    PRStackFrame ctxt_frame_4 = null;
    
    try
    {
      // Every Set step reads under a frame pushed on SOURCE and writes under a separate frame on
      // TARGET, and restores myStepPage from the pop in a finally, so an exception mid-step cannot
      // leave the frame stack or the step page out of step.
      ctxt_frame_4 = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_4.getStepPage();
      // Reads .ClusterName from the cluster page now on SOURCE.
      value_3 = scalarValueQuery_3.resolveToString(tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_4);
    }
    
    PRStackFrame ctxt_frame_3 = null;
    
    try
    {
      ctxt_frame_3 = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_3.getStepPage();
      // Later lookups such as D_OpenNodesSnapshot, D_GetLastPulse and D_GetNodeType read
      // ClusterName from the parameter page, so this step must run before any of them.
      tools.putParamValue("ClusterName", 'T', value_3); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_3);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.1", "Set Param.ClusterName", source_1, target_1);
    
    ClipboardPage source_2 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_2 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.2", "Set Param.PreviousNodesSnapshotDoesntExist", source_2, target_2);
    
    String value_5 = "";
    
    PRStackFrame ctxt_frame_8 = null;
    
    try
    {
      ctxt_frame_8 = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_8.getStepPage();
      // Uses the ClusterName parameter set just above together with Name "Previous" as the data
      // page keys.
      ClipboardPage page_12 = pega.findDataPage("D_OpenNodesSnapshot", false, "ClusterName", 
        tools.getParamValue("ClusterName"), "Name", "Previous");
      
      // The flag is the string form of a comparison: a pyStatus of "Fail" on the data page's
      // pyErrorPage yields "true", any other value, including an empty one, yields "false".
      value_5 = String.valueOf(scalarValueQuery_6.resolveToString(tools, page_12, 'T').equals("Fail"));
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_8);
    }
    
    PRStackFrame ctxt_frame_7 = null;
    
    try
    {
      ctxt_frame_7 = pega.pushStackFrame("PegaAES-Data-Cluster", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_7.getStepPage();
      tools.putParamValue("PreviousNodesSnapshotDoesntExist", 'T', value_5); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_7);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.2", "Set Param.PreviousNodesSnapshotDoesntExist", source_2, target_2);
    
    // Only one branch runs; when the condition is true nothing is done for this cluster, because
    // when_1 returns 0.
    if (whenCondition_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
    {
      ClipboardPage target_3 = pega.getScopedStepContext("TARGET");
      
      actionProlog(pz_CurrentTraceInfo, "1.3", "When", null, target_3);
      // when_1 returns 0, so neither case matches and the When epilog is traced before falling
      // through to return 0.
      switch (when_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.3", "When", null, target_3);
    }
    else
    {
      ClipboardPage target_4 = pega.getScopedStepContext("TARGET");
      
      actionProlog(pz_CurrentTraceInfo, "1.4", "Otherwise", null, target_4);
      switch (otherwise_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4", "Otherwise", null, target_4);
    }
    
    return 0;
  }
  
  /**
   * Evaluates the SkipDetectingNodeChanges when rule with TARGET as the step page. The inner
   * "When" frame is handed to the indeterminate-conditional check in a finally, so that check runs
   * whether the rule returns or throws.
   */
  private boolean whenCondition_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    boolean value_7 = false;
    
    PRStackFrame ctxt_frame_11 = null;
    try {
      ctxt_frame_11 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_11.getStepPage();
      
      boolean pz_CheckMessage_1 = true;
      PRStackFrame pz_modelTargetConditionFrame_1 = pega.pushStackFrame("When", null, false, true);
      try
      {
        boolean invokeResult_1 = pega.invokeWhen("SkipDetectingNodeChanges", "Code-Pega-List", "PegaAES-Data-Cluster");
        
        value_7 = invokeResult_1;
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_1, pz_modelTargetConditionFrame_1);
      }
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_11);
    }
    
    return value_7;
  }
  
  /**
   * Has no actions: the when branch of forEach_1 leaves the cluster unchanged and the loop
   * continues with the next cluster.
   */
  private int when_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    return 0;
  }
  
  /**
   * Runs the change detection for one cluster. Two Update Page blocks copy the Current and
   * Previous snapshot data pages into the named pages CurrentNodesSnapshot and
   * PreviousNodesSnapshot; two loops then walk their Nodes lists; finally both named pages are
   * removed. A code 2 from any nested step returns at once; a code 1 from an inner loop only ends
   * that loop.
   */
  private int otherwise_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    boolean pop_ctxt_page_3 = false;
    boolean pop_ctxt_page_4 = false;
    try {
      PRStackFrame ctxt_frame_15 = null;
      
      try
      {
        // The frame on the current TARGET (the cluster page) only frames the creation of the
        // target page; it is popped before the Update Page step itself runs.
        ctxt_frame_15 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
        
        this.myStepPage = ctxt_frame_15.getStepPage();
        

        ClipboardPage ctxt_page_2 = null;
        
        String pz_9 = "";
        
        PRStackFrame ctxt_frame_12 = null;
        
        try
        {
          // This inner frame serves only to resolve the target page name, which is a literal.
          ctxt_frame_12 = pega.pushStackFrame("CurrentNodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
          
          this.myStepPage = ctxt_frame_12.getStepPage();
          pz_9 = "CurrentNodesSnapshot";
        } finally {
          this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_12);
        }
        
        // Reuses an existing CurrentNodesSnapshot page if found; otherwise the second lookup with
        // false is relied on to yield a page, which is then stamped with the node-snapshot class
        // before use.
        ctxt_page_2 = tools.findPage(pz_9, true);
        
        if (ctxt_page_2 == null)
        {
          ctxt_page_2 = tools.findPage(pz_9, false);
          ctxt_page_2.putString("pxObjClass", "PegaAES-Data-NodesSnapshot");
        }
        // From here TARGET is the CurrentNodesSnapshot page; the flag makes the finally pop it
        // only if the push took effect.
        pop_ctxt_page_3 = pega.pushScopedStepContext("TARGET", "CurrentNodesSnapshot", ctxt_page_2);
      } finally {
        this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_15);
      }
      PRStackFrame ctxt_frame_16 = null;
      
      try
      {
        ctxt_frame_16 = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
        
        this.myStepPage = ctxt_frame_16.getStepPage();
        
        ClipboardPage ctxt_page_3 = null;
        // ClusterName is read from the step page of a frame on SOURCE, which is still the cluster
        // page, so the Current snapshot fetched belongs to this cluster.
        ctxt_page_3 = pega.findDataPage("D_OpenNodesSnapshot", false, "ClusterName", 
          scalarValueQuery_3.resolveToString(tools, this.myStepPage, 'T'), "Name", "Current");
        
        pop_ctxt_page_4 = pega.pushScopedStepContext("SOURCE", "D_OpenNodesSnapshot[ClusterName:.ClusterName,Name:\"Current\"]", ctxt_page_3);
      }
      finally
      {
        this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_16);
      }
      // Both contexts are read after the pushes, so tracing reports the snapshot data page as
      // source and the named page as target.
      ClipboardPage target_context_1 = pega.getScopedStepContext("TARGET");
      ClipboardPage source_context_1 = pega.getScopedStepContext("SOURCE");
      actionProlog(pz_CurrentTraceInfo, "1.4.1", "Update Page", source_context_1, target_context_1);
      
      switch (updatePage_1(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.1", "Update Page", source_context_1, target_context_1);
    } finally {
      if (pop_ctxt_page_3) {
        pega.popScopedStepContext("TARGET");
      }
      if (pop_ctxt_page_4)
        pega.popScopedStepContext("SOURCE");
    }
    // Same pattern as the block above, but for PreviousNodesSnapshot and the Previous data page;
    // updatePage_2 also copies the snapshot time.
    boolean pop_ctxt_page_5 = false;
    boolean pop_ctxt_page_6 = false;
    try {
      PRStackFrame ctxt_frame_20 = null;
      
      try
      {
        ctxt_frame_20 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
        
        this.myStepPage = ctxt_frame_20.getStepPage();
        

        ClipboardPage ctxt_page_4 = null;
        
        String pz_12 = "";
        
        PRStackFrame ctxt_frame_17 = null;
        
        try
        {
          ctxt_frame_17 = pega.pushStackFrame("PreviousNodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
          
          this.myStepPage = ctxt_frame_17.getStepPage();
          pz_12 = "PreviousNodesSnapshot";
        } finally {
          this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_17);
        }
        
        ctxt_page_4 = tools.findPage(pz_12, true);
        
        if (ctxt_page_4 == null)
        {
          ctxt_page_4 = tools.findPage(pz_12, false);
          ctxt_page_4.putString("pxObjClass", "PegaAES-Data-NodesSnapshot");
        }
        pop_ctxt_page_5 = pega.pushScopedStepContext("TARGET", "PreviousNodesSnapshot", ctxt_page_4);
      } finally {
        this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_20);
      }
      PRStackFrame ctxt_frame_21 = null;
      
      try
      {
        ctxt_frame_21 = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
        
        this.myStepPage = ctxt_frame_21.getStepPage();
        
        ClipboardPage ctxt_page_5 = null;
        ctxt_page_5 = pega.findDataPage("D_OpenNodesSnapshot", false, "ClusterName", 
          scalarValueQuery_3.resolveToString(tools, this.myStepPage, 'T'), "Name", "Previous");
        
        pop_ctxt_page_6 = pega.pushScopedStepContext("SOURCE", "D_OpenNodesSnapshot[ClusterName:.ClusterName,Name:\"Previous\"]", ctxt_page_5);
      }
      finally
      {
        this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_21);
      }
      ClipboardPage target_context_2 = pega.getScopedStepContext("TARGET");
      ClipboardPage source_context_2 = pega.getScopedStepContext("SOURCE");
      actionProlog(pz_CurrentTraceInfo, "1.4.2", "Update Page", source_context_2, target_context_2);
      
      switch (updatePage_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.2", "Update Page", source_context_2, target_context_2);
    } finally {
      if (pop_ctxt_page_5) {
        pega.popScopedStepContext("TARGET");
      }
      if (pop_ctxt_page_6)
        pega.popScopedStepContext("SOURCE");
    }
    ClipboardPage foreach_page_2 = null;
    ClipboardProperty foreach_prop_2 = null;
    

    ClipboardProperty pz_15 = null;
    
    PRStackFrame ctxt_frame_22 = null;
    
    try
    {
      // The Nodes list is fetched after both Update Page blocks, so it reflects the copy made by
      // updatePage_1, not the data page directly.
      ctxt_frame_22 = pega.pushStackFrame("CurrentNodesSnapshot.Nodes", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_22.getStepPage();
      
      ClipboardPage pz_14 = pega.findPageWithException("CurrentNodesSnapshot", "PegaAES-Data-NodesSnapshot");
      
      // A missing Nodes property gives null and the loop below is skipped, leaving only the prolog
      // and epilog trace events.
      pz_15 = pz_14.getIfPresent("Nodes");
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_22);
    }
    
    foreach_prop_2 = pz_15;
    actionProlog(pz_CurrentTraceInfo, "1.4.4", "For Each Page In", null, pz_15);
    if (foreach_prop_2 != null)
    {
      Iterator collectionIt = foreach_prop_2.iterator();
      
      // The finally around the loop restores pyForEachCount to the cluster position however the
      // loop ends, including the return of code 2.
      try
      {
        loop_2:
        for (int currentLoopOffset = 1; collectionIt.hasNext(); currentLoopOffset++)
        {
          // Overwrites the cluster position with the node position; updatePage_3 reads this value
          // when it builds ChangeDate.
          tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
          
          foreach_page_2 = ((ClipboardProperty)collectionIt.next()).getPageValue();
          
          boolean pop_ctxt_page_7 = false;
          boolean pop_ctxt_page_8 = false;
          try
          {
            PRStackFrame ctxt_frame_23 = null;
            
            try
            {
              ctxt_frame_23 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
              
              this.myStepPage = ctxt_frame_23.getStepPage();
              ClipboardPage ctxt_page_target_2 = null;
              ctxt_page_target_2 = foreach_page_2;
              // Both TARGET and SOURCE become the current node page, so forEach_2's when rule and
              // updatePage_3's reads see this node.
              pop_ctxt_page_7 = pega.pushScopedStepContext("TARGET", "CurrentNodesSnapshot.Nodes(<CURRENT>)", ctxt_page_target_2);
            } finally {
              this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_23);
            }
            PRStackFrame ctxt_frame_24 = null;
            
            try
            {
              ctxt_frame_24 = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
              
              this.myStepPage = ctxt_frame_24.getStepPage();
              ClipboardPage ctxt_page_source_2 = null;
              ctxt_page_source_2 = foreach_page_2;
              pop_ctxt_page_8 = pega.pushScopedStepContext("SOURCE", "CurrentNodesSnapshot.Nodes(<CURRENT>)", ctxt_page_source_2);
            } finally {
              this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_24);
            }
            
            // Unlike the outer loop, a code 1 here also traces the loop end and then breaks only
            // loop_2; the rest of otherwise_1, including the Previous loop and the removals, still
            // runs.
            switch (forEach_2(currentLoopOffset, foreach_prop_2.getReference(), pz_CurrentTraceInfo))
            {
            case 2: 
              traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
              return 2;
            case 1: 
              traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
              break loop_2;
            }
          } finally { if (pop_ctxt_page_7) {
              pega.popScopedStepContext("TARGET");
            }
            if (pop_ctxt_page_8) {
              pega.popScopedStepContext("SOURCE");
            }
          }
        }
      } finally {
        // Example: for the second cluster, after walking five current nodes, pyForEachCount goes
        // from "5" back to "2".
        tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
      }
    }
    // The Previous loop below repeats the Current loop's pattern but calls forEach_3, which adds
    // node type, pulse and status-lost handling.
    actionEpilog(pz_CurrentTraceInfo, "1.4.4", "For Each Page In", null, pz_15);
    
    ClipboardPage foreach_page_3 = null;
    ClipboardProperty foreach_prop_3 = null;
    

    ClipboardProperty pz_16 = null;
    
    PRStackFrame ctxt_frame_25 = null;
    
    try
    {
      ctxt_frame_25 = pega.pushStackFrame("PreviousNodesSnapshot.Nodes", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_25.getStepPage();
      
      // Requires the PreviousNodesSnapshot page created by the second Update Page block above.
      ClipboardPage pz_17 = pega.findPageWithException("PreviousNodesSnapshot", "PegaAES-Data-NodesSnapshot");
      
      pz_16 = pz_17.getIfPresent("Nodes");
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_25);
    }
    
    foreach_prop_3 = pz_16;
    actionProlog(pz_CurrentTraceInfo, "1.4.6", "For Each Page In", null, pz_16);
    if (foreach_prop_3 != null)
    {
      Iterator collectionIt = foreach_prop_3.iterator();
      
      try
      {
        loop_3:
        for (int currentLoopOffset = 1; collectionIt.hasNext(); currentLoopOffset++)
        {
          tools.putParamValue("pyForEachCount", Integer.toString(currentLoopOffset));
          
          foreach_page_3 = ((ClipboardProperty)collectionIt.next()).getPageValue();
          
          boolean pop_ctxt_page_9 = false;
          boolean pop_ctxt_page_10 = false;
          try
          {
            PRStackFrame ctxt_frame_26 = null;
            
            try
            {
              ctxt_frame_26 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
              
              this.myStepPage = ctxt_frame_26.getStepPage();
              ClipboardPage ctxt_page_target_3 = null;
              ctxt_page_target_3 = foreach_page_3;
              pop_ctxt_page_9 = pega.pushScopedStepContext("TARGET", "PreviousNodesSnapshot.Nodes(<CURRENT>)", ctxt_page_target_3);
            } finally {
              this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_26);
            }
            PRStackFrame ctxt_frame_27 = null;
            
            try
            {
              ctxt_frame_27 = pega.pushStackFrame("\"switching to update SOURCE\"", null, pega.getScopedStepContext("SOURCE"), false, false);
              
              this.myStepPage = ctxt_frame_27.getStepPage();
              ClipboardPage ctxt_page_source_3 = null;
              ctxt_page_source_3 = foreach_page_3;
              pop_ctxt_page_10 = pega.pushScopedStepContext("SOURCE", "PreviousNodesSnapshot.Nodes(<CURRENT>)", ctxt_page_source_3);
            } finally {
              this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_27);
            }
            
            switch (forEach_3(currentLoopOffset, foreach_prop_3.getReference(), pz_CurrentTraceInfo))
            {
            case 2: 
              traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
              return 2;
            case 1: 
              traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
              break loop_3;
            }
          } finally { if (pop_ctxt_page_9) {
              pega.popScopedStepContext("TARGET");
            }
            if (pop_ctxt_page_10) {
              pega.popScopedStepContext("SOURCE");
            }
          }
        }
      } finally {
        tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
      }
    }
    actionEpilog(pz_CurrentTraceInfo, "1.4.6", "For Each Page In", null, pz_16);
    
    PRStackFrame ctxt_frame_28 = null;
    
    try
    {
      ctxt_frame_28 = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_28.getStepPage();
      
      // Removing the temporary snapshot pages after both loops means the next cluster builds fresh
      // ones rather than finding this cluster's pages by name.
      actionProlog(pz_CurrentTraceInfo, "1.4.7", "Remove CurrentNodesSnapshot", null, null);
      
      // The step page is pointed at the named page for the removal and reset to the step page
      // afterwards; a missing page is skipped without error.
      this.myStepPage = tools.findPage("CurrentNodesSnapshot");
      
      if (this.myStepPage != null)
      {
        // An embedded page is removed through its parent property; a page with no parent property
        // is removed directly.
        ClipboardProperty parentProp = this.myStepPage.getParentProperty();
        if (parentProp != null)
          parentProp.removeFromClipboard();
        else {
          this.myStepPage.removeFromClipboard();
        }
      }
      this.myStepPage = tools.getStepPage();
      actionEpilog(pz_CurrentTraceInfo, "1.4.7", "Remove CurrentNodesSnapshot", null, null);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_28);
    }
    PRStackFrame ctxt_frame_29 = null;
    
    try
    {
      ctxt_frame_29 = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_29.getStepPage();
      
      actionProlog(pz_CurrentTraceInfo, "1.4.8", "Remove PreviousNodesSnapshot", null, null);
      
      this.myStepPage = tools.findPage("PreviousNodesSnapshot");
      
      if (this.myStepPage != null)
      {
        ClipboardProperty parentProp = this.myStepPage.getParentProperty();
        if (parentProp != null)
          parentProp.removeFromClipboard();
        else {
          this.myStepPage.removeFromClipboard();
        }
      }
      this.myStepPage = tools.getStepPage();
      actionEpilog(pz_CurrentTraceInfo, "1.4.8", "Remove PreviousNodesSnapshot", null, null);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_29);
    }
    
    return 0;
  }
  
  /**
   * Copies the .Nodes property of the SOURCE page (the Current snapshot data page) onto .Nodes of
   * the TARGET page (CurrentNodesSnapshot), using the pRef_18 path.
   */
  private int updatePage_1(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    ClipboardPage source_3 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_5 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.1.1", "Set .Nodes", source_3, target_5);
    
    ClipboardProperty copy_fieldValue_16 = null;
    
    PRStackFrame ctxt_frame_31 = null;
    
    try
    {
      ctxt_frame_31 = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_31.getStepPage();
      // Read under a SOURCE frame; the value is held in a local because the write happens under a
      // different frame with a different step page.
      copy_fieldValue_16 = this.myStepPage.getProperty("Nodes");
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_31);
    }
    
    PRStackFrame ctxt_frame_30 = null;
    
    try
    {
      ctxt_frame_30 = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_30.getStepPage();
      // Resolves .Nodes on the target step page through the pRef_18 path array and sets it from
      // the source property read above.
      pega.getViaPropRef(".Nodes", pRef_18, this.myStepPage, false, false).setValue(copy_fieldValue_16); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_30);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.1.1", "Set .Nodes", source_3, target_5);
    return 0;
  }
  
  /**
   * Does the same Nodes copy as updatePage_1 for the Previous snapshot, then also copies
   * .SnapshotDateTime from the Previous data page onto PreviousNodesSnapshot.
   */
  private int updatePage_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    ClipboardPage source_4 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_6 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.2.1", "Set .Nodes", source_4, target_6);
    
    ClipboardProperty copy_fieldValue_21 = null;
    
    PRStackFrame ctxt_frame_35 = null;
    
    try
    {
      ctxt_frame_35 = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_35.getStepPage();
      copy_fieldValue_21 = this.myStepPage.getProperty("Nodes");
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_35);
    }
    
    PRStackFrame ctxt_frame_34 = null;
    
    try
    {
      ctxt_frame_34 = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_34.getStepPage();
      pega.getViaPropRef(".Nodes", pRef_18, this.myStepPage, false, false).setValue(copy_fieldValue_21); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_34);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.2.1", "Set .Nodes", source_4, target_6);
    
    ClipboardPage source_5 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_7 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.2.2", "Set .SnapshotDateTime", source_5, target_7);
    
    String value_24 = "";
    
    PRStackFrame ctxt_frame_39 = null;
    
    try
    {
      ctxt_frame_39 = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_39.getStepPage();
      // The snapshot time is read as a string and handed back to setViaPropRef with its own type
      // code, rather than copied as a property.
      value_24 = scalarValueQuery_25.resolveToString(tools, this.myStepPage, 'M');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_39);
    }
    
    PRStackFrame ctxt_frame_38 = null;
    
    try
    {
      ctxt_frame_38 = pega.pushStackFrame("PegaAES-Data-NodesSnapshot", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_38.getStepPage();
      pega.setViaPropRef(".SnapshotDateTime", pRef_26, this.myStepPage, value_24, "sMN", false, true); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_38);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.2.2", "Set .SnapshotDateTime", source_5, target_7);
    return 0;
  }
  
  /**
   * Handles one current node: if AddNodeAlive holds, when_2 records a change; otherwise nothing
   * happens and the loop moves on.
   */
  private int forEach_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    if (whenCondition_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
    {
      ClipboardPage target_8 = pega.getScopedStepContext("TARGET");
      
      actionProlog(pz_CurrentTraceInfo, "1.4.4.1", "When", null, target_8);
      switch (when_2(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.4.1", "When", null, target_8);
    }
    
    return 0;
  }
  
  /**
   * Evaluates AddNodeAlive against the current node page, framed the same way as whenCondition_1
   * so the indeterminate-conditional check always runs.
   */
  private boolean whenCondition_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    boolean value_41 = false;
    
    PRStackFrame ctxt_frame_42 = null;
    try {
      ctxt_frame_42 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_42.getStepPage();
      
      boolean pz_CheckMessage_2 = true;
      PRStackFrame pz_modelTargetConditionFrame_2 = pega.pushStackFrame("When", null, false, true);
      try
      {
        boolean invokeResult_2 = pega.invokeWhen("AddNodeAlive", "Code-Pega-List", "PegaAES-Embed-Node");
        
        value_41 = invokeResult_2;
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_2, pz_modelTargetConditionFrame_2);
      }
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_42);
    }
    
    return value_41;
  }
  
  /**
   * Builds one NodeChanges page for the current node, appends it to the primary page's pxResults,
   * then removes the named page. The removal makes the next matching node start from a newly
   * created NodeChanges page instead of reusing this one.
   */
  private int when_2(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pop_ctxt_page_11 = false;
    try {
      PRStackFrame ctxt_frame_44 = null;
      
      try
      {
        ctxt_frame_44 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
        
        this.myStepPage = ctxt_frame_44.getStepPage();
        

        ClipboardPage ctxt_page_8 = null;
        
        String pz_28 = "";
        
        PRStackFrame ctxt_frame_43 = null;
        
        try
        {
          ctxt_frame_43 = pega.pushStackFrame("NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
          
          this.myStepPage = ctxt_frame_43.getStepPage();
          pz_28 = "NodeChanges";
        } finally {
          this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_43);
        }
        
        // Reuses an existing NodeChanges page or takes a new one from the second lookup, stamping
        // it with the node-changes class.
        ctxt_page_8 = tools.findPage(pz_28, true);
        
        if (ctxt_page_8 == null)
        {
          ctxt_page_8 = tools.findPage(pz_28, false);
          ctxt_page_8.putString("pxObjClass", "PegaAES-Data-NodeChanges");
        }
        pop_ctxt_page_11 = pega.pushScopedStepContext("TARGET", "NodeChanges", ctxt_page_8);
      } finally {
        this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_44);
      }
      ClipboardPage target_context_3 = pega.getScopedStepContext("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1", "Update Page", null, target_context_3);
      
      // With TARGET on the NodeChanges page and SOURCE still on the current node, updatePage_3
      // reads node fields and applies SetNodeChanges to the new page.
      switch (updatePage_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1", "Update Page", null, target_context_3);
    } finally {
      // Only TARGET was pushed in this method, so only TARGET is popped; SOURCE stays the node
      // page set up by the loop in otherwise_1.
      if (pop_ctxt_page_11) {
        pega.popScopedStepContext("TARGET");
      }
    }
    
    ClipboardProperty copy_fieldValue_48 = null;
    
    ClipboardProperty pz_29 = null;
    
    PRStackFrame ctxt_frame_45 = null;
    
    try
    {
      ctxt_frame_45 = pega.pushStackFrame("Primary.pxResults", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_45.getStepPage();
      // The list that collects changes belongs to the primary page, not to any step context, so
      // changes from all clusters accumulate in one list.
      ClipboardPage page_27 = tools.getPrimaryPage();
      
      pz_29 = page_27.getProperty("pxResults");
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_45);
    }
    
    copy_fieldValue_48 = pz_29;
    

    ClipboardPage pz_30 = null;
    
    String pz_31 = "";
    
    PRStackFrame ctxt_frame_46 = null;
    
    try
    {
      ctxt_frame_46 = pega.pushStackFrame("NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_46.getStepPage();
      pz_31 = "NodeChanges";
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_46);
    }
    
    // The append happens only if the NodeChanges page can be found; if it cannot, nothing is
    // appended and the removal step below finds nothing to remove.
    pz_30 = tools.findPage(pz_31, true);
    
    if (pz_30 != null)
    {
      // SOURCE is pointed at the NodeChanges page only for the append, so tracing reports it as
      // the source, and is popped right after.
      pega.pushScopedStepContext("SOURCE", pz_30.getName(), pz_30);
      actionProlog(pz_CurrentTraceInfo, "1.4.4.1.2", "Append to", pz_30, copy_fieldValue_48);
      copy_fieldValue_48.add(pz_30);
      actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.2", "Append to", pz_30, copy_fieldValue_48);
      pega.popScopedStepContext("SOURCE");
    }
    

    PRStackFrame ctxt_frame_47 = null;
    
    try
    {
      ctxt_frame_47 = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_47.getStepPage();
      
      actionProlog(pz_CurrentTraceInfo, "1.4.4.1.3", "Remove NodeChanges", null, null);
      
      this.myStepPage = tools.findPage("NodeChanges");
      
      if (this.myStepPage != null)
      {
        ClipboardProperty parentProp = this.myStepPage.getParentProperty();
        if (parentProp != null)
          parentProp.removeFromClipboard();
        else {
          this.myStepPage.removeFromClipboard();
        }
      }
      this.myStepPage = tools.getStepPage();
      actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.3", "Remove NodeChanges", null, null);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_47);
    }
    
    return 0;
  }
  
  /**
   * Sets the Action, Source, ChangeDate, NodeId and NodeType parameters from the current node and
   * then applies the SetNodeChanges data transform to the NodeChanges page. The parameters must be
   * set before that apply step so the transform can see them.
   */
  private int updatePage_3(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    ClipboardPage source_6 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_9 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1.1", "Set Param.Action", source_6, target_9);
    
    String value_33 = "";
    
    PRStackFrame ctxt_frame_49 = null;
    
    try
    {
      ctxt_frame_49 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_49.getStepPage();
      // A literal is still read under a SOURCE frame, keeping the same frame pairing as every
      // other Set step.
      value_33 = "Node alive";
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_49);
    }
    
    PRStackFrame ctxt_frame_48 = null;
    
    try
    {
      ctxt_frame_48 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_48.getStepPage();
      tools.putParamValue("Action", 'T', value_33); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_48);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1.1", "Set Param.Action", source_6, target_9);
    
    ClipboardPage source_7 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_10 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1.2", "Set Param.Source", source_7, target_10);
    
    String value_35 = "";
    
    PRStackFrame ctxt_frame_53 = null;
    
    try
    {
      ctxt_frame_53 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_53.getStepPage();
      value_35 = "HLTH0001";
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_53);
    }
    
    PRStackFrame ctxt_frame_52 = null;
    
    try
    {
      ctxt_frame_52 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_52.getStepPage();
      tools.putParamValue("Source", 'T', value_35); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_52);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1.2", "Set Param.Source", source_7, target_10);
    
    ClipboardPage source_8 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_11 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1.3", "Set Param.ChangeDate", source_8, target_11);
    
    String value_37 = "";
    
    PRStackFrame ctxt_frame_57 = null;
    
    try
    {
      ctxt_frame_57 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_57.getStepPage();
      // The function receives the inner loop position from pyForEachCount, so successive nodes
      // pass different values: the third node passes 3.
      value_37 = (String)pega.resolveMethodCall("AddMilisecondsToCurrentDateTime--(int)", "AddMilisecondsToCurrentDateTime", null, null, 
        new Object[] {
        tools.getParamAsInteger('T', "pyForEachCount") });
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_57);
    }
    
    PRStackFrame ctxt_frame_56 = null;
    
    try
    {
      ctxt_frame_56 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_56.getStepPage();
      tools.putParamValue("ChangeDate", 'T', value_37); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_56);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1.3", "Set Param.ChangeDate", source_8, target_11);
    
    ClipboardPage source_9 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_12 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1.4", "Set Param.NodeId", source_9, target_12);
    
    String value_39 = "";
    
    PRStackFrame ctxt_frame_61 = null;
    
    try
    {
      ctxt_frame_61 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_61.getStepPage();
      // NodeId and NodeType come from the current node page on SOURCE, read with the shared scalar
      // queries.
      value_39 = scalarValueQuery_38.resolveToString(tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_61);
    }
    
    PRStackFrame ctxt_frame_60 = null;
    
    try
    {
      ctxt_frame_60 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_60.getStepPage();
      tools.putParamValue("NodeId", 'T', value_39); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_60);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1.4", "Set Param.NodeId", source_9, target_12);
    
    ClipboardPage source_10 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_13 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1.5", "Set Param.NodeType", source_10, target_13);
    
    String value_42 = "";
    
    PRStackFrame ctxt_frame_65 = null;
    
    try
    {
      ctxt_frame_65 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_65.getStepPage();
      value_42 = scalarValueQuery_41.resolveToString(tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_65);
    }
    
    PRStackFrame ctxt_frame_64 = null;
    
    try
    {
      ctxt_frame_64 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_64.getStepPage();
      tools.putParamValue("NodeType", 'T', value_42); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_64);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1.5", "Set Param.NodeType", source_10, target_13);
    

    PRStackFrame ctxt_frame_68 = null;
    
    try
    {
      ctxt_frame_68 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_68.getStepPage();
      actionProlog(pz_CurrentTraceInfo, "1.4.4.1.1.6", "Apply Data Transform SetNodeChanges", null, null);
      String pz_modelClass_1 = null;
      

      // The model key class is the step page's class, which is the class stamped on NodeChanges
      // when it was created; a null step page or empty class name falls back to the class this
      // rule applies to.
      if (this.myStepPage != null)
        pz_modelClass_1 = this.myStepPage.getClassName();
      if ((pz_modelClass_1 == null) || (pz_modelClass_1.length() == 0))
        pz_modelClass_1 = "Code-Pega-List";
      StringMap pz_modelKey_1 = new HashStringMap(3);
      pz_modelKey_1.putString("pxObjClass", "Rule-Obj-Model");
      pz_modelKey_1.putString("pyModelName", "SetNodeChanges");
      pz_modelKey_1.putString("pyClassName", pz_modelClass_1);
      // SetNodeChanges is applied to the NodeChanges page on TARGET, with no extra parameter page
      // passed.
      tools.applyModel(this.myStepPage, pz_modelKey_1, null);
      actionEpilog(pz_CurrentTraceInfo, "1.4.4.1.1.6", "Apply Data Transform SetNodeChanges", null, null);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_68);
    }
    return 0;
  }
  
  /**
   * Handles one previous node: optionally refreshes its NodeType, always computes LastPulseMargin
   * and LastPulse, and then, if AddNodeStatusLost holds, records a status-lost change. LastPulse
   * and LastPulseMargin are set before that condition runs, so both parameters already exist when
   * it is evaluated.
   */
  private int forEach_3(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    if (whenCondition_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
    {
      ClipboardPage target_14 = pega.getScopedStepContext("TARGET");
      
      actionProlog(pz_CurrentTraceInfo, "1.4.6.1", "When", null, target_14);
      switch (when_3(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.6.1", "When", null, target_14);
    }
    
    ClipboardPage source_11 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_15 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.2", "Set Param.LastPulseMargin", source_11, target_15);
    
    String value_44 = "";
    
    PRStackFrame ctxt_frame_70 = null;
    
    try
    {
      ctxt_frame_70 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_70.getStepPage();
      // Reads the lastPulseMargin system setting, passing 5 as the third argument, converts it to
      // int and negates it. Example: a setting of 5 gives the parameter "-5"; a setting of 0 gives
      // "0".
      int NEGATIVE_NUM = ((Integer)pega.resolveMethodCall("toInt--(String)", "toInt", null, "String", 
        new Object[] {
        pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", null, null, 
        new Object[] {
        "PegaAES", 
        "NodeDetection/lastPulseMargin", 
        Integer.toString(5)
        }) })).intValue() * -1;
      value_44 = Integer.toString(NEGATIVE_NUM);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_70);
    }
    
    PRStackFrame ctxt_frame_69 = null;
    
    try
    {
      ctxt_frame_69 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_69.getStepPage();
      tools.putParamValue("LastPulseMargin", 'T', value_44); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_69);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.2", "Set Param.LastPulseMargin", source_11, target_15);
    
    ClipboardPage source_12 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_16 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.3", "Set Param.LastPulse", source_12, target_16);
    
    String value_46 = "";
    
    PRStackFrame ctxt_frame_74 = null;
    
    try
    {
      ctxt_frame_74 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_74.getStepPage();
      // D_GetLastPulse is keyed by the node's NodeId and the ClusterName parameter set in
      // forEach_1.
      ClipboardPage page_45 = pega.findDataPage("D_GetLastPulse", false, "NodeId", 
        scalarValueQuery_38.resolveToString(tools, this.myStepPage, 'T'), "ClusterName", 
        tools.getParamValue("ClusterName"));
      
      // The lastPulse from the first pxResults entry is passed as the first argument, three zero
      // strings as the next three, and the negated margin as the last; the result is stored as the
      // LastPulse parameter.
      value_46 = (String)pega.resolveMethodCall("addToDate--(String,String,String,String,String)", "addToDate", null, null, 
        new Object[] {
        scalarValueQuery_46.resolveToString(tools, page_45, 'M'), 
        Integer.toString(0), 
        Integer.toString(0), 
        Integer.toString(0), 
        tools.getParamValue("LastPulseMargin") });
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_74);
    }
    
    PRStackFrame ctxt_frame_73 = null;
    
    try
    {
      ctxt_frame_73 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_73.getStepPage();
      tools.putParamValue("LastPulse", 'T', value_46); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_73);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.3", "Set Param.LastPulse", source_12, target_16);
    
    if (whenCondition_4(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo))
    {
      ClipboardPage target_17 = pega.getScopedStepContext("TARGET");
      
      actionProlog(pz_CurrentTraceInfo, "1.4.6.4", "When", null, target_17);
      switch (when_4(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.6.4", "When", null, target_17);
    }
    
    return 0;
  }
  
  /**
   * Evaluates an inline expression rather than a when rule: true only when D_GetNodeType for this
   * node and cluster reports exactly one result.
   */
  private boolean whenCondition_3(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    boolean value_51 = false;
    
    PRStackFrame ctxt_frame_77 = null;
    try {
      ctxt_frame_77 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_77.getStepPage();
      
      boolean pz_CheckMessage_3 = true;
      PRStackFrame pz_modelTargetConditionFrame_3 = pega.pushStackFrame("When", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "D_GetNodeType[ClusterName:Param.ClusterName,NodeId:.NodeId].pxResultCount==1");
        try
        {
          // The count is resolved as an int from the data page; 0 or 2 results both give false, so
          // when_3 runs only when pxResults(1) is the single match.
          boolean evalResult = scalarValueQuery_49.resolveToInt(tools, 
            pega.findDataPage("D_GetNodeType", false, "NodeId", 
            scalarValueQuery_38.resolveToString(tools, this.myStepPage, 'T'), "ClusterName", 
            tools.getParamValue("ClusterName")), 'N') == 1;
          
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "D_GetNodeType[ClusterName:Param.ClusterName,NodeId:.NodeId].pxResultCount==1", evalResult);
          value_51 = evalResult;
        } catch (RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException("D_GetNodeType[ClusterName:Param.ClusterName,NodeId:.NodeId].pxResultCount==1 " + anyException.getMessage(), anyException);
        }
        
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_3, pz_modelTargetConditionFrame_3);
      }
    } finally
    {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_77);
    }
    
    return value_51;
  }
  
  /**
   * Copies the first text value of the first D_GetNodeType result onto the node's .NodeType,
   * overwriting the value that came from the snapshot.
   */
  private int when_3(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    ClipboardPage source_13 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_18 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.1.1", "Set .NodeType", source_13, target_18);
    
    String value_53 = "";
    
    PRStackFrame ctxt_frame_79 = null;
    
    try
    {
      ctxt_frame_79 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_79.getStepPage();
      ClipboardPage page_50 = pega.findDataPage("D_GetNodeType", false, "NodeId", 
        scalarValueQuery_38.resolveToString(tools, this.myStepPage, 'T'), "ClusterName", 
        tools.getParamValue("ClusterName"));
      
      // The query reads pxResults(1).pyTextValue(1), which is why whenCondition_3 first checks for
      // exactly one result.
      value_53 = scalarValueQuery_52.resolveToString(tools, page_50, 'T');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_79);
    }
    
    PRStackFrame ctxt_frame_78 = null;
    
    try
    {
      ctxt_frame_78 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_78.getStepPage();
      // Writes onto the previous node page on TARGET through the pRef_53 path.
      pega.setViaPropRef(".NodeType", pRef_53, this.myStepPage, value_53, "sTN", false, true);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_78);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.1.1", "Set .NodeType", source_13, target_18);
    return 0;
  }
  
  /**
   * Evaluates AddNodeStatusLost against the previous node, after forEach_3 has set LastPulseMargin
   * and LastPulse.
   */
  private boolean whenCondition_4(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo) {
    boolean value_59 = false;
    
    PRStackFrame ctxt_frame_82 = null;
    try {
      ctxt_frame_82 = pega.pushStackFrame("context switch for when", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_82.getStepPage();
      
      boolean pz_CheckMessage_4 = true;
      PRStackFrame pz_modelTargetConditionFrame_4 = pega.pushStackFrame("When", null, false, true);
      try
      {
        boolean invokeResult_5 = pega.invokeWhen("AddNodeStatusLost", "Code-Pega-List", "PegaAES-Embed-Node");
        
        value_59 = invokeResult_5;
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage_4, pz_modelTargetConditionFrame_4);
      }
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_82);
    }
    
    return value_59;
  }
  
  /**
   * Same create, fill, append and remove sequence as when_2, but fills NodeChanges through
   * updatePage_4, which sets a different Action.
   */
  private int when_4(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    boolean pop_ctxt_page_13 = false;
    try {
      PRStackFrame ctxt_frame_84 = null;
      
      try
      {
        ctxt_frame_84 = pega.pushStackFrame("\"switching to update TARGET\"", null, pega.getScopedStepContext("TARGET"), false, false);
        
        this.myStepPage = ctxt_frame_84.getStepPage();
        

        ClipboardPage ctxt_page_10 = null;
        
        String pz_56 = "";
        
        PRStackFrame ctxt_frame_83 = null;
        
        try
        {
          ctxt_frame_83 = pega.pushStackFrame("NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
          
          this.myStepPage = ctxt_frame_83.getStepPage();
          pz_56 = "NodeChanges";
        } finally {
          this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_83);
        }
        
        ctxt_page_10 = tools.findPage(pz_56, true);
        
        if (ctxt_page_10 == null)
        {
          ctxt_page_10 = tools.findPage(pz_56, false);
          ctxt_page_10.putString("pxObjClass", "PegaAES-Data-NodeChanges");
        }
        pop_ctxt_page_13 = pega.pushScopedStepContext("TARGET", "NodeChanges", ctxt_page_10);
      } finally {
        this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_84);
      }
      ClipboardPage target_context_4 = pega.getScopedStepContext("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1", "Update Page", null, target_context_4);
      
      switch (updatePage_4(forEachCounter, py_IterationTarget, pz_CurrentTraceInfo)) {
      case 2: 
        traceActionEnd(pz_CurrentTraceInfo, "Exit Data Transform", null);
        return 2;
      case 1: 
        traceActionEnd(pz_CurrentTraceInfo, "For Each Page In", null);
        return 1;
      }
      actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1", "Update Page", null, target_context_4);
    } finally {
      if (pop_ctxt_page_13) {
        pega.popScopedStepContext("TARGET");
      }
    }
    
    ClipboardProperty copy_fieldValue_65 = null;
    
    ClipboardProperty pz_57 = null;
    
    PRStackFrame ctxt_frame_85 = null;
    
    try
    {
      ctxt_frame_85 = pega.pushStackFrame("Primary.pxResults", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_85.getStepPage();
      ClipboardPage page_55 = tools.getPrimaryPage();
      
      pz_57 = page_55.getProperty("pxResults");
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_85);
    }
    
    copy_fieldValue_65 = pz_57;
    

    ClipboardPage pz_58 = null;
    
    String pz_59 = "";
    
    PRStackFrame ctxt_frame_86 = null;
    
    try
    {
      ctxt_frame_86 = pega.pushStackFrame("NodeChanges", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_86.getStepPage();
      pz_59 = "NodeChanges";
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_86);
    }
    
    pz_58 = tools.findPage(pz_59, true);
    
    if (pz_58 != null)
    {
      pega.pushScopedStepContext("SOURCE", pz_58.getName(), pz_58);
      actionProlog(pz_CurrentTraceInfo, "1.4.6.4.2", "Append to", pz_58, copy_fieldValue_65);
      copy_fieldValue_65.add(pz_58);
      actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.2", "Append to", pz_58, copy_fieldValue_65);
      pega.popScopedStepContext("SOURCE");
    }
    

    PRStackFrame ctxt_frame_87 = null;
    
    try
    {
      ctxt_frame_87 = pega.pushStackFrame("context switch for remove", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_87.getStepPage();
      
      actionProlog(pz_CurrentTraceInfo, "1.4.6.4.3", "Remove NodeChanges", null, null);
      
      this.myStepPage = tools.findPage("NodeChanges");
      
      if (this.myStepPage != null)
      {
        ClipboardProperty parentProp = this.myStepPage.getParentProperty();
        if (parentProp != null)
          parentProp.removeFromClipboard();
        else {
          this.myStepPage.removeFromClipboard();
        }
      }
      this.myStepPage = tools.getStepPage();
      actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.3", "Remove NodeChanges", null, null);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_87);
    }
    
    return 0;
  }
  
  /**
   * Sets the same five parameters as updatePage_3 with a different Action, setting NodeId and
   * NodeType before ChangeDate, and then applies SetNodeChanges to the NodeChanges page.
   */
  private int updatePage_4(int forEachCounter, String py_IterationTarget, RuleTraceInfo pz_CurrentTraceInfo)
  {
    ClipboardPage source_14 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_19 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1.1", "Set Param.Action", source_14, target_19);
    
    String value_61 = "";
    
    PRStackFrame ctxt_frame_89 = null;
    
    try
    {
      ctxt_frame_89 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_89.getStepPage();
      value_61 = "Node status lost";
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_89);
    }
    
    PRStackFrame ctxt_frame_88 = null;
    
    try
    {
      ctxt_frame_88 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_88.getStepPage();
      tools.putParamValue("Action", 'T', value_61); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_88);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1.1", "Set Param.Action", source_14, target_19);
    
    ClipboardPage source_15 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_20 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1.2", "Set Param.Source", source_15, target_20);
    
    String value_63 = "";
    
    PRStackFrame ctxt_frame_93 = null;
    
    try
    {
      ctxt_frame_93 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_93.getStepPage();
      value_63 = "HLTH0001";
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_93);
    }
    
    PRStackFrame ctxt_frame_92 = null;
    
    try
    {
      ctxt_frame_92 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_92.getStepPage();
      tools.putParamValue("Source", 'T', value_63); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_92);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1.2", "Set Param.Source", source_15, target_20);
    
    ClipboardPage source_16 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_21 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1.3", "Set Param.NodeId", source_16, target_21);
    
    String value_65 = "";
    
    PRStackFrame ctxt_frame_97 = null;
    
    try
    {
      ctxt_frame_97 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_97.getStepPage();
      value_65 = scalarValueQuery_38.resolveToString(tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_97);
    }
    
    PRStackFrame ctxt_frame_96 = null;
    
    try
    {
      ctxt_frame_96 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_96.getStepPage();
      tools.putParamValue("NodeId", 'T', value_65); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_96);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1.3", "Set Param.NodeId", source_16, target_21);
    
    ClipboardPage source_17 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_22 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1.4", "Set Param.NodeType", source_17, target_22);
    
    String value_67 = "";
    
    PRStackFrame ctxt_frame_101 = null;
    
    try
    {
      ctxt_frame_101 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_101.getStepPage();
      value_67 = scalarValueQuery_41.resolveToString(tools, this.myStepPage, 'T');
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_101);
    }
    
    PRStackFrame ctxt_frame_100 = null;
    
    try
    {
      ctxt_frame_100 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_100.getStepPage();
      tools.putParamValue("NodeType", 'T', value_67); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_100);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1.4", "Set Param.NodeType", source_17, target_22);
    
    ClipboardPage source_18 = pega.getScopedStepContextIfPresent("SOURCE");
    ClipboardPage target_23 = pega.getScopedStepContextIfPresent("TARGET");
    actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1.5", "Set Param.ChangeDate", source_18, target_23);
    
    String value_69 = "";
    
    PRStackFrame ctxt_frame_105 = null;
    
    try
    {
      ctxt_frame_105 = pega.pushStackFrame("PegaAES-Embed-Node", null, pega.getScopedStepContext("SOURCE"), false, false);
      
      this.myStepPage = ctxt_frame_105.getStepPage();
      // pyForEachCount here is the position within the Previous loop, set by loop_3 in
      // otherwise_1.
      value_69 = (String)pega.resolveMethodCall("AddMilisecondsToCurrentDateTime--(int)", "AddMilisecondsToCurrentDateTime", null, null, 
        new Object[] {
        tools.getParamAsInteger('T', "pyForEachCount") });
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_105);
    }
    
    PRStackFrame ctxt_frame_104 = null;
    
    try
    {
      ctxt_frame_104 = pega.pushStackFrame("PegaAES-Data-NodeChanges", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_104.getStepPage();
      tools.putParamValue("ChangeDate", 'T', value_69); } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_104);
    }
    
    actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1.5", "Set Param.ChangeDate", source_18, target_23);
    

    PRStackFrame ctxt_frame_108 = null;
    
    try
    {
      ctxt_frame_108 = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
      
      this.myStepPage = ctxt_frame_108.getStepPage();
      actionProlog(pz_CurrentTraceInfo, "1.4.6.4.1.6", "Apply Data Transform SetNodeChanges", null, null);
      String pz_modelClass_2 = null;
      

      if (this.myStepPage != null)
        pz_modelClass_2 = this.myStepPage.getClassName();
      if ((pz_modelClass_2 == null) || (pz_modelClass_2.length() == 0))
        pz_modelClass_2 = "Code-Pega-List";
      StringMap pz_modelKey_2 = new HashStringMap(3);
      pz_modelKey_2.putString("pxObjClass", "Rule-Obj-Model");
      pz_modelKey_2.putString("pyModelName", "SetNodeChanges");
      pz_modelKey_2.putString("pyClassName", pz_modelClass_2);
      tools.applyModel(this.myStepPage, pz_modelKey_2, null);
      actionEpilog(pz_CurrentTraceInfo, "1.4.6.4.1.6", "Apply Data Transform SetNodeChanges", null, null);
    } finally {
      this.myStepPage = pega.popStackFrameAndReturnStepPage(ctxt_frame_108);
    }
    return 0;
  }
  
  /**
   * Static metadata returned by getMetadata, shared by all instances.
   */
  private static final Map oMetaData = new HashMap(1);
  
  static {
    oMetaData.put(".pyCallSuperClassModel", "true");
  }
  
  /**
   * The dependency arrays are static and returned by reference from getUsedRules and
   * getDependentRuleInfos.
   */
  private static final String[] oDependencies = { "Rule-Obj-Model:PREPARENODECHANGES" };
  
  private static final DependentRuleInfo[] oDependentRuleInfos = {
    new DependentRuleInfo("PREPARENODECHANGES", "Rule-Obj-Model", "CODE-PEGA-LIST", false, "", "NodeDetection_20190822T155303057", "01-01-09", "RULE-OBJ-MODEL CODE-PEGA-LIST PREPARENODECHANGES #20200710T151322.412 GMT", "!PREPARENODECHANGES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -2117430675)
  };
  
  /**
   * Named forms of the return codes; the switches above compare against the literal values 0, 1
   * and 2.
   */
  private static final int CODE_CONTINUE = 0;
  
  private static final int CODE_EXIT_ITERATION = 1;
  
  private static final int CODE_EXIT_MODEL = 2;
  
  /**
   * The step page of the frame currently in use; each frame push sets it and each pop in a finally
   * restores it.
   */
  private ClipboardPage myStepPage;
  
  @Override
  public Map getMetadata()
  {
    return oMetaData;
  }
  
  /**
   * No setup or teardown is needed; all per-run state is reset by cleanForReuse.
   */
  @Override
  public void fuaInit() {}
  
  @Override
  public void fuaDestroy() {}
  
  @Override
  public String[] getUsedRules()
  {
    return oDependencies;
  }
  
  @Override
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }
  
  public static String getFUAContentHash()
  {
    return "17f01f939626524321f99d234770e485";
  }
  
  @Override
  public String getDefinitionAppliesToClass()
  {
    return "Code-Pega-List";
  }
  
  @Override
  public String getAspect()
  {
    return "Model";
  }
  
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }
  
  /**
   * A new two-element array is built on each call from the static trace info: rule set name, then
   * version.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    String[] ruleSet_Info = { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
    return ruleSet_Info;
  }
  
  /**
   * Rebinds the instance to a new context and clears the per-run fields, so a pooled instance
   * starts with no step page and no rule key.
   */
  @Override
  public void cleanForReuse(PegaAPI aContext)
  {
    this.tools = aContext;
    this.pega = aContext;
    this.myStepPage = null;
    this.pz_CurrentRuleKey = "";
  }
  
  String pz_CurrentRuleKey = "";
  public static final String[] pRef_48 = { "", "", "pxResults", "1", "lastPulse", "" };
  public static final String[] pRef_8 = { "", "", "pyErrorPage", "", "pyStatus", "" };
  /**
   * Path arrays consumed by getViaPropRef and setViaPropRef: pRef_26 for .SnapshotDateTime,
   * pRef_18 for .Nodes, pRef_53 for .NodeType.
   */
  public static final String[] pRef_26 = { "", "", "SnapshotDateTime", "" };
  public static final String[] pRef_18 = { "", "", "Nodes", "" };
  public static final String[] pRef_55 = { "", "", "pxResults", "1", "pyTextValue", "1" };
  
  public static final String[] pRef_53 = {
    "", 
    "", 
    "NodeType", "" };
  
  /**
   * Static, stateless queries shared by all calls; each is resolved against whatever page is
   * passed in.
   */
  private static final ScalarValueQuery scalarValueQuery_3 = 
    FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
  private static final ScalarValueQuery scalarValueQuery_49 = 
    FUAUtil.createQueryBuilder().scalarProperty("pxResultCount").buildScalarValueQuery();
  private static final ScalarValueQuery scalarValueQuery_38 = 
    FUAUtil.createQueryBuilder().scalarProperty("NodeId").buildScalarValueQuery();
  private static final ScalarValueQuery scalarValueQuery_41 = 
    FUAUtil.createQueryBuilder().scalarProperty("NodeType").buildScalarValueQuery();
  /**
   * Reads lastPulse from the first pxResults entry, used on the D_GetLastPulse page.
   */
  private static final ScalarValueQuery scalarValueQuery_46 = 
    FUAUtil.createQueryBuilder().pageList("pxResults", 1).scalarProperty("lastPulse").buildScalarValueQuery();
  /**
   * Reads pyStatus from the embedded pyErrorPage, used to set PreviousNodesSnapshotDoesntExist.
   */
  private static final ScalarValueQuery scalarValueQuery_6 = 
    FUAUtil.createQueryBuilder().page("pyErrorPage").scalarProperty("pyStatus").buildScalarValueQuery();
  /**
   * Reads the first pyTextValue of the first pxResults entry, used on the D_GetNodeType page.
   */
  private static final ScalarValueQuery scalarValueQuery_52 = 
    FUAUtil.createQueryBuilder().pageList("pxResults", 1).scalarList("pyTextValue", 1).buildScalarValueQuery();
  private static final ScalarValueQuery scalarValueQuery_25 = 
    FUAUtil.createQueryBuilder().scalarProperty("SnapshotDateTime").buildScalarValueQuery();
  /**
   * The single trace descriptor used for every prolog, epilog and trace end in this class.
   */
  private static final RuleTraceInfo oTraceInfo_0 = 
    new RuleTraceInfo("RULE-OBJ-MODEL CODE-PEGA-LIST PREPARENODECHANGES #20200710T151322.412 GMT", "Code-Pega-List PrepareNodeChanges", "NodeDetection_20190822T155303057", "01-01-09", "20200710T151322.412 GMT");
}
