/*
 * Builds a weekly scorecard snapshot on a named container page by running a fixed chain of
 * activity steps: it opens the snapshot for the current scorecard's cluster, rounds percentages on
 * its two metric groups, and walks each group's metric entries to round values, apply a date
 * transform, flag entries above 100 and sum their browser alert counts. It then appends one
 * summary entry per group and sets a performance rating from a decision table. perform drives
 * every step the same way: check nextBlock, push a frame on the chosen step page, call the step
 * method, pop the frame. The fields nextBlock, status, currentStepNum and totalBrowserAlertCount
 * carry state from step to step, so the order of steps matters. Decision-table calls are linked on
 * first use through method handles cached in the static LinkageCell slots, which every instance
 * shares.
 */
package com.belvarex.generated.activity;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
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
import com.lanritec.belvarex.pub.database.DatabaseException;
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
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each instance keeps its per-run state in plain unsynchronized fields (step number, nextBlock,
 * loop counters, running totals), so one instance must only run one activity at a time. The static
 * property paths, queries, trace info and linkage cells are shared by all instances.
 * cleanForReuse, which the constructor calls, binds the context and resets every per-run field, so
 * calling it again prepares an instance for another run.
 */
public class ra_action_getweeklyscorecarddatav5_a7f0018fc7dd78d4d46d4e7ae9146162 extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData {

  /**
   * Private logger
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.GetWeeklyScorecardDataV5.PegaAES_UI_Dashboard.Action");

  /**
   * Constructor - delegates to cleanForReuse
   * @param aContext public API for framework services
   */
  public ra_action_getweeklyscorecarddatav5_a7f0018fc7dd78d4d46d4e7ae9146162(PegaAPI aContext) {
    // Without this call the tools and pega context fields that every step uses are unset, and
    // infEngine stays null, so the first step's forwardChain call would fail.
    cleanForReuse(aContext);
  }

