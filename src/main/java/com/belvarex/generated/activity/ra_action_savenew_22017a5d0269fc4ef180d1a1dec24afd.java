/*
 * Saves a newly created work item in six steps that run in order inside perform. It records
 * whether the step page was temporary at the start. It then launches internal flows, replaces and
 * starts the flow named on the page, and checks the case type for a creation stage. Finally it
 * recalculates and saves, then starts case management. The instance field nextBlock decides which
 * steps run: "***" halts every later step, and "SCM" jumps straight to step 6. The static helpers
 * at the end link library functions lazily through method handles, caching each link, or its
 * failure, in one shared Linkage cell array.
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
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Represent generated content for the Activity rule <code>Rule-Obj-Activity  WORK-/Action SaveNew #20200325T130215.949 GMT</code>.
 * <p>
 * <code>Rule Resolved: Rule-Obj-Activity [WORK- SAVENEW #20200325T130215.949 GMT !SAVENEW ]</code>
 */
public class ra_action_savenew_22017a5d0269fc4ef180d1a1dec24afd extends AbstractActivity implements Activity,
                                                                                                    FUAReusable,
                                                                                                    FUASupport,
                                                                                                    WebAllowable,
                                                                                                    ITracerMetaData {
  /**
   * The debug lines check isDebugEnabled before building their message strings, so no
   * concatenation happens when debug logging is off.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.SaveNew.Work_.Action");

  /**
   * Delegates to cleanForReuse so that a new instance and a reused one start from the same reset
   * state.
   */
  public ra_action_savenew_22017a5d0269fc4ef180d1a1dec24afd(PegaAPI aContext)
  {
      cleanForReuse(aContext);
  }
  public void perform() {
    try
    {

      // These are set before activityProlog because the prolog, the epilog and the exception
      // handlers all receive pz_CurrentTraceInfo.
      pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT";
      pz_CurrentCircumstance = "0";
      pz_CurrentTraceInfo = oTraceInfo_0;

      // When the prolog returns false, no step runs, but the finally block at the end of perform
      // still calls activityEpilog.
      boolean pz_Success = pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo);
      if (pz_Success)
      {

        pz_Dictionary = tools.getThread().getDictionary();
        // Each step's result lands in pz_Status, which is reset to true before the next step.
        // Whether later steps run depends only on nextBlock, not on this status.
        pz_Status = true;

        // STEP 1
        // Property-Set Local.bTemporaryAtStart
        if ( nextBlock.equals(""))
        {
          // A step runs only while nextBlock is empty. Steps 2, 3 and 4 can change it in their
          // transitions to halt the activity or to jump to step 6.
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "1";
          if (oLog.isDebugEnabled())
    			{
    				oLog.debug("Running step " + pz_CurrentStepNum + "_circum" + pz_CurrentCircumstance);
    			}

    			// The frame is popped in the finally block, so a step that throws does not leave
    			// its frame on the stack.
    			PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT Step: 1 Circum: 0");
	        try {
	        	pz_Status = step1_circum0();
	        }
          finally {
	        	pega.popStackFrame(pz_StackFrame1_circum0, false);
	        	// This is set even when the step throws, because the step's own catch already
	        	// updated the method status. The outer PRRuntimeException handler then does not
	        	// overwrite that status.
	        	pz_methodStatusUpdated = true;
	        }

        }

		    // STEP 2
        // Call pzLaunchInternalFlows
        pz_Status = true;
        // Step 2 runs pzLaunchInternalFlows. Its precondition skips it when .pyTemporaryObject is
        // true, and its transition sets nextBlock to "***" if messages exist.
        if ( nextBlock.equals(""))
        {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "2";
          if (oLog.isDebugEnabled())
    			{
    				oLog.debug("Running step " + pz_CurrentStepNum + "_circum" + pz_CurrentCircumstance);
    			}
    			PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT Step: 2 Circum: 0");
          try {
  	        	pz_Status = step2_circum0();
  	        }
            finally {
  	        	pega.popStackFrame(pz_StackFrame2_circum0, false);
  	        	pz_methodStatusUpdated = true;
  	        }

        }

		    // STEP 3
        // Java

        pz_Status = true;
        // Step 3 runs only if step 2 did not halt. When it completes without messages, it sets
        // nextBlock to "SCM", which skips steps 4 and 5.
        if ( nextBlock.equals(""))
        {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "3";
          if (oLog.isDebugEnabled())
    			{
    				oLog.debug("Running step " + pz_CurrentStepNum + "_circum" + pz_CurrentCircumstance);
    			}
    			PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT Step: 3 Circum: 0");
          try {
  	        	pz_Status = step3_circum0();
  	        }
            finally {
  	        	pega.popStackFrame(pz_StackFrame3_circum0, false);
  	        	pz_methodStatusUpdated = true;
  	        }
        }

		    // STEP 4
        // Java
        pz_Status = true;

        // Step 4 is skipped whenever step 3 left nextBlock as "SCM" or "***". It runs after step 3
        // only when step 3 skipped itself because .pyFlowName was empty.
        if ( nextBlock.equals(""))
        {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "4";
          if (oLog.isDebugEnabled())
    			{
    				oLog.debug("Running step " + pz_CurrentStepNum + "_circum" + pz_CurrentCircumstance);
    			}
    			PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT Step: 4 Circum: 0");
          try {
  	        	pz_Status = step4_circum0();
  	        }
            finally {
  	        	pega.popStackFrame(pz_StackFrame4_circum0, false);
  	        	pz_methodStatusUpdated = true;
  	        }

        }

        // STEP 5
        // Call RecalculateAndSave
        pz_Status = true;

        // Step 5 has no transition of its own, so it is reached only if steps 2 to 4 all left
        // nextBlock empty.
        if ( nextBlock.equals(""))
        {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "5";
          if (oLog.isDebugEnabled())
    			{
    				oLog.debug("Running step " + pz_CurrentStepNum + "_circum" + pz_CurrentCircumstance);
    			}
    			PRStackFrame pz_StackFrame5_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT Step: 5 Circum: 0");
          try {
  	        	pz_Status = step5_circum0();
  	        }
            finally {
  	        	pega.popStackFrame(pz_StackFrame5_circum0, false);
  	        	pz_methodStatusUpdated = true;
  	        }

        }

        // STEP 6
        // call pzStartCaseManagement
        pz_Status = true;

        // Step 6 is the jump target. For example, step 3 runs its flow and finds no messages, so
        // nextBlock becomes "SCM": the gates of steps 4 and 5 fail, and this gate passes.
        if ( nextBlock.equals("") || nextBlock.equals("SCM"))
        {
          // The flag is cleared so that nothing inside step 6 sees the jump marker as still
          // pending.
          nextBlock = "";
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "6";
          if (oLog.isDebugEnabled())
    			{
    				oLog.debug("Running step " + pz_CurrentStepNum + "_circum" + pz_CurrentCircumstance);
    			}
    			PRStackFrame pz_StackFrame6_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT Step: 6 Circum: 0");
          try {
  	        	pz_Status = step6_circum0();
  	        }
            finally {
  	        	pega.popStackFrame(pz_StackFrame6_circum0, false);
  	        	pz_methodStatusUpdated = true;
  	        }

        }
      }
    }
    catch (ActivityTerminateException ate)
    {
      // Terminate and application exceptions are rethrown unchanged, with no status update and no
      // call to the step exception handler.
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (PRRuntimeException prre)
    {
      // .pxMethodStatus is written only when the failure happened outside a step, since a step
      // that ran has already recorded its own status.
      if ( !pz_methodStatusUpdated )
      {
        pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }
      // The handler receives the step number that was current when the exception escaped, so the
      // failure is attributed to that step.
      pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw prre;
    }
    catch (RuntimeException re)
    {
      // A plain RuntimeException always overwrites .pxMethodStatus, whatever
      // pz_methodStatusUpdated says.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally {
       // The epilog runs on every exit path: normal completion, a failed prolog, or any exception.
       pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
    }

  }  // end perform()

  /**
   * No per-use setup is needed here; all per-use state is reset in cleanForReuse.
   */
  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  public boolean isAllowedInWeb(){
    return true;
  }

  /**
   * The list names only this activity itself, under its rule class.
   */
  private static final String[] oDependencies = {
    "Rule-Obj-Activity:SAVENEW",
  };


  /**
   * Method which returns an array of Strings of the form
   *    Rule-Class:Rule-Name
   * for all the rules which are used by this rule, either directly or indirectly
   */
  public String[] getUsedRules() {
    // Returns the shared static array itself, so every caller sees the same instance and must not
    // modify it.
    return oDependencies;
  }

  /**
   * Describes this rule's own identity for dependency tracking: name, class, applies-to class,
   * ruleset and its version, and the resolved rule key.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = {
    new DependentRuleInfo("SAVENEW","Rule-Obj-Activity","WORK-",false,"","Pega-ProcessEngine","08-05-01","RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT","!SAVENEW",true,false,"ABSOLUTE_ULTIMATE_STEP_PAGE",1620490336)

  };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  /**
   * A fixed hash string, returned as is, with no computation here.
   */
  public static String getFUAContentHash(){
    return "7d8e51fa0fb8eff9ee507c0666b2b5f4";
  }

  /**
   * Matches the "Work-" class passed to every invokeActivity and invokeWhen call below.
   */
  public String getDefinitionAppliesToClass(){
    return "Work-";
  }

  public String getAspect(){
    return "Action";
  }

  // STEP 1
  // Property-Set Local.bTemporaryAtStart
  public boolean step1_circum0()
  {
  	// The step page is read before the prolog. A null page is only detected inside the try, so it
  	// is reported through the normal step exception path.
  	ClipboardPage myStepPage = tools.getStepPage();
  	boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    // Every step opens with activityStepProlog and closes with activityStepEpilog in its finally
    // block, so the trace stays paired even when a step fails.
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set");
    try
    {
      // pz_AttemptedStep becomes true only after the method frame is pushed, which tells the
      // epilog that the step body actually started.
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        if (myStepPage == null)
        {
          // Throwing here, rather than letting a NullPointerException occur, gives the failure a
          // named reference and message key.
          throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
        }
        // The flag is captured before steps 2 to 5 can change .pyTemporaryObject. Step 6 reads
        // this cached value, not the current property.
        bTemporaryAtStart = scalarValueQuery_1.resolveToBoolean(tools, myStepPage, 'S');
      }
      finally
      {
        try
        {
          // Forward chaining runs even when the query throws. The nested finally makes sure the
          // frame is unwound even if forward chaining itself fails.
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
      // The step status is updated first, then the shared exception handler runs, and the
      // exception is rethrown so perform sees it as well.
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      // The step number is reassigned before the epilog so that the epilog always reports this
      // step.
      pz_CurrentStepNum = "1";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    // Step 1 has no transitions, so it always returns true unless it throws.
    return pz_StepStat;
  }

  // STEP 2
  // Call pzLaunchInternalFlows
  public boolean step2_circum0()
  {
  	ClipboardPage myStepPage = tools.getStepPage();
  	boolean pz_StepStat = true;
    // pz_CheckMessage is passed to the indeterminate-conditional check. It is cleared only when
    // the messages transition halts the activity.
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call pzLaunchInternalFlows");
    try {
      try
      {
        {
          // Check preconditions for Step: 2
          PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
          try
          {
            // The when expression is traced by its text; the text itself is not evaluated. The
            // actual test is the boolean query on the next lines.
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyTemporaryObject==true");
            try
            {
              if (myStepPage == null)
              {
                throw new InvalidReferenceException(".pyTemporaryObject==true", "FUAInstance-NullMyStepPage");
              }
              // scalarValueQuery_1 reads pyTemporaryObject from the step page as a boolean, the
              // same query step 1 uses.
              boolean whenResult = scalarValueQuery_1.resolveToBoolean(tools, myStepPage, 'S');

              pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyTemporaryObject==true", whenResult);

              // For a temporary object, the step is skipped and false is returned. nextBlock stays
              // empty, so perform goes on to step 3.
              if (whenResult == true)
              {
                pega.activityStepSkipped("Skip Step / exit remaining iterations");

                return false;
              }
            }
            catch (RuntimeException anyException)
            {
              oLog.error("Exception caught while evaluating when",anyException);
              // Any failure while evaluating the condition is logged and rethrown as an
              // IndeterminateConditionalException that carries the expression text.
              throw new IndeterminateConditionalException(".pyTemporaryObject==true" + " " + anyException.getMessage(), anyException);
            }
          }
          finally
          {
            // This check runs in a finally block, so it also sees the case where evaluation threw.
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
          }
        }

        PRStackFrame methodFrame = pega.pushStackFrame("Call pzLaunchInternalFlows", null, false, true);
        pz_AttemptedStep = true;
        try
        {

          // A fresh parameter page is built for the call: pxObjClass is empty, pyTempPlaceHolder
          // is set, and isNewCase is "true".
          ParameterPage newParamsPage = new ParameterPage();
          newParamsPage.putParamValue("pxObjClass", 'T', "");
          newParamsPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
          String isNewCaseValue = String.valueOf(true) ;
          newParamsPage.putParamValue("isNewCase", 'S', isNewCaseValue);

          // The called activity runs against the same step page and applies-to class "Work-", and
          // it receives only the parameters built above.
          pega.invokeActivity(myStepPage, newParamsPage, "pzLaunchInternalFlows","Work-","");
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

      {
        // Transition Halt if Messages
        PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
        try

        {
          // The transition asks the "hasMessages" when rule whether the call left messages on the
          // work page.
          boolean hasMessages = pega.invokeWhen("hasMessages","Work-","Work-");
          if (!hasMessages)
          {
            // With no messages, the step returns true and nextBlock is left unchanged.
            return pz_StepStat;
          }

          // No gate in perform accepts "***", so steps 3 to 6 are all skipped after this.
          nextBlock = "***";
          // The step status is set to -1 with the transition label, so the halt is visible to
          // callers.
          tools.getStepStatus().set(-1, "SaveNew - Transition", null);
          pz_CheckMessage = false;

        }
        finally
        {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
        }
      }
      // Reached only after a halt, when nextBlock is already "***".
      return false;
    }
    finally
    {
      // The epilog runs after the halt check as well, so it is called even when the step returns
      // early through the precondition.
      pz_CurrentStepNum = "2";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call pzLaunchInternalFlows", pz_AttemptedStep);
    }
  }

  // STEP 3
  // Java
  public boolean step3_circum0()
  {
    ClipboardPage myStepPage = tools.getStepPage();
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

  	pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");

  	try {
  	 try {
  	  // Check preconditions for Step: 3
  	  {
  	    PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
  	    try
  	    {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, ".pyFlowName==\"\"");
  	      try
  	      {
              if (myStepPage == null)
              {
                throw new InvalidReferenceException(".pyFlowName==\"\"", "FUAInstance-NullMyStepPage");
              }
  	        // The step is skipped when scalarValueQuery_4 resolves pyFlowName to the empty string.
  	        boolean whenResult =  (scalarValueQuery_4.resolveToString(tools, myStepPage, 'T')).equals("");
  	        pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, ".pyFlowName==\"\"", whenResult);

  	        if (whenResult == true)
  	        {
  	          pega.activityStepSkipped("Skip Step / exit remaining iterations");

  	          // nextBlock stays empty on this skip, so steps 4 and 5 still run.
  	          return false;
  	        }
  	      }
  	      catch (RuntimeException anyException)
  	      {
  	        oLog.error("Exception caught while evaluating when",anyException);
  	        throw new IndeterminateConditionalException(".pyFlowName==\"\"" + " " + anyException.getMessage(), anyException);
  	      }

  	    }
  	    finally
  	    {
  	      FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
  	    }
  	  }

    // The custom Java block below reads pyFlowName directly from the page and passes it through
    // removeSpecialChars. It then removes the flow with the cleaned name and calls addFlow.
    // startFlow receives the name that addFlow returns, not the cleaned name, together with the
    // activity's own parameter page. Before the start, pyNewObject is set to true and pyStackTrace
    // is cleared on that page.
    PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
    pz_AttemptedStep = true;

    try
    {
  //Get the flow name from input page
  String pyFlowType = myStepPage.getString("pyFlowName");

  //Extract the flow name
  String pyFlowName = removeSpecialChars(pyFlowType);

  //Remove the flow
  removeFlow(myStepPage,pyFlowName, tools);

  //Add new flow
  pyFlowName = addFlow(tools,myStepPage, pyFlowName, pyFlowType, "");

  //Mark the object as new
  tools.putParamValue("pyNewObject", true);

  //Clear the stack trace param
   tools.putParamValue("pyStackTrace", "");

   //Start the new flow
   startFlow(pyFlowName, myStepPage, tools.getParameterPage());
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

    // Transitions are evaluated only when the flow body finished without throwing.
    PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        boolean hasMessages = pega.invokeWhen("hasMessages","Work-","Work-");
        if (hasMessages)
        {
            // When messages exist, the activity halts exactly as in step 2.
            nextBlock = "***";
            tools.getStepStatus().set(-1, "SaveNew - Transition", null);
            pz_CheckMessage = false;

            return false;
        }
        // With no messages, nextBlock becomes "SCM", so perform skips steps 4 and 5 and runs step
        // 6.
        nextBlock = "SCM";

      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
      }
      // False is returned in both branches; only nextBlock tells perform what happens next.
      return false;
  }
  finally
  {
    // The step number is fixed to "3" before the epilog, as in the other steps.
    pz_CurrentStepNum = "3";
    pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
  }
  }

  // STEP 4
  // Java
  public boolean step4_circum0() {
  	tools.getStepPage();
  	boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java");
    try {
    try {

      PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // isCreateStage is reset on each run, so a value from an earlier use cannot trigger the
        // jump.
        isCreateStage = false;
        ParameterPage instParamsPage = new ParameterPage();
        // The case-type call with "GETCASECREATIONINFO" fills instParamsPage. Its
        // "CaseTypeWithInitializationStage" entry is read on the next line.
        pxCallCaseType(tools.getStepPage(), "GETCASECREATIONINFO",instParamsPage);
        String isCaseTypeNew = instParamsPage.getString("CaseTypeWithInitializationStage");
        // Only the exact string "true" counts. A null value, "TRUE" or any other text leaves
        // isCreateStage false.
        if (isCaseTypeNew != null && isCaseTypeNew.equals("true"))
        {
          isCreateStage = true;
          // The same parameter page is passed on, so the outputs of the info call become inputs to
          // the "CREATECASE" call.
          pxCallCaseTypeCreate(tools.getStepPage(), "CREATECASE", instParamsPage);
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

    {
      // Transition Jump
      PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        // Messages take priority over the creation-stage jump and halt the activity.
        boolean hasMessages = pega.invokeWhen("hasMessages","Work-","Work-");
        if (hasMessages)
        {
          nextBlock = "***";
          tools.getStepStatus().set(-1, "SaveNew - Transition", null);
          pz_CheckMessage = false;

          return false;
        }
        {
          // conditional transition
          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "local.isCreateStage");
          try
          {
            // The conditional transition reads the local field set above, not a clipboard
            // property.
            boolean whenResult = isCreateStage;
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "local.isCreateStage", whenResult);
            if (whenResult == false)
            {
              // With no creation stage, the step returns true, nextBlock stays empty, and step 5
              // runs next.
              return pz_StepStat;
            }

            // With a creation stage, recalculate-and-save in step 5 is skipped and step 6 runs.
            nextBlock = "SCM";
          }
          catch (RuntimeException anyException)
          {
            oLog.error("Exception caught while evaluating when",anyException);
            throw new IndeterminateConditionalException("local.isCreateStage" + " " + anyException.getMessage(), anyException);
          }

          // Reached only after the jump is set.
          return false;
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
      }
    }
    } finally
    {
      // The epilog runs after both transition outcomes and after any exception.
      pz_CurrentStepNum = "4";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Java", pz_AttemptedStep);
    }
  }

  // STEP 5
  // Call RecalculateAndSave
  public boolean step5_circum0()
  {
  	ClipboardPage myStepPage = tools.getStepPage();
  	boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call RecalculateAndSave");
    try
    {
      PRStackFrame methodFrame = pega.pushStackFrame("Call RecalculateAndSave", null, false, true);
      pz_AttemptedStep = true;
      try
      {

        // The parameter page passes newObject as the string "true" and sets pyTempPlaceHolder.
        ParameterPage newParamsPage = new ParameterPage();
        newParamsPage.putParamValue("pyTempPlaceHolder", 'T', "TempPlaceHolder");
        String newObjectValue = String.valueOf(true) ;
        newParamsPage.putParamValue("newObject", 'S', newObjectValue);

        // RecalculateAndSave runs against the current step page under class "Work-".
        pega.invokeActivity(myStepPage, newParamsPage, "RecalculateAndSave","Work-","");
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
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Call RecalculateAndSave", pz_AttemptedStep);
    }
    // With no transition, the step always returns true unless it throws, and control passes to
    // step 6.
    return pz_StepStat;
  }

  // STEP 6
  // call pzStartCaseManagement
  public boolean step6_circum0() {
  	ClipboardPage myStepPage = tools.getStepPage();
  	boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "call pzStartCaseManagement");
  	try
    {
      // Check preconditions for Step: 6

      PRStackFrame pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try
      {
        pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "Local.bTemporaryAtStart==true");
        try
        {
          // The condition uses the value cached by step 1, so an object that became non-temporary
          // during this run is still treated as temporary.
          boolean whenResult = bTemporaryAtStart;
          pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "Local.bTemporaryAtStart==true", whenResult);

          // A page that was temporary at the start skips case management.
          if (whenResult == true)
          {
            pega.activityStepSkipped("Skip Step / exit remaining iterations");

            return false;
          }
        }
        catch (RuntimeException anyException)
        {
          oLog.error("Exception caught while evaluating when",anyException);
          throw new IndeterminateConditionalException("Local.bTemporaryAtStart==true" + " " + anyException.getMessage(), anyException);
        }
      }
      finally
      {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
      }

      PRStackFrame methodFrame = pega.pushStackFrame("call pzStartCaseManagement", null, false, true);
      pz_AttemptedStep = true;
      try
      {

        // No parameter page is built; null is passed as the parameters.
        ParameterPage newParamsPage = null;
        pega.invokeActivity(myStepPage, newParamsPage, "pzStartCaseManagement","Work-","");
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
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "call pzStartCaseManagement", pz_AttemptedStep);
    }
    // Returns true when case management ran; the skip path above returns false.
    return pz_StepStat;
  }

  /**
   * Used to report this rule correctly in the trace.
   * @return The trace info of this rule.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    // The same static trace info that perform installs as pz_CurrentTraceInfo.
    return oTraceInfo_0;
  }

  /**
   * Used by the tracer to determine what is the version of a given rule.
   * @return An array containing the ruleset name and the ruleset version
   */
  public static String[] getRuleSetForUnqualifiedVersion() {

    // Index 0 holds the ruleset name and index 1 the ruleset version, both taken from the static
    // trace info.
    String[] pz_RuleSetVersion = new String[2];
    pz_RuleSetVersion[0] = oTraceInfo_0.getRuleSetName();
    pz_RuleSetVersion[1] = oTraceInfo_0.getRuleSetVersion();
    return pz_RuleSetVersion;
  }


  // standard local variables
  public String nextBlock = "";
  /**
   * pz_Status and pz_methodStatusUpdated are shared between perform and the exception handlers, as
   * described at their use sites.
   */
  boolean pz_Status = true;
  boolean pz_methodStatusUpdated = false;
  private boolean debugIsOn = false;
  private int forEachCounter = 0;
  private int pz_forEachSkipClass = 0;
  /**
   * This field is nulled by initializeStandardLocalVariables and filled again at the end of
   * cleanForReuse.
   */
  private InfEngUtils infEngine = null;
  ClipboardProperty nextProperty = null;
  String pz_CurrentRuleKey = "";
  String  pz_CurrentCircumstance = "";
  String pz_CurrentStepNum = "";
  ActivityTraceInfo pz_CurrentTraceInfo = null;
  String pz_thisPageClass = "";
  Dictionary pz_Dictionary = null;
  private static final boolean isAllowedInWeb = true;
  String statusReturnedFromNestedLoop = "";

  /**
   * Resets every standard field for reuse. nextBlock must start empty, or the first step gate
   * would fail.
   */
  public void initializeStandardLocalVariables() {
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

  public String firstTime = "";
  public boolean isCreateStage = false;
  public boolean bTemporaryAtStart = false;

  /**
   * Resets the user locals. bTemporaryAtStart and isCreateStage must not carry over from an
   * earlier run.
   */
  public void initializeUserLocalVariables() {
    firstTime = "";
    isCreateStage = false;
    bTemporaryAtStart = false;
  }

  /**
   * Returns null when local-variable collection is disabled, so every prolog, epilog and handler
   * call then receives null.
   */
  public StringMap snapshotLocalVariables() {
    if (!pega.isLocalVariableCollectionEnabled()){
	  return null;
	}
    StringMap smRetVal = new HashStringMap();
    // A null firstTime is stored as a fixed marker string, so the map never holds a null value.
    smRetVal.putString("firstTime", firstTime == null ? "#pz#null-value#" : firstTime.toString());
    smRetVal.putString("isCreateStage", Boolean.toString(isCreateStage));
    smRetVal.putString("bTemporaryAtStart", Boolean.toString(bTemporaryAtStart));
    return smRetVal;
  }

  /**
   * Sets both API references to the same context, then resets all locals.
   */
  public void cleanForReuse(PegaAPI aContext)
  {

    tools = aContext;
    pega = aContext;

    initializeStandardLocalVariables();
    initializeUserLocalVariables();

    // This must come after initializeStandardLocalVariables, which nulls infEngine. With a null
    // context, infEngine stays null, and forwardChain in any step would then throw a
    // NullPointerException.
    infEngine = ( pega == null ? null : pega.getInfEngUtils() );
  }

  /**
   * Uses Linkage cell 0. On the first call it builds a call site through the shared bootstrap
   * handle, passing the function name, the expected type and two library strings. Later calls
   * reuse the stored site.
   */
  private static String removeSpecialChars(String value) {
    Linkage linked = Linkage.cells.get(0);
    // Two threads may both find the cell empty and both link. keep stores only the first result,
    // and both threads then use the stored one.
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(
            linkFunctionHandle(),
            MethodHandles.lookup(),
            "removeSpecialChars",
            typeRemoveSpecialChars(),
            "pega_rules_default",
            "removeSpecialChars--(String)"),
            null);
      } catch (LinkageError error) {
        // A linkage failure is cached, so every later call rethrows the same error without linking
        // again.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the cast to String so the call matches the (String)String type
      // exactly.
      return (String) (((CallSite) linked.get()).getTarget().invokeExact(value));
    } catch (Throwable thrown) {
      // pass rethrows any Throwable unchanged, including checked ones, without wrapping it.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle shared by all five function links.
   */
  private static MethodHandle linkFunctionHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(
                IdyLibraryCallLinkageHandler.class,
                "linkFunction",
                typeLinkFunction()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError before they are
        // cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap signature is (Lookup, String, MethodType, Object[]) returning CallSite, and the
   * trailing array receives the two library strings.
   */
  private static MethodType typeLinkFunction() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class,
        MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The expected target type for removeSpecialChars: it takes one String and returns a String.
   */
  private static MethodType typeRemoveSpecialChars() {
    Class<?>[] parameters = { String.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses cell 2. It has the same lazy link-and-cache pattern as removeSpecialChars, for a void
   * target that takes a page, a name and the activity API.
   */
  private static void removeFlow(ClipboardPage page, String flowName, PublicAPI activity) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(
            linkFunctionHandle(),
            MethodHandles.lookup(),
            "RemoveFlow",
            typeRemoveFlow(),
            "pega_procom_flow",
            "RemoveFlow--(Page,String,Activity)"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    // The target returns void, so invokeExact is called as a statement with no cast.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(page, flowName, activity);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType typeRemoveFlow() {
    Class<?>[] parameters = { ClipboardPage.class, String.class,
        PublicAPI.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses cell 3. It returns the flow name chosen by the linked function, and step 3 passes that
   * name to startFlow.
   */
  private static String addFlow(PublicAPI activity, ClipboardPage page, String flowName,
      String flowType, String extra) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(
            linkFunctionHandle(),
            MethodHandles.lookup(),
            "AddFlow",
            typeAddFlow(),
            "pega_procom_flow",
            "AddFlow--(PublicAPI,ClipboardPage,String,String,String)"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (String) (((CallSite) linked.get()).getTarget().invokeExact(activity, page, flowName, flowType, extra));
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType typeAddFlow() {
    Class<?>[] parameters = { PublicAPI.class, ClipboardPage.class,
        String.class, String.class, String.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Uses cell 4. It starts the named flow on the page with the given parameter page.
   */
  private static void startFlow(String flowName, ClipboardPage page, ParameterPage params) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(
            linkFunctionHandle(),
            MethodHandles.lookup(),
            "StartFlow",
            typeStartFlow(),
            "pega_procom_flow",
            "StartFlow--(String,ClipboardPage,ParameterPage)"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(flowName, page, params);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType typeStartFlow() {
    Class<?>[] parameters = { String.class, ClipboardPage.class,
        ParameterPage.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses cell 5. The linked function writes its results into the parameter page it is given.
   */
  private static void pxCallCaseType(ClipboardPage page, String caseType, ParameterPage params) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(
            linkFunctionHandle(),
            MethodHandles.lookup(),
            "pxCallCaseType",
            typeCallCaseType(),
            "pega_rules_utilities",
            "pxCallCaseType--(ClipboardPage,String,ParameterPage)"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(page, caseType, params);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType typeCallCaseType() {
    Class<?>[] parameters = { ClipboardPage.class, String.class,
        ParameterPage.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses cell 6 but links the same function name and signature as pxCallCaseType, so two
   * independent call sites are cached.
   */
  private static void pxCallCaseTypeCreate(ClipboardPage page, String caseType,
      ParameterPage params) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(
            linkFunctionHandle(),
            MethodHandles.lookup(),
            "pxCallCaseType",
            typeCallCaseType(),
            "pega_rules_utilities",
            "pxCallCaseType--(ClipboardPage,String,ParameterPage)"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(page, caseType, params);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }


  // === Query Classes ===
  private static final ScalarValueQuery scalarValueQuery_1 = FUAUtil.createQueryBuilder().scalarProperty("pyTemporaryObject").buildScalarValueQuery();
  /**
   * The two queries read pyTemporaryObject as a boolean and pyFlowName as text. They are built
   * once and shared by all instances.
   */
  private static final ScalarValueQuery scalarValueQuery_4 = FUAUtil.createQueryBuilder().scalarProperty("pyFlowName").buildScalarValueQuery();

  /**
   * Static trace info shared by every instance. perform installs it as the current trace info, and
   * getRuleSetForUnqualifiedVersion reads it.
   */
  private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY WORK- SAVENEW #20200325T130215.949 GMT","Work- SaveNew","Pega-ProcessEngine","08-05-01",false,false,"","ACTIVITY","20200402T054615.189 GMT","Rule-Obj-Activity");

  /**
   * Holds either a linked object or the LinkageError that stopped its linking. The cells are
   * filled at most once each.
   */
  private static final class Linkage {
    /**
     * There are seven cells: 0 removeSpecialChars, 1 the bootstrap handle, 2 removeFlow, 3
     * addFlow, 4 startFlow, 5 pxCallCaseType, 6 pxCallCaseTypeCreate.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;
    final LinkageError error;

    /**
     * In every call shown, exactly one of value and error is non-null.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only replaces null, so the first writer wins. The returned Linkage may be
     * another thread's result, not the one built here.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown on every access, so a failed link fails each call the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * arguments[2] is the expected MethodType, since the arguments are lookup, name, type, then
     * the extras. The bootstrap result must be a CallSite whose target type equals that type.
     * Errors pass through, and any other Throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Checks that the bootstrap takes at least two parameters and that the first is a Lookup. It
     * then invokes the bootstrap and passes the result through an identity handle for the class in
     * arguments[2], which casts it to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2)
          throw new BootstrapMethodError();
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
     * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError by
     * default.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      LinkageError error;
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      } else {
        error = new IncompatibleClassChangeError(thrown.getMessage());
        if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
        if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
        if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
        // The new error's cause is the original cause when there is one; otherwise it is the
        // reflective exception itself.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * The unchecked cast to T is erased, so the original Throwable is thrown as is. The
     * RuntimeException return type lets callers write "throw Linkage.pass(...)" so the compiler
     * sees the method end.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
