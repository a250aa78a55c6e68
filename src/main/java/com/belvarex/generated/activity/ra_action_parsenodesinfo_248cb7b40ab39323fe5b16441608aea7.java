/*
 * Runs as a Pega activity over the LogNodesInfo page. perform() walks a fixed chain of numbered
 * step methods, and each step is guarded by the shared nextBlock field, so any step can end the
 * run with "***" or jump to the alert step with "CA". The text in .pyNote is logged,
 * Base64-decoded when it qualifies, rewritten by string replacements until it parses as JSON, and
 * then turned into the Nodes page list. Two loops walk Nodes. The first builds one compact string
 * of all node pages in the incomingXML parameter. The second, which runs after signature
 * verification, compares each node's new hash with the hash of its last stored record and saves
 * the node only when the two differ. The step methods share pz_Status, forEachCounter,
 * pz_CurrentStepNum, statusReturnedFromNestedLoop and the LatestHash/NewHash pair, so
 * cleanForReuse must reset all of them before every run.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.runtime.ITracerMetaData;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.Iterator;

/**
 * Activity ParseNodesInfo: decodes and cleans the node information message held in .pyNote of
 * LogNodesInfo, converts it to the Nodes page list, verifies the signature and stores the data
 * of every node whose hash has changed.
 */