  /**
   * Method invoked by the framework to run the activity.
   */
  public void perform () {
    try {
      // The rule key, circumstance and trace info are set before the prolog so that the prolog,
      // every step frame and the exception handlers below can report which rule and step they
      // belong to.
      currentRuleKey = "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT";
      currentCircumstance = "0";
      currentTraceInfo = oTraceInfo;
      // These locals are shared by both loops (steps 7 and 12). Each loop reassigns them before
      // use, so nothing from the first loop carries over into the second.
      Iterator myPageList = null;

      ClipboardProperty pageRef = null;
      ClipboardProperty nextPage = null;
      ClipboardPage thisStepPage = null;

      // Returning here still passes through the outer finally, so activityEpilog is called even
      // for a run that the prolog refused and that never executed a step.
      if (!pega.activityProlog(snapshotLocalVariables(), currentTraceInfo)) {
        return;
      }

      // The dictionary is fetched once per run. Both loops use it to test whether an entry's class
      // is a descendant of the metric class.
      dictionary = tools.getThread().getDictionary();
      status = true;


      /* Step 1 */
      if (nextBlock.equals("")) {

        // methodStatusUpdated is false while a step is being set up and runs, and the step's
        // finally sets it to true. The PRRuntimeException handler below uses it to decide whether
        // .pxMethodStatus still needs writing.
        methodStatusUpdated = false;
        // currentStepNum is set before the call so that the step's prolog and handlers see the
        // right number. Each step method's finally writes its own number back, because nested
        // substeps overwrite the field while they run.
        currentStepNum = "1";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 1_circum0");
        }
        // Step 1 runs without a step page. Popping the frame in finally keeps the frame stack
        // balanced even when the step throws.
        PRStackFrame stepFrame1 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 1 Circum: 0");
        try {
          // Step 1 returns false on every path, but status is set back to true before each later
          // step. Its only lasting effect is therefore through nextBlock, which it sets to "***"
          // to end the run.
          status = step1_circum0();
        } finally {
          pega.popStackFrame(stepFrame1, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 2 */
      status = true;
      // Every later step is guarded by nextBlock being empty, so step 1's "***" skips all of them,
      // step 16 included. Step 2 can set "cleanup", which skips steps 3 to 15 and runs only step
      // 16.
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "2";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 2_circum0");
        }
        // The step page is first taken from the context and then replaced by the lookup of the
        // container page by name. A null result is passed on as is, because step 2 creates the
        // page itself.
        thisStepPage = tools.getStepPage();
        String containerPageName="DScorecardV3ContainerPage";
        thisStepPage = tools.findPage(containerPageName, true);
        PRStackFrame stepFrame2 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 2 Circum: 0");
        try {
          status = step2_circum0();
        } finally {
          pega.popStackFrame(stepFrame2, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 3 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "3";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 3_circum0");
        }
        thisStepPage = tools.getStepPage();
        String containerPageName="DScorecardV3ContainerPage";
        thisStepPage = tools.findPage(containerPageName, true);
        // When the first lookup returns null, a second findPage call with false supplies the page,
        // and that page is given the snapshot class before step 3 runs. Step 5 handles
        // scorecardPage the same way.
        if (thisStepPage == null) {
          thisStepPage = tools.findPage(containerPageName, false);
          thisStepPage.putString("pxObjClass", "PegaAES-Data-Scorecard-Snapshot");
        }
        PRStackFrame stepFrame3 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 3 Circum: 0");
        try {
          status = step3_circum0();
        } finally {
          pega.popStackFrame(stepFrame3, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 4 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "4";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 4_circum0");
        }
        thisStepPage = tools.getStepPage();

        // Resolves the embedded DailyMetricsCurrent page of the container, which is looked up by
        // name and class. A null property leaves the step page null, and step 4 then raises an
        // InvalidReferenceException before writing anything.
        ClipboardProperty dailyMetricsCurrentProperty = dailyMetricsCurrentQuery.resolve(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"));
        thisStepPage = dailyMetricsCurrentProperty == null ? null : dailyMetricsCurrentProperty.getPageValue();
        // Step Page Creation for: DailyMetricsCurrent
        PRStackFrame stepFrame4 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 4 Circum: 0");
        try {
          status = step4_circum0();
        } finally {
          pega.popStackFrame(stepFrame4, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 5 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "5";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 5_circum0");
        }
        thisStepPage = tools.getStepPage();
        String scorecardPageName="scorecardPage";
        // The scorecard page is looked up by name. A missing page is supplied by the second
        // findPage call and given the scorecard class, so step 5 can read ClusterName from it.
        thisStepPage = tools.findPage(scorecardPageName, true);
        if (thisStepPage == null) {
          thisStepPage = tools.findPage(scorecardPageName, false);
          thisStepPage.putString("pxObjClass", "PegaAES-ScoreCard");
        }
        PRStackFrame stepFrame5 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 5 Circum: 0");
        try {
          status = step5_circum0();
        } finally {
          pega.popStackFrame(stepFrame5, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 6 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "6";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 6_circum0");
        }
        // Step 6 needs no step page. It only reads the JVM default time zone into a field.
        PRStackFrame stepFrame6 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 6 Circum: 0");
        try {
          status = step6_circum0();
        } finally {
          pega.popStackFrame(stepFrame6, false);
          methodStatusUpdated = true;
        }

      }

      /* Loop Step 7 */
      status = true;
      if (nextBlock.equals("")) {
        // Resolves the metrics list of DailyMetricsCurrent on the container through its path
        // segments. A null result skips the loop body entirely, but the counters below are still
        // reset.
        ClipboardProperty dailyMetricsProperty = pega.getViaPropRef(".DailyMetricsCurrent.metrics", dailyMetricsRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), false, true);
        pageRef = dailyMetricsProperty;
        if (pageRef != null) {
          myPageList = pageRef.iterator();
          // The loop also stops once status turns false. status is set to true just before the
          // loop and is changed only by step 7.0's return value.
          while (myPageList.hasNext() && status) {
            // The counter includes skipped entries and is published as a parameter before the
            // class test. For example, with three entries where the second has another class,
            // pyForEachCount goes 1, 2, 3 and pyForEachSkipClass ends at 1.
            forEachCounter++;
            tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
            nextPage = (ClipboardProperty)myPageList.next();
            thisStepPage = nextPage.getPageValue();
            thisPageClass = thisStepPage.getClassName();
            // An entry is processed only when its class is exactly the metric class or one the
            // dictionary lists as a descendant of it. Any other entry is counted as skipped and
            // the loop moves to the next one.
            if (!"PegaAES-Data-DailyMetric".equals(thisPageClass) && !dictionary.getClassInfo("PegaAES-Data-DailyMetric").isAncestorOf(thisPageClass)) {
              forEachSkipClass++;
              tools.putParamValue("pyForEachSkipClass", Integer.toString(forEachSkipClass));
              continue;
            }

            /* Loop Step 7.0 */
            if (status && nextBlock.equals("")) {

              methodStatusUpdated = false;
              currentStepNum = "7.0";
              if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 7_0_circum0");
              }
              PRStackFrame stepFrame7_0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 7_0 Circum: 0");
              try {
                // Step 7.0 runs its own substeps 7.1 and 7.2 on the same entry, so the whole
                // per-entry chain happens inside this one frame.
                status = step7_0_circum0_PegaAES_Data_DailyMetric();
              } finally {
                pega.popStackFrame(stepFrame7_0, false);
                methodStatusUpdated = true;
              }

            }
          }
        }
        // Both counters go back to zero so that the step 12 loop counts from one again. The
        // parameter values written last by this loop are left as they were.
        forEachCounter = 0;
        forEachSkipClass = 0;
      }

      /* Step 8 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "8";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 8_circum0");
        }
        PRStackFrame stepFrame8 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 8 Circum: 0");
        try {
          // Step 8 runs after the loop because it appends a summary entry to the same metrics
          // list. By the time it runs, the loop has already summed totalBrowserAlertCount over the
          // original entries, so the summary entry is never visited or counted.
          status = step8_circum0();
        } finally {
          pega.popStackFrame(stepFrame8, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 9 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "9";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 9_circum0");
        }
        thisStepPage = tools.getStepPage();

        // This lookup uses the if-present query. A missing DailyMetricsCurrent gives a null step
        // page, and step 9 turns that into an InvalidReferenceException.
        ClipboardProperty dailyMetricsCurrentIfPresentProperty = dailyMetricsCurrentIfPresentQuery.resolve(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"));
        thisStepPage = dailyMetricsCurrentIfPresentProperty == null ? null : dailyMetricsCurrentIfPresentProperty.getPageValue();
        // Step Page Creation for: DailyMetricsCurrent
        PRStackFrame stepFrame9 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 9 Circum: 0");
        try {
          status = step9_circum0();
        } finally {
          pega.popStackFrame(stepFrame9, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 10 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "10";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 10_circum0");
        }
        thisStepPage = tools.getStepPage();

        // This resolves the service group page the same way step 4 resolves the daily group page.
        // A null result becomes a null step page for step 10.
        ClipboardProperty serviceDailyMetricsCurrentProperty = serviceDailyMetricsCurrentQuery.resolve(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"));
        thisStepPage = serviceDailyMetricsCurrentProperty == null ? null : serviceDailyMetricsCurrentProperty.getPageValue();
        // Step Page Creation for: ServiceDailyMetricsCurrent
        PRStackFrame stepFrame10 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 10 Circum: 0");
        try {
          status = step10_circum0();
        } finally {
          pega.popStackFrame(stepFrame10, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 11 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "11";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 11_circum0");
        }
        PRStackFrame stepFrame11 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 11 Circum: 0");
        try {
          // Step 11 clears the running total so that the service loop sums only service entries.
          // Without this reset, the service summary written in step 13 would also include the
          // browser alert counts added in step 7.
          status = step11_circum0();
        } finally {
          pega.popStackFrame(stepFrame11, false);
          methodStatusUpdated = true;
        }

      }

      /* Loop Step 12 */
      status = true;
      if (nextBlock.equals("")) {
        // Walks ServiceDailyMetricsCurrent.metrics with the same class filter, counters and stop
        // rule as the step 7 loop.
        ClipboardProperty serviceMetricsProperty = pega.getViaPropRef(".ServiceDailyMetricsCurrent.metrics", serviceDailyMetricsRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), false, true);
        pageRef = serviceMetricsProperty;
        if (pageRef != null) {
          myPageList = pageRef.iterator();
          while (myPageList.hasNext() && status) {
            forEachCounter++;
            tools.putParamValue("pyForEachCount", Integer.toString(forEachCounter));
            nextPage = (ClipboardProperty)myPageList.next();
            thisStepPage = nextPage.getPageValue();
            thisPageClass = thisStepPage.getClassName();
            if (!"PegaAES-Data-DailyMetric".equals(thisPageClass) && !dictionary.getClassInfo("PegaAES-Data-DailyMetric").isAncestorOf(thisPageClass)) {
              forEachSkipClass++;
              tools.putParamValue("pyForEachSkipClass", Integer.toString(forEachSkipClass));
              continue;
            }

            /* Loop Step 12.0 */
            if (status && nextBlock.equals("")) {

              methodStatusUpdated = false;
              currentStepNum = "12.0";
              if (oLog.isDebugEnabled()) {
                oLog.debug("Running step 12_0_circum0");
              }
              PRStackFrame stepFrame12_0 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 12_0 Circum: 0");
              try {
                // Step 12.0 runs substeps 12.1 and 12.2 on the same service entry inside this
                // frame.
                status = step12_0_circum0_PegaAES_Data_DailyMetric();
              } finally {
                pega.popStackFrame(stepFrame12_0, false);
                methodStatusUpdated = true;
              }

            }
          }
        }
        forEachCounter = 0;
        forEachSkipClass = 0;
      }

      /* Step 13 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "13";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 13_circum0");
        }
        PRStackFrame stepFrame13 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 13 Circum: 0");
        try {
          // Step 13 appends the service summary entry after the service loop has finished, so that
          // entry is not part of the loop's total.
          status = step13_circum0();
        } finally {
          pega.popStackFrame(stepFrame13, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 14 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "14";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 14_circum0");
        }
        thisStepPage = tools.getStepPage();

        // Resolves the service group page with the if-present query. A null result reaches step 14
        // as a null step page.
        ClipboardProperty serviceDailyMetricsCurrentIfPresentProperty = serviceDailyMetricsCurrentIfPresentQuery.resolve(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"));
        thisStepPage = serviceDailyMetricsCurrentIfPresentProperty == null ? null : serviceDailyMetricsCurrentIfPresentProperty.getPageValue();
        // Step Page Creation for: ServiceDailyMetricsCurrent
        PRStackFrame stepFrame14 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 14 Circum: 0");
        try {
          status = step14_circum0();
        } finally {
          pega.popStackFrame(stepFrame14, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 15 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "15";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 15_circum0");
        }
        thisStepPage = tools.getStepPage();

        // Resolves DailyMetricsLast with the if-present query. A null page makes step 15's
        // precondition fail with an exception instead of skipping the step.
        ClipboardProperty dailyMetricsLastProperty = dailyMetricsLastIfPresentQuery.resolve(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"));
        thisStepPage = dailyMetricsLastProperty == null ? null : dailyMetricsLastProperty.getPageValue();
        // Step Page Creation for: DailyMetricsLast
        PRStackFrame stepFrame15 = pega.pushStackFrame(null, thisStepPage, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 15 Circum: 0");
        try {
          status = step15_circum0();
        } finally {
          pega.popStackFrame(stepFrame15, false);
          methodStatusUpdated = true;
        }

      }

      /* Step 16 */
      status = true;
      // Step 16 also runs when step 2's failure transition set nextBlock to "cleanup", and it
      // clears the flag before running. It does not run after step 1's "***" exit.
      if (nextBlock.equals("") || nextBlock.equals("cleanup")) {
        nextBlock = "";
        methodStatusUpdated = false;
        currentStepNum = "16";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 16_circum0");
        }
        PRStackFrame stepFrame16 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 16 Circum: 0");
        try {
          status = step16_circum0();
        } finally {
          pega.popStackFrame(stepFrame16, false);
          methodStatusUpdated = true;
        }

      }

    } catch (ActivityTerminateException ate) {
      // Terminate requests and application runtime exceptions are rethrown without a status write
      // or a handler call. The finally still calls activityEpilog.
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (PRRuntimeException prre) {
      // Each step's finally has already set methodStatusUpdated to true before an exception from
      // the step reaches this handler. So .pxMethodStatus is written here only for failures
      // between steps, such as step-page lookups, while the flag was still false. Step methods
      // report their own failures through FUAUtil.activityStepStatusUpdateForException.
      if (!methodStatusUpdated) {
        pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }
      pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw prre;
    } catch (RuntimeException re) {
      // Any other runtime exception always writes its text to .pxMethodStatus, then goes to the
      // handler with the number of the step that was current.
      pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;
    } finally {
      // This runs on normal completion, on the early return after the prolog and on every
      // exception path, so each prolog is paired with an epilog.
      pega.activityEpilog(snapshotLocalVariables(), currentTraceInfo);
    }
  }
  /**
   * Does nothing. Per-run state is reset in cleanForReuse.
   */
  public void fuaInit() {
  }

  /**
   * Does nothing. Nothing held by an instance needs releasing here.
   */
  public void fuaDestroy() {
  }

  /**
   * Used to determine whether the rule can be run in a web-only context.
   *
   * @return Always true.
   */
  public boolean isAllowedInWeb() {
    return true;
  }

  /**
   * The list of dependencies needed for this rule.
   * @return A list of fully qualified dependencies.
   */
  private static final String[] oDependencies = {"Rule-Obj-Activity:GETWEEKLYSCORECARDDATAV5"};
  public String[] getUsedRules() { return oDependencies; }

  /**
   * Returns a DependentRuleInfo array containing the resolved
   * direct dependencies of this rule.
   * @return A DependentRuleInfo array with direct dependencies
   */

  private static final DependentRuleInfo[] oDependentRuleInfos = {new DependentRuleInfo("GETWEEKLYSCORECARDDATAV5", "Rule-Obj-Activity", "PEGAAES-UI-DASHBOARD", false, "", "PegaAES", "09-01-01", "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT", "!GETWEEKLYSCORECARDDATAV5", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -2036340511)};

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }


  /**
   * @return Hash of the Content fields of the source rule the instance was generated from.
   */

  public static String getFUAContentHash() {
    return "84628763263893244692af3827e3d0f3";
  }

  /**
   * Applies To
   * @return Applies To (Class Name).
   */
  public String getDefinitionAppliesToClass() {
    return "PegaAES-UI-Dashboard";
  }

  /**
   * Aspect.
   * @return Aspect(Name) for the rule
   */
  public String getAspect() {
    return "Action";
  }

  /**
   * Evaluates two preconditions and never performs a method; every path returns false. If the
   * container page does not exist with the snapshot class, the step is skipped and step 2 goes on
   * to create the page. If the page exists and its Name equals scorecardPage's ClusterName,
   * nextBlock becomes "***" and the step status is set to -1, which ends the run without touching
   * the page. Otherwise the step is skipped and the run continues.
   */
  public boolean step1_circum0 () {
    tools.getStepPage();


    // checkMessage is passed to the precondition check in the finally. Only the exit-activity path
    // clears it.
    boolean doStep = true, checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "");
    try {
      // Preconditions ("When"'s and "If"'s)
      PRStackFrame preconditionFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try {

        /*
         * <when> Condition #1 @PageExistsWithClass(DScorecardV3ContainerPage, tools)
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, "@PageExistsWithClass(DScorecardV3ContainerPage, tools)");
          try {
            // The function is found by its signature string and called with the page name and the
            // context. Its Object result is cast to Boolean and unboxed, so a null or non-Boolean
            // result raises a runtime exception that the catch turns into an
            // IndeterminateConditionalException.
            doStep = (Boolean) pega.resolveMethodCall("PageExistsWithClass--(String,PublicAPI)", "PageExistsWithClass", null, null, new Object[]{"DScorecardV3ContainerPage", tools});
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, "@PageExistsWithClass(DScorecardV3ContainerPage, tools)", doStep);
            if (!doStep) {
              pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            // A failure while evaluating makes the condition indeterminate rather than false. The
            // message keeps the expression text, and the original exception is kept as the cause.
            throw new IndeterminateConditionalException("@PageExistsWithClass(DScorecardV3ContainerPage, tools) " + anyException.getMessage(), anyException);
          }
        }

        /*
         * <when> Condition #2 DScorecardV3ContainerPage.Name==scorecardPage.ClusterName
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, "DScorecardV3ContainerPage.Name==scorecardPage.ClusterName");
          try {
            // Both sides are read as strings and compared with equals, so the match is exact and
            // case-sensitive. For example, Name "East-1" and ClusterName "east-1" do not match,
            // and the run goes on to rebuild the snapshot.
            doStep = (nameQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'T').equals(clusterNameQuery.resolveToString(tools, pega.findPageWithException("scorecardPage", "PegaAES-ScoreCard"), 'T')));
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, "DScorecardV3ContainerPage.Name==scorecardPage.ClusterName", doStep);
            if (doStep) {
              nextBlock = "***";
              pega.activityStepSkipped("Exit Activity");
              // Setting nextBlock to "***" is what stops perform: no later guard accepts that
              // value.
              tools.getStepStatus().set(-1, "GetWeeklyScorecardDataV5 - Precondition", null);
              checkMessage = false;
              return false;
            }
            pega.activityStepSkipped("Skip Step / exit remaining iterations");
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException("DScorecardV3ContainerPage.Name==scorecardPage.ClusterName " + anyException.getMessage(), anyException);
          }
        }

      } finally {
        // This check runs on every exit from the precondition block, whether the step was skipped,
        // the run was ended or the evaluation threw.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionFrame);
      }
      return false;

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "1";
      // attemptedStep is still false here because step 1 never reaches a method frame.
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "", attemptedStep);
    }
  }

  /**
   * Creates a new container page of the snapshot class, sets ScorecardType and Name on it, and
   * opens it into that page with objOpen. A StepStatusFail when-rule then decides whether the run
   * jumps to cleanup. The method returns false only on that jump and true otherwise.
   */
  public boolean step2_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true, ifaRes;
    boolean checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Obj-Open");
    try {
      try {
        PRStackFrame methodFrame = pega.pushStackFrame("Obj-Open", null, false, true);
        attemptedStep = true;
        try {

          // Obj-Open
          {
            String containerPageName = "DScorecardV3ContainerPage";
            {
              // The findPage result is replaced at once by the createPage result, so the step
              // always fills the page that createPage returned under the container name.
              myStepPage = tools.findPage(containerPageName, true);
              myStepPage = tools.getThread().createPage("PegaAES-Data-Scorecard-Snapshot", containerPageName);
              if (myStepPage == null) {
                throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
              }

              // Name is taken from scorecardPage's ClusterName, the same value step 1 compared
              // against. Both values are set before objOpen runs on this page.
              pega.setViaPropRef(".ScorecardType", scorecardTypeRef, myStepPage, "Scorecard_V3", "sTN", false, false);
              pega.setViaPropRef(".Name", nameRef, myStepPage, clusterNameQuery.resolveToString(tools, pega.findPageWithException("scorecardPage", "PegaAES-ScoreCard"), 'T'), "sIN", false, false);
              try {
                objOpen(myStepPage, containerPageName, "",false, false);
              } catch (DatabaseException dbEx) {
                // Open failures are only logged; the step carries on
                oLog.error("Error in Obj-Open", dbEx);
              }
            }
          }

        } finally {
          try {
            // infEngine.forwardChain runs even when the method throws. The method frame is unwound
            // in an inner finally, so a chaining failure still removes the frame.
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
        pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
        throw re;      
      }

      /* Transitions */    
      PRStackFrame transitionFrame = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try {

        // Transition:  StepStatusFail  DScorecardV3ContainerPage
        ifaRes = pega.invokeWhen("StepStatusFail", "PegaAES-UI-Dashboard", "PegaAES-Data-Scorecard-Snapshot");
        // The transition is evaluated after the method frame has been unwound. When StepStatusFail
        // holds, nextBlock becomes "cleanup", so perform skips steps 3 to 15 and runs only step
        // 16, which removes DMetrics.
        if (ifaRes) {
          nextBlock = "cleanup";
          return false;
        }
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, transitionFrame);
      }

    } finally {
      currentStepNum = "2";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Obj-Open", attemptedStep);
    }

    // Reached when no transition fired; the run then continues with step 3.
    return stepStatus;
  }

  /**
   * Rounds the BrowserIssuesContribution and ServiceIssuesContribution values on the container
   * page with the round(BigDecimal) function, which is found by signature. Each rounded value is
   * written back to the property it was read from.
   */
  public boolean step3_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          // A null step page stops the step before either property is read or written.
          if (myStepPage == null) {
            throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
          }

          // Each value is read as a BigDecimal, passed to round, and the Object result is cast
          // back to BigDecimal. The second property is handled only after the first has been
          // written, and forwardChain runs once, after both writes.
          pega.setViaPropRef(".BrowserIssuesContribution", browserIssuesContributionRef, myStepPage, (BigDecimal) pega.resolveMethodCall("round--(BigDecimal)", "round", "Pega-RULES", "ExpressionEvaluators", new Object[]{browserIssuesContributionQuery.resolveToBigDecimal(tools, myStepPage, 'R')}), "sRN", false, true);
          pega.setViaPropRef(".ServiceIssuesContribution", serviceIssuesContributionRef, myStepPage, (BigDecimal) pega.resolveMethodCall("round--(BigDecimal)", "round", "Pega-RULES", "ExpressionEvaluators", new Object[]{serviceIssuesContributionQuery.resolveToBigDecimal(tools, myStepPage, 'R')}), "sRN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "3";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Runs on the DailyMetricsCurrent page. It replaces browserAlertCountPct and
   * alertTotalResponseTimePct with the result of round(double,int) called with 1 as the int
   * argument.
   */
  public boolean step4_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          if (myStepPage == null) {
            throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
          }

          // The value goes from double to Double, through round, back to Double, and then into
          // BigDecimal.valueOf before it is written as a decimal property. A non-Double result
          // from round would fail the cast and reach the step's exception handler.
          pega.setViaPropRef(".browserAlertCountPct", browserAlertCountPctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(browserAlertCountPctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".alertTotalResponseTimePct", alertTotalResponseTimePctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(alertTotalResponseTimePctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "4";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Prepares the loop state on scorecardPage. It zeroes the browser alert total and stores the
   * ClusterName after passing it through replaceInvalidCharacters.
   */
  public boolean step5_circum0 () {
    tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          // The total starts at zero here so that the step 7 loop sums only this run's entries.
          totalBrowserAlertCount = 0;
          // The function is found by signature and its Object result is cast to String. The
          // ClusterName is read from scorecardPage by name and class.
          SubstitutedCluster = (String) pega.resolveMethodCall("replaceInvalidCharacters--(String)", "replaceInvalidCharacters", null, null, new Object[]{clusterNameQuery.resolveToString(tools, pega.findPageWithException("scorecardPage", "PegaAES-ScoreCard"), 'T')});
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "5";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Stores the JVM default time zone ID in pdcTimeZoneString. The step has no step page and no
   * precondition.
   */
  public boolean step6_circum0 () {
    tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
      attemptedStep = true;
      try {
        TimeZone pdcTimeZone = TimeZone.getDefault();
        // Only the zone ID string is kept, for example "UTC". It depends on the JVM default rather
        // than on any page, and the field appears in local-variable snapshots.
        pdcTimeZoneString = pdcTimeZone.getID();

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "6";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Per-entry body of the first loop. It rounds two percentages on the current metric entry, adds
   * the entry's browserAlertCount to the running total, and then runs substeps 7.1 and 7.2. The
   * rounding comes before 7.2's comparison with 100, so the comparison sees the rounded value.
   * Every path that returns gives true, so perform's loop never stops early because of this
   * method.
   */
  public boolean step7_0_circum0_PegaAES_Data_DailyMetric () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          if (myStepPage == null) {
            throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
          }

          pega.setViaPropRef(".alertTotalResponseTimePct", alertTotalResponseTimePctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(alertTotalResponseTimePctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".browserAlertCountPct", browserAlertCountPctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(browserAlertCountPctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
          // The count is read as an int and added to the field. For example, entries with 4, 0 and
          // 7 alerts leave totalBrowserAlertCount at 11, which step 8 copies into the summary
          // entry.
          totalBrowserAlertCount += browserAlertCountQuery.resolveToInt(tools, myStepPage, 'N');
        }

      } finally {
        try {
          infEngine.forwardChain(tools);          
        } finally {
          pega.unwind(methodFrame, true);
        }
      }

      /* Step 7_1 */
      status = true;
      // The substeps use the same nextBlock guard as perform. Nothing in them changes nextBlock,
      // so both normally run.
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "7.1";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 7_1_circum0");
        }
        PRStackFrame stepFrame7_1 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 7_1 Circum: 0");
        try {
          // The flag is cleared before each substep. 7.1 never sets it; 7.2 sets it to "EXIT_ITER"
          // when the entry is not flagged. In that case this method returns true at once, after
          // the finally has popped the frame.
          statusReturnedFromNestedLoop = "";
          status = step7_1_circum0();
          if (statusReturnedFromNestedLoop.equals("EXIT_ITER")) {
            // The flag is cleared before returning so that it cannot leak into the next entry's
            // checks.
            statusReturnedFromNestedLoop = "";
            return true;
          }
        } finally {
          pega.popStackFrame(stepFrame7_1, false);
          methodStatusUpdated = true;
        }
      }

      /* Step 7_2 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "7.2";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 7_2_circum0");
        }
        PRStackFrame stepFrame7_2 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 7_2 Circum: 0");
        try {
          statusReturnedFromNestedLoop = "";
          status = step7_2_circum0();
          if (statusReturnedFromNestedLoop.equals("EXIT_ITER")) {
            statusReturnedFromNestedLoop = "";
            return true;
          }
        } finally {
          pega.popStackFrame(stepFrame7_2, false);
          methodStatusUpdated = true;
        }
      }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "7.0";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Applies the ConvertDayToDateString data transform to the current metric entry. The transform
   * is looked up on the step page's class, or on the dashboard class when there is no step page or
   * its class name is empty.
   */
  public boolean step7_1_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Apply-DataTransform");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Apply-DataTransform", null, false, true);
      attemptedStep = true;
      try {

        // No parameter page is passed, so the transform gets no step parameters from here.
        ParameterPage stepParams = null;
        String modelClass = null;
        if (myStepPage != null) {
          modelClass = myStepPage.getClassName();
        }
        if (modelClass == null || modelClass.length() == 0) {
          modelClass = "PegaAES-UI-Dashboard";
        }

        // The parameter map comes from a thread-local pool and is handed back after applyModel
        // returns. It says which rule type, class and name applyModel should use.
        StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        params.putString("pxObjClass", "Rule-Obj-Model");
        params.putString("pyClassName", modelClass);
        params.putString("pyModelName", "ConvertDayToDateString");
        tools.applyModel(myStepPage, params, stepParams);
        ThreadLocalStringMapFactoryImpl.getFactory().release(params);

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "7.1";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Apply-DataTransform", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Flags the current metric entry when its alertTotalResponseTimePct is above 100. It sets the
   * entry's IncorrectData to "true" and also sets DailyMetricsCurrent.IncorrectData to "true", so
   * one bad entry flags the whole group. Otherwise it writes nothing, sets "EXIT_ITER" and returns
   * true.
   */
  public boolean step7_2_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean doStep = true, checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame preconditionFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try {

        /*
         * <when> Condition #1 .alertTotalResponseTimePct&gt;100.0
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, ".alertTotalResponseTimePct&gt;100.0");
          try {
            if (myStepPage == null) {
              throw new InvalidReferenceException(".alertTotalResponseTimePct>100.0", "FUAInstance-NullMyStepPage");
            }
            // The comparison is strict and uses compareTo, so 100.0 does not trigger the flag
            // while 100.1 does. The value compared is the one step 7.0 has just rounded.
            doStep = (alertTotalResponseTimePctQuery.resolveToBigDecimal(tools, myStepPage, 'R')).compareTo(BigDecimal.valueOf(100.0)) > 0;
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, ".alertTotalResponseTimePct&gt;100.0", doStep);
            if (!doStep) {
              pega.activityStepSkipped("Exit Iteration");
              statusReturnedFromNestedLoop = "EXIT_ITER";
              return true;
            }
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException(".alertTotalResponseTimePct&gt;100.0 " + anyException.getMessage(), anyException);
          }
        }

      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionFrame);
      }
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          // The values are written as the string "true". Nothing in this activity sets either flag
          // back, so the group flag stays set once any entry triggers it.
          pega.setViaPropRef(".IncorrectData", incorrectDataRef, myStepPage, "true", "sSN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.IncorrectData", dailyMetricsIncorrectDataRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), "true", "sSN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "7.2";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Skipped when the ForEmail parameter is true. Otherwise it appends one summary entry to
   * DailyMetricsCurrent.metrics and copies the group-level values and the summed browser alert
   * count into it.
   */
  public boolean step8_circum0 () {
    tools.getStepPage();


    boolean stepStatus = true;
    boolean doStep = true, checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame preconditionFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try {

        /*
         * <when> Condition #1 Param.ForEmail
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, "Param.ForEmail");
          try {
            // When the parameter reads true, the step returns false without writing anything. A
            // failure while reading it becomes an IndeterminateConditionalException.
            doStep = tools.getParamAsBoolean('S', "ForEmail");
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, "Param.ForEmail", doStep);
            if (doStep) {
              pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException("Param.ForEmail " + anyException.getMessage(), anyException);
          }
        }

      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionFrame);
      }
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          // The <append> write must come first: it creates the new entry, and every <last> path
          // below then addresses that entry. If this line moved later, the earlier <last> writes
          // would land on the entry that was last before the append.
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<append>).averageResponseTime", dailyMetricsAppendAverageResponseTimeRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), dailyMetricsAverageResponseTimeQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'E'), "sEN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).alertAveResponseTime", dailyMetricsLastAlertAveResponseTimeRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), dailyMetricsAlertAveResponseTimeQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R'), "sRN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).totalUsers", dailyMetricsLastTotalUsersRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), dailyMetricsTotalUsersQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'N'), "sNN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).totalInteractions", dailyMetricsLastTotalInteractionsRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), dailyMetricsTotalInteractionsQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'N'), "sNN", false, true);
          // The two percentages on the summary entry use 2 as round's int argument, while the
          // per-entry steps use 1.
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).browserAlertCountPct", dailyMetricsLastBrowserAlertCountPctRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(dailyMetricsBrowserAlertCountPctQuery.resolveToDouble(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R')), Integer.valueOf(2)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).totalReqTime", dailyMetricsLastTotalReqTimeRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), dailyMetricsTotalReqTimeQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R'), "sRN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).alertTotalResponseTimePct", dailyMetricsLastAlertTotalResponseTimePctRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(dailyMetricsAlertTotalResponseTimePctQuery.resolveToDouble(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R')), Integer.valueOf(2)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).IncorrectData", dailyMetricsLastIncorrectDataRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), dailyMetricsIncorrectDataQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'S'), "sSN", false, true);
          // The summary's browserAlertCount is the sum built by step 7.0 over the entries that
          // passed the class filter, not a value read from the group page.
          pega.setViaPropRef(".DailyMetricsCurrent.metrics(<last>).browserAlertCount", dailyMetricsLastBrowserAlertCountRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), totalBrowserAlertCount, "sNN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "8";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Sets SystemPerformance on the DailyMetricsCurrent page from the DecideHowAmIDoing decision
   * table. The table is evaluated against decisionMap, which is the step page when that page has a
   * class name. When the step page is missing or has no class name, a new page of the
   * daily-metrics data class is created to stand in for it.
   */
  public boolean step9_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Map-DecisionTable");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
      attemptedStep = true;
      try {

        ClipboardPage decisionMap = tools.getStepPage();
        // The short-circuit || means getClassName is called only on a non-null page.
        if (decisionMap == null || decisionMap.getClassName().length() == 0) {
          decisionMap = tools.getThread().createPage("PegaAES-Data-DailyMetrics", "");
        }
        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          // A missing step page still ends in an InvalidReferenceException here, because
          // SystemPerformance has to be written to it.
          if (myStepPage == null) {
            throw new InvalidReferenceException(".SystemPerformance", "FUAInstance-NullMyStepPage");
          }

          // obtainDecisionValue1 uses linkage slot 0 and step 14's obtainDecisionValue2 uses slot
          // 2, so each of the two call sites is linked once and cached separately.
          pega.setViaPropRef(".SystemPerformance", systemPerformanceRef, myStepPage, obtainDecisionValue1(tools, decisionMap, "DecideHowAmIDoing", false), "sTN", false, false);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "9";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Map-DecisionTable", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Runs on the ServiceDailyMetricsCurrent page. Like step 4, it replaces its two percentages with
   * round(double,int) results using 1 as the int argument.
   */
  public boolean step10_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          if (myStepPage == null) {
            throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
          }

          pega.setViaPropRef(".browserAlertCountPct", browserAlertCountPctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(browserAlertCountPctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".alertTotalResponseTimePct", alertTotalResponseTimePctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(alertTotalResponseTimePctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "10";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Only resets the browser alert total, in a frame of its own, so that the service loop starts
   * counting from zero.
   */
  public boolean step11_circum0 () {
    tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          totalBrowserAlertCount = 0;
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "11";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Per-entry body of the service loop, mirroring step 7.0. It rounds the entry's two percentages,
   * adds its browserAlertCount to the total and runs substeps 12.1 and 12.2. Every path that
   * returns gives true.
   */
  public boolean step12_0_circum0_PegaAES_Data_DailyMetric () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          if (myStepPage == null) {
            throw new InvalidReferenceException("<code block>", "FUAInstance-NullMyStepPage");
          }

          pega.setViaPropRef(".alertTotalResponseTimePct", alertTotalResponseTimePctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(alertTotalResponseTimePctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".browserAlertCountPct", browserAlertCountPctRef, myStepPage, BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(browserAlertCountPctQuery.resolveToDouble(tools, myStepPage, 'R')), Integer.valueOf(1)})).doubleValue()), "sRN", false, true);
          // This adds to the total that step 11 reset, so step 13 sees only the service entries'
          // sum.
          totalBrowserAlertCount += browserAlertCountQuery.resolveToInt(tools, myStepPage, 'N');
        }

      } finally {
        try {
          infEngine.forwardChain(tools);          
        } finally {
          pega.unwind(methodFrame, true);
        }
      }

      /* Step 12_1 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "12.1";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 12_1_circum0");
        }
        PRStackFrame stepFrame12_1 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 12_1 Circum: 0");
        try {
          statusReturnedFromNestedLoop = "";
          status = step12_1_circum0();
          // Only step 12.2 can set "EXIT_ITER". When it does, the flag is cleared and the entry's
          // remaining substeps are skipped.
          if (statusReturnedFromNestedLoop.equals("EXIT_ITER")) {
            statusReturnedFromNestedLoop = "";
            return true;
          }
        } finally {
          pega.popStackFrame(stepFrame12_1, false);
          methodStatusUpdated = true;
        }
      }

      /* Step 12_2 */
      status = true;
      if (nextBlock.equals("")) {

        methodStatusUpdated = false;
        currentStepNum = "12.2";
        if (oLog.isDebugEnabled()) {
          oLog.debug("Running step 12_2_circum0");
        }
        PRStackFrame stepFrame12_2 = pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT Step: 12_2 Circum: 0");
        try {
          statusReturnedFromNestedLoop = "";
          status = step12_2_circum0();
          if (statusReturnedFromNestedLoop.equals("EXIT_ITER")) {
            statusReturnedFromNestedLoop = "";
            return true;
          }
        } finally {
          pega.popStackFrame(stepFrame12_2, false);
          methodStatusUpdated = true;
        }
      }

    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(pega, re);
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "12.0";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Applies the same ConvertDayToDateString transform to a service metric entry, with the same
   * fallback to the dashboard class when the entry has no class name.
   */
  public boolean step12_1_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Apply-DataTransform");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Apply-DataTransform", null, false, true);
      attemptedStep = true;
      try {

        ParameterPage stepParams = null;
        String modelClass = null;
        if (myStepPage != null) {
          modelClass = myStepPage.getClassName();
        }
        if (modelClass == null || modelClass.length() == 0) {
          modelClass = "PegaAES-UI-Dashboard";
        }

        // The pooled map is filled with the rule type, class and name, then handed back after
        // applyModel returns.
        StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
        params.putString("pxObjClass", "Rule-Obj-Model");
        params.putString("pyClassName", modelClass);
        params.putString("pyModelName", "ConvertDayToDateString");
        tools.applyModel(myStepPage, params, stepParams);
        ThreadLocalStringMapFactoryImpl.getFactory().release(params);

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "12.1";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Apply-DataTransform", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Service counterpart of step 7.2. When the entry's alertTotalResponseTimePct is above 100, it
   * sets IncorrectData to "true" on the entry and on ServiceDailyMetricsCurrent. Otherwise it sets
   * "EXIT_ITER" and writes nothing.
   */
  public boolean step12_2_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean doStep = true, checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame preconditionFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try {

        /*
         * <when> Condition #1 .alertTotalResponseTimePct&gt;100.0
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, ".alertTotalResponseTimePct&gt;100.0");
          try {
            if (myStepPage == null) {
              throw new InvalidReferenceException(".alertTotalResponseTimePct>100.0", "FUAInstance-NullMyStepPage");
            }
            // The comparison is strict, so a rounded value of exactly 100.0 leaves the entry
            // unflagged.
            doStep = (alertTotalResponseTimePctQuery.resolveToBigDecimal(tools, myStepPage, 'R')).compareTo(BigDecimal.valueOf(100.0)) > 0;
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, ".alertTotalResponseTimePct&gt;100.0", doStep);
            if (!doStep) {
              pega.activityStepSkipped("Exit Iteration");
              statusReturnedFromNestedLoop = "EXIT_ITER";
              return true;
            }
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException(".alertTotalResponseTimePct&gt;100.0 " + anyException.getMessage(), anyException);
          }
        }

      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionFrame);
      }
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          pega.setViaPropRef(".IncorrectData", incorrectDataRef, myStepPage, "true", "sSN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.IncorrectData", serviceDailyMetricsIncorrectDataRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), "true", "sSN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "12.2";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Skipped when ForEmail is true. Otherwise it appends the service summary entry to
   * ServiceDailyMetricsCurrent.metrics, copying group values and the service alert total into it,
   * in the same order as step 8.
   */
  public boolean step13_circum0 () {
    tools.getStepPage();


    boolean stepStatus = true;
    boolean doStep = true, checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set");
    try {
      PRStackFrame preconditionFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try {

        /*
         * <when> Condition #1 Param.ForEmail
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, "Param.ForEmail");
          try {
            doStep = tools.getParamAsBoolean('S', "ForEmail");
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, "Param.ForEmail", doStep);
            if (doStep) {
              pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException("Param.ForEmail " + anyException.getMessage(), anyException);
          }
        }

      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionFrame);
      }
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Set", null, false, true);
      attemptedStep = true;
      try {

        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          // The <append> write again comes first so that each following <last> path addresses the
          // newly created summary entry.
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<append>).averageResponseTime", serviceDailyMetricsAppendAverageResponseTimeRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), serviceDailyMetricsAverageResponseTimeQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'E'), "sEN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).alertAveResponseTime", serviceDailyMetricsLastAlertAveResponseTimeRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), serviceDailyMetricsAlertAveResponseTimeQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R'), "sRN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).totalUsers", serviceDailyMetricsLastTotalUsersRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), serviceDailyMetricsTotalUsersQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'N'), "sNN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).totalInteractions", serviceDailyMetricsLastTotalInteractionsRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), serviceDailyMetricsTotalInteractionsQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'N'), "sNN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).browserAlertCountPct", serviceDailyMetricsLastBrowserAlertCountPctRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(serviceDailyMetricsBrowserAlertCountPctQuery.resolveToDouble(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R')), Integer.valueOf(2)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).totalReqTime", serviceDailyMetricsLastTotalReqTimeRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), serviceDailyMetricsTotalReqTimeQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R'), "sRN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).alertTotalResponseTimePct", serviceDailyMetricsLastAlertTotalResponseTimePctRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), BigDecimal.valueOf(((Double) pega.resolveMethodCall("round--(double,int)", "round", "PegaAES", "PegaAES", new Object[]{Double.valueOf(serviceDailyMetricsAlertTotalResponseTimePctQuery.resolveToDouble(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'R')), Integer.valueOf(2)})).doubleValue()), "sRN", false, true);
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).IncorrectData", serviceDailyMetricsLastIncorrectDataRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), serviceDailyMetricsIncorrectDataQuery.resolveToString(tools, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), 'S'), "sSN", false, true);
          // The total written here holds only service entries, because step 11 zeroed it before
          // the service loop.
          pega.setViaPropRef(".ServiceDailyMetricsCurrent.metrics(<last>).browserAlertCount", serviceDailyMetricsLastBrowserAlertCountRef, pega.findPageWithException("DScorecardV3ContainerPage", "PegaAES-Data-Scorecard-Snapshot"), totalBrowserAlertCount, "sNN", false, true);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "13";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Set", attemptedStep);
    }

    return stepStatus;
  }

  public boolean step14_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Map-DecisionTable");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Property-Map-DecisionTable", null, false, true);
      attemptedStep = true;
      try {

        ClipboardPage decisionMap = tools.getStepPage();
        // When the step page is missing or has no class name, a new daily-metrics data page is
        // created for the table evaluation. The null check further down still fails for a missing
        // page.
        if (decisionMap == null || decisionMap.getClassName().length() == 0) {
          decisionMap = tools.getThread().createPage("PegaAES-Data-DailyMetrics", "");
        }
        /*
         * Update Properties Section
         *
         * For each property to update...
         * 1. Resolve its value and
         * 2. Perform specified updates using simple assignment
         */

        {
          if (myStepPage == null) {
            throw new InvalidReferenceException(".SystemPerformance", "FUAInstance-NullMyStepPage");
          }

          pega.setViaPropRef(".SystemPerformance", systemPerformanceRef, myStepPage, obtainDecisionValue2(tools, decisionMap, "DecideHowAmIDoing", false), "sTN", false, false);
        }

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "14";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Property-Map-DecisionTable", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Runs on DailyMetricsLast when it is present. When that page's NewCases is the empty string,
   * eight case-related properties are overwritten with the marker held in unAvailable. Any
   * non-empty NewCases skips the step and leaves the page as it was.
   */
  public boolean step15_circum0 () {
    ClipboardPage myStepPage = tools.getStepPage();


    boolean stepStatus = true;
    boolean doStep = true, checkMessage = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java");
    try {
      PRStackFrame preconditionFrame = pega.pushStackFrame("Preconditions", null, false, true);
      try {

        /*
         * <when> Condition #1 .NewCases==""
         */
        {
          pega.activityStepWhenExpressionProlog(currentTraceInfo, ".NewCases==\"\"");
          try {
            if (myStepPage == null) {
              throw new InvalidReferenceException(".NewCases==\"\"", "FUAInstance-NullMyStepPage");
            }
            // The value is read as a string and compared with equals(""), so a value such as "0"
            // counts as present and the step is skipped.
            doStep = newCasesQuery.resolveToString(tools, myStepPage, 'N').equals("");
            pega.activityStepWhenExpressionEpilog(currentTraceInfo, ".NewCases==\"\"", doStep);
            if (!doStep) {
              pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          } catch (RuntimeException anyException) {
            oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException(".NewCases==\"\" " + anyException.getMessage(), anyException);
          }
        }

      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, checkMessage, preconditionFrame);
      }
      PRStackFrame methodFrame = pega.pushStackFrame("Java", null, false, true);
      attemptedStep = true;
      try {

        // The marker is kept in the unAvailable field before use, so local-variable snapshots show
        // it. Past the precondition the step page is known to be non-null, because a null page
        // made the precondition throw.
        unAvailable = "UNAVBL";
        myStepPage.putString(".NewCases", unAvailable);
        myStepPage.putString(".EventsForNewCases", unAvailable);
        myStepPage.putString(".ResolvedCases", unAvailable);
        myStepPage.putString(".EventsForResolvedCases", unAvailable);
        myStepPage.putString(".IgnoredCases", unAvailable);
        myStepPage.putString(".EventsForIgnoredCases", unAvailable);
        myStepPage.putString(".TotalCases", unAvailable);
        myStepPage.putString(".TotalExceptionCases", unAvailable);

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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "15";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Java", attemptedStep);
    }

    return stepStatus;
  }

  /**
   * Removes the page named DMetrics. This step ends both the normal path and the "cleanup" path
   * set by step 2's failure transition.
   */
  public boolean step16_circum0 () {
    tools.getStepPage();


    boolean stepStatus = true;
    boolean attemptedStep = false;

    pega.activityStepProlog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Page-Remove");
    try {
      PRStackFrame methodFrame = pega.pushStackFrame("Page-Remove", null, false, true);
      attemptedStep = true;
      try {
        pageRemove(tools.findPage("DMetrics"));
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
      pega.activityStepExceptionHandler(re, snapshotLocalVariables(), currentTraceInfo, currentStepNum);
      throw re;      
    } finally {
      currentStepNum = "16";
      pega.activityStepEpilog(snapshotLocalVariables(), currentTraceInfo, currentStepNum, "Page-Remove", attemptedStep);
    }

    return stepStatus;
  }
  /**
   * Returns the same static trace info that perform places in currentTraceInfo.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() { return oTraceInfo; }

  /**
   * Reads the ruleset name and version from the static trace info and returns them as a new
   * two-element array on each call.
   */
  public static String[] getRuleSetForUnqualifiedVersion() { return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()}; }

  // Standard activity variables.
  public String nextBlock = "";
  /**
   * Result of the latest step. perform sets it back to true before each step, and both loops stop
   * once it turns false.
   */
  boolean status = true;
  /**
   * Tells perform's PRRuntimeException handler whether a step's frame has already completed, so
   * that .pxMethodStatus is written only for failures outside a step.
   */
  boolean methodStatusUpdated = false;

  private boolean debugIsOn = false;
  /**
   * One-based count of entries visited by the current loop, skipped ones included, published as
   * pyForEachCount. It is reset to zero after each loop and by initializeStandardLocalVariables.
   */
  private int forEachCounter = 0;
  /**
   * Count of entries skipped by the current loop's class test, published as pyForEachSkipClass and
   * reset with forEachCounter.
   */
  private int forEachSkipClass = 0;
  /**
   * Set by cleanForReuse from the context. Every step calls its forwardChain in a finally, so it
   * must be non-null before perform runs.
   */
  private InfEngUtils infEngine = null;
  ClipboardProperty nextProperty = null;
  String currentRuleKey = "";
  String currentCircumstance = "";
  /**
   * Holds a plain step number such as "4", or a dotted one such as "7.1" inside substeps. The step
   * prolog, epilog and exception handlers receive it.
   */
  String currentStepNum = "";
  ActivityTraceInfo currentTraceInfo = null;
  /**
   * Class name of the current loop entry, which the class test checks against the metric class.
   */
  String thisPageClass = "";
  Dictionary dictionary = null;
  private static final boolean isAllowedInWeb = true;
  /**
   * Set to "EXIT_ITER" by step 7.2 or 12.2 when an entry is not flagged. The parent step checks it
   * right after each substep and clears it.
   */
  String statusReturnedFromNestedLoop = "";


  /**
   * Does not initialize run-time variables like tools or pega.  Its primary purpose is to initialize variables
   * to common default values.
   */
  public void initializeStandardLocalVariables() {
    // The reset covers only per-run fields. The context fields are set separately in
    // cleanForReuse.
    nextBlock = "";
    status = true;
    methodStatusUpdated = false;
    debugIsOn = false;
    forEachCounter = 0;
    forEachSkipClass = 0;
    infEngine = null;
    nextProperty = null;
    currentRuleKey = "";
    currentCircumstance = "";
    currentStepNum = "";
    currentTraceInfo = null;
    thisPageClass = "";
    dictionary = null;
    statusReturnedFromNestedLoop = "";

  } // initializeStandardLocalVariables


  public String startDateTime = "";
  public String unAvailable = "";
  public String SubstitutedCluster = "";
  public String endDateTime = "";
  public String desc = "";
  /**
   * Running sum of browserAlertCount. Step 5 resets it, step 7.0 adds to it, step 8 writes it;
   * step 11 resets it, step 12.0 adds to it, step 13 writes it. Being an int, a sum above
   * Integer.MAX_VALUE would wrap to a negative value.
   */
  public int totalBrowserAlertCount = 0;
  /**
   * Default time zone ID recorded by step 6 and included in snapshots.
   */
  public String pdcTimeZoneString = "";

  public void initializeUserLocalVariables() {
    startDateTime = "";
    unAvailable = "";
    SubstitutedCluster = "";
    endDateTime = "";
    desc = "";
    totalBrowserAlertCount = 0;
    pdcTimeZoneString = "";

  } // initializeUserLocalVariables


  /**
   * Collect the current state of all local variables during activity execution.
   * @return a StringMap with a String value for each local variable, or null if
   * local variable collection is disabled.
   */
  public StringMap snapshotLocalVariables () {
    // Returns null when collection is disabled, so callers pass either a full map or null to the
    // context's prolog, epilog and handler methods.
    if (!pega.isLocalVariableCollectionEnabled()) {
      return null;
    }


    StringMap smRetVal = new HashStringMap();

    // Null strings are stored as a fixed marker instead of null, so every key is present in the
    // map.
    smRetVal.putString("startDateTime", startDateTime == null ? "#pz#null-value#" : startDateTime.toString());
    smRetVal.putString("unAvailable", unAvailable == null ? "#pz#null-value#" : unAvailable.toString());
    smRetVal.putString("SubstitutedCluster", SubstitutedCluster == null ? "#pz#null-value#" : SubstitutedCluster.toString());
    smRetVal.putString("endDateTime", endDateTime == null ? "#pz#null-value#" : endDateTime.toString());
    smRetVal.putString("desc", desc == null ? "#pz#null-value#" : desc.toString());

    // The int total is always converted, so it never needs the null marker.
    smRetVal.putString("totalBrowserAlertCount", Integer.toString(totalBrowserAlertCount));
    smRetVal.putString("pdcTimeZoneString", pdcTimeZoneString == null ? "#pz#null-value#" : pdcTimeZoneString.toString());
    return smRetVal;
  } // snapshotLocalVariables
  /**
   * tools and pega are set to the same context object, because steps use the two fields for
   * different calls.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;

    initializeStandardLocalVariables();
    initializeUserLocalVariables();

    // infEngine is assigned after the reset because initializeStandardLocalVariables sets it to
    // null. A null context leaves it null.
    infEngine = pega == null ? null : pega.getInfEngUtils();

  }//cleanForReuse

  /**
   * Calls the decision-table ObtainValue function through a call site that is linked on first use
   * and cached in slot 0 of LinkageCell.cells. A LinkageError during linking is cached as well, so
   * every later call rethrows that same error instead of retrying the link. Anything thrown by the
   * target, checked exceptions included, is rethrown unchanged through pass.
   */
  private static String obtainDecisionValue1(final PublicAPI context, final ClipboardPage page, final String name, final boolean flag) {
// Two threads may both find the slot empty and both link. keep stores only the first result, and
// both threads go on with the stored cell.
LinkageCell linked = LinkageCell.cells.get(0);
if (linked == null) {
try {
// The arguments after the method type name the library and the function signature. site rejects
// any result that is not a call site whose target type equals obtainValueType.
linked = LinkageCell.keep(0, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontable", "ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"), null);
} catch (final LinkageError error) {

linked = LinkageCell.keep(0, null, error);
}
} 
// invokeExact needs the static types here to match the site type exactly: PublicAPI,
// ClipboardPage, String and boolean, returning String, hence the explicit (String) cast. Changing
// a parameter type here or in obtainValueType would cause a WrongMethodTypeException at call time.
try {return (String) ((CallSite) linked.get()).getTarget().invokeExact(context, page, name, flag);} catch (final Throwable thrown) {throw LinkageCell.<RuntimeException> pass(thrown);} 
}

/**
 * Returns the bootstrap handle cached in slot 1, looking it up on first use. A cached failure is
 * rethrown by get on every call.
 */
private static MethodHandle linkFunctionHandle() {
final LinkageCell linked = LinkageCell.cells.get(1);
if (linked != null) {

return (MethodHandle) linked.get();
}
// A reflective lookup failure is mapped to the matching LinkageError by failure, and a
// LinkageError is kept as it is. Either way the error is cached in slot 1 and thrown through get.
try {return (MethodHandle) LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null).get();} catch (final ReflectiveOperationException error) {return (MethodHandle) LinkageCell.keep(1, null, LinkageCell.failure(error)).get();} catch (final LinkageError error) {return (MethodHandle) LinkageCell.keep(1, null, error).get();} 
}

/**
 * The bootstrap shape: a lookup, a name, a method type and an Object array of extra arguments,
 * returning a CallSite.
 */
private static MethodType linkFunctionType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class);} // linkFunctionType()

/**
 * The exact type both decision call sites must have, which site checks and invokeExact relies on.
 */
private static MethodType obtainValueType() { return MethodType.methodType(String.class, PublicAPI.class,ClipboardPage.class,String.class,boolean.class);} // obtainValueType()
/**
 * Same as obtainDecisionValue1 but using slot 2, so this call site is linked and cached on its
 * own. It shares the bootstrap handle in slot 1.
 */
private static String obtainDecisionValue2(final PublicAPI context, final ClipboardPage page, final String name, final boolean flag) {
LinkageCell linked = LinkageCell.cells.get(2);
if (linked == null) {
try {
linked = LinkageCell.keep(2, LinkageCell.site(linkFunctionHandle(), MethodHandles.lookup(), "ObtainValue", obtainValueType(), "pega_rules_decisiontable", "ObtainValue--(PublicAPI,ClipboardPage,String,boolean)"), null);
} catch (final LinkageError error) {

linked = LinkageCell.keep(2, null, error);
}
} 
try {return (String) ((CallSite) linked.get()).getTarget().invokeExact(context, page, name, flag);} catch (final Throwable thrown) {throw LinkageCell.<RuntimeException> pass(thrown);} 
}

/**
 * Immutable holder for one linkage outcome, either a value or a LinkageError. cells has one slot
 * per use: slots 0 and 2 hold call sites and slot 1 holds the bootstrap handle. keep only fills an
 * empty slot, so a stored outcome, failures included, is never replaced.
 */
private static final class LinkageCell {

/**
* Cached linkage results, one slot per call site of this activity.
*/
static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

/**
 * The linked object (a CallSite or MethodHandle), or null when linking failed.
 */
final Object value;

/**
 * The linkage failure to rethrow on every get, or null on success.
 */
final LinkageError error;

LinkageCell(Object value, LinkageError error) {
this.value = value;
this.error = error;
} // LinkageCell(Object,LinkageError)

/**
* Stores a LinkageCell at the given index unless one is already there, and returns the stored cell.
*/
static LinkageCell keep(int cell, Object link, LinkageError error) {
// compareAndSet from null means the first writer wins and a later writer's new cell is dropped.
// Reading the slot back returns the winner's cell to every caller.
cells.compareAndSet(cell, null, new LinkageCell(link, error));
return cells.get(cell);
} // keep(int,Object,LinkageError) 

/**
* Fetch the cached value, or throw the cached linkage error.
*/
Object get() {
// A stored error always takes precedence, so a failed slot never hands out its null value.
if (error != null) {
throw error;
}
return value;
} // get()


/**
* Invokes the bootstrap method and checks that it produced a call site of the requested type.
*/
static Object site(final MethodHandle bootstrap, final Object... arguments) {
// arguments[2] is the requested method type, by the order callers pass them: lookup, name, type,
// then extras. A result that is not a CallSite, or whose target type differs, raises a runtime
// exception that the catch below wraps in BootstrapMethodError.
try {
final Object made = bootstrap.invokeWithArguments(arguments);
if (!(made instanceof CallSite)) {
throw new ClassCastException();
}
if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return made;
} catch (final Error error) {
// Errors, LinkageErrors included, pass through unwrapped. Any other throwable becomes a
// BootstrapMethodError, which is a LinkageError, so callers cache it like any linking failure.
throw error;
} catch (final Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
} // site(MethodHandle,Object[])


/**
* Invokes the bootstrap method and converts its result to the requested constant type.
*/
static Object constant(MethodHandle bootstrap, final Object... arguments) {
// Accepts only bootstraps that take at least two parameters, the first being a lookup. The
// bootstrap result is passed through an identity handle for the class in arguments[2], whose
// invoke converts it to that type, unboxing it when the class is primitive.
try {
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (final Error error) {
throw error;
} catch (final Throwable thrown) {
throw new BootstrapMethodError(thrown);
}
} // constant(MethodHandle,Object[])


/**
* Maps a reflective lookup failure to the matching LinkageError.
*/
static LinkageError failure(final ReflectiveOperationException thrown) {
// A LinkageError cause is returned directly. Otherwise the exception type picks the error: illegal
// access, missing method and missing field map to their matching errors.
if (thrown.getCause() instanceof LinkageError) {
return (LinkageError) thrown.getCause();
}
// Any other reflective failure, for example ClassNotFoundException, becomes an
// IncompatibleClassChangeError carrying the same message.
LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
if (thrown instanceof IllegalAccessException) {
error = new IllegalAccessError(thrown.getMessage());
}
if (thrown instanceof NoSuchMethodException) {
error = new NoSuchMethodError(thrown.getMessage());
}
if (thrown instanceof NoSuchFieldException) {
error = new NoSuchFieldError(thrown.getMessage());
}
// The new error's cause is the reflective exception's own cause when it has one, otherwise the
// exception itself.
error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
return error;
} // failure(ReflectiveOperationException)


/**
* Rethrows any throwable without declaring it.
* 
* @param <T>
*/
@SuppressWarnings("unchecked")
static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
// The cast to T is unchecked and erased, so any throwable, checked ones included, is thrown
// without being declared. The method never returns; its RuntimeException return type lets callers
// write throw pass(x) so the compiler sees the path end.
throw (T) thrown;
} // pass(Throwable)
} // LinkageCell class

/**
 * Each array lists the path segments of one property reference and is passed to setViaPropRef or
 * getViaPropRef together with the matching dotted path string. The array and the string at a call
 * site name the same property, so they have to be changed together.
 */
public static final String[] browserAlertCountPctRef = new String[] {"", "", "browserAlertCountPct", ""};
public static final String[] dailyMetricsAverageResponseTimeRef = new String[] {"", "", "DailyMetricsCurrent", "", "averageResponseTime", ""};
/**
 * Segments for a property on the last entry of the service metrics list. Used together with an
 * <append> write earlier in the same step, <last> addresses the newly appended summary entry.
 */
public static final String[] serviceDailyMetricsLastTotalUsersRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "totalUsers", ""};
public static final String[] systemPerformanceRef = new String[] {"", "", "SystemPerformance", ""};
public static final String[] dailyMetricsLastBrowserAlertCountRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "browserAlertCount", ""};
public static final String[] dailyMetricsLastBrowserAlertCountPctRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "browserAlertCountPct", ""};
public static final String[] dailyMetricsLastAlertTotalResponseTimePctRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "alertTotalResponseTimePct", ""};
public static final String[] scorecardTypeRef = new String[] {"", "", "ScorecardType", ""};
public static final String[] incorrectDataRef = new String[] {"", "", "IncorrectData", ""};
public static final String[] serviceDailyMetricsTotalUsersRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "totalUsers", ""};
public static final String[] dailyMetricsTotalUsersRef = new String[] {"", "", "DailyMetricsCurrent", "", "totalUsers", ""};
public static final String[] serviceDailyMetricsLastIncorrectDataRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "IncorrectData", ""};
/**
 * The list reference walked by the step 7 loop. getViaPropRef resolves it against the container
 * page.
 */
public static final String[] dailyMetricsRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", ""};
/**
 * The list reference walked by the step 12 loop, resolved the same way against the container page.
 */
public static final String[] serviceDailyMetricsRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", ""};
public static final String[] alertTotalResponseTimePctRef = new String[] {"", "", "alertTotalResponseTimePct", ""};
public static final String[] dailyMetricsAlertTotalResponseTimePctRef = new String[] {"", "", "DailyMetricsCurrent", "", "alertTotalResponseTimePct", ""};
public static final String[] dailyMetricsLastAlertAveResponseTimeRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "alertAveResponseTime", ""};
public static final String[] dailyMetricsTotalReqTimeRef = new String[] {"", "", "DailyMetricsCurrent", "", "totalReqTime", ""};
public static final String[] serviceDailyMetricsAlertTotalResponseTimePctRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "alertTotalResponseTimePct", ""};
public static final String[] dailyMetricsTotalInteractionsRef = new String[] {"", "", "DailyMetricsCurrent", "", "totalInteractions", ""};
public static final String[] serviceDailyMetricsAverageResponseTimeRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "averageResponseTime", ""};
public static final String[] dailyMetricsLastTotalInteractionsRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "totalInteractions", ""};
public static final String[] dailyMetricsLastTotalReqTimeRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "totalReqTime", ""};
public static final String[] serviceDailyMetricsLastBrowserAlertCountPctRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "browserAlertCountPct", ""};
public static final String[] dailyMetricsLastTotalUsersRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "totalUsers", ""};
public static final String[] serviceDailyMetricsAlertAveResponseTimeRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "alertAveResponseTime", ""};
public static final String[] dailyMetricsBrowserAlertCountPctRef = new String[] {"", "", "DailyMetricsCurrent", "", "browserAlertCountPct", ""};
public static final String[] serviceDailyMetricsTotalReqTimeRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "totalReqTime", ""};
public static final String[] serviceDailyMetricsIncorrectDataRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "IncorrectData", ""};
public static final String[] serviceDailyMetricsTotalInteractionsRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "totalInteractions", ""};
public static final String[] serviceIssuesContributionRef = new String[] {"", "", "ServiceIssuesContribution", ""};
public static final String[] dailyMetricsAlertAveResponseTimeRef = new String[] {"", "", "DailyMetricsCurrent", "", "alertAveResponseTime", ""};
public static final String[] serviceDailyMetricsLastAlertAveResponseTimeRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "alertAveResponseTime", ""};
public static final String[] dailyMetricsIncorrectDataRef = new String[] {"", "", "DailyMetricsCurrent", "", "IncorrectData", ""};
public static final String[] serviceDailyMetricsAppendAverageResponseTimeRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<append>", "averageResponseTime", ""};
public static final String[] serviceDailyMetricsLastTotalInteractionsRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "totalInteractions", ""};
public static final String[] serviceDailyMetricsLastAlertTotalResponseTimePctRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "alertTotalResponseTimePct", ""};
public static final String[] dailyMetricsLastIncorrectDataRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<last>", "IncorrectData", ""};
/**
 * Segments for the <append> write in step 8. This write creates the summary entry that the <last>
 * references then fill.
 */
