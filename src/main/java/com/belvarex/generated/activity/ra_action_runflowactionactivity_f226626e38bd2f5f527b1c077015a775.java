/*
 * Runs a four-step activity that calls a flow action's processing activity for an assignment and
 * then restores the output page's name. perform runs the steps in order, each under its own stack
 * frame, and a step runs only while the shared field nextBlock is still empty. Step 1 sets
 * nextBlock when the assignment's pxRefObjectKey is non-empty and differs from the primary page
 * handle; it also adds a mismatch message, so that run ends there. Step 2 records the starting
 * output page name and class, step 3 builds parameters and runs the flow action named by
 * TaskStatus on the interest page, and step 4 may rename the output page back to its starting
 * name. Instance fields carry state between steps and are reset by cleanForReuse, which lets one
 * instance serve later runs.
 */
package com.belvarex.generated.activity;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaRequestor;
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
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class ra_action_runflowactionactivity_f226626e38bd2f5f527b1c077015a775 extends
    com.lanritec.belvarex.pub.runtime.AbstractActivity implements Activity, FUAReusable,
    com.lanritec.belvarex.pub.runtime.FUASupport, com.lanritec.belvarex.pub.runtime.WebAllowable,
    ITracerMetaData {
  /*! LOG - Uses the logger for the instruction */
  private static final LogHelper oLog = new LogHelper(
      "Rule_Obj_Activity.RunFlowActionActivity.Work_.Action");

  /**
   * Delegates to cleanForReuse, so a new instance starts in the same state as a reused one, with
   * both context fields bound to aContext.
   */
  public ra_action_runflowactionactivity_f226626e38bd2f5f527b1c077015a775(PegaAPI aContext) {
    cleanForReuse(aContext);
  }

  /**
   * Runs steps 1 to 4 in order between activityProlog and activityEpilog. The boolean each step
   * returns is stored in pz_Status, but only nextBlock decides whether a later step runs.
   */
  public void perform() {
    try {
      // This rule key is also used as the message reference key in step 1 when show-me validation
      // is enabled.
      pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT";
      pz_CurrentCircumstance = "0";
      pz_CurrentTraceInfo = ra_action_runflowactionactivity_f226626e38bd2f5f527b1c077015a775.oTraceInfo_0;
      // When the prolog returns false, no step runs, but the finally block below still calls
      // activityEpilog.
      if (!pega.activityProlog(snapshotLocalVariables(), pz_CurrentTraceInfo)) {
        // Exit

      } else {
        ClipboardPage thisStepPage = null;

        pz_Dictionary = tools.getThread().getDictionary();

        // pz_Status is reset to true before every step, so a false result from an earlier step
        // does not carry into the next one.
        pz_Status = true;

        /*! Step 1: Page-Set-Messages */
        if (nextBlock.equals("")) {
          // Cleared before the step and set again in the finally block after the frame pops. The
          // PRRuntimeException handler writes .pxMethodStatus only while this is false, because a
          // step that throws has already passed the exception to
          // activityStepStatusUpdateForException in its own catch.
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "1";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 1_circum0");
          }

          // The frame is popped in the finally block below, so it is removed even when the step
          // throws.
          PRStackFrame pz_StackFrame1_circum0 = pega.pushStackFrame(null,
              false,
              false,
               PRStackFrame.Type.ACTIVITY_STEP,
               "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT Step: 1 Circum: 0");
           try {

          /* Step 1 body */
          pz_Status = step1_circum0();
        } finally { pega.popStackFrame(pz_StackFrame1_circum0, false); pz_methodStatusUpdated = true; }
        } // if nextBlock.equals("") for regular step

        // If step 1 ended through its transition, nextBlock is now "***", and this guard and every
        // later one fail, so steps 2 to 4 are skipped.
        pz_Status = true;

        /*! Step 2: Property-Set */
        if (nextBlock.equals("")) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "2";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 2_circum0");
          }

          PRStackFrame pz_StackFrame2_circum0 = pega.pushStackFrame(null,
              false,
              false,
               PRStackFrame.Type.ACTIVITY_STEP,
               "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT Step: 2 Circum: 0");
           try {

          /* Step 2 body */
          pz_Status = step2_circum0();
        } finally { pega.popStackFrame(pz_StackFrame2_circum0, false); pz_methodStatusUpdated = true; }
        } // if nextBlock.equals("") for regular step

        pz_Status = true;

        /*! Step 3: Java */
        if (nextBlock.equals("")) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "3";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 3_circum0");
          }

          PRStackFrame pz_StackFrame3_circum0 = pega.pushStackFrame(null,
              false,
              false,
               PRStackFrame.Type.ACTIVITY_STEP,
               "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT Step: 3 Circum: 0");
           try {

          /* Step 3 body */
          pz_Status = step3_circum0();
        } finally { pega.popStackFrame(pz_StackFrame3_circum0, false); pz_methodStatusUpdated = true; }
        } // if nextBlock.equals("") for regular step

        pz_Status = true;

        /*! Step 4: Page-Rename */
        if (nextBlock.equals("")) {
          pz_methodStatusUpdated = false;
          pz_CurrentStepNum = "4";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 4_circum0");
          }

          thisStepPage = tools.getStepPage();

          {
          // OutputPageName is read only now, after step 3, so this lookup sees any value that the
          // activity run in step 3 left on the shared parameter page.
          String outputPageName = tools.getParamValue("OutputPageName");

          thisStepPage = tools.findPage(outputPageName, true);

          // Unlike steps 1 to 3, this frame also carries the page found under OutputPageName.
          PRStackFrame pz_StackFrame4_circum0 = pega.pushStackFrame(null,
              thisStepPage,
              false,
              false,
               PRStackFrame.Type.ACTIVITY_STEP,
               "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT Step: 4 Circum: 0");
           try {

          /* Step 4 body */
          pz_Status = step4_circum0();
          } finally { pega.popStackFrame(pz_StackFrame4_circum0, false); pz_methodStatusUpdated = true; }
          }
        } // if nextBlock.equals("") for regular step

      }

    }
    catch (ActivityTerminateException ate) {
      // Terminate and application exceptions are caught first, so they pass through without the
      // status and handler work done below.
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (PRRuntimeException prre) {
      // True only when the exception came from outside a step body, for example before the first
      // step. A failing step has already recorded its own status.
      if (!pz_methodStatusUpdated) {
        pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }

      // The handler gets the current step number and a local-variable snapshot, and then the same
      // exception is rethrown to the caller.
      pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), pz_CurrentTraceInfo,
          pz_CurrentStepNum);
      throw(prre);
    } // PRRuntimeException
    catch (RuntimeException re) {
      // Any other runtime exception always overwrites .pxMethodStatus with its text, whether or
      // not a step already set it.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString());

      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), pz_CurrentTraceInfo,
          pz_CurrentStepNum);
      throw(re);
    } // catch
    finally
    {
      // Runs on every path: normal completion, a declined prolog, and every rethrown exception.
      pega.activityEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo);
    }

  } // perform()

  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  /**
   * Returns the static constant isAllowedInWeb, which is true.
   */
  public boolean isAllowedInWeb() {
    boolean isRuleAllowedInWeb = false;

    isRuleAllowedInWeb = isAllowedInWeb;

    return isRuleAllowedInWeb;
  }

  //--------------------------------------
  //--
  //--  H E L P E R   M E T H O D S [ 1 ]
  //--
  //--------------------------------------
  private static final java.lang.String[] oDependencies = new String[] {
      "Rule-Obj-Activity:RUNFLOWACTIONACTIVITY" };

  /**
   * Returns the same static array on every call.
   */
  public java.lang.String[] getUsedRules() {
    return oDependencies;
  }

  //--------------------------------------
  //--
  //--  H E L P E R   M E T H O D S [ 2 ]
  //--
  //--------------------------------------
  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo(
      "RUNFLOWACTIONACTIVITY",
      "Rule-Obj-Activity",
      "WORK-",
      false,
      "",
      "Pega-ProcessEngine",
      "08-01-01",
       "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT",
      "!RUNFLOWACTIONACTIVITY",
      true,
      false,
       "ABSOLUTE_ULTIMATE_STEP_PAGE",
      -286420456) };

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  //--------------------------------------
  //--
  //--  H E L P E R   M E T H O D S [ 3 ]
  //--
  //--------------------------------------
  public static java.lang.String getFUAContentHash() {
    return "53459513f467af289f58406619b2e811";
  }

  //--------------------------------------
  //--
  //--  H E L P E R   M E T H O D S [ 4 ]
  //--
  //--------------------------------------
  public java.lang.String getDefinitionAppliesToClass() {
    return "Work-";
  }

  //--------------------------------------
  //--
  //--  H E L P E R   M E T H O D S [ 5 ]
  //--
  //--------------------------------------
  public java.lang.String getAspect() {
    return "Action";
  }

  /**
   * Runs step 1, which checks whether the assignment belongs to the primary page. The step returns
   * false either way. When a precondition skips it, nextBlock stays empty and the run continues.
   * When neither precondition skips it, the step adds the WorkAssignMismatch message and the
   * transition sets nextBlock to "***", which stops the run.
   */
  public boolean step1_circum0() {
    /*! Step Primary Page */
    ClipboardPage thisStepPage = null;

    thisStepPage = tools.getStepPage();

    /* Default Step Status is continue */
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    // The step prolog runs before the preconditions, so a skipped step is still traced. The epilog
    // in the outer finally then reports pz_AttemptedStep as false.
    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo,
        pz_CurrentStepNum,
        "Page-Set-Messages");

    try {
    try {
      // The preconditions run under their own frame. The check in the finally block runs whether a
      // precondition passes, skips the step or throws.
      PRStackFrame pz_preStackFrame =
          pega.pushStackFrame("Preconditions", null, false, true);
      try {
        {
          /* Start if block */

          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,
              "AssignmentPage.pxRefObjectKey==\"\"");
          try {
            // First condition: pxRefObjectKey is read from the page named by the AssignmentPage
            // parameter, looked up with Assign-. If the key is empty, the step is skipped and
            // returns false, and nextBlock stays empty, so steps 2 to 4 still run.
            if (scalarValueQuery_1.resolveToString(
              tools,
              pega.findPage(tools.getParamValue("AssignmentPage"), "Assign-"),
              'T').equals( "")) {
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "AssignmentPage.pxRefObjectKey==\"\"", true);
             pega.activityStepSkipped("Skip Step / exit remaining iterations");
              /* skip the rest */
              return false;
            } else { // if then else
              pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                  "AssignmentPage.pxRefObjectKey==\"\"", false);
            }
          } catch (java.lang.RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            // Any failure while the condition is evaluated is logged and rethrown as
            // IndeterminateConditionalException. The new exception carries the expression text and
            // the original message.
            throw new IndeterminateConditionalException("AssignmentPage.pxRefObjectKey==\"\" " +
              anyException.getMessage(), anyException);
          }

          /* End if block */

          /* Start if block */

          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,
              "AssignmentPage.pxRefObjectKey = @GetPrimaryPageInstanceHandle(tools)");
          try {
            // Second condition: if the key equals the handle returned by
            // GetPrimaryPageInstanceHandle(tools), the assignment matches and the step is skipped.
            // For example, a key "K1" with a primary handle "K1" skips the step, while "K1"
            // against "K2" falls through to the message.
            if (scalarValueQuery_1.resolveToString(
              tools,
              pega.findPage(tools.getParamValue("AssignmentPage"), "Assign-"),
              'T').equals( pega.resolveMethodCall( "GetPrimaryPageInstanceHandle--(Activity)", "GetPrimaryPageInstanceHandle", null, null, new Object[] { tools }))) {
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "AssignmentPage.pxRefObjectKey = @GetPrimaryPageInstanceHandle(tools)", true);
             pega.activityStepSkipped("Skip Step / exit remaining iterations");
              /* skip the rest */
              return false;
            } else { // if then else
              pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                  "AssignmentPage.pxRefObjectKey = @GetPrimaryPageInstanceHandle(tools)", false);
            }
          } catch (java.lang.RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException("AssignmentPage.pxRefObjectKey = @GetPrimaryPageInstanceHandle(tools) " +
              anyException.getMessage(), anyException);
          }

          /* End if block */
        }
      } finally { FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame); }

      PRStackFrame pz_StackFrame_1 = pega.pushStackFrame("Page-Set-Messages",
        null, false, true);
      pz_AttemptedStep = true;
      try {



          /* Start Regular Step */


          ClipboardPage targetPage = null;

          // The mismatch message is attached to the primary page. A missing primary page is
          // reported as InvalidReferenceException.
          targetPage = tools.getPrimaryPage();

           if (targetPage == null) {
              throw new InvalidReferenceException("",
                  "this step page does not exist" + " and cannot be modified");
           }

           // The reference key is the current rule key only when the requestor has show-me
           // validation enabled; otherwise it is null.
           String messageReferenceKey = ((PegaRequestor)tools.getRequestor()).isShowMeValidationEnabled() ? pz_CurrentRuleKey : null;

          // The message name is qualified with the Work- class.
          targetPage.addMessageWithKey( "(Work-)" + "WorkAssignMismatch", messageReferenceKey );

      } finally {
      try {
        // Forward chaining runs after the body even when the body throws. The nested finally
        // unwinds the frame even if forward chaining itself throws.
        infEngine.forwardChain(tools);
      } finally {
        pega.unwind(pz_StackFrame_1, true);
      }
       }

    }
    catch (ActivityTerminateException ate) {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (java.lang.RuntimeException re) {
      // The step status is updated before the shared handler runs, and then the exception is
      // rethrown unchanged.
      FUAUtil.activityStepStatusUpdateForException(pega, re);


      pega.activityStepExceptionHandler(re,
          snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw (re);

    } // catch
       // This block is reached only when the body completed without an exception. It runs under a
       // separate transitions frame.
       PRStackFrame pz_tranStackFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
       try
       {
        // location is always true, so the early return never happens and the transition below
        // always runs.
        boolean location= true;
          if( ! location) return pz_StepStat;

          // "***" makes every later nextBlock guard in perform fail, which ends the run after this
          // step.
          nextBlock = "***";
          // Records step status -1 with a transition label.
          tools.getStepStatus().set(-1,"RunFlowActionActivity - Transition",null);
          pz_CheckMessage = false; // All transitions completed without an exception, so there is no need
                                   // to check a live throwable.
       }
       finally
        {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_tranStackFrame);
        } return false;
    }
    finally {
      // The epilog reads the shared step number, so it is set to this step's number first.
      pz_CurrentStepNum = "1";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo,
          pz_CurrentStepNum,
          "Page-Set-Messages",
          pz_AttemptedStep);
    }
  }

  /**
   * Runs step 2, which captures the output page name and class the caller passed in before step 3
   * can change them, and sets ReferencePageName. It has no preconditions and always returns true
   * unless it throws.
   */
  public boolean step2_circum0() {
    /*! Step Primary Page */
    ClipboardPage thisStepPage = null;

    thisStepPage = tools.getStepPage();

    /* Default Step Status is continue */
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo,
        pz_CurrentStepNum,
        "Property-Set");

    try {


      PRStackFrame pz_StackFrame_1 = pega.pushStackFrame("Property-Set",
        null, false, true);
      pz_AttemptedStep = true;
      try {



          /* Start Regular Step */


                 StartingOutputPageName = tools.getParamValue("OutputPageName").equals("") ? "pyOutput" : tools.getParamValue("OutputPageName");
             // An empty parameter falls back to a default. For example, OutputPageName "" gives
             // StartingOutputPageName "pyOutput", while "Out1" stays "Out1". The class falls back
             // to "Code-ProcessOutput" in the same way.
             StartingOutputPageClass = tools.getParamValue("OutputPageClass").equals("") ? "Code-ProcessOutput" : tools.getParamValue("OutputPageClass");
                // ReferencePageName receives the String result of the PrimaryPageName function
                // called with tools.
                tools.putParamValue("ReferencePageName", 'T', (String)pega.resolveMethodCall( "PrimaryPageName--(Activity)", "PrimaryPageName", null, null, new Object[] { tools }));

      } finally {
      try {
        infEngine.forwardChain(tools);
      } finally {
        pega.unwind(pz_StackFrame_1, true);
      }
       }

    }
    catch (ActivityTerminateException ate) {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (java.lang.RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);


      pega.activityStepExceptionHandler(re,
          snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw (re);

    } // catch
    finally {
      // The step number is restored before the epilog reads it.
      pz_CurrentStepNum = "2";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo,
          pz_CurrentStepNum,
          "Property-Set",
          pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Runs step 3, which works out the processing type, sets parameters, and runs the flow action
   * named by the TaskStatus parameter against the interest page. Some parameters are cleared
   * afterwards even when the call throws.
   */
  public boolean step3_circum0() {
    /*! Step Primary Page */
    ClipboardPage thisStepPage = null;

    thisStepPage = tools.getStepPage();

    /* Default Step Status is continue */
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    // The page parameters are resolved again on every call and stored in instance fields.
    // snapshotLocalVariables does not record them.
    pageParam_InterestPage = tools.findPage(tools.getParamValue("InterestPage"));
    pageParam_AssignmentPage = tools.findPage(tools.getParamValue("AssignmentPage"));

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo,
        pz_CurrentStepNum,
        "Java");

    try {


      PRStackFrame pz_StackFrame_1 = pega.pushStackFrame("Java",
        null, false, true);
      pz_AttemptedStep = true;
      try {



          /* Start Regular Step */



          String actionType = "";

            // Example: PreOrPostProcessing "PRE" gives "PRE". Any other value gives "POSTLOCAL"
            // when checkBoxBoolean(LocalFlowAction) returns "true", and "POSTCONNECTOR" otherwise.
            if (tools.getParamValue("PreOrPostProcessing").equals("PRE")) {
              actionType = "PRE";
            }
            else {
              String tmp = tools.getParamValue("LocalFlowAction");
              if (checkBoxBoolean(tmp).equals("true")) {
                actionType = "POSTLOCAL";
              }
              else {
                actionType = "POSTCONNECTOR";
              }
            }

            // The assignment page is looked up again here to read its .pxFlowName.
            ClipboardPage currentAssignPage = tools.findPage(tools.getParamValue("AssignmentPage"));

            // These parameters go on the parameter page that is passed to doActivity below, so the
            // called activity can read them.
            tools.putParamValue("pyFlowActionPurpose", "ACTIVITY");
            tools.putParamValue("ActionType", actionType);
            tools.putParamValue("flowName", currentAssignPage.getString(".pxFlowName"));

            // The map names the activity to run: the object class is fixed, and the applies-to
            // class is taken from the interest page.
            StringMap activityParams = new HashStringMap();

            activityParams.putString("pxObjClass", "Rule-Obj-FlowAction");

            activityParams.putString("pyClassName", pageParam_InterestPage.getClassName()); // class of interest page
            activityParams.putString("pyActionName", tools.getParamValue("TaskStatus"));

            try {
              // The called activity works on the interest page and shares this activity's
              // parameter page. Changes it makes, such as a new OutputPageName, are visible to
              // step 4.
              tools.doActivity( activityParams, pageParam_InterestPage, tools.getParameterPage());
            }
            finally {
              // pyFlowActionPurpose and ActionType are cleared even when the call throws, but
              // flowName and ReferencePageName are left in place.
              tools.putParamValue("pyFlowActionPurpose", "");
              tools.putParamValue("ActionType", "");
            }

      } finally {
      try {
        infEngine.forwardChain(tools);
      } finally {
        pega.unwind(pz_StackFrame_1, true);
      }
       }

    }
    catch (ActivityTerminateException ate) {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (java.lang.RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);


      pega.activityStepExceptionHandler(re,
          snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw (re);

    } // catch
    finally {
      // The step number is restored before the epilog reads it.
      pz_CurrentStepNum = "3";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo,
          pz_CurrentStepNum,
          "Java",
          pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Runs step 4, which renames the step page to StartingOutputPageName. It does so only when all
   * three preconditions hold; otherwise it is skipped and returns false. Because this is the last
   * step, its result changes nothing further.
   */
  public boolean step4_circum0() {
    /*! Step Primary Page */
    ClipboardPage thisStepPage = null;

    // perform pushed the page found under OutputPageName with this step's frame. The rename below
    // is skipped when getStepPage returns null.
    thisStepPage = tools.getStepPage();

    /* Default Step Status is continue */
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), pz_CurrentTraceInfo,
        pz_CurrentStepNum,
        "Page-Rename");

    try {
      PRStackFrame pz_preStackFrame =
          pega.pushStackFrame("Preconditions", null, false, true);
      try {
        {
          /* Start if block */
          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,
              "@OperationFail()");
          try {
            // The step continues only when OperationFail() returns true. A null result would fail
            // to unbox and would be reported as an IndeterminateConditionalException.
            if ((Boolean)pega.resolveMethodCall( "OperationFail--()", "OperationFail", null, null, new Object[] { })) {
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "@OperationFail()", true);
          /* This step continues */
          } else { // if then else
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "@OperationFail()", false);
             pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
          } catch (java.lang.RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException("@OperationFail() " +
              anyException.getMessage(), anyException);
          }

          /* End if block */

          /* Start if block */
          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,
              "Param.OutputPageName != \"\"");
          try {
            // The step also requires a non-empty OutputPageName.
            if (!tools.getParamValue("OutputPageName").equals( "")) {
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "Param.OutputPageName != \"\"", true);
          /* This step continues */
          } else { // if then else
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "Param.OutputPageName != \"\"", false);
             pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
          } catch (java.lang.RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException("Param.OutputPageName != \"\" " +
              anyException.getMessage(), anyException);
          }

          /* End if block */

          /* Start if block */
          pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo,
              "Param.OutputPageName != Local.StartingOutputPageName");
          try {
            // The step continues only when OutputPageName differs from the name captured in step
            // 2. For example, if the caller passed "" (so the starting name is "pyOutput") and the
            // called activity set "Out2", the values differ and the page is renamed to "pyOutput".
            // An unchanged value skips the rename.
            if (!tools.getParamValue("OutputPageName").equals( StartingOutputPageName)) {
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "Param.OutputPageName != Local.StartingOutputPageName", true);
          /* This step continues */
          } else { // if then else
            pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo,
                "Param.OutputPageName != Local.StartingOutputPageName", false);
             pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
           } catch (java.lang.RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException("Param.OutputPageName != Local.StartingOutputPageName " +
            anyException.getMessage(), anyException);
          }

        }
      } finally { FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame); }

      PRStackFrame pz_StackFrame_1 = pega.pushStackFrame("Page-Rename",
        null, false, true);
      pz_AttemptedStep = true;
      try {



          /* Start Regular Step */


      if (thisStepPage != null) {
        // Renames the page back to the name captured in step 2.
        thisStepPage.rename( StartingOutputPageName);
      }

      } finally {
      try {
        infEngine.forwardChain(tools);
      } finally {
        pega.unwind(pz_StackFrame_1, true);
      }
       }

    }
    catch (ActivityTerminateException ate) {
      throw ate;
    }
    catch (PRAppRuntimeException arte)
    {
      throw arte;
    }
    catch (java.lang.RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);


      pega.activityStepExceptionHandler(re,
          snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw (re);

    } // catch
    finally {
      // The step number is restored before the epilog reads it.
      pz_CurrentStepNum = "4";
      pega.activityStepEpilog(snapshotLocalVariables(), pz_CurrentTraceInfo,
          pz_CurrentStepNum,
          "Page-Rename",
          pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Returns the single static trace info that perform installs as pz_CurrentTraceInfo.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return ra_action_runflowactionactivity_f226626e38bd2f5f527b1c077015a775.oTraceInfo_0;
  }

  /**
   * Builds a new two-element array on each call: the ruleset name at index 0 and its version at
   * index 1, both read from the static trace info.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    final String[] pz_ruleSetParts = {
            ra_action_runflowactionactivity_f226626e38bd2f5f527b1c077015a775.oTraceInfo_0.getRuleSetName(),
            ra_action_runflowactionactivity_f226626e38bd2f5f527b1c077015a775.oTraceInfo_0.getRuleSetVersion()
        };

    return pz_ruleSetParts;
  }
  // BEGIN LOCAL VARIABLE AND UTILITY METHOD SECTION
  public String nextBlock = "";
  /**
   * Holds the result of the last step. perform sets it but never branches on it.
   */
  boolean pz_Status = true;
  boolean pz_methodStatusUpdated = false;
  private boolean debugIsOn = false;
  private int forEachCounter = 0;
  private int pz_forEachSkipClass = 0;
  /**
   * Set by cleanForReuse from the context. Every step body calls forwardChain through it.
   */
  private InfEngUtils infEngine = null;
  ClipboardProperty nextProperty = null;
  String pz_CurrentRuleKey = "";
  String pz_CurrentCircumstance = "";
  String pz_CurrentStepNum = "";
  ActivityTraceInfo pz_CurrentTraceInfo = null;
  String pz_thisPageClass = "";
  Dictionary pz_Dictionary = null;

  /**
   * The constant returned by isAllowedInWeb.
   */
  private static final boolean isAllowedInWeb = true;
  String statusReturnedFromNestedLoop = "";

  // END LOCAL VARIABLE AND UTILITY METHOD SECTION

  /*! Resets the standard local variables */
  public void initializeStandardLocalVariables() {
    // This also clears infEngine, so cleanForReuse must fetch it again after calling this method.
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

  public String strActivityToRun = "";
  /**
   * Set in step 2 and read in step 4's precondition and rename. It appears in local-variable
   * snapshots.
   */
  public String StartingOutputPageName = "";
  public String StartingOutputPageClass = "";
  /**
   * Both page fields are resolved at the start of step 3 and cleared only by cleanForReuse, not by
   * initializeUserLocalVariables.
   */
  public ClipboardPage pageParam_AssignmentPage;
  public ClipboardPage pageParam_InterestPage;
  /*! Initialize local variable instances */
  public void initializeUserLocalVariables() {
    strActivityToRun = "";
    StartingOutputPageName = "";
    StartingOutputPageClass = "";
  }

  /*! Scalar local variables recorded in a snapshot */
  public StringMap snapshotLocalVariables() {
    // Returns null when collection is disabled. Every caller passes the result straight to the
    // prolog, epilog or exception handler.
    if (!pega.isLocalVariableCollectionEnabled()) {
      return null;
    }

    HashStringMap smRetVal = new HashStringMap();
    // A null local is recorded as a fixed marker string instead of null, so the map holds only
    // non-null values.
    smRetVal.putString("strActivityToRun", (strActivityToRun == null ? "#pz#null-value#" : strActivityToRun.toString()));
    smRetVal.putString("StartingOutputPageName", (StartingOutputPageName == null ? "#pz#null-value#" : StartingOutputPageName.toString()));
    smRetVal.putString("StartingOutputPageClass", (StartingOutputPageClass == null ? "#pz#null-value#" : StartingOutputPageClass.toString()));

    return smRetVal;
  }

  /**
   * Rebinds the instance to a new context and resets all state. The order matters: both
   * initializers run before infEngine is fetched, because initializeStandardLocalVariables sets
   * infEngine to null. A null context leaves infEngine null.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    initializeStandardLocalVariables();
    initializeUserLocalVariables();

    infEngine = pega == null ? null : pega.getInfEngUtils();

    pageParam_AssignmentPage = null;
    pageParam_InterestPage = null;

  }

  /* Calls the library function getCheckBoxBoolean through a lazily linked call site */
  private static java.lang.String checkBoxBoolean(java.lang.String arg0) {

    // Links the library call on first use, caches the result in static cell 0, and then invokes
    // it.
    java.lang.String ret = null;
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap handle receives the lookup, the function name, the expected (String)String
        // type and two library strings. A LinkageError is cached as well, so every later call
        // rethrows the same error without trying to link again.
        linkage = Linkage.keep(0,
        Linkage.site(linkageHandle(),
        MethodHandles.lookup(),
        "getCheckBoxBoolean",
        stringType(),
        "pega_rules_default", "getCheckBoxBoolean--(String)"),
        null);
      }
      catch (java.lang.LinkageError error) { linkage = Linkage.keep(0, null, error); }

    }
    try {
      // invokeExact requires the call's own type to match the target exactly: one String argument
      // and a String result, enforced by the cast. Any mismatch throws WrongMethodTypeException.
      ret = (java.lang.String)((CallSite)linkage.get()).getTarget().invokeExact(arg0);
    }
    catch (Throwable ex) {
      // pass rethrows the original throwable unchanged, even a checked one. The throw keyword only
      // tells the compiler that this path does not return.
      throw Linkage.<RuntimeException>pass(ex);
    }
    return ret;

  }

  /**
   * Holds one link result per static cell: either a value or the LinkageError raised while linking
   * it. get returns the value or rethrows the error.
   */
  private static final class Linkage {
    /**
     * Cell 0 holds the checkBoxBoolean call site and cell 1 holds the bootstrap method handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value; final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty cell, so when threads race, the first result wins.
      // Every caller then gets back the stored entry, not necessarily the one it built.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) { throw error; }
      return value;
    }

    static Object site(MethodHandle factory, Object... args) {
      Object value;
      try {
        // The factory is invoked with all the arguments. Errors propagate as they are, and any
        // other throwable is wrapped in BootstrapMethodError.
        value = factory.invokeWithArguments(args);
        if (!(value instanceof CallSite)) { throw new ClassCastException(); }
        // args[2] is the expected MethodType, and the returned call site's target must have
        // exactly that type.
        if (!((CallSite)value).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
      } catch (Error e) { throw e; } catch (java.lang.Throwable ex) { throw new BootstrapMethodError(ex); }
      return value;
    }

    static Object constant(MethodHandle factory, Object... args) {
      Object value;
      try {
      // The factory must take at least two parameters with a Lookup first. Its result is passed
      // through an identity handle of the class in args[2], which checks it against that class.
      if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
        value = MethodHandles.identity((Class<?>)args[2]).invoke(factory.invokeWithArguments(args));
      } catch (Error e) { throw e; } catch (java.lang.Throwable ex) { throw new BootstrapMethodError(ex); }
      return value;
    }

    /**
     * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as it is;
     * otherwise the error type follows the exception type and defaults to
     * IncompatibleClassChangeError, with the cause or the exception itself attached.
     */
    static LinkageError failure(java.lang.ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) { return (LinkageError)ex.getCause(); }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) { error = new IllegalAccessError(ex.getMessage()); }
         if (ex instanceof NoSuchMethodException) { error = new NoSuchMethodError(ex.getMessage()); }
      if (ex instanceof NoSuchFieldException) { error = new NoSuchFieldError(ex.getMessage()); }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable ex) throws T { throw (T)ex; }
  }

  /**
   * Finds the static linkFunction bootstrap method once and caches it in cell 1. A reflective
   * failure is first converted by Linkage.failure and then cached like a LinkageError.
   */
  private static final MethodHandle linkageHandle() {
    MethodHandle ret = null;
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
        MethodHandles.lookup().findStatic(
        IdyLibraryCallLinkageHandler.class, "linkFunction",
        linkageType()),
        null);
      }
      catch (java.lang.ReflectiveOperationException reflectiveError) { linkage = Linkage.keep(1, null, Linkage.failure(reflectiveError)); }
      catch (java.lang.LinkageError linkageError) { linkage = Linkage.keep(1, null, linkageError); }
    }
    ret = (MethodHandle)linkage.get();
    return ret;
  }

  private static final MethodType linkageType() {
    MethodType ret = null;
    Class<?>[] s =
    { MethodHandles.Lookup.class
    , String.class
    , MethodType.class, Object[].class};

    // The bootstrap type is (Lookup, String, MethodType, Object[]) returning CallSite.
    ret = MethodType.methodType(CallSite.class, s);
    return ret;
  }

  private static final MethodType stringType() {
    MethodType ret = null;
    Class<?>[] s =
    { String.class
   };
    // The exact (String)String type that the checkBoxBoolean call site must have.
    ret = MethodType.methodType(String.class, s);
    return ret;
  }

  /**
   * A shared query that reads the scalar pxRefObjectKey. Step 1 evaluates it in both of its
   * conditions.
   */
  private static final com.lanritec.platform.clipboard.query.ScalarValueQuery scalarValueQuery_1 =
      FUAUtil.createQueryBuilder().scalarProperty("pxRefObjectKey").buildScalarValueQuery();

  /**
   * The only trace info for this activity. perform installs it, and the two unqualified-version
   * methods read it.
   */
  private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo(
      "RULE-OBJ-ACTIVITY WORK- RUNFLOWACTIONACTIVITY #20180713T133059.184 GMT",
      "Work- RunFlowActionActivity",
      "Pega-ProcessEngine",
      "08-01-01",
      false,
      false,
      "",
      "ACTIVITY",
      "20180713T133059.184 GMT",
      "Rule-Obj-Activity");
}