public class ra_action_parsenodesinfo_248cb7b40ab39323fe5b16441608aea7 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
  /**
   * Shared by all instances of this activity. It writes the per-step debug traces, the info logs
   * of the incoming message and of each stored node, the errors from failed when conditions, and
   * the errors from failed saves.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.ParseNodesInfo.PegaAES_Interface_NodesInfo.Action");
  /**
   * Delegates to cleanForReuse, so a fresh instance and a reused instance start from the same
   * field state and the same context.
   */
  public ra_action_parsenodesinfo_248cb7b40ab39323fe5b16441608aea7(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Drives the run. Each step block runs only while nextBlock is empty; steps 12 and 13 also
   * accept their own jump label. A block pushes an activity-step frame around the step method,
   * pops it in finally and stores the method's boolean in pz_Status. Any exception that escapes a
   * step goes through the catch chain below, and activityEpilog always runs last.
   */
  public void perform()
  {
    try
    {
      // The rule key, the circumstance and the trace info are set before activityProlog because
      // the prolog, the exception handlers and the epilog all read pz_CurrentTraceInfo. The rule
      // key is also the label on every step frame.
      pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT";
      pz_CurrentCircumstance = "0";
      pz_CurrentTraceInfo = oTraceInfo_0;
      // When activityProlog returns false, no step runs and control goes straight to the epilog in
      // finally.
      if (pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo))
      {

        // Shared by both Nodes loops. pageRef holds the list property, myPageList walks it,
        // nextPage is the current element and thisStepPage is the page handed to each step frame.
        ClipboardProperty pageRef = null;
        ClipboardProperty nextPage = null;
        Iterator myPageList = null;
        ClipboardPage thisStepPage = null;

        //Dictionary
        pz_Dictionary = tools.getThread().getDictionary();

        // pz_Status is set back to true before every top-level step. A false result from a skipped
        // precondition therefore matters only inside the two loops, whose while conditions test
        // it.
        pz_Status = true;

        // Protocol for nextBlock: an empty value means carry on. A step sets "***" to end the run,
        // which fails every later guard, including those of steps 12 and 13. Step 8 sets "CA",
        // which fails the guards of steps 9 to 12 and lets only step 13 run.
        if (nextBlock.equals(""))
        {
          //STEP: STEP1_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="1";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 1_circum0");

          thisStepPage = tools.getStepPage();
          String pageName = "LogNodesInfo";
          // The step page is always LogNodesInfo, found by name; the earlier getStepPage result is
          // discarded. Step 1 reads .pyNote from whatever page this lookup returns.
          thisStepPage = tools.findPage(pageName, true);

          // Pushing the frame with the page makes it the page that step1_circum0 gets from
          // tools.getStepPage(). Popping in finally keeps the frame stack balanced even when the
          // step throws.
          PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 1 Circum: 0");
          try
          {
           pz_Status = step1_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame1_circum0, false);
            // pz_methodStatusUpdated goes back to true as soon as the step finishes or throws. The
            // PRRuntimeException handler below relies on this to know that the step already
            // recorded its own status.
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP2_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="2";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 2_circum0");

          // Step 2 gets no step page. Its precondition and its update both address LogNodesInfo by
          // name.
          PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 2 Circum: 0");
          try
          {
           pz_Status = step2_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame2_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP3_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="3";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 3_circum0");

          thisStepPage = tools.getStepPage();
          String pageName = "LogNodesInfo";
          thisStepPage = tools.findPage(pageName, true);

          PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 3 Circum: 0");
          try
          {
           // Step 3 only logs, and only for one tenant. The false it returns on a skip is
           // discarded by the reset that follows.
           pz_Status = step3_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame3_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP4_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="4";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 4_circum0");

          PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 4 Circum: 0");
          try
          {
           // Step 4 can set nextBlock to "***". That stops the run before the message is rewritten
           // in any way.
           pz_Status = step4_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame4_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP5_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="5";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 5_circum0");

          thisStepPage = tools.getStepPage();
          String pageName = "LogNodesInfo";
          thisStepPage = tools.findPage(pageName, true);
          // Steps 5 and 8 write .pyNote, so when the lookup returns null they create LogNodesInfo
          // with the PegaAES-Interface-NodesInfo class. The other blocks here use the lookup
          // result as it is.
          if (thisStepPage == null)
          {
            thisStepPage = tools.findPage(pageName, false);
            thisStepPage.putString("pxObjClass", "PegaAES-Interface-NodesInfo");
          }

          PRStackFrame pz_StackFrame5_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 5 Circum: 0");
          try
          {
           // Besides rewriting .pyNote, step 5 copies the message into the message parameter
           // first. Step 13 later quotes that parameter in the alert text.
           pz_Status = step5_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame5_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP6_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="6";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 6_circum0");

          thisStepPage = tools.getStepPage();
          String pageName = "LogNodesInfo";
          thisStepPage = tools.findPage(pageName, true);

          PRStackFrame pz_StackFrame6_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 6 Circum: 0");
          try
          {
           // Step 6 works on the text that step 5 produced. The order matters because step 5 has
           // already turned empty and comma-terminated <EQ> values into single quotes, which step
           // 6 could not pair correctly.
           pz_Status = step6_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame6_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP7_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="7";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 7_circum0");

          PRStackFrame pz_StackFrame7_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 7 Circum: 0");
          try
          {
           // Step 7 runs after step 5 has doubled the backslashes, and it removes one backslash
           // from each backslash-quote pair.
           pz_Status = step7_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame7_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP8_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="8";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 8_circum0");

          thisStepPage = tools.getStepPage();
          String pageName = "LogNodesInfo";
          thisStepPage = tools.findPage(pageName, true);
          if (thisStepPage == null)
          {
            thisStepPage = tools.findPage(pageName, false);
            thisStepPage.putString("pxObjClass", "PegaAES-Interface-NodesInfo");
          }

          PRStackFrame pz_StackFrame8_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 8 Circum: 0");
          try
          {
           // Step 8 parses the message into the Nodes list. On a failed step status it sets
           // nextBlock to "CA", and the run goes straight to the alert in step 13.
           pz_Status = step8_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame8_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP9_circum0_startLoop
          ClipboardProperty nodesProperty = pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo").getIfPresent("Nodes");
          // Nodes can be absent, for example when parsing produced no list. pageRef is then null
          // and the loop is skipped, and forEachCounter stays 0.
          pageRef = nodesProperty;
          if (pageRef != null)
          {
            myPageList = pageRef.iterator();
            // The loop also stops once a step returns false. step9_circum0 always returns true
            // when it returns, so the loop visits every element unless a step throws.
            while (myPageList.hasNext() && pz_Status)
            {
              // forEachCounter counts from 1 and is published as the pyForEachCount parameter
              // before each element.
              forEachCounter++;
              tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
              nextPage = (ClipboardProperty) myPageList.next();
              // The page of each Nodes element becomes the step page for step 9, which serialises
              // it and appends the result to incomingXML.
              thisStepPage = nextPage.getPageValue();

              //STEP: STEP9_circum0_circum0
              if (pz_Status && nextBlock.equals(""))
              {
                pz_methodStatusUpdated = false;
                pz_CurrentStepNum="9";
                if(oLog.isDebugEnabled())
                     oLog.debug("Running step 9_circum0");

                PRStackFrame pz_StackFrame9_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 9 Circum: 0");
                try
                {
                 pz_Status = step9_circum0();

                }
                finally
                {
                  pega.popStackFrame(pz_StackFrame9_circum0, false);
                  pz_methodStatusUpdated = true;
                }
               }

            } //end repeat loop
          }
          //STEP: STEP9_circum0_endLoop
          forEachCounter = 0;
          // Both repeat counters go back to 0, so the second Nodes loop starts counting at 1
          // again. Without this reset, the inner steps of loop 11 would address the wrong Nodes
          // entries.
          pz_forEachSkipClass = 0;

         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP10_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="10";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 10_circum0");

          thisStepPage = tools.getStepPage();
          String pageName = "LogNodesInfo";
          thisStepPage = tools.findPage(pageName, true);

          PRStackFrame pz_StackFrame10_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 10 Circum: 0");
          try
          {
           // Step 10 verifies the signature. When verification fails it sets nextBlock to "***",
           // which skips the node loop and the cleanup in step 12.
           pz_Status = step10_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame10_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        if (nextBlock.equals(""))
        {
          //STEP: STEP11_0_circum0_startLoop
          ClipboardProperty nodesProperty = pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo").getIfPresent("Nodes");
          pageRef = nodesProperty;
          if (pageRef != null)
          {
            myPageList = pageRef.iterator();
            // The class of each element is checked before the step runs. Pages of another class
            // are counted and skipped but still advance forEachCounter, so the counter always
            // equals the element's position in Nodes, which the inner steps use as a subscript.
            // Example: with three pages where the second has another class, the counter reaches 1,
            // 2 and 3, pyForEachSkipClass becomes 1, and the last node is addressed as Nodes(3).
            while (myPageList.hasNext() && pz_Status)
            {
              forEachCounter++;
              tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
              nextPage = (ClipboardProperty) myPageList.next();
              thisStepPage = nextPage.getPageValue();
              // The class is compared by exact name first. Only then is the dictionary asked
              // whether PegaAES-Data-NodeInfo is an ancestor of this page's class.
              pz_thisPageClass = thisStepPage.getClassName();
              // only pages of PegaAES-Data-NodeInfo or its descendants are processed
              if (!"PegaAES-Data-NodeInfo".equals(pz_thisPageClass) && !pz_Dictionary.getClassInfo("PegaAES-Data-NodeInfo").isAncestorOf(pz_thisPageClass))
              {
                pz_forEachSkipClass++;
                tools.putParamValue("pyForEachSkipClass", Integer.toString(pz_forEachSkipClass));
                // A skipped page leaves pz_Status unchanged, so the loop goes on with the next
                // element.
                continue;
              }

              //STEP: STEP11_0_circum0_circum0
              if (pz_Status && nextBlock.equals(""))
              {
                pz_methodStatusUpdated = false;
                pz_CurrentStepNum="11.0";
                if(oLog.isDebugEnabled())
                     oLog.debug("Running step 11_0_circum0");

                // After step 11.3 has set "***", this loop keeps advancing over the remaining
                // elements, but the nextBlock guard above fails for each of them, so no further
                // node is processed.
                PRStackFrame pz_StackFrame11_0_circum0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_0 Circum: 0");
                try
                {
                 // Runs the whole per-node sequence, 11.1 to 11.19, on this node page. The method
                 // returns true even when a node leaves early, so the loop moves on to the next
                 // node.
                 pz_Status = step11_0_circum0_PegaAES_Data_NodeInfo();

                }
                finally
                {
                  pega.popStackFrame(pz_StackFrame11_0_circum0, false);
                  pz_methodStatusUpdated = true;
                }
               }

            } //end repeat loop
          }
            // reset the repeat counters
            forEachCounter = 0;
            // Resets both counters once the second loop ends, so steps 12 and 13 and any reuse of
            // this instance start from zero.
            pz_forEachSkipClass = 0;
         }

        pz_Status = true;

        // Step 12 runs on the normal path or when jumped to with "CLEANUP". nextBlock is cleared
        // first so that normal flow resumes inside the step.
        if (nextBlock.equals("") || nextBlock.equals("CLEANUP"))
        {
          nextBlock = "";
          //STEP: STEP12_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="12";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 12_circum0");

          PRStackFrame pz_StackFrame12_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 12 Circum: 0");
          try
          {
           // Step 12 removes LogNodesInfo and always sets nextBlock to "***". After a normal run,
           // step 13 is therefore skipped, and the alert can be reached only through the "CA" jump
           // from step 8.
           pz_Status = step12_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame12_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

        pz_Status = true;

        // Step 13 runs on the normal path or when jumped to with "CA". In practice only the jump
        // reaches it, because step 12 has set "***" on the normal path.
        if (nextBlock.equals("") || nextBlock.equals("CA"))
        {
          nextBlock = "";
          //STEP: STEP13_circum0
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum="13";
          if(oLog.isDebugEnabled())
               oLog.debug("Running step 13_circum0");

          PRStackFrame pz_StackFrame13_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 13 Circum: 0");
          try
          {
           // Raises the alert for a message whose parse left a failed step status.
           pz_Status = step13_circum0();

          }
          finally
          {
            pega.popStackFrame(pz_StackFrame13_circum0, false);
            pz_methodStatusUpdated = true;
          }
         }

      }

    }
    catch (ActivityTerminateException ate)
    {
      // Termination and application exceptions pass through without touching .pxMethodStatus and
      // without calling the step exception handler.
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (PRRuntimeException prre)
    {
      // pz_methodStatusUpdated is false before the first step and again from the start of each
      // step block until that step's finally runs. An exception raised in that window, for example
      // while pushing the frame, was not recorded by any step method, so its text goes into
      // .pxMethodStatus here. Exceptions raised later were already recorded by the step's own
      // handler.
      if (!pz_methodStatusUpdated)
        pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw prre;
    }
    catch (RuntimeException re)
    {
      // Any other runtime exception always overwrites .pxMethodStatus with its text. The step
      // handler then reports it at the current step number, and the exception is rethrown.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      // Runs on every exit, normal or exceptional, with the final snapshot of the local variables.
      pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
    }
  }

  /**
   * No per-use setup is needed; cleanForReuse has already prepared every field.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  /**
   * Always returns true, so the WebAllowable check accepts this activity.
   */
  public boolean isAllowedInWeb()
  {
    return true;
  }

  /**
   * Lists only this activity's own rule. getUsedRules returns this shared static array as it is,
   * so callers must not modify it.
   */
  private static final String oDependencies[] = {
    "Rule-Obj-Activity:PARSENODESINFO"
  };
  public String[] getUsedRules()
  {
    return oDependencies;
  }

  /**
   * One dependency record for this activity itself, returned as a shared array by
   * getDependentRuleInfos.
   */
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo oDependentRuleInfos[] = {
    new com.lanritec.belvarex.priv.generator.DependentRuleInfo("PARSENODESINFO", "Rule-Obj-Activity", "PEGAAES-INTERFACE-NODESINFO", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT", "!PARSENODESINFO", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 809813387)
  };
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  /**
   * Returns a fixed, opaque content hash; the value is not computed at run time.
   */
  public static String getFUAContentHash()
  {
		return "c14f63dc0005c11b2cec72b12df83ea0";
  }
  /**
   * @see com.lanritec.belvarex.pub.runtime.Activity#getDefinitionAppliesToClass()
   */
  public String getDefinitionAppliesToClass()
  {
    return "PegaAES-Interface-NodesInfo";
  }
  /**
   * @see com.lanritec.belvarex.pub.runtime.Activity#getAspect()
   */
  public String getAspect()
  {
    return "Action";
  }
  /**
   * Logs the .pyNote text at info level before any decoding, so the log shows the message as
   * received. When info logging is off, pyNote is not resolved at all.
   */
  public boolean step1_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    // Every step method follows this frame: activityStepProlog, an optional precondition frame,
    // and a method frame whose finally runs forward chaining and then unwinds. After that come the
    // shared catch chain and an epilog that reports whether the method body was attempted.
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Log-Message");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Log-Message", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // The step page comes from the frame that perform() pushed. A null page stops the step
        // with an InvalidReferenceException that names the expression it could not evaluate.
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("\"NodeInfoData from Client : \"+.pyNote", "FUAInstance-NullMyStepPage");
        }
        if (oLog.isInfoEnabled()) oLog.info(new StringBuilder("NodeInfoData from Client : ").append(pyNoteQuery.resolveToString(tools, myStepPage, 'T')).toString());
      }
      finally
      {
        try
        {
          // Forward chaining runs in finally, so declarative rules fire after the method even when
          // it threw. unwind then pops the method frame in its own finally.
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      // Records the failure as the step status before the handler reports it. The exception is
      // then rethrown to perform().
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      // Restates the step number before the epilog. For step 11.0 this matters, because its nested
      // steps overwrite pz_CurrentStepNum with their own numbers.
      pz_CurrentStepNum = "1";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Log-Message", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Base64-decodes LogNodesInfo.pyNote in place when the IsArrayByteBase64 precondition holds.
   * Otherwise it returns false and the message keeps its current form, so plain-text messages pass
   * through unchanged.
   */
  public boolean step2_circum0()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@IsArrayByteBase64(LogNodesInfo.pyNote)");
        try
        {
          // The precondition reads pyNote from LogNodesInfo by name, because the frame for this
          // step carries no page.
          Boolean value =  (Boolean) pega.resolveMethodCall("IsArrayByteBase64--(String)", "IsArrayByteBase64",null, null, new Object[] {pyNoteQuery.resolveToString(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), 'T')} );
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@IsArrayByteBase64(LogNodesInfo.pyNote)", value.booleanValue());
          if (!value.booleanValue())
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
            // Returning false here ends only this step, since perform() resets pz_Status before
            // step 3.
            return false;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          // A failure while evaluating the condition is logged and rethrown as an unchecked
          // IndeterminateConditionalException. Its message carries the expression text, and it
          // then reaches the outer catch chain.
          throw new IndeterminateConditionalException("@IsArrayByteBase64(LogNodesInfo.pyNote) " + e.getMessage(), e);
        }
      }
      finally
      {
        // Passes pz_CheckMessage, which stays true on every path of this step, to the shared
        // condition check as the precondition frame closes.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
          // Decodes the text and writes it back to .pyNote in one call. After this, the encoded
          // form survives only in the log line from step 1.
          pega.setViaPropRef(".pyNote", pyNoteRef, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), (Object)pega.resolveMethodCall("Base64Decode--(String)", 
        "Base64Decode", null, null, new Object[] {pyNoteQuery.resolveToString(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), 'T')} ), "sTN", false, true);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "2";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Force-logs the current .pyNote through infoForced, for the one tenant named in the
   * precondition only. Unlike step 1, it has no info-level check, so the line is written whatever
   * the log level.
   */
  public boolean step3_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Log-Message");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@equals(pxRequestor.pzTenantName,\"UNIPOL\")");
        try
        {
          // The tenant name comes from the pxRequestor page. If that lookup or the comparison
          // throws, the failure is wrapped as an IndeterminateConditionalException like any other
          // condition error.
          Boolean value =  (Boolean) pega.resolveMethodCall("equals--(String,String)", "equals",null, null, new Object[] {tenantNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "UNIPOL"} );
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@equals(pxRequestor.pzTenantName,\"UNIPOL\")", value.booleanValue());
          if (!value.booleanValue())
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("@equals(pxRequestor.pzTenantName,\"UNIPOL\") " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Log-Message", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("\"SR-D33892 - NodeInfoData from Client : \"+.pyNote", "FUAInstance-NullMyStepPage");
        }
        oLog.infoForced(new StringBuilder("SR-D33892 - NodeInfoData from Client : ").append(pyNoteQuery.resolveToString(tools, myStepPage, 'T')).toString());
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "3";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Log-Message", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Ends the whole run when SkipIfShared returns true for "Node Info Data". nextBlock becomes
   * "***", the step status is set to -1 with a precondition message, and pz_CheckMessage is
   * cleared because the status is already written. Otherwise the method body is empty and only
   * forward chaining runs.
   */
  public boolean step4_circum0()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@(PegaAES:PegaAES).SkipIfShared(tools,\"Node Info Data\")");
        try
        {
          // SkipIfShared receives the whole tools context and a fixed label. Unlike the other
          // preconditions in this activity, a true result here exits the run instead of skipping
          // the step.
          Boolean value =  (Boolean) pega.resolveMethodCall("SkipIfShared--(PublicAPI,String)", "SkipIfShared","PegaAES", "PegaAES", new Object[] {tools, "Node Info Data"} );
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@(PegaAES:PegaAES).SkipIfShared(tools,\"Node Info Data\")", value.booleanValue());
          if (value.booleanValue())
          {
            // exit the whole activity
            nextBlock = "***";
            pega.activityStepSkipped("Exit Activity");
            tools.getStepStatus().set(-1, "ParseNodesInfo - Precondition", null);
            pz_CheckMessage = false;
            return false;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("@(PegaAES:PegaAES).SkipIfShared(tools,\"Node Info Data\") " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        infEngine.forwardChain(tools);
      }
      finally
      {
        pega.unwind(methodFrame, true);
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "4";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Rewrites .pyNote with six successive replacements so that the later steps and the JSON parser
   * can read it. The order matters: backslashes are doubled first, so the later pattern that
   * matches a backslash before a quote and comma sees the doubled form. Example: a\", becomes
   * a\\", after the first replacement and a\\ ", after the fourth.
   */
  public boolean step5_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        // Saves the message as the message parameter before any of these replacements, though
        // after the optional Base64 decode of step 2. Step 13 quotes this value in the alert.
        tools.putParamValue("message", 'T', pyNoteQuery.resolveToString(tools, myStepPage, 'T'));
          // Doubles every backslash, so that escapes present in the message survive the JSON parse
          // in step 8.
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"\\", "\\\\"} ), "sTN", false, true);
          // Removes line feeds, and the next replacement turns carriage returns into spaces, so
          // the message ends up on one line.
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"\n", ""} ), "sTN", false, true);
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"\r", " "} ), "sTN", false, true);
          // Inserts a space between a backslash and a following quote-comma pair. After the
          // doubling above, this separates the last backslash from the quote.
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"\\\",", "\\ \","} ), "sTN", false, true);
          // Turns <EQ> followed by an empty pair of double quotes into <EQ>''. Step 6 then finds
          // no double quote after that marker and cannot mistake the pair for an opening and a
          // closing quote.
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"<EQ>\"\"", "<EQ>''"} ), "sTN", false, true);
          // Turns <EQ> followed by a quote and a comma into <EQ>''", so a marker at the very end
          // of a JSON string keeps its closing quote. Without this, step 6 would pair that closing
          // quote with the next opening quote: ["a<EQ>","b"] would become ["a<EQ>','b"], which
          // merges two strings. With it, the text becomes ["a<EQ>''","b"].
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"<EQ>\",", "<EQ>''\","} ), "sTN", false, true);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "5";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Runs only while .pyNote still contains <EQ> followed by a double quote. It swaps that quote
   * and the next double quote for single quotes, one marker per pass, until no marker is left.
   * Example: in X<EQ>"ab"Y, start is 1, the value starts at 6 and the closing quote is at 8, so
   * the text becomes X<EQ>'ab'Y.
   */
  public boolean step6_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@contains(.pyNote,\"&lt;EQ&gt;\"\")");
        try
        {
          if (myStepPage == null)
          {
            throw new InvalidReferenceException("@contains(.pyNote,\"<EQ>\"\")", "FUAInstance-NullMyStepPage");
          }
          Boolean value =  (Boolean) pega.resolveMethodCall("contains--(String,String)", "contains",null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'), "<EQ>\""} );
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@contains(.pyNote,\"&lt;EQ&gt;\"\")", value.booleanValue());
          if (!value.booleanValue())
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("@contains(.pyNote,\"&lt;EQ&gt;\"\") " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
      // replace every <EQ>"value" with <EQ>'value'
      ClipboardPage stepPage = tools.getStepPage();
      // Reads and writes the step page directly rather than through pyNoteQuery. The page is
      // LogNodesInfo, as pushed by perform().
      ClipboardProperty note = stepPage.getProperty("pyNote");
      String incomingMessage= note.getStringValue();
      // Each pass replaces the quote right after one marker, so the number of markers falls by one
      // and the loop ends. Every marker needs a later double quote, because end feeds the
      // substring calls.
      while(incomingMessage.contains("<EQ>\"")){
      int start=incomingMessage.indexOf("<EQ>\"");
      // start+5 is just past the five-character marker <EQ>", so the search for the closing quote
      // begins inside the value.
      int end=incomingMessage.indexOf("\"",start+5);
      String inBetween=incomingMessage.substring(start+5,end);

      // Both branches produce <EQ>'value'. An empty value, as in <EQ>"", comes out as <EQ>''.
      if(inBetween.length()!=0)
      incomingMessage=incomingMessage.substring(0,start+4)+"'"+incomingMessage.substring(start+5, end)+"'"+incomingMessage.substring(end+1,incomingMessage.length());
      else
      {
      incomingMessage=incomingMessage.substring(0,start+4)+"'"+"'"+incomingMessage.substring(end+1,incomingMessage.length());
      }
      }

      // Writes the result once, after the loop, instead of once per pass.
      stepPage.putString(".pyNote", incomingMessage);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "6";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Runs only when .pyNote contains a backslash directly before a double quote, and drops that
   * backslash. Together with step 5, this keeps escaped quotes intact: \"x becomes \\"x in step 5
   * and \"x again here. The backslash-space-quote form made by step 5's fourth replacement does
   * not match.
   */
  public boolean step7_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "@contains(.pyNote,\"\\\"\")");
        try
        {
          if (myStepPage == null)
          {
            throw new InvalidReferenceException("@contains(.pyNote,\"\\\"\")", "FUAInstance-NullMyStepPage");
          }
          Boolean value =  (Boolean) pega.resolveMethodCall("contains--(String,String)", "contains",null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'), "\\\""} );
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "@contains(.pyNote,\"\\\"\")", value.booleanValue());
          if (!value.booleanValue())
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("@contains(.pyNote,\"\\\"\") " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
        "replaceAll", null, null, new Object[] {pyNoteQuery.resolveToString(tools, myStepPage, 'T'),"\\\"", "\""} ), "sTN", false, true);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "7";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Wraps .pyNote as a JSON object with a single Nodes member and parses it into LogNodesInfo. It
   * then publishes the parse result, the cluster name header, the incoming signature and a fixed
   * service name as parameters for the later steps. A failed step status afterwards sends the run
   * to the alert step.
   */
  public boolean step8_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      try
      {
        PRStackFrame methodFrame;

        methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
        pz_AttemptedStep = true;
        try
        {
          if (myStepPage == null)
          {
            throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
          }
          // Example: [{"NodeID":"n1"}] becomes {"Nodes":[{"NodeID":"n1"}]}, so the array lands in
          // the Nodes page list of LogNodesInfo.
          pega.setViaPropRef(".pyNote", pyNoteRef, myStepPage, new StringBuilder("{\"Nodes\":").append(pyNoteQuery.resolveToString(tools, myStepPage, 'T')).append("}").toString(), "sTN", false, true);
          // The target page is LogNodesInfo, looked up by name, while the text is read from the
          // step page. When perform() supplied the page, both are the same page.
          Boolean status = (Boolean)pega.resolveMethodCall("pxConvertStringToPage--(PublicAPI,ClipboardPage,String,String)", 
          "pxConvertStringToPage","Pega-RULES", "Page", new Object[] {tools, pega.findPage("LogNodesInfo", "PegaAES-Interface-NodesInfo"), pyNoteQuery.resolveToString(tools, myStepPage, 'T'), "json"} );
          // The parse outcome is kept as the text "true" or "false" in the ParseNodesInfo
          // parameter.
          tools.putParamValue("ParseNodesInfo", 'T', String.valueOf(status.booleanValue()));
          // The wrapped JSON carries only a Nodes member, so ClusterName and pyText are not taken
          // from the parsed message. They are whatever LogNodesInfo holds after the parse. Step 10
          // tests ClusterNameHeader.
          tools.putParamValue("ClusterNameHeader", 'T', clusterNameQuery.resolveToString(tools, myStepPage, 'T'));
          tools.putParamValue("incomingSignature", 'T', pyTextQuery.resolveToString(tools, myStepPage, 'T'));
          tools.putParamValue("ServiceName", 'T', "PegaAES/v1/LogNodesInfo");
        }
        finally
        {
          try
          {
            infEngine.forwardChain(tools);
          }
          finally
          {
            pega.unwind(methodFrame, true);
          }
        }
      }
      catch (ActivityTerminateException ate)
      {
        throw ate;
      }
      catch (PRAppRuntimeException arte)
      {
        throw arte;
      }
      catch (RuntimeException re)
      {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
        throw re;
      }
      // transition: on a failed step status jump to the alert block
      PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        // StepStatusFail is evaluated after the method has run. When it is true, nextBlock becomes
        // "CA", which skips steps 9 to 12 and runs only the alert in step 13.
        boolean stepFailed = pega.invokeWhen("StepStatusFail", "PegaAES-Interface-NodesInfo","PegaAES-Interface-NodesInfo");
        if (stepFailed)
        {
          nextBlock = "CA";
          return false;
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
      }
    }
    finally
    {
      pz_CurrentStepNum = "8";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * For each Nodes page, serialises the page to JSON and strips every whitespace character and
   * every line containing pxObjClass. The result is appended to the incomingXML parameter, then
   * all '' pairs are removed and the value is trimmed. Across iterations, the parameter builds up
   * into one compact string of all node pages.
   */
  public boolean step9_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
              // The pattern .*pxObjClass.*\s|\s matches either a line containing pxObjClass
              // through its line break, or any single whitespace character. Example: the line
              // "NodeID": "n 1", followed by a newline ends up as "NodeID":"n1", because spaces
              // inside values are removed too.
              tools.putParamValue("incomingXML", 'T', new StringBuilder(String.valueOf(tools.getParamValue("incomingXML"))).append((String)
        pega.resolveMethodCall("pxReplaceAllViaRegex--(String,String,String)", "pxReplaceAllViaRegex", null, null, new Object[] {pega.resolveMethodCall("pxConvertPageToString--(PublicAPI,ClipboardPage,String)", "pxConvertPageToString","Pega-RULES", "Page",new Object[]{tools, myStepPage, "json"}),".*pxObjClass.*\\s|\\s",
"" })).toString());
        // Removing '' deletes the empty-value markers made by steps 5 and 6: for example,
        // -Dx<EQ>'' becomes -Dx<EQ>. Non-empty quoted values such as 'ab' are left untouched.
        tools.putParamValue("incomingXML", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] {tools.getParamValue("incomingXML"),"''", ""} )}));
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "9";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Calls SignatureVerification on LogNodesInfo unless the ClusterNameHeader parameter from step 8
   * is empty. After the call, the verificationResult parameter decides what happens. True returns
   * and lets the run continue. False sets nextBlock to "***" and a -1 step status, ending the run
   * without the cleanup of step 12. When the header is empty, both the call and the check are
   * skipped and node processing continues.
   */
  public boolean step10_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call SignatureVerification");
    try
    {
      try
      {
        PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Param.ClusterNameHeader==\"\"");
          try
          {
            // Compares the parameter text with the empty string; step 8 always writes this
            // parameter before this point.
            Boolean value =  (Boolean) tools.getParamValue("ClusterNameHeader").equals("");
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Param.ClusterNameHeader==\"\"", value.booleanValue());
            // without a cluster name header the verification is skipped
            if (value.booleanValue())
            {
              pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          }
          catch(RuntimeException e)
          {
            oLog.error("Exception caught while evaluating when", e);
            throw new IndeterminateConditionalException("Param.ClusterNameHeader==\"\" " + e.getMessage(), e);
          }
        }
        finally
        {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }

        PRStackFrame methodFrame;

        methodFrame = pega.pushStackFrame("Call SignatureVerification", null, false, true);
        pz_AttemptedStep = true;
        try
        {
          // Fallback used when no step page was pushed: find LogNodesInfo, or create it with the
          // interface class.
          if (myStepPage == null)
          {
            String pageName = "LogNodesInfo";
            myStepPage = tools.findPage(pageName, true);
            if (myStepPage == null)
            {
              myStepPage = tools.findPage(pageName, false);
              myStepPage.putString("pxObjClass", "PegaAES-Interface-NodesInfo");
            }
          }
          ParameterPage newParamsPage = null;
          // No new parameter page is passed to SignatureVerification.
          pega.invokeActivity(myStepPage, newParamsPage, "SignatureVerification", "PegaAES-Interface-NodesInfo",  "");
        }
        finally
        {
          try
          {
            infEngine.forwardChain(tools);
          }
          finally
          {
            pega.unwind(methodFrame, true);
          }
        }
      }
      catch (ActivityTerminateException ate)
      {
        throw ate;
      }
      catch (PRAppRuntimeException arte)
      {
        throw arte;
      }
      catch (RuntimeException re)
      {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
        throw re;
      }
      // transition: exit the activity when the signature could not be verified
      PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "param.verificationResult");
        try
        {
          // verificationResult is read from the parameter page after the call returns; this
          // activity never writes it itself.
          Boolean value =  (Boolean) tools.getParamAsBoolean('S',"verificationResult");
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "param.verificationResult", value.booleanValue());
          if (value.booleanValue())
          {
            return pz_StepStat;
          }
          // The failing branch. pz_CheckMessage is cleared because the step status has just been
          // set here.
          nextBlock = "***";
          tools.getStepStatus().set(-1, "ParseNodesInfo - Transition", null);
          pz_CheckMessage = false;
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("param.verificationResult " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
      }
      // Reached only after the failing branch above. The false result joins the "***" already set
      // in nextBlock.
      return false;
    }
    finally
    {
      pz_CurrentStepNum = "10";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call SignatureVerification", pz_AttemptedStep);
    }
  }

  /**
   * Runs sub-steps 11.1 to 11.19 for the node at position forEachCounter in Nodes. Each block
   * follows the pattern of perform(): reset pz_Status, check nextBlock, push a frame, clear
   * statusReturnedFromNestedLoop, run the sub-step, and return true at once if the sub-step set
   * that flag to EXIT_ITER. The frame gets Nodes(forEachCounter) or LatestNodeInfo as its page
   * where the sub-step needs one. The EXIT_ITER flag lets step 11.10 end one node's iteration
   * without ending the outer loop.
   */
  public boolean step11_0_circum0_PegaAES_Data_NodeInfo()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // Step 11.0 itself has an empty body; only forward chaining runs before the sub-steps.
        infEngine.forwardChain(tools);
      }
      finally
      {
        pega.unwind(methodFrame, true);
      }
      ClipboardProperty nestedPageRef = null;
      Iterator myNestedPageList = null;
      ClipboardPage nestedStepPage = null;

      // pz_Status is a field, so these resets also change the value the outer loop tests. step11_0
      // still returns pz_StepStat, which stays true.
      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_1_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.1";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_1_circum0");

        PRStackFrame pz_StackFrame11_1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_1 Circum: 0");
        try
        {
         // The flag is cleared before each sub-step, so only a value set by that sub-step can
         // trigger the early return below.
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_1_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_1_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_2_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.2";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_2_circum0");

        // nodesPropertyQuery resolves Nodes(forEachCounter) on LogNodesInfo. When the property is
        // null, the frame is pushed without a page.
        ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_2_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_2 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_2_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_2_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_3_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.3";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_3_circum0");

        PRStackFrame pz_StackFrame11_3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_3 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_3_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_3_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_4_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.4";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_4_circum0");

        PRStackFrame pz_StackFrame11_4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_4 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_4_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_4_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_5_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.5";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_5_circum0");

        // Step 11.5 runs with the last row of the report result, LatestNodeInfo.pxResults(<last>),
        // as its step page.
        ClipboardProperty latestProperty = pega.findPageWithException("LatestNodeInfo", "Code-Pega-List").getProperty(".pxResults(<last>)");
        nestedStepPage = latestProperty == null ? null : latestProperty.getPageValue();

        PRStackFrame pz_StackFrame11_5_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_5 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_5_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_5_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_6_circum0_startLoop
        int previousForEachCounter = forEachCounter; 
        // The outer loop's counters are saved because the JavaVMArgs loop reuses forEachCounter
        // and pz_forEachSkipClass. They are restored afterwards so that steps 11.7 onwards still
        // address the right node. Example: for the second node with three arguments, the counter
        // is saved as 2, runs through 1, 2 and 3, and is set back to 2.
        int previousForEachSkipCounter = pz_forEachSkipClass; 
        nestedStepPage = tools.getStepPage();

        // pageQuery resolves Nodes(forEachCounter) to the node page whose JavaVMArgs list is
        // walked.
        ClipboardPage nodePage = pageQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = nodePage;
        // A node position that resolves to no page stops the step here with an
        // InvalidReferenceException.
        if(nestedStepPage == null){
            throw new InvalidReferenceException("LogNodesInfo.Nodes(<CURRENT>)", "this step has no step page and attempts to use a relative reference for the Repeat string list property");
        }

        if (nestedStepPage == null)
        {
          throw new InvalidReferenceException(".JavaVMArgs", "FUAInstance-NullMyStepPage");
        }
        // JavaVMArgs may be absent, in which case the arguments loop is skipped and the counters
        // are still restored.
        ClipboardProperty argsProperty = nestedStepPage.getIfPresent("JavaVMArgs");
        nestedPageRef = argsProperty;
        if (nestedPageRef != null)
        {
          myNestedPageList = nestedPageRef.iterator();
          // The arguments loop counts from 1 in the shared counter fields, which is why they were
          // saved above.
          forEachCounter = 0;
          pz_forEachSkipClass = 0;
          while (myNestedPageList.hasNext() && pz_Status)
          {
            forEachCounter++;
            tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
            nextProperty = (ClipboardProperty) myNestedPageList.next();

            //STEP: STEP11_6_circum0_circum0
            if (pz_Status && nextBlock.equals(""))
            {
              pz_methodStatusUpdated = false;
              pz_CurrentStepNum="11.6";
              if(oLog.isDebugEnabled())
                   oLog.debug("Running step 11_6_circum0");

              PRStackFrame pz_StackFrame11_6_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_6 Circum: 0");
              try
              {
               // Each argument entry is rewritten by its index. The index is the pyForEachCount
               // value set just above. After the loop, that parameter keeps the last argument's
               // index until the outer loop sets it again.
               pz_Status = step11_6_circum0(nextProperty);

              }
              finally
              {
                pega.popStackFrame(pz_StackFrame11_6_circum0, false);
                pz_methodStatusUpdated = true;
              }
             }

          } //end repeat loop
        }
        //STEP: STEP11_6_circum0_endLoop
        forEachCounter = previousForEachCounter;
        // Restoring the saved values makes the following Nodes(forEachCounter) lookups point at
        // the outer node again.
        pz_forEachSkipClass = previousForEachSkipCounter;

       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_7_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.7";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_7_circum0");

        ClipboardProperty pageProperty = nodesPropertyIfPresentQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_7_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_7 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_7_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_7_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_8_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.8";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_8_circum0");

        ClipboardProperty pageProperty = nodesPropertyIfPresentQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_8_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_8 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_8_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_8_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_9_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.9";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_9_circum0");

        PRStackFrame pz_StackFrame11_9_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_9 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_9_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_9_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_10_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.10";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_10_circum0");

        PRStackFrame pz_StackFrame11_10_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_10 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_10_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_10_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_11_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.11";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_11_circum0");

        ClipboardProperty pageProperty = nodesPropertyIfPresentQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_11_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_11 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_11_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_11_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_12_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.12";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_12_circum0");

        ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_12_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_12 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_12_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_12_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_13_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.13";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_13_circum0");

        ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_13_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_13 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_13_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_13_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_14_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.14";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_14_circum0");

        ClipboardProperty pageProperty = nodesPropertyIfPresentQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_14_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_14 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_14_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_14_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_15_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.15";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_15_circum0");

        ClipboardProperty pageProperty = nodesPropertyIfPresentQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_15_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_15 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_15_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_15_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_17_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.17";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_17_circum0");

        ClipboardProperty pageProperty = nodesPropertyIfPresentQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
        nestedStepPage = pageProperty == null ? null : pageProperty.getPageValue();

        PRStackFrame pz_StackFrame11_17_circum0 = pega.pushStackFrame(null, nestedStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_17 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_17_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_17_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_18_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.18";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_18_circum0");

        PRStackFrame pz_StackFrame11_18_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_18 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_18_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_18_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }

      pz_Status = true;

      if (nextBlock.equals(""))
      {
        //STEP: STEP11_19_circum0
        pz_methodStatusUpdated = false;
        pz_CurrentStepNum="11.19";
        if(oLog.isDebugEnabled())
             oLog.debug("Running step 11_19_circum0");

        PRStackFrame pz_StackFrame11_19_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT Step: 11_19 Circum: 0");
        try
        {
         statusReturnedFromNestedLoop = ""; //reset flag
         pz_Status = step11_19_circum0();

         if (statusReturnedFromNestedLoop.equals("EXIT_ITER"))
         {
           statusReturnedFromNestedLoop = ""; //reset flag
           return true;
         }
        }
        finally
        {
          pega.popStackFrame(pz_StackFrame11_19_circum0, false);
          pz_methodStatusUpdated = true;
        }
       }
      // Reached when every sub-step ran, or when nextBlock stopped them. Either way the outer loop
      // receives true.
      return pz_StepStat;
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      // The sub-steps set pz_CurrentStepNum to their own numbers; restoring 11.0 makes the epilog
      // report this step.
      pz_CurrentStepNum = "11.0";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "", pz_AttemptedStep);
    }
  }

  /**
   * Clears both hash variables and the NodeInfoHash parameter at the start of every node. Step
   * 11.5 sets LatestHash only when the report finds a row, and step 11.9 copies whatever the
   * parameter holds. Without this reset, values left by the previous node would be compared.
   */
  public boolean step11_1_circum0()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
          LatestHash = "";
          NewHash = "";
          tools.putParamValue("NodeInfoHash", 'T', "");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.1";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  public boolean step11_2_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
            // Parameters for the report call in step 11.4: report RecentNodeInformationKey of
            // class PegaAES-Data-NodeInfo, with results placed in the LatestNodeInfo page.
            tools.putParamValue("pyReportName", 'T', "RecentNodeInformationKey");
            tools.putParamValue("pyReportClass", 'T', "PegaAES-Data-NodeInfo");
            tools.putParamValue("pyPageName", 'T', "LatestNodeInfo");
            if (myStepPage == null)
            {
              throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
            }
            // The cluster name and node ID come from the current node page. The ClusterName
            // parameter is also passed on by step 11.7.
            tools.putParamValue("ClusterName", 'T', clusterNameQuery.resolveToString(tools, myStepPage, 'T'));
            tools.putParamValue("NodeID", 'T', nodeIdQuery.resolveToString(tools, myStepPage, 'T'));
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.2";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * When the IsIncorrectHeaderConfiguration when rule is true, calls
   * DiscardMessagesWithIncorrectSignature and then ends the whole run. Otherwise it returns false,
   * which is undone by the reset before the next sub-step. This precondition has no expression
   * tracing and no IndeterminateConditionalException wrapper around it.
   */
  public boolean step11_3_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call PegaAES-Interface-.DiscardMessagesWithIncorrectSignature");
    try
    {
      try
      {
        PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
          boolean incorrectHeader = pega.invokeWhen("IsIncorrectHeaderConfiguration", "PegaAES-Interface-NodesInfo", "PegaAES-Data-NodeInfo");
          if (!incorrectHeader)
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        }
        finally
        {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }

        PRStackFrame methodFrame;

        methodFrame = pega.pushStackFrame("Call PegaAES-Interface-.DiscardMessagesWithIncorrectSignature", null, false, true);
        pz_AttemptedStep = true;
        try
        {
          ParameterPage newParamsPage = null;
          // The discard activity is called on the current node page with no new parameter page.
          pega.invokeActivity(myStepPage, newParamsPage, "DiscardMessagesWithIncorrectSignature", "PegaAES-Interface-NodesInfo",  "PegaAES-Interface-");
        }
        finally
        {
          try
          {
            infEngine.forwardChain(tools);
          }
          finally
          {
            pega.unwind(methodFrame, true);
          }
        }
      }
      catch (ActivityTerminateException ate)
      {
        throw ate;
      }
      catch (PRAppRuntimeException arte)
      {
        throw arte;
      }
      catch (RuntimeException re)
      {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
        throw re;
      }
      // transition: always exit the activity after discarding the message
      PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        // The condition of this transition is constant true, so after the discard nextBlock is
        // always "***". The remaining sub-steps, the remaining nodes and steps 12 and 13 are all
        // skipped, and LogNodesInfo is not removed.
        boolean condVal = true;
        if (condVal)
        {
          nextBlock = "***";
          tools.getStepStatus().set(-1, "ParseNodesInfo - Transition", null);
          pz_CheckMessage = false;
          return false;
        }
        nextBlock = "***";
        tools.getStepStatus().set(-1, "ParseNodesInfo - Transition", null);
        pz_CheckMessage = false;
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
      }
      return false;
    }
    finally
    {
      pz_CurrentStepNum = "11.3";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call PegaAES-Interface-.DiscardMessagesWithIncorrectSignature", pz_AttemptedStep);
    }
  }

  /**
   * Runs the report call with no new parameter page. Step 11.2 prepares its report name, class,
   * target page and filter values on the parameter page just before it.
   */
  public boolean step11_4_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call pxCallRetrieveReportData");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call pxCallRetrieveReportData", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        ParameterPage newParamsPage = null;
        pega.invokeActivity(myStepPage, newParamsPage, "pxCallRetrieveReportData", "PegaAES-Interface-NodesInfo",  "");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.4";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call pxCallRetrieveReportData", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * If the report returned at least one row, copies the NodeInfoHash of the last row into
   * LatestHash. With zero rows, LatestHash stays empty from step 11.1, so any non-empty new hash
   * counts as a change.
   */
  public boolean step11_5_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "LatestNodeInfo.pxResultCount&gt;0");
        try
        {
          // pxResultCount is read as a number from LatestNodeInfo, which is looked up by name. A
          // count of 0 skips the step.
          Boolean value =  (Boolean) (resultCountQuery.resolveToInt(tools, pega.findPageWithException("LatestNodeInfo", "Code-Pega-List"), 'N')>0);
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "LatestNodeInfo.pxResultCount&gt;0", value.booleanValue());
          if (!value.booleanValue())
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("LatestNodeInfo.pxResultCount&gt;0 " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        // Reads from the last result row, the step page pushed by step11_0.
        LatestHash = nodeInfoHashQuery.resolveToString(tools, myStepPage, 'T');
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.5";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Replaces every <EQ> with = in the JavaVMArgs entry whose index is in pyForEachCount, and
   * writes the result back to that same entry. The property reference array carries the list name
   * in its third slot and the index in its fourth. Example: with pyForEachCount 2, .JavaVMArgs(2)
   * holding -Xmx<EQ>2g becomes -Xmx=2g.
   */
  public boolean step11_6_circum0(ClipboardProperty currentProperty)
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        // .JavaVMArgs(<current>): replace <EQ> with =
        pega.setViaPropRef(new StringBuilder(
                ".JavaVMArgs(").append(tools.getParamAsInteger('T',"pyForEachCount")).append(")")
                .toString(), new String[] {"", "", "JavaVMArgs", 
                                            String.valueOf(tools.getParamAsInteger('T',"pyForEachCount"))
                  }, myStepPage, (Object)pega.resolveMethodCall("replaceAll--(String,String,String)", 
                "replaceAll", null, null, new Object[] {javaVMArgsQuery.resolveToString(tools, myStepPage, 'T',Integer.valueOf(tools.getParamAsInteger('T',"pyForEachCount"))),"<EQ>", "="}), 
                "sTN", false, true);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.6";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Calls UpdateProductionLevelFromNodeInfo with the node's remote version, node ID and production
   * level, plus the cluster name from the parameter set in step 11.2. It runs before the hash
   * comparison in step 11.10, so it is called for every node, even one whose data has not changed.
   */
  public boolean step11_7_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call PegaAES-Data-Nodes.UpdateProductionLevelFromNodeInfo");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call PegaAES-Data-Nodes.UpdateProductionLevelFromNodeInfo", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // Fallback used when no page was pushed: resolve Nodes(forEachCounter) again. A page that
        // is still null throws before the call.
        if (myStepPage == null)
        {
          ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
          myStepPage = pageProperty == null ? null : pageProperty.getPageValue();
        }
        ParameterPage newParamsPage = new ParameterPage();
        if (myStepPage == null)
        {
          throw new InvalidReferenceException(".PegaAESRemoteRSVersion", "FUAInstance-NullMyStepPage");
        }
        newParamsPage.putParamValue("aesRemoteVersion", 'T', remoteVersionQuery.resolveToString(tools, myStepPage, 'T'));
        newParamsPage.putParamValue("sysNodeID", 'T', nodeIdQuery.resolveToString(tools, myStepPage, 'T'));
        newParamsPage.putParamValue("pxObjClass", 'T', "");
        newParamsPage.putParamValue("clusterName", 'T', tools.getParamValue("ClusterName"));
        newParamsPage.putParamValue("nodeProductionLevel", 'T', productionLevelQuery.resolveToString(tools, myStepPage, 'T'));
        pega.invokeActivity(myStepPage, newParamsPage, "UpdateProductionLevelFromNodeInfo", "PegaAES-Interface-NodesInfo",  "PegaAES-Data-Nodes");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.7";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call PegaAES-Data-Nodes.UpdateProductionLevelFromNodeInfo", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Calls GenerateNodeInfoHash on the node page. Step 11.9 then reads the NodeInfoHash parameter,
   * so the new hash comes back through that parameter. If the parameter is left as step 11.1 set
   * it, NewHash stays empty.
   */
  public boolean step11_8_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call GenerateNodeInfoHash");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call GenerateNodeInfoHash", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
          myStepPage = pageProperty == null ? null : pageProperty.getPageValue();
        }
        ParameterPage newParamsPage = null;
        // No new parameter page is passed, so the parameter page that step 11.9 reads is the one
        // in use here.
        pega.invokeActivity(myStepPage, newParamsPage, "GenerateNodeInfoHash", "PegaAES-Interface-NodesInfo",  "");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.8";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call GenerateNodeInfoHash", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Copies the NodeInfoHash parameter into NewHash for the comparison in step 11.10 and the write
   * in step 11.13.
   */
  public boolean step11_9_circum0()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        NewHash= tools.getParamValue("NodeInfoHash");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.9";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Compares LatestHash with NewHash. When they are equal, it sets statusReturnedFromNestedLoop to
   * EXIT_ITER and returns, so step11_0 skips steps 11.11 to 11.19 for this node. Example: a stored
   * hash h1 and a new hash h1 skip the save. A node never stored before has an empty LatestHash
   * and is saved.
   */
  public boolean step11_10_circum0()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "");
    try
    {
      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Local.LatestHash != Local.NewHash");
        try
        {
          Boolean value =  (Boolean) !LatestHash.equals(NewHash);
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Local.LatestHash != Local.NewHash", value.booleanValue());
          // unchanged node data: skip the rest of this iteration
          if (!value.booleanValue())
          {
            pega.activityStepSkipped("Exit Iteration");
            // The method returns true and does not set nextBlock, so only this node's iteration
            // ends and the outer loop continues.
            statusReturnedFromNestedLoop = "EXIT_ITER";
            return true;
          }
        }
        catch(RuntimeException e)
        {
          oLog.error("Exception caught while evaluating when", e);
          throw new IndeterminateConditionalException("Local.LatestHash != Local.NewHash " + e.getMessage(), e);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        infEngine.forwardChain(tools);
      }
      finally
      {
        pega.unwind(methodFrame, true);
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.10";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Logs the cluster and node ID of the node about to be saved, only when info logging is on.
   */
  public boolean step11_11_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Log-Message");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Log-Message", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("\"Storing data for Cluster / Node ID: \" + .ClusterName + \" / \" + .NodeID", "FUAInstance-NullMyStepPage");
        }
        if (oLog.isInfoEnabled()) oLog.info(new StringBuilder("Storing data for Cluster / Node ID: ").append(clusterNameQuery.resolveToString(tools, myStepPage, 'T')).append(" / ").append(nodeIdQuery.resolveToString(tools, myStepPage, 'T')).toString());
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.11";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Log-Message", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Stamps .SnapshotTime on the node page with the current time, formatted by
   * PRDateFormat.formatIDT, before the save in step 11.14.
   */
  public boolean step11_12_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        pega.setViaPropRef(".SnapshotTime", snapshotTimeRef, myStepPage, PRDateFormat.formatIDT(System.currentTimeMillis()), "sMN", false, true);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.12";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Writes NewHash into .NodeInfoHash before the save. The stored record then carries the hash
   * that step 11.5 reads back the next time this cluster and node arrive.
   */
  public boolean step11_13_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        pega.setViaPropRef(".NodeInfoHash", nodeInfoHashRef, myStepPage, NewHash, "sTN", false, true);
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.13";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Saves the node page to the database, with auto-populate turned off for the call and restored
   * afterwards. A BadInputException is logged only at debug level and a PRException as an error.
   * Neither stops the run, so the later sub-steps run as if the save had succeeded.
   */
  public boolean step11_14_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Obj-Save");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Obj-Save", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // Dereferences the step page. A missing node page fails here with a NullPointerException,
        // which the RuntimeException catch below handles.
        myStepPage.getName();
        // The current setting is saved so that the finally block can put it back, even when the
        // save throws.
        boolean autoPopulateDisabledStatus = tools.getThread().getDisableAutoPopulate();
        try
        {
          tools.getThread().setDisableAutoPopulate(true);
          tools.getDatabase().save(myStepPage, false, true, false);
        }
        catch (BadInputException bie)
        {
          if(oLog.isDebugEnabled()) {
               oLog.debug("obj-save failed due to an invalid page.", bie);
          }

        }
        catch (PRException pre)
        {
           oLog.error("obj-save failed.", pre);
        }
        finally
        {
          tools.getThread().setDisableAutoPopulate(autoPopulateDisabledStatus);
        }
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.14";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Obj-Save", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  public boolean step11_15_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call UpdateNodeType");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call UpdateNodeType", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
          myStepPage = pageProperty == null ? null : pageProperty.getPageValue();
        }
        ParameterPage newParamsPage = new ParameterPage();
        // UpdateNodeType is called with SaveNodeChanges set to false and empty strings for all its
        // other parameters.
        String saveNodeChanges = String.valueOf(false);
        newParamsPage.putParamValue("SaveNodeChanges", 'S', saveNodeChanges);
        newParamsPage.putParamValue("pzInsKeyToDelete", 'T', "");
        newParamsPage.putParamValue("NodeType", 'T', "");
        newParamsPage.putParamValue("NodeId", 'T', "");
        newParamsPage.putParamValue("pxObjClass", 'T', "");
        newParamsPage.putParamValue("ClusterName", 'T', "");
        pega.invokeActivity(myStepPage, newParamsPage, "UpdateNodeType", "PegaAES-Interface-NodesInfo",  "");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.15";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call UpdateNodeType", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Calls the change-detection activity on the node page, with no new parameter page, after the
   * node has been saved.
   */
  public boolean step11_17_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call DetectBelvaRexChange");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call DetectBelvaRexChange", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          ClipboardProperty pageProperty = nodesPropertyQuery.resolve(tools, pega.findPageWithException("LogNodesInfo", "PegaAES-Interface-NodesInfo"), Integer.valueOf(forEachCounter));
          myStepPage = pageProperty == null ? null : pageProperty.getPageValue();
        }
        ParameterPage newParamsPage = null;
        pega.invokeActivity(myStepPage, newParamsPage, "DetectBelvaRexChange", "PegaAES-Interface-NodesInfo",  "");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.17";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call DetectBelvaRexChange", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  public boolean step11_18_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call  Rule-Declare-Pages.FlushDeclarativePage");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call  Rule-Declare-Pages.FlushDeclarativePage", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        ParameterPage newParamsPage = new ParameterPage();
        newParamsPage.putParamValue("pxObjClass", 'T', "");
        newParamsPage.putParamValue("result", 'S', "");
        // Asks FlushDeclarativePage to flush the D_EnabledNodes page once a node record has been
        // stored.
        newParamsPage.putParamValue("PageName", 'T', "D_EnabledNodes");
        pega.invokeActivity(myStepPage, newParamsPage, "FlushDeclarativePage", "PegaAES-Interface-NodesInfo",  "Rule-Declare-Pages");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.18";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call  Rule-Declare-Pages.FlushDeclarativePage", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Removes the LatestNodeInfo report page once the node has been stored. Nodes that left at step
   * 11.10 do not reach this step, so it is not removed for them here.
   */
  public boolean step11_19_circum0()
  {
    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Remove");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Page-Remove", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        pageRemove( tools.findPage("LatestNodeInfo"));
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "11.19";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Remove", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Removes LogNodesInfo and then ends the run. The transition condition is constant true, so
   * nextBlock always becomes "***" with a -1 step status, and step 13 is skipped.
   */
  public boolean step12_circum0()
  {
    tools.getStepPage();
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Remove");
    try
    {
      try
      {
        PRStackFrame methodFrame;

        methodFrame = pega.pushStackFrame("Page-Remove", null, false, true);
        pz_AttemptedStep = true;
        try
        {
          // LogNodesInfo is found by name, not taken from a step page, since this step's frame
          // carries none.
          pageRemove(tools.findPage("LogNodesInfo"));
        }
        finally
        {
          try
          {
            infEngine.forwardChain(tools);
          }
          finally
          {
            pega.unwind(methodFrame, true);
          }
        }
      }
      catch (ActivityTerminateException ate)
      {
        throw ate;
      }
      catch (PRAppRuntimeException arte)
      {
        throw arte;
      }
      catch (RuntimeException re)
      {
        FUAUtil.activityStepStatusUpdateForException(pega, re);
        pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
        throw re;
      }
      // transition: always exit the activity after the cleanup
      PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        boolean condVal = true;
        if(condVal)
        {
          nextBlock = "***";
          tools.getStepStatus().set(-1, "ParseNodesInfo - Transition", null);
          pz_CheckMessage = false;
          return false;
        }
        nextBlock = "***";
        tools.getStepStatus().set(-1, "ParseNodesInfo - Transition", null);
        pz_CheckMessage = false;
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
      }
      return false;
    }
    finally
    {
      pz_CurrentStepNum = "12";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Page-Remove", pz_AttemptedStep);
    }
  }

  /**
   * Raises a custom alert through the PDCCustomAlert activity, using fixed values. The code is
   * ParseNodeInfo, the category APPLICATION and the application CUSTOM. The alert is neither
   * critical nor urgent, is not forwarded, carries zero KPI values and asks for a case to be
   * created.
   */
  public boolean step13_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call PDCCustomAlert");
    try
    {
      PRStackFrame methodFrame;

      methodFrame = pega.pushStackFrame("Call PDCCustomAlert", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        ParameterPage newParamsPage = new ParameterPage();
        newParamsPage.putParamValue("caseCorrelationValue", 'T', "NA");
        newParamsPage.putParamValue("forwardPartner", 'T', "NA");
        String isCritical = String.valueOf(false);
        newParamsPage.putParamValue("isCritical", 'S', isCritical);
        newParamsPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
        newParamsPage.putParamValue("eventCorrelationExpression", 'T', "NA");
        newParamsPage.putParamValue("alertCode", 'T', "ParseNodeInfo");
        // The alert text is the message parameter saved in step 5, that is, the message before the
        // step 5 replacements.
        newParamsPage.putParamValue("message", 'T', new StringBuilder("Received Message : ").append(tools.getParamValue("message")).toString());
        String zeroKpiLimit = Integer.toString(0);
        newParamsPage.putParamValue("KPILimit", 'N', zeroKpiLimit);
        String zeroAlertKpi = Integer.toString(0);
        newParamsPage.putParamValue("alertKPI", 'T', zeroAlertKpi);
        String isUrgent = String.valueOf(false);
        newParamsPage.putParamValue("isUrgent", 'S', isUrgent);
        String forwardEvent = String.valueOf(false);
        newParamsPage.putParamValue("forwardEvent", 'S', forwardEvent);
        newParamsPage.putParamValue("caseCorrelationExpresion", 'T', "NA");
        newParamsPage.putParamValue("alertKPIUnit", 'T', "NA");
        String createCase = String.valueOf(true);
        newParamsPage.putParamValue("createCase", 'S', createCase);
        newParamsPage.putParamValue("eventCorrelationValue", 'T', "NA");
        newParamsPage.putParamValue("alertCategory", 'T', "APPLICATION");
        newParamsPage.putParamValue("pxObjClass", 'T', "");
        newParamsPage.putParamValue("alertApplication", 'T', "CUSTOM");
        // The alert is raised with this step's page, which has no frame page of its own.
        pega.invokeActivity(myStepPage, newParamsPage, "PDCCustomAlert", "PegaAES-Interface-NodesInfo",  "");
      }
      finally
      {
        try
        {
          infEngine.forwardChain(tools);
        }
        finally
        {
          pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (RuntimeException re)
    {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      pz_CurrentStepNum = "13";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call PDCCustomAlert", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Returns the same static trace info that perform() installs as pz_CurrentTraceInfo.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  /**
   * Builds a new two-element array, rule-set name then version, from that trace info on every
   * call.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion()};
  }

/*
 * Local Variable Section 
 */  
  public String nextBlock = "";
  /**
   * Result of the last step run. The loop conditions test it, and perform() and step11_0 reset it
   * to true before each step.
   */
  boolean pz_Status = true;
  /**
   * False only while a step block is running or before the first step; the PRRuntimeException
   * handler in perform() reads it.
   */
  boolean pz_methodStatusUpdated = false;
  private boolean debugIsOn = false;
  /**
   * 1-based position in the Nodes list currently being processed. The steps 11.x resolve Nodes by
   * this value, and the JavaVMArgs loop saves and restores it.
   */
  private int forEachCounter = 0; 
  /**
   * Number of Nodes pages skipped for their class in the current loop, also published as
   * pyForEachSkipClass.
   */
  private int pz_forEachSkipClass = 0; 
  /**
   * Set by cleanForReuse from the context; every step method calls its forwardChain.
   */
  private InfEngUtils infEngine = null;  
  /**
   * Current JavaVMArgs element in the step 11.6 loop.
   */
  ClipboardProperty nextProperty = null;
  String pz_CurrentRuleKey = "";
  String pz_CurrentCircumstance = "";
  /**
   * Step number reported to the tracer and the exception handlers. perform() and step11_0 set it
   * before each step, and each step's finally states it again.
   */
  String pz_CurrentStepNum = "";
  ActivityTraceInfo pz_CurrentTraceInfo = null;
  /**
   * Class of the current Nodes page, used by the class filter in the second loop.
   */
  String pz_thisPageClass = "";
  Dictionary pz_Dictionary = null;
	private static final boolean isAllowedInWeb = true;
  /**
   * Empty, or EXIT_ITER when a sub-step of 11.0 has ended the current node's iteration.
   */
  String statusReturnedFromNestedLoop = "";

/*
 * Initialize Local Parameters
 */
  public void initializeStandardLocalVariables()
  {
    // Resets every standard field to its start value. nextBlock must be empty again, or no step of
    // the next run would execute.
    nextBlock = "";
    pz_Status = true;
    pz_methodStatusUpdated = false;
    debugIsOn = false;
    forEachCounter = 0;
    pz_forEachSkipClass = 0;
    infEngine = null;
    nextProperty = null;
    pz_CurrentRuleKey = "";
    pz_CurrentCircumstance = "";
    pz_CurrentStepNum = "";
    pz_CurrentTraceInfo = null;
    pz_thisPageClass = "";
    pz_Dictionary = null;
    statusReturnedFromNestedLoop = "";
  }

/*
 * User Local Variable
 */ 
  public String NewHash = "";
  /**
   * LatestHash is the hash of the node's last stored record and NewHash the hash generated for the
   * incoming node. Both are meaningful only within one node's iteration.
   */
  public String LatestHash = "";


/*
 * Initialize User Defined Parameters 
 */
  public void initializeUserLocalVariables()
  {
    // Clears both hashes for a new run.
    NewHash = "";
    LatestHash = "";
  }

/*
 * Snapshot Local Variables
 */
  public StringMap snapshotLocalVariables()
  {
    // Returns null when local variable collection is off, which skips building the map on every
    // prolog and epilog call.
    if (!pega.isLocalVariableCollectionEnabled()){
        return null;
    }
    StringMap smRetVal = new HashStringMap();

    // A null hash is recorded as the marker #pz#null-value#, so a null stays distinguishable from
    // an empty string in the snapshot.
    smRetVal.putString("NewHash", NewHash == null ? "#pz#null-value#" : NewHash.toString());
    smRetVal.putString("LatestHash", LatestHash == null ? "#pz#null-value#" : LatestHash.toString());
    return smRetVal;
  }

  /**
   * Binds the instance to a new context and resets all standard and user fields; the constructor
   * calls it too.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    tools = aContext;
    this.pega = aContext;
    initializeStandardLocalVariables();
    initializeUserLocalVariables();
    // infEngine is fetched last because initializeStandardLocalVariables sets it to null. A null
    // context leaves it null.
    infEngine = (pega == null ? null : pega.getInfEngUtils());
  }

  /**
   * Property reference arrays for setViaPropRef: the third slot holds the property name and the
   * fourth the list index, which is empty for scalars.
   */
  public static final String[] snapshotTimeRef = {"", "", "SnapshotTime", ""};
  public static final String[] nodeInfoHashRef = {"", "", "NodeInfoHash", ""};
  public static final String[] pyNoteRef = {"", "", "pyNote", ""};
  /**
   * The queries are built once and shared by all instances. The Nodes queries take forEachCounter
   * as the list subscript, and the scalar queries read a named property from whichever page they
   * are given.
   */
  private static final PageQuery pageQuery = FUAUtil.createQueryBuilder().pageList("Nodes").buildPageQuery();
  private static final PropertyQuery nodesPropertyIfPresentQuery = FUAUtil.createQueryBuilder().pageList("Nodes").ifPresent().buildPropertyQuery();
  private static final ScalarValueQuery clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
  private static final ScalarValueQuery resultCountQuery = FUAUtil.createQueryBuilder().scalarProperty("pxResultCount").buildScalarValueQuery();
  private static final ScalarValueQuery remoteVersionQuery = FUAUtil.createQueryBuilder().scalarProperty("PegaAESRemoteRSVersion").buildScalarValueQuery();
  private static final ScalarValueQuery productionLevelQuery = FUAUtil.createQueryBuilder().scalarProperty("ProductionLevel").buildScalarValueQuery();
  private static final ScalarValueQuery pyTextQuery = FUAUtil.createQueryBuilder().scalarProperty("pyText").buildScalarValueQuery();
  private static final ScalarValueQuery tenantNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pzTenantName").buildScalarValueQuery();
  private static final ScalarValueQuery nodeInfoHashQuery = FUAUtil.createQueryBuilder().scalarProperty("NodeInfoHash").buildScalarValueQuery();
  /**
   * Reads one entry of the JavaVMArgs value list; step 11.6 supplies the index.
   */
  private static final ScalarValueQuery javaVMArgsQuery = FUAUtil.createQueryBuilder().scalarList("JavaVMArgs").buildScalarValueQuery();
  private static final ScalarValueQuery pyNoteQuery = FUAUtil.createQueryBuilder().scalarProperty("pyNote").buildScalarValueQuery();
  private static final PropertyQuery nodesPropertyQuery = FUAUtil.createQueryBuilder().pageList("Nodes").buildPropertyQuery();
  private static final ScalarValueQuery nodeIdQuery = FUAUtil.createQueryBuilder().scalarProperty("NodeID").buildScalarValueQuery();
  /**
   * Static trace info for this activity, read by perform(), getTraceInfoForUnqualifiedVersion and
   * getRuleSetForUnqualifiedVersion.
   */
  private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-INTERFACE-NODESINFO PARSENODESINFO #20210617T022537.118 GMT", "PegaAES-Interface-NodesInfo ParseNodesInfo", "PegaAES", "09-01-01", false, true, "", "ACTIVITY", "20210617T022537.118 GMT", "Rule-Obj-Activity");
}