public static final String[] dailyMetricsAppendAverageResponseTimeRef = new String[] {"", "", "DailyMetricsCurrent", "", "metrics", "<append>", "averageResponseTime", ""};
public static final String[] serviceDailyMetricsBrowserAlertCountPctRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "browserAlertCountPct", ""};
public static final String[] nameRef = new String[] {"", "", "Name", ""};
public static final String[] serviceDailyMetricsLastBrowserAlertCountRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "browserAlertCount", ""};
public static final String[] serviceDailyMetricsLastTotalReqTimeRef = new String[] {"", "", "ServiceDailyMetricsCurrent", "", "metrics", "<last>", "totalReqTime", ""};
public static final String[] browserIssuesContributionRef = new String[] {"", "", "BrowserIssuesContribution", ""};
/**
 * Query objects are built once when the class loads and are shared by all instances. Each names an
 * optional embedded page and a scalar property, and is resolved later against the page given at
 * the call site.
 */
private static final ScalarValueQuery dailyMetricsTotalUsersQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("totalUsers").buildScalarValueQuery();
private static final PropertyQuery dailyMetricsLastQuery = FUAUtil.createQueryBuilder().page("DailyMetricsLast").buildPropertyQuery();
/**
 * The if-present variant used for the service group page in step 14. Its caller turns a null
 * result into a null step page.
 */
