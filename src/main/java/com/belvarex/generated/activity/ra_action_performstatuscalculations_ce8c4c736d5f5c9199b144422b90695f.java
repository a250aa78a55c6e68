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
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.AbstractActivity;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances are reused: cleanForReuse rebinds the engine and resets every per-run field, and the
 * constructor takes the same path. The inherited tools and pega fields both refer to the engine
 * passed in, and every clipboard, frame and trace call in the steps goes through them.
 */
public class ra_action_performstatuscalculations_ce8c4c736d5f5c9199b144422b90695f extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {



  /**
   * Runs the same reset as a recycled instance, so a new object and a reused one start in
   * identical state.
   */
  public ra_action_performstatuscalculations_ce8c4c736d5f5c9199b144422b90695f(PegaAPI aEngine) {
    super();
    cleanForReuse(aEngine);
  }

  /**
   * Static and shared by every instance; perform logs each step start only when debug is enabled,
   * and each precondition logs evaluation failures at error level.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.performStatusCalculations.PegaAES_Data_NodeHealth.Action");

  /**
   * Calls the nineteen steps in fixed order inside one try. An exception from any step ends the
   * run after the handlers below, whereas a step that returns false because its precondition
   * failed lets the following steps run.
   */
  public void perform() {
    try {
      // The rule key, circumstance and trace info are set on every run because
      // initializeStandardLocalVariables clears them between runs.
      pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT";
      pz_CurrentCircumstance = "0";
      // Must be set before activityProlog, since every prolog, epilog and exception-handler call
      // in this class passes pz_CurrentTraceInfo.
      pz_CurrentTraceInfo = oTraceInfo_0;

      // If activityProlog returns false, no step runs, yet the finally block still calls
      // activityEpilog.
      if (pega.activityProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo)) {

        // Fetched from the current thread on each run; the reset in
        // initializeStandardLocalVariables sets it back to null.
        pz_Dictionary = tools.getThread().getDictionary();

        // The previous step's return value is discarded here, so pz_Status after the last block
        // holds only step 19's result.
        pz_Status = true;
        // nextBlock is public and is the empty string after each reset. Any other value skips this
        // step and, while it stays set, every later guarded step.
        if (nextBlock.equals("")) {
            // Cleared before the step so that a PRRuntimeException raised before the step's try
            // block, such as from pushStackFrame or the debug log, makes the handler below record
            // .pxMethodStatus.
            pz_methodStatusUpdated = false;
            // Kept as text because the catch blocks pass it to activityStepExceptionHandler to
            // identify the failing step.
            pz_CurrentStepNum = "1";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 1_circum0");
            }

            PRStackFrame pz_StackFrame1_circum0;
            // Pushed before the try so the finally pops exactly this frame whether step1_circum0
            // returns or throws.
            pz_StackFrame1_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 1 Circum: 0");
            try {

                // Step 1 stores the AgentNode value into .agents on the result page.
                pz_Status = step1_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame1_circum0, false);
                // Set in finally, before any exception reaches the catches below, so a failure
                // from inside a step call never makes the PRRuntimeException handler overwrite
                // .pxMethodStatus.
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "2";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 2_circum0");
            }

            PRStackFrame pz_StackFrame2_circum0;
            pz_StackFrame2_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 2 Circum: 0");
            try {

                // Step 2 replaces .agents with the AgentCluster value only when step 1 left it
                // equal to BASERULE; otherwise it returns false and .agents keeps the node value.
                pz_Status = step2_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame2_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "3";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 3_circum0");
            }

            PRStackFrame pz_StackFrame3_circum0;
            pz_StackFrame3_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 3 Circum: 0");
            try {

                // Step 3 stores the RequestorNode value into .requestors.
                pz_Status = step3_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame3_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "4";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 4_circum0");
            }

            PRStackFrame pz_StackFrame4_circum0;
            pz_StackFrame4_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 4 Circum: 0");
            try {

                // Step 4 overwrites .requestors with RequestorCluster only when step 3 stored
                // BASERULE there.
                pz_Status = step4_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame4_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "5";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 5_circum0");
            }

            PRStackFrame pz_StackFrame5_circum0;
            pz_StackFrame5_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 5 Circum: 0");
            try {

                // Step 5 stores the MemoryNode value into .memory.
                pz_Status = step5_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame5_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "6";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 6_circum0");
            }

            PRStackFrame pz_StackFrame6_circum0;
            pz_StackFrame6_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 6 Circum: 0");
            try {

                // Step 6 swaps in the MemoryCluster value when .memory equals BASERULE after step
                // 5.
                pz_Status = step6_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame6_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "7";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 7_circum0");
            }

            PRStackFrame pz_StackFrame7_circum0;
            pz_StackFrame7_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 7 Circum: 0");
            try {

                // Step 7 stores the GCCountNode value into .garbageCollectionCount.
                pz_Status = step7_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame7_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "8";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 8_circum0");
            }

            PRStackFrame pz_StackFrame8_circum0;
            pz_StackFrame8_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 8 Circum: 0");
            try {

                // Step 8 compares the count as an integer, not as text: a stored 0 lets it replace
                // the value with GCCountCluster, while a stored 4, for example, leaves the node
                // count in place.
                pz_Status = step8_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame8_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "9";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 9_circum0");
            }

            PRStackFrame pz_StackFrame9_circum0;
            pz_StackFrame9_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 9 Circum: 0");
            try {

                // Step 9 stores the DatabaseConnNode value into .database.
                pz_Status = step9_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame9_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "10";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 10_circum0");
            }

            PRStackFrame pz_StackFrame10_circum0;
            pz_StackFrame10_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 10 Circum: 0");
            try {

                // Step 10 takes the DatabaseConnCluster value only when .database equals BASERULE.
                pz_Status = step10_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame10_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "11";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 11_circum0");
            }

            PRStackFrame pz_StackFrame11_circum0;
            pz_StackFrame11_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 11 Circum: 0");
            try {

                // Step 11 stores the PulseNode value into .pulse.
                pz_Status = step11_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame11_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "12";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 12_circum0");
            }

            PRStackFrame pz_StackFrame12_circum0;
            pz_StackFrame12_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 12 Circum: 0");
            try {

                // Step 12 replaces .pulse with the PulseCluster value only when .pulse equals
                // BASERULE.
                pz_Status = step12_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame12_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "13";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 13_circum0");
            }

            PRStackFrame pz_StackFrame13_circum0;
            pz_StackFrame13_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 13 Circum: 0");
            try {

                // Step 13 stores the ProcCPUNode value into .processCPUUsage.
                pz_Status = step13_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame13_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "14";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 14_circum0");
            }

            PRStackFrame pz_StackFrame14_circum0;
            pz_StackFrame14_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 14 Circum: 0");
            try {

                // Step 14 overwrites .processCPUUsage with ProcCPUCluster only when it equals
                // BASERULE.
                pz_Status = step14_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame14_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "15";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 15_circum0");
            }

            PRStackFrame pz_StackFrame15_circum0;
            pz_StackFrame15_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 15 Circum: 0");
            try {

                // Step 15 stores the CacheNode value into .cache.
                pz_Status = step15_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame15_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "16";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 16_circum0");
            }

            PRStackFrame pz_StackFrame16_circum0;
            pz_StackFrame16_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 16 Circum: 0");
            try {

                // Step 16 replaces .cache with the CacheCluster value only when .cache equals
                // BASERULE.
                pz_Status = step16_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame16_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "17";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 17_circum0");
            }

            PRStackFrame pz_StackFrame17_circum0;
            pz_StackFrame17_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 17 Circum: 0");
            try {

                // Step 17 stores the HTTPResponseNode value into .httpResponse.
                pz_Status = step17_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame17_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "18";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 18_circum0");
            }

            PRStackFrame pz_StackFrame18_circum0;
            pz_StackFrame18_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 18 Circum: 0");
            try {

                // Step 18 replaces .httpResponse with HTTPResponseCluster only when it equals
                // BASERULE.
                pz_Status = step18_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame18_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }

        pz_Status = true;
        if (nextBlock.equals("")) {
            pz_methodStatusUpdated = false;
            pz_CurrentStepNum = "19";
            if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 19_circum0");
            }

            PRStackFrame pz_StackFrame19_circum0;
            pz_StackFrame19_circum0 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT Step: 19 Circum: 0");
            try {

                // Step 19 stores the criticalEventsNode value into .urgentEvents; no cluster step
                // follows it.
                pz_Status = step19_circum0();
            } finally {
                pega.popStackFrame(pz_StackFrame19_circum0, false);
                pz_methodStatusUpdated = true;
            }
        }
      }

    } catch (ActivityTerminateException ate) {
      // Terminate and application exceptions are caught first and rethrown untouched, so they skip
      // the status write and the exception handler below.
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (PRRuntimeException prre) {
      // The flag is false only when the failure came after it was cleared but before the step's
      // try block, or before any step while it still holds its reset value. In that case the
      // exception text becomes .pxMethodStatus.
      if (!pz_methodStatusUpdated) {
          pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }

      // Receives the step number set by the most recent block, so the failure is attributed to the
      // step that was running or about to run.
      pega.activityStepExceptionHandler(prre, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw prre;

    } catch (RuntimeException re) {
      // Any other runtime failure always overwrites .pxMethodStatus, whatever
      // pz_methodStatusUpdated says. A failure raised inside a step reaches an exception handler a
      // second time here, after the step's own handler.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;

    } finally {
      // Runs on success, on every exception path including Errors that no catch here handles, and
      // when activityProlog returned false, so prolog and epilog stay paired.
      pega.activityEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo);

    }


  }

  public void fuaInit() {
    // No initialization needed
  }

  public void fuaDestroy() {
    // No cleanup needed
  }

  private static final boolean isAllowedInWeb = true;

  public boolean isAllowedInWeb() { return isAllowedInWeb; }

  /**
   * Returned directly by getUsedRules, so every caller receives this one shared static array.
   */
  private final static String[] oDependencies = {"Rule-Obj-Activity:PERFORMSTATUSCALCULATIONS"};

  public String[] getUsedRules() { return oDependencies; }


  /**
   * Describes the single rule this class depends on; getDependentRuleInfos hands out this same
   * static array.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = {
    new DependentRuleInfo("PERFORMSTATUSCALCULATIONS", "Rule-Obj-Activity", "PEGAAES-DATA-NODEHEALTH", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT", "!PERFORMSTATUSCALCULATIONS", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -240826935)
  };

  public DependentRuleInfo[] getDependentRuleInfos() { return oDependentRuleInfos; }

  public static String getFUAContentHash(){return "9d6ab1efe267973548783c4bc53375f8";}

  /**
   * The same class name the steps use when they have to create their own step page.
   */
  public String getDefinitionAppliesToClass(){return "PegaAES-Data-NodeHealth";}

  public String getAspect(){return "Action";}

  /**
   * Writes the AgentNode result of ObtainValue into .agents on the result page, with no
   * precondition. pz_StepStat is never changed, so the method returns true whenever it does not
   * throw.
   */
  public boolean step1_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    // Opens the step trace with the method name. activityStepEpilog in the outer finally closes it
    // on every path and learns through pz_AttemptedStep whether the method frame was reached.
    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        // Set only after pushStackFrame succeeds, so a failure in the push reports the step as not
        // attempted.
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_1;

    // The current step page is what ObtainValue receives as its page argument.
    map_1 = tools.getStepPage();

    // A null step page, or one whose class name is empty, is replaced by a page newly created on
    // the thread with class PegaAES-Data-NodeHealth, so ObtainValue is handed a page of that
    // class.
    if (map_1 == null || map_1.getClassName().length()==0) {

      map_1 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // ResultPage is a parameter holding a page name. findPage resolves it with class
    // PegaAES-Data-Indicator on every call, and .agents on that page receives the ObtainValue
    // result through the pRef_2 reference.
    pega.setViaPropRef(".agents",pRef_2,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue0(tools,map_1,"AgentNode",false),"sTN",false,false);

        } finally {

        try {
        // Runs in finally, so forward chaining follows the property write even when the write
        // throws.
        infEngine.forwardChain(tools);
        } finally {
        // The nested finally unwinds the method frame even if forwardChain throws.
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      // Rethrown without the step status update or the step handler; perform rethrows them the
      // same way.
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      // Other runtime failures update the step status and go through the step handler here.
      // perform's RuntimeException branch then handles them again.
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      // Closes the trace opened by activityStepProlog on every path, including the early return of
      // a failed precondition in the conditional steps.
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Checks whether .agents on the result page equals BASERULE. If it does, overwrites it with the
   * AgentCluster result; otherwise records a skip and returns false. Step 1 has to run first,
   * since this condition reads the value it stored.
   */
  public boolean step2_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    // Always true here; it is passed to the indeterminate-conditional check that runs after the
    // precondition.
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        // The precondition gets its own Preconditions frame, which is handed to the FUAUtil check
        // in finally instead of being unwound here.
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            // Prolog and epilog bracket the evaluation with the expression text for tracing; the
            // epilog also receives the boolean outcome.
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.agents==\"BASERULE\"");
            try
            {
                // Uses String.equals, so the match is exact and case-sensitive: BASERULE passes,
                // while baserule, or BASERULE with a trailing space, skips the step.
                boolean pz_5 = scalarValueQuery_4.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.agents==\"BASERULE\"", pz_5);
                if ( !pz_5 )
                {
                    // Records the skip, then returns false. The finally blocks still run the
                    // conditional check and activityStepEpilog, with pz_AttemptedStep still false.
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                // Any runtime failure while resolving the page or the property is logged and
                // rethrown as IndeterminateConditionalException. The new message is the expression
                // text and a space followed by the caught message, so a message X becomes
                // ResultPage.agents=="BASERULE" X.
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.agents==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            // Runs whether the condition passed, failed or threw, and always before the method
            // frame below is pushed.
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        // Reached only after the precondition passed, so a skipped step reports itself to
        // activityStepEpilog as not attempted.
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_2;

    map_2 = tools.getStepPage();

    if (map_2 == null || map_2.getClassName().length()==0) {

      map_2 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Writes the AgentCluster result over the BASERULE value that step 1 left, using the same
    // pRef_2 target as step 1.
    pega.setViaPropRef(".agents",pRef_2,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue1(tools,map_2,"AgentCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the RequestorNode result of ObtainValue into .requestors on the result page, with no
   * precondition; it returns true whenever it does not throw.
   */
  public boolean step3_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_3;

    map_3 = tools.getStepPage();

    // Same fallback as step 1: a null step page or one with an empty class name is replaced by a
    // new PegaAES-Data-NodeHealth page.
    if (map_3 == null || map_3.getClassName().length()==0) {

      map_3 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_8 is the reference for .requestors, shared by steps 3 and 4.
    pega.setViaPropRef(".requestors",pRef_8,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue2(tools,map_3,"RequestorNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .requestors with the RequestorCluster result, but only when step 3 stored exactly
   * BASERULE there; otherwise it returns false after recording a skip.
   */
  public boolean step4_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.requestors==\"BASERULE\"");
            try
            {
                // scalarValueQuery_10 reads .requestors as text from the page found through the
                // ResultPage parameter; the page is looked up again rather than carried over from
                // step 3.
                boolean pz_11 = scalarValueQuery_10.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.requestors==\"BASERULE\"", pz_11);
                if ( !pz_11 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                // The expression text leads the message so the failed condition can be told apart
                // from the other steps' conditions in the log and the exception.
                throw new IndeterminateConditionalException("ResultPage.requestors==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_4;

    map_4 = tools.getStepPage();

    if (map_4 == null || map_4.getClassName().length()==0) {

      map_4 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Same target as step 3, now filled from RequestorCluster.
    pega.setViaPropRef(".requestors",pRef_8,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue3(tools,map_4,"RequestorCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the MemoryNode result into .memory with no precondition; it returns true whenever it
   * completes.
   */
  public boolean step5_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_5;

    map_5 = tools.getStepPage();

    if (map_5 == null || map_5.getClassName().length()==0) {

      map_5 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_14 is the .memory reference, shared with step 6.
    pega.setViaPropRef(".memory",pRef_14,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue4(tools,map_5,"MemoryNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Overwrites .memory with the MemoryCluster result only when step 5 left it equal to BASERULE;
   * otherwise records a skip and returns false.
   */
  public boolean step6_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.memory==\"BASERULE\"");
            try
            {
                // Exact text comparison against BASERULE through scalarValueQuery_16 on the
                // freshly resolved result page.
                boolean pz_17 = scalarValueQuery_16.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.memory==\"BASERULE\"", pz_17);
                if ( !pz_17 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.memory==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_6;

    map_6 = tools.getStepPage();

    if (map_6 == null || map_6.getClassName().length()==0) {

      map_6 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Replaces step 5's BASERULE value in .memory with the MemoryCluster result.
    pega.setViaPropRef(".memory",pRef_14,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue5(tools,map_6,"MemoryCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the GCCountNode result into .garbageCollectionCount with no precondition. This write
   * passes sNN where the other steps pass sTN, and step 8 reads the property as an integer.
   */
  public boolean step7_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_7;

    map_7 = tools.getStepPage();

    if (map_7 == null || map_7.getClassName().length()==0) {

      map_7 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // ObtainValue returns a String here as in every step, and setViaPropRef receives that String
    // for .garbageCollectionCount through pRef_20.
    pega.setViaPropRef(".garbageCollectionCount",pRef_20,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue6(tools,map_7,"GCCountNode",false),"sNN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .garbageCollectionCount with the GCCountCluster result only when the stored count
   * resolves to the integer 0. Any other count leaves step 7's value and returns false.
   */
  public boolean step8_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.garbageCollectionCount==0");
            try
            {
                // Reads the property with resolveToInt and compares with == 0, so a stored 0 runs
                // the step and 12 skips it; a failure to resolve becomes
                // IndeterminateConditionalException below.
                boolean pz_23 = scalarValueQuery_22.resolveToInt(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'N') == 0;
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.garbageCollectionCount==0", pz_23);
                if ( !pz_23 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.garbageCollectionCount==0 " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_8;

    map_8 = tools.getStepPage();

    if (map_8 == null || map_8.getClassName().length()==0) {

      map_8 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Overwrites the zero count left by step 7 with the GCCountCluster result.
    pega.setViaPropRef(".garbageCollectionCount",pRef_20,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue7(tools,map_8,"GCCountCluster",false),"sNN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the DatabaseConnNode result into .database with no precondition; it returns true
   * whenever it completes.
   */
  public boolean step9_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_9;

    map_9 = tools.getStepPage();

    if (map_9 == null || map_9.getClassName().length()==0) {

      map_9 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_26 is the .database reference, shared with step 10.
    pega.setViaPropRef(".database",pRef_26,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue8(tools,map_9,"DatabaseConnNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .database with the DatabaseConnCluster result when step 9 stored BASERULE; otherwise
   * records a skip and returns false.
   */
  public boolean step10_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.database==\"BASERULE\"");
            try
            {
                // Exact, case-sensitive text match of .database against BASERULE through
                // scalarValueQuery_28.
                boolean pz_29 = scalarValueQuery_28.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.database==\"BASERULE\"", pz_29);
                if ( !pz_29 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.database==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_10;

    map_10 = tools.getStepPage();

    if (map_10 == null || map_10.getClassName().length()==0) {

      map_10 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Writes DatabaseConnCluster over the BASERULE value; the step page fallback above applies
    // here as in step 9.
    pega.setViaPropRef(".database",pRef_26,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue9(tools,map_10,"DatabaseConnCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the PulseNode result into .pulse with no precondition; it returns true whenever it
   * completes.
   */
  public boolean step11_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_11;

    map_11 = tools.getStepPage();

    if (map_11 == null || map_11.getClassName().length()==0) {

      map_11 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_32 is the .pulse reference, shared with step 12.
    pega.setViaPropRef(".pulse",pRef_32,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue10(tools,map_11,"PulseNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .pulse with the PulseCluster result only when step 11 left it equal to BASERULE;
   * otherwise returns false after recording a skip.
   */
  public boolean step12_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.pulse==\"BASERULE\"");
            try
            {
                // scalarValueQuery_34 reads .pulse as text and the comparison with BASERULE is
                // exact.
                boolean pz_35 = scalarValueQuery_34.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.pulse==\"BASERULE\"", pz_35);
                if ( !pz_35 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.pulse==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_12;

    map_12 = tools.getStepPage();

    if (map_12 == null || map_12.getClassName().length()==0) {

      map_12 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Overwrites step 11's BASERULE value in .pulse with the PulseCluster result.
    pega.setViaPropRef(".pulse",pRef_32,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue11(tools,map_12,"PulseCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the ProcCPUNode result into .processCPUUsage with no precondition; it returns true
   * whenever it completes.
   */
  public boolean step13_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_13;

    map_13 = tools.getStepPage();

    if (map_13 == null || map_13.getClassName().length()==0) {

      map_13 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_38 is the .processCPUUsage reference, shared with step 14.
    pega.setViaPropRef(".processCPUUsage",pRef_38,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue12(tools,map_13,"ProcCPUNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .processCPUUsage with the ProcCPUCluster result only when step 13 stored BASERULE;
   * otherwise returns false.
   */
  public boolean step14_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.processCPUUsage==\"BASERULE\"");
            try
            {
                // scalarValueQuery_40 reads .processCPUUsage as text; any value other than exactly
                // BASERULE skips the step.
                boolean pz_41 = scalarValueQuery_40.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.processCPUUsage==\"BASERULE\"", pz_41);
                if ( !pz_41 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.processCPUUsage==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_14;

    map_14 = tools.getStepPage();

    if (map_14 == null || map_14.getClassName().length()==0) {

      map_14 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Writes ProcCPUCluster over the BASERULE value step 13 left in .processCPUUsage.
    pega.setViaPropRef(".processCPUUsage",pRef_38,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue13(tools,map_14,"ProcCPUCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the CacheNode result into .cache with no precondition; it returns true whenever it
   * completes.
   */
  public boolean step15_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_15;

    map_15 = tools.getStepPage();

    if (map_15 == null || map_15.getClassName().length()==0) {

      map_15 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_44 is the .cache reference, shared with step 16.
    pega.setViaPropRef(".cache",pRef_44,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue14(tools,map_15,"CacheNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .cache with the CacheCluster result only when step 15 left it equal to BASERULE;
   * otherwise records a skip and returns false.
   */
  public boolean step16_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.cache==\"BASERULE\"");
            try
            {
                // Exact text comparison of .cache with BASERULE through scalarValueQuery_46.
                boolean pz_47 = scalarValueQuery_46.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.cache==\"BASERULE\"", pz_47);
                if ( !pz_47 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.cache==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_16;

    map_16 = tools.getStepPage();

    if (map_16 == null || map_16.getClassName().length()==0) {

      map_16 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Overwrites step 15's BASERULE value in .cache with the CacheCluster result.
    pega.setViaPropRef(".cache",pRef_44,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue15(tools,map_16,"CacheCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the HTTPResponseNode result into .httpResponse with no precondition; it returns true
   * whenever it completes.
   */
  public boolean step17_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_17;

    map_17 = tools.getStepPage();

    if (map_17 == null || map_17.getClassName().length()==0) {

      map_17 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_50 is the .httpResponse reference, shared with step 18.
    pega.setViaPropRef(".httpResponse",pRef_50,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue16(tools,map_17,"HTTPResponseNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Replaces .httpResponse with the HTTPResponseCluster result only when step 17 stored BASERULE;
   * otherwise returns false after recording a skip.
   */
  public boolean step18_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame pz_preStackFrame;
        pz_preStackFrame = pega.pushStackFrame("Preconditions", null, false, true);
        try
        {
            pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, "ResultPage.httpResponse==\"BASERULE\"");
            try
            {
                // scalarValueQuery_52 reads .httpResponse as text; the match against BASERULE is
                // exact and case-sensitive.
                boolean pz_53 = scalarValueQuery_52.resolveToString(tools, pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"), 'T').equals("BASERULE");
                pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, "ResultPage.httpResponse==\"BASERULE\"", pz_53);
                if ( !pz_53 )
                {
                    pega.activityStepSkipped("Skip Step / exit remaining iterations");
                    return false;
                }
            }
            catch(RuntimeException anyException)
            {
                oLog.error("Exception caught while evaluating when", anyException);
                throw new IndeterminateConditionalException("ResultPage.httpResponse==\"BASERULE\" " + anyException.getMessage(), anyException);
            }
        }
        finally
        {
            FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, pz_CheckMessage, pz_preStackFrame);
        }


        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_18;

    map_18 = tools.getStepPage();

    if (map_18 == null || map_18.getClassName().length()==0) {

      map_18 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // Writes HTTPResponseCluster over the BASERULE value step 17 left in .httpResponse.
    pega.setViaPropRef(".httpResponse",pRef_50,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue17(tools,map_18,"HTTPResponseCluster",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

  /**
   * Writes the criticalEventsNode result into .urgentEvents. It has no precondition and no cluster
   * step follows it, so whatever ObtainValue returns stays in place, including BASERULE.
   */
  public boolean step19_circum0() {

    tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;

    pega.activityStepProlog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable");

    try {

        PRStackFrame methodFrame;
        methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
        pz_AttemptedStep = true;

        try {

    ClipboardPage map_19;

    map_19 = tools.getStepPage();

    if (map_19 == null || map_19.getClassName().length()==0) {

      map_19 = tools.getThread().createPage("PegaAES-Data-NodeHealth","");

      }

    // pRef_56 is the .urgentEvents reference; only this step uses it.
    pega.setViaPropRef(".urgentEvents",pRef_56,pega.findPage(tools.getParamValue("ResultPage"),"PegaAES-Data-Indicator"),obtainValue18(tools,map_19,"criticalEventsNode",false),"sTN",false,false);

        } finally {

        try {
        infEngine.forwardChain(tools);
        } finally {
        pega.unwind(methodFrame, true);
        }
        }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum);
      throw re;
    } finally {
      pega.activityStepEpilog(this.snapshotLocalVariables(), pz_CurrentTraceInfo, pz_CurrentStepNum, "Property-Map-DecisionTable", pz_AttemptedStep);
    }

    return pz_StepStat;

  }

    /**
     * Static trace info for this activity. perform copies it into pz_CurrentTraceInfo, and both
     * unqualified-version accessors read it.
     */
    private final static ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY PEGAAES-DATA-NODEHEALTH PERFORMSTATUSCALCULATIONS #20210617T022517.283 GMT", "PegaAES-Data-NodeHealth performStatusCalculations", "PegaAES", "09-01-01", false, false, "", "ACTIVITY", "20210617T022517.283 GMT", "Rule-Obj-Activity");

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {

    // Returns the shared static trace object itself, the same one perform passes to every trace
    // call.
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {

    // A new two-element array on each call: the ruleset name, then its version, both read from
    // oTraceInfo_0.
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Public, so any code holding the instance can change it; a non-empty value makes perform skip
   * every remaining step block.
   */
  public String nextBlock = "";

  /**
   * Reset to null by cleanForReuse; the steps reach the result page through the ResultPage
   * parameter and findPage on each access instead.
   */
  public ClipboardPage pageParam_ResultPage;

  /**
   * Holds the last step's return value; perform resets it to true before each step block.
   */
  boolean pz_Status = true;
  /**
   * Tells perform's PRRuntimeException handler whether the current step call has already finished,
   * through its finally block.
   */
  boolean pz_methodStatusUpdated = false;

  private boolean debugIsOn = false;

  private int forEachCounter = 0;

  private int pz_forEachSkipClass = 0;

  /**
   * Assigned from the engine in cleanForReuse after the reset that nulls it; every step calls
   * forwardChain on it in its finally.
   */
  private InfEngUtils infEngine = null;

  ClipboardProperty nextProperty = null;
  /**
   * The rule key, circumstance and trace info are set at the top of perform and cleared by
   * initializeStandardLocalVariables.
   */
  String pz_CurrentRuleKey = "";
  String pz_CurrentCircumstance = "";
  /**
   * Set to the text 1 through 19 before each step and read by every step prolog, epilog and
   * exception handler.
   */
  String pz_CurrentStepNum = "";
  ActivityTraceInfo pz_CurrentTraceInfo = null;

  String pz_thisPageClass = "";

  Dictionary pz_Dictionary = null;

  String statusReturnedFromNestedLoop = "";

  /**
   * Returns null, so every prolog, epilog and exception-handler call in this class receives null
   * as its local-variable snapshot.
   */
  public StringMap snapshotLocalVariables(){
    return null;
  }

  /**
   * Returns every per-run field to its starting value; tools, pega and pageParam_ResultPage are
   * left to cleanForReuse.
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

  /**
   * Has nothing to reset; cleanForReuse still calls it after the standard reset.
   */
  public void initializeUserLocalVariables() {

  }

  /**
   * Rebinds the instance to an engine and clears per-run state; without it, nextBlock and the
   * status flags would carry over from the previous run.
   */
  public void cleanForReuse(PegaAPI aEngine){
        // tools and pega refer to the same engine object: the steps use tools for pages and
        // parameters and pega for frames, tracing and property writes.
        this.tools = aEngine;
        this.pega = aEngine;
        initializeStandardLocalVariables();
        initializeUserLocalVariables();
        // Has to follow initializeStandardLocalVariables, which sets infEngine to null. A null
        // engine leaves infEngine null, and every step calls forwardChain on it.
        this.infEngine = (this.pega == null) ? null : this.pega.getInfEngUtils();
        this.pageParam_ResultPage = null;
  }

  // Calls the decision table library function ObtainValue through a lazily linked call site.
  private static String obtainValue0(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 0 belongs to this method. obtainValue1 to obtainValue18 use cells 2 to 19, because cell
    // 1 holds the bootstrap handle.
    Linkage linkage = Linkage.cells.get(0);

    // Null means not linked yet. Two threads may both link here, but keep stores only the first
    // result and both return that one.
    if (linkage == null) {
      try {
        // site runs the linkFunction bootstrap with this class's lookup, the name ObtainValue, the
        // expected type and the library and signature strings, then checks the resulting call
        // site's type against obtainValueType.
        linkage = Linkage.keep(0,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        // A link failure is cached like a success, so later calls rethrow the same error without
        // retrying. Errors other than LinkageError are not caught here and leave the cell empty
        // for the next call.
        linkage = Linkage.keep(0,null,ex);
      }
    }

    try {
      // invokeExact needs the static types to match obtainValueType exactly: the String cast and
      // the PublicAPI, ClipboardPage, String and boolean arguments. Changing any of them makes
      // this call throw WrongMethodTypeException.
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      // pass rethrows whatever the target threw, checked or unchecked, without wrapping; the throw
      // keyword only tells the compiler the method ends here.
      throw Linkage.pass(callSiteThrowable);
    }
  }

  /**
   * Bootstrap linkage for {@link Linkage#site(MethodHandle, Object...) callsites}.
   * @return {@code IdyLibraryCallLinkageHandler.linkFunction}.
   */

  private static MethodHandle linkFunctionHandle(){

    // Cell 1 caches the bootstrap handle that all nineteen ObtainValue sites share, so once it is
    // cached the handle is not looked up again.
    Linkage linkage = Linkage.cells.get(1);

    if (linkage == null) {
      try {
        // findStatic resolves IdyLibraryCallLinkageHandler.linkFunction with linkFunctionType, so
        // a signature mismatch fails here, at link time, rather than at call time.
        linkage = Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
      } catch (ReflectiveOperationException ex) {
        // Reflective lookup failures are converted by failure into the matching LinkageError and
        // cached.
        linkage = Linkage.keep(1,null,Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(1,null,ex);
      }
    }

    // Throws the cached LinkageError if the lookup failed. The obtainValue methods catch it while
    // linking and cache it in their own cell as well.
    return (MethodHandle)linkage.get();
  }

  /**
   * Bootstrap linkage for {@link Linkage#site(MethodHandle, Object...) callsites}.
   * @return {@code IdyLibraryCallLinkageHandler.linkFunction} type.
   */

  private static MethodType linkFunctionType(){

    // The bootstrap shape: Lookup, name, MethodType, then the extra arguments as Object[],
    // returning a CallSite.
    return MethodType.methodType(CallSite.class,new Class<?>[] {MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class});
  }

  /**
   * Bootstrap linkage for {@link Linkage#site(MethodHandle, Object...) callsites}.
   * @return {@code ObtainValue--(PublicAPI,ClipboardPage,String,boolean)} callee type.
   */

  private static MethodType obtainValueType(){

    // Linkage.site compares this MethodType, passed as args[2], with the linked target's type, and
    // the two must be equal.
    return MethodType.methodType(String.class,new Class<?>[] {PublicAPI.class,ClipboardPage.class,String.class,boolean.class});
  }

  private static String obtainValue1(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 2, used by step 2 with AgentCluster; the method number and cell number differ by one
    // because cell 1 holds the bootstrap handle.
    Linkage linkage = Linkage.cells.get(2);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(2,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue2(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 3, used by step 3 with RequestorNode.
    Linkage linkage = Linkage.cells.get(3);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(3,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue3(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 4, used by step 4 with RequestorCluster.
    Linkage linkage = Linkage.cells.get(4);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(4,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue4(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 5, used by step 5 with MemoryNode.
    Linkage linkage = Linkage.cells.get(5);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(5,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue5(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 6, used by step 6 with MemoryCluster.
    Linkage linkage = Linkage.cells.get(6);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(6,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue6(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 7, used by step 7 with GCCountNode.
    Linkage linkage = Linkage.cells.get(7);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(7,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(7,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue7(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 8, used by step 8 with GCCountCluster.
    Linkage linkage = Linkage.cells.get(8);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(8,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(8,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue8(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 9, used by step 9 with DatabaseConnNode.
    Linkage linkage = Linkage.cells.get(9);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(9,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(9,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue9(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 10, used by step 10 with DatabaseConnCluster.
    Linkage linkage = Linkage.cells.get(10);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(10,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(10,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue10(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 11, used by step 11 with PulseNode.
    Linkage linkage = Linkage.cells.get(11);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(11,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(11,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue11(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 12, used by step 12 with PulseCluster.
    Linkage linkage = Linkage.cells.get(12);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(12,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(12,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue12(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 13, used by step 13 with ProcCPUNode.
    Linkage linkage = Linkage.cells.get(13);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(13,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(13,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue13(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 14, used by step 14 with ProcCPUCluster.
    Linkage linkage = Linkage.cells.get(14);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(14,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(14,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue14(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 15, used by step 15 with CacheNode.
    Linkage linkage = Linkage.cells.get(15);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(15,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(15,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue15(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 16, used by step 16 with CacheCluster.
    Linkage linkage = Linkage.cells.get(16);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(16,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(16,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue16(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 17, used by step 17 with HTTPResponseNode.
    Linkage linkage = Linkage.cells.get(17);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(17,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(17,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue17(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 18, used by step 18 with HTTPResponseCluster.
    Linkage linkage = Linkage.cells.get(18);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(18,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(18,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  private static String obtainValue18(PublicAPI tools,ClipboardPage nodeHealthData,String propertyName,boolean fromPublicCallSite){

    // Cell 19, the last of the twenty, used by step 19 with criticalEventsNode.
    Linkage linkage = Linkage.cells.get(19);

    if (linkage == null) {
      try {
        linkage = Linkage.keep(19,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"ObtainValue",obtainValueType(),"pega_rules_decisiontable","ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"),null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(19,null,ex);
      }
    }

    try {
      return (String)((CallSite)linkage.get()).getTarget().invokeExact(tools,nodeHealthData,propertyName,fromPublicCallSite);
    } catch (Throwable callSiteThrowable) {
      throw Linkage.pass(callSiteThrowable);
    }
  }

  /**
   * Property reference for .processCPUUsage, passed to setViaPropRef by steps 13 and 14.
   */
  public static final String[] pRef_38 = {"","","processCPUUsage",""};

  /**
   * Property reference for .database, passed by steps 9 and 10.
   */
  public static final String[] pRef_26 = {"","","database",""};

  /**
   * Property reference for .httpResponse, passed by steps 17 and 18.
   */
  public static final String[] pRef_50 = {"","","httpResponse",""};

  /**
   * Property reference for .urgentEvents, passed by step 19.
   */
  public static final String[] pRef_56 = {"","","urgentEvents",""};

  /**
   * Property reference for .memory, passed by steps 5 and 6.
   */
  public static final String[] pRef_14 = {"","","memory",""};

  /**
   * Property reference for .garbageCollectionCount, passed by steps 7 and 8.
   */
  public static final String[] pRef_20 = {"","","garbageCollectionCount",""};

  /**
   * Property reference for .pulse, passed by steps 11 and 12.
   */
  public static final String[] pRef_32 = {"","","pulse",""};

  /**
   * Property reference for .requestors, passed by steps 3 and 4.
   */
  public static final String[] pRef_8 = {"","","requestors",""};

  /**
   * Property reference for .agents, passed by steps 1 and 2.
   */
  public static final String[] pRef_2 = {"","","agents",""};

  /**
   * Property reference for .cache, passed by steps 15 and 16.
   */
  public static final String[] pRef_44 = {"","","cache",""};

  /**
   * Built once at class initialization from the property name alone and shared by every instance,
   * like the other query fields here.
   */
  private static final PropertyQuery propertyQuery_7 = FUAUtil.createQueryBuilder().scalarProperty("requestors").buildPropertyQuery();

  /**
   * Read by step 14's precondition to fetch .processCPUUsage as text from the result page.
   */
  private static final ScalarValueQuery scalarValueQuery_40 = FUAUtil.createQueryBuilder().scalarProperty("processCPUUsage").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_13 = FUAUtil.createQueryBuilder().scalarProperty("memory").buildPropertyQuery();

  /**
   * Read by step 12's precondition to fetch .pulse as text.
   */
  private static final ScalarValueQuery scalarValueQuery_34 = FUAUtil.createQueryBuilder().scalarProperty("pulse").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_49 = FUAUtil.createQueryBuilder().scalarProperty("httpResponse").buildPropertyQuery();

  /**
   * Read by step 4's precondition to fetch .requestors as text.
   */
  private static final ScalarValueQuery scalarValueQuery_10 = FUAUtil.createQueryBuilder().scalarProperty("requestors").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_25 = FUAUtil.createQueryBuilder().scalarProperty("database").buildPropertyQuery();

  /**
   * Read by step 10's precondition to fetch .database as text.
   */
  private static final ScalarValueQuery scalarValueQuery_28 = FUAUtil.createQueryBuilder().scalarProperty("database").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_43 = FUAUtil.createQueryBuilder().scalarProperty("cache").buildPropertyQuery();

  /**
   * Read by step 8's precondition, which resolves .garbageCollectionCount as an int rather than as
   * text.
   */
  private static final ScalarValueQuery scalarValueQuery_22 = FUAUtil.createQueryBuilder().scalarProperty("garbageCollectionCount").buildScalarValueQuery();

  /**
   * Read by step 18's precondition to fetch .httpResponse as text.
   */
  private static final ScalarValueQuery scalarValueQuery_52 = FUAUtil.createQueryBuilder().scalarProperty("httpResponse").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_55 = FUAUtil.createQueryBuilder().scalarProperty("urgentEvents").buildPropertyQuery();

  private static final PropertyQuery propertyQuery_31 = FUAUtil.createQueryBuilder().scalarProperty("pulse").buildPropertyQuery();

  /**
   * Read by step 6's precondition to fetch .memory as text.
   */
  private static final ScalarValueQuery scalarValueQuery_16 = FUAUtil.createQueryBuilder().scalarProperty("memory").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_37 = FUAUtil.createQueryBuilder().scalarProperty("processCPUUsage").buildPropertyQuery();

  private static final PropertyQuery propertyQuery_19 = FUAUtil.createQueryBuilder().scalarProperty("garbageCollectionCount").buildPropertyQuery();

  /**
   * Read by step 16's precondition to fetch .cache as text.
   */
  private static final ScalarValueQuery scalarValueQuery_46 = FUAUtil.createQueryBuilder().scalarProperty("cache").buildScalarValueQuery();

  private static final PropertyQuery propertyQuery_1 = FUAUtil.createQueryBuilder().scalarProperty("agents").buildPropertyQuery();

  /**
   * Read by step 2's precondition to fetch .agents as text.
   */
  private static final ScalarValueQuery scalarValueQuery_4 = FUAUtil.createQueryBuilder().scalarProperty("agents").buildScalarValueQuery();

  /**
   * Holds one cached link result per cell, either a linked value or the LinkageError that linking
   * raised. A cached failure is replayed on every later use instead of being retried.
   */
  private static final class Linkage {
    /**
     * Twenty cells: cell 0 and cells 2 to 19 hold the call sites of obtainValue0 to obtainValue18,
     * and cell 1 holds the bootstrap handle. Adding a site needs a larger array and a free index.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);

    Linkage(Object value,LinkageError error){
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty cell, so when threads race, the first stored result wins
     * and every caller returns that one, even a caller whose own attempt turned out differently.
     */
    static Linkage keep(int cell,Object value,LinkageError error){
      cells.compareAndSet(cell,null,new Linkage(value,error));
      return cells.get(cell);
    }

    Object get(){
      // A cached failure is thrown again on every call, as the same LinkageError instance each
      // time.
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * Calls the bootstrap with args laid out as lookup, name, MethodType and then the extra
     * arguments, and checks the result before the caller caches it.
     */
    static Object site(MethodHandle bootstrap,Object... args){
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // The bootstrap may return any object; anything other than a CallSite becomes a
        // ClassCastException, which the catch below wraps in BootstrapMethodError.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        // args[2] is the requested MethodType; a target of any other type would fail later at
        // invokeExact, so it is rejected while linking.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Links a constant: it invokes the bootstrap and converts the result to the Class given as
     * args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap,Object... args){
      try {
        // Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not
        // a Lookup, before anything is invoked.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        // invoke on the identity handle casts the bootstrap result to that class; a result of the
        // wrong class fails with ClassCastException, which is then wrapped in
        // BootstrapMethodError.
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned as
     * it is; otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
     * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
     * becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException exception){
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError)exception.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(exception.getMessage());

      if (exception instanceof IllegalAccessException) {
        result = new IllegalAccessError(exception.getMessage());
      }

      if (exception instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(exception.getMessage());
      }

      if (exception instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(exception.getMessage());
      }

      // The new error's cause is the reflective exception's cause, or the exception itself when it
      // has none; a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
      // that exception.
      result.initCause((exception.getCause() == null) ? exception : exception.getCause());

      return result;
    }

    /**
     * Rethrows any Throwable, checked or not, unchanged: the cast to X is unchecked and erased, so
     * no throws clause for checked types is needed. It never returns; the RuntimeException return
     * type only lets callers write throw Linkage.pass(t).
     */
    @SuppressWarnings("unchecked")
    static <X extends Throwable>RuntimeException pass(Throwable throwable)throws X{
      throw (X)throwable;
    }
    /**
     * Callers of keep pass either a value with a null error or a null value with an error; get
     * checks the error first.
     */
    private final Object value;
    private final LinkageError error;
  }

}