private static final PropertyQuery serviceDailyMetricsCurrentIfPresentQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").ifPresent().buildPropertyQuery();
private static final ScalarValueQuery newCasesQuery = FUAUtil.createQueryBuilder().scalarProperty("NewCases").buildScalarValueQuery();
private static final ScalarValueQuery browserIssuesContributionQuery = FUAUtil.createQueryBuilder().scalarProperty("BrowserIssuesContribution").buildScalarValueQuery();
private static final PropertyQuery dailyMetricsLastIfPresentQuery = FUAUtil.createQueryBuilder().page("DailyMetricsLast").ifPresent().buildPropertyQuery();
private static final ScalarValueQuery dailyMetricsAverageResponseTimeQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("averageResponseTime").buildScalarValueQuery();
private static final ScalarValueQuery serviceIssuesContributionQuery = FUAUtil.createQueryBuilder().scalarProperty("ServiceIssuesContribution").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsAlertTotalResponseTimePctQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("alertTotalResponseTimePct").buildScalarValueQuery();
private static final ScalarValueQuery dailyMetricsTotalReqTimeQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("totalReqTime").buildScalarValueQuery();
private static final PropertyQuery dailyMetricsCurrentQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").buildPropertyQuery();
private static final ScalarValueQuery browserAlertCountQuery = FUAUtil.createQueryBuilder().scalarProperty("browserAlertCount").buildScalarValueQuery();
private static final ScalarValueQuery dailyMetricsAlertTotalResponseTimePctQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("alertTotalResponseTimePct").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsIncorrectDataQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("IncorrectData").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsBrowserAlertCountPctQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("browserAlertCountPct").buildScalarValueQuery();
/**
 * Read against scorecardPage in steps 1, 2 and 5, always after that page has been looked up by
 * name and class.
 */
private static final ScalarValueQuery clusterNameQuery = FUAUtil.createQueryBuilder().scalarProperty("ClusterName").buildScalarValueQuery();
private static final ScalarValueQuery dailyMetricsTotalInteractionsQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("totalInteractions").buildScalarValueQuery();
private static final PropertyQuery dailyMetricsCurrentIfPresentQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").ifPresent().buildPropertyQuery();
private static final ScalarValueQuery dailyMetricsAlertAveResponseTimeQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("alertAveResponseTime").buildScalarValueQuery();
private static final PropertyQuery serviceDailyMetricsCurrentQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").buildPropertyQuery();
private static final ScalarValueQuery serviceDailyMetricsAlertAveResponseTimeQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("alertAveResponseTime").buildScalarValueQuery();
private static final ScalarValueQuery dailyMetricsIncorrectDataQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("IncorrectData").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsTotalUsersQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("totalUsers").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsTotalReqTimeQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("totalReqTime").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsAverageResponseTimeQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("averageResponseTime").buildScalarValueQuery();
private static final ScalarValueQuery serviceDailyMetricsTotalInteractionsQuery = FUAUtil.createQueryBuilder().page("ServiceDailyMetricsCurrent").scalarProperty("totalInteractions").buildScalarValueQuery();
private static final ScalarValueQuery dailyMetricsBrowserAlertCountPctQuery = FUAUtil.createQueryBuilder().page("DailyMetricsCurrent").scalarProperty("browserAlertCountPct").buildScalarValueQuery();
private static final PropertyQuery systemPerformanceQuery = FUAUtil.createQueryBuilder().scalarProperty("SystemPerformance").buildPropertyQuery();
private static final ScalarValueQuery browserAlertCountPctQuery = FUAUtil.createQueryBuilder().scalarProperty("browserAlertCountPct").buildScalarValueQuery();
/**
 * Read from the current metric entry both for rounding and for the comparison with 100 in the
 * flagging substeps.
 */
private static final ScalarValueQuery alertTotalResponseTimePctQuery = FUAUtil.createQueryBuilder().scalarProperty("alertTotalResponseTimePct").buildScalarValueQuery();
private static final ScalarValueQuery nameQuery = FUAUtil.createQueryBuilder().scalarProperty("Name").buildScalarValueQuery();

/**
 * Trace information for this rule.
 */
private final static ActivityTraceInfo oTraceInfo = new ActivityTraceInfo( "RULE-OBJ-ACTIVITY PEGAAES-UI-DASHBOARD GETWEEKLYSCORECARDDATAV5 #20210617T022549.795 GMT", "PegaAES-UI-Dashboard GetWeeklyScorecardDataV5", "PegaAES", "09-01-01", false, true, "", "ACTIVITY", "20210617T022549.795 GMT", "Rule-Obj-Activity");

}
