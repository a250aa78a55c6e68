/*
 * Re-renders one or more sections on request. perform() runs thirteen step methods in order, each
 * wrapped in a stack frame and a trace prolog and epilog, and they share state through the
 * parameter page and the pageName and activityPage fields. Steps 1 to 4 unpack request parameters
 * and work out the target page. Steps 5 and 6 run the requested data transforms and pre-activities
 * on it, and steps 7 and 8 remove pages. Step 9 cancels when ReloadRequired is "false", and steps
 * 10 to 13 set an HTML response, validate the stream request and render. A step that sets
 * nextBlock to a non-empty value makes perform() skip every later step.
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
import com.lanritec.belvarex.pub.TamperedRequestException;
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
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Each stepN_circum0 method returns a boolean that perform() stores in pz_Status. perform() then
 * resets pz_Status to true before the next step, so a step's return value never stops the run.
 * Only nextBlock and exceptions change which steps run.
 */
public class ra_action_reloadsection_cb5864b03622cbdf11caf6dac6ddd45f extends AbstractActivity
  implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
  /**
   * Static logger shared by all instances. The debug lines in perform() are built only when
   * isDebugEnabled() is true, and the step methods use the logger for their error messages.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.ReloadSection._baseclass.Action");

  /**
   * Hands all setup to cleanForReuse, so a new instance starts from the same state that
   * cleanForReuse gives an instance before another run.
   */
  public ra_action_reloadsection_cb5864b03622cbdf11caf6dac6ddd45f(PegaAPI aContext)
  {
    cleanForReuse(aContext);
  }

  /**
   * Runs steps 1 to 13 in a fixed order. Each block checks that nextBlock is still empty, records
   * the step number, pushes an ACTIVITY_STEP frame and calls the step. It pops the frame in a
   * finally, so the frame stack stays balanced even when the step throws. Steps 9 and 12 can set
   * nextBlock to "***", which makes every later block's check fail. For example, a reload
   * cancelled at step 9 skips steps 10 to 13.
   */
  public void perform()
  {
    try
    {
      // The rule key, circumstance and trace info must be set before activityProlog, because the
      // prolog receives this trace info together with a snapshot of the locals.
      this.pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT";
      this.pz_CurrentCircumstance = "0";
      this.pz_CurrentTraceInfo = oTraceInfo_0;
      // When the prolog reports false, no step runs. The return still passes through the outer
      // finally, so activityEpilog is called for every prolog.
      if (!(this.pega.activityProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo))) {
        return;
      }
      // cleanForReuse resets pz_Dictionary to null, so it is fetched again from the current thread
      // on every run.
      this.pz_Dictionary = this.tools.getThread().getDictionary();
      this.pz_Status = true;
      // An empty nextBlock means no earlier step has asked to end the activity.
      if (this.nextBlock.equals("")) {
        // Cleared before the step and set in the finally. This lets the PRRuntimeException handler
        // tell two cases apart: a failure that escaped a step call (flag true) and one that arose
        // outside any step (flag false).
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "1";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 1_circum0");
        }
        // The frame label joins the rule key with the step number and circumstance. For step 1 it
        // is the key followed by " Step: 1 Circum: 0".
        PRStackFrame pz_StackFrame1_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          // The result goes into pz_Status, but the next block overwrites it with true, so it does
          // not affect which steps run.
          this.pz_Status = step1_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame1_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      // Reset to true before each step, discarding whatever the previous step returned.
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "2";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 2_circum0");
        }
        PRStackFrame pz_StackFrame2_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step2_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame2_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      // Step 3 relies on pageName, which step 2 has just set.
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "3";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 3_circum0");
        }
        PRStackFrame pz_StackFrame3_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step3_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame3_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      // Step 4 loads ActivityParams onto the parameter page before steps 5 and 6 run data
      // transforms and activities that can read those values.
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "4";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 4_circum0");
        }
        PRStackFrame pz_StackFrame4_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step4_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame4_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "5";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 5_circum0");
        }
        PRStackFrame pz_StackFrame5_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step5_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame5_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "6";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 6_circum0");
        }
        PRStackFrame pz_StackFrame6_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step6_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame6_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "7";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 7_circum0");
        }
        PRStackFrame pz_StackFrame7_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step7_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame7_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "8";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 8_circum0");
        }
        PRStackFrame pz_StackFrame8_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step8_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame8_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      // After this block, nextBlock may be "***" if step 9 cancelled the reload.
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "9";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 9_circum0");
        }
        PRStackFrame pz_StackFrame9_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step9_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame9_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      // When step 9 cancelled the reload, this check and every later one fail, so no response
      // format is set and nothing is rendered.
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "10";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 10_circum0");
        }
        PRStackFrame pz_StackFrame10_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step10_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame10_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "11";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 11_circum0");
        }
        PRStackFrame pz_StackFrame11_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step11_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame11_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "12";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 12_circum0");
        }
        PRStackFrame pz_StackFrame12_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step12_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame12_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
      this.pz_Status = true;
      // Reached only when step 12 was skipped by its precondition, that is, when StreamList is not
      // empty. Otherwise step 12's transition has already set nextBlock.
      if (this.nextBlock.equals(""))
      {
        this.pz_methodStatusUpdated = false;
        this.pz_CurrentStepNum = "13";
        if (this.oLog.isDebugEnabled()) {
          this.oLog.debug("Running step 13_circum0");
        }
        PRStackFrame pz_StackFrame13_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT Step: " + this.pz_CurrentStepNum + " Circum: 0");
        try {
          this.pz_Status = step13_circum0();
        } finally {
          this.pega.popStackFrame(pz_StackFrame13_circum0, false);
          this.pz_methodStatusUpdated = true;
        }
      }
    } catch (ActivityTerminateException ate) {
      // Terminations and application exceptions pass through unchanged, without touching
      // .pxMethodStatus or calling the step exception handler.
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (PRRuntimeException prre) {
      // Written only when the exception did not come out of a step call. A step that fails records
      // its own status through FUAUtil before rethrowing, and that record is kept.
      if (!this.pz_methodStatusUpdated) {
        this.pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }
      // Passes the step number current at the failure, so tracing points at the step that failed.
      // The exception is then rethrown unchanged.
      this.pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw prre;
    } catch (RuntimeException re) {
      // Any other runtime exception always overwrites .pxMethodStatus with the exception text,
      // whatever pz_methodStatusUpdated holds.
      this.pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      // Runs on every exit, including the early return after a false prolog and every rethrown
      // exception.
      this.pega.activityEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo);
    }
  }

  /**
   * Nothing to set up or release here. All per-run state lives in fields that cleanForReuse
   * resets.
   */
  public void fuaInit()
  {
  }

  public void fuaDestroy() {
  }

  /**
   * Always true, matching the isAllowedInWeb constant, so the activity reports that it may be
   * invoked from a web request.
   */
  public boolean isAllowedInWeb() {
    return true;
  }

  private static final String[] oDependencies = { "Rule-Obj-Activity:RELOADSECTION" };

  /**
   * Returns the shared static array itself, not a copy, so callers must not modify it.
   */
  public String[] getUsedRules() { return oDependencies; }

  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("RELOADSECTION", "Rule-Obj-Activity", "@BASECLASS", false, "", "Pega-UIEngine", "08-05-01", "RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT", "!RELOADSECTION", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -584460428) };

  /**
   * Returns the shared static array, not a copy, the same way getUsedRules does.
   */
  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "8d7cb9bd24ff2852bbade1f87acc2799";
  }

  public String getDefinitionAppliesToClass()
  {
    return "@baseclass";
  }

  public String getAspect()
  {
    return "Action";
  }

  /**
   * Runs only when pzIsEncryptedActionString is exactly "true". It turns PreDataTransform,
   * PreActivity and their parameters into one of two outputs: a PreActivitiesList XML document for
   * step 5, or extra pairs in ActivityParams for step 4. It then clears pzActivityParamsEncrypted.
   * It always returns true.
   */
  public boolean step1_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    // The prolog and epilog bracket every step with the step number and a method label, here
    // "Java", that the tracer reports.
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java");
    try {
      // pz_AttemptedStep becomes true only once this frame is pushed, so the epilog can tell a
      // step that ran from one that failed or was skipped before starting.
      PRStackFrame methodFrame = this.pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // Any other value, including an absent one, skips the whole step body, including the
        // clearing of pzActivityParamsEncrypted at the end.
        if ("true".equals(this.tools.getParamValue("pzIsEncryptedActionString"))) {
          String preDataTransform = this.tools.getParamValue("PreDataTransform");
          String preActivity = this.tools.getParamValue("PreActivity");
          String streamList = this.tools.getParamValue("StreamList");
          // Collects the XML document. It always starts with <pagedata>, but it is stored only on
          // the paths that add rows to it.
          String preActivitiesList = "<pagedata>";
          // Multi-stream path: taken when StreamList is set and there is a data transform or a
          // pre-activity, and it builds one row per context page. Otherwise the single-stream path
          // below builds at most one data-transform row.
          if ((!(StringUtils.isBlank(streamList))) && (
            (!(StringUtils.isBlank(preDataTransform))) || (!(StringUtils.isBlank(preActivity))))) {
            String preActivityContextPageList = this.tools.getParamValue("PreActivityContextPageList");
            String preActivityListStr = "";
            if (StringUtils.isBlank(preActivityContextPageList)) {
              preActivityContextPageList = "|:";
            }
            if (!(StringUtils.isBlank(preDataTransform)))
            {
              // The opening list tag is written once here and closed after the loop, so the rows
              // from every context page sit between the two tags.
              preActivitiesList = new StringBuilder().append(preActivitiesList).append("<dataTransforms REPEATINGTYPE=\"PageList\">").toString();
            }
            if (!(StringUtils.isBlank(preActivity)))
            {
              // Pre-activity rows are built in a separate string and appended after the
              // data-transform list. In the finished document, all data transforms therefore come
              // before all pre-activities.
              preActivityListStr = new StringBuilder().append(preActivityListStr).append("<preActivities REPEATINGTYPE=\"PageList\">").toString();
            }
            // Both '|' and ':' act as separators. For example, "PageA|PageB" or "PageA:PageB"
            // yields PageA and then PageB, with pageListindex 1 and then 2.
            StringTokenizer activityContextList = new StringTokenizer(preActivityContextPageList, "|:");
            // A 1-based REPEATINGINDEX shared by the data-transform row and the pre-activity row
            // of the same context page, so row N in both lists refers to the same page.
            int pageListindex = 1;
            boolean isEmptyUsingPage = false;
            boolean hasPreActivitiesList = false;
            while (activityContextList.hasMoreTokens()) {
              String contextPage = activityContextList.nextToken();
              if (isEmptyUsingPage)
              {
                continue;
              }if ("".equals(contextPage)) {
                isEmptyUsingPage = true;
              }

              if (!(StringUtils.isBlank(preDataTransform))) {
                // Opens the row for this page. The row is closed after its optional <params> block
                // at the end of this branch.
                preActivitiesList = new StringBuilder().append(preActivitiesList).append("<rowdata REPEATINGINDEX=\"").append(pageListindex).append("\"><dataTransform>").append(preDataTransform).append("</dataTransform>").toString();
                // The literal "$NULL$", like a blank token, means no explicit page. The row then
                // carries no <activityPage>, and step 5 picks a default page.
                if ((!(StringUtils.isBlank(contextPage))) && (!("$NULL$".equals(contextPage)))) {
                  preActivitiesList = new StringBuilder().append(preActivitiesList).append("<activityPage>").append(contextPage).append("</activityPage>").toString();
                }
                // Encrypted parameters are added first and plain preDTParams after them, both
                // numbered by the same index, so the <params> rows run 1, 2, 3 without gaps.
                String strParametersEncrypted = this.tools.getParamValue("pzDTParamsEncrypted");
                String paramsStr = "";
                int index = 1;
                if (!(StringUtils.isBlank(strParametersEncrypted))) {
                  // The JSON is read by adopting it into a temporary clipboard page and then
                  // reading back each property's name and value.
                  Object clipboardPage = this.tools.createPage("", "Temp_EncryptedActivityParametersPage");
                  ClipboardPage tmpPage = (ClipboardPage)clipboardPage;
                  try {
                    tmpPage.adoptJSONObject(strParametersEncrypted);
                    Collection col = tmpPage.values();
                    Iterator it = col.iterator();
                    while (it.hasNext()) {
                      ClipboardProperty cp = (ClipboardProperty)it.next();
                      String paramName = cp.getName();
                      // Properties with an empty name are skipped and use up no index number.
                      if (!(paramName.equals(""))) {
                        // The <params> opening tag is written only when the first parameter
                        // arrives, so a row without parameters carries no empty <params> element.
                        if ("".equals(paramsStr)) {
                          paramsStr = "<params REPEATINGTYPE=\"PageList\">";
                        }
                        paramsStr = new StringBuilder().append(paramsStr).append("<rowdata REPEATINGINDEX=\"").append(index).append("\"><name>").append(paramName).append("</name><value>").append(cp.toString()).append("</value></rowdata>").toString();
                        index++;
                      }
                    }

                    // The temporary page is taken off the clipboard once all its properties have
                    // been read.
                    tmpPage.removeFromClipboard();
                  } catch (Exception e) {
                    // Logged with the raw parameter string and StreamList. The row is still
                    // completed with whatever parameters were gathered before the failure.
                    this.oLog.error(new StringBuilder().append("Reload other section: exception on adoptJSONObject - encrypted datatransform params = ").append(strParametersEncrypted).append("\n streamList = ").append(streamList).toString());
                  }
                }
                String strParameters = this.tools.getParamValue("preDTParams");
                if (!(StringUtils.isBlank(strParameters))) {
                  // Plain parameters arrive as a query-style string such as "a=1&b=2". Splitting
                  // on '=' with limit 2 keeps any later '=' in the value, so "k=a=b" gives name k
                  // and value "a=b".
                  StringTokenizer parameters = new StringTokenizer(strParameters, "&");
                  while (parameters.hasMoreTokens()) {
                    String paramName = "";
                    String[] paramTokens = parameters.nextToken().split("=", 2);
                    if (paramTokens.length > 0) {
                      paramName = paramTokens[0];
                    }
                    // Parameters with no '=' or with an empty value are left out, so "x=1&y="
                    // produces only the x row.
                    if ((paramTokens.length > 1) && (!(paramTokens[1].equals("")))) {
                      try {
                        if ("".equals(paramsStr)) {
                          paramsStr = "<params REPEATINGTYPE=\"PageList\">";
                        }
                        // Values are copied as they arrive, without decoding. Step 5 URL-decodes
                        // each <value> when it reads the document back.
                        paramsStr = new StringBuilder().append(paramsStr).append("<rowdata REPEATINGINDEX=\"").append(index).append("\"><name>").append(paramName).append("</name><value>").append(paramTokens[1]).append("</value></rowdata>").toString();
                        index++;
                      } catch (Exception e) {
                      }
                    }
                  }
                }
                if (!("".equals(paramsStr))) {
                  paramsStr = new StringBuilder().append(paramsStr).append("</params>").toString();
                }
                // For example, PreDataTransform "DT", context page "A" and preDTParams "x=1" give
                // <rowdata
                // REPEATINGINDEX="1"><dataTransform>DT</dataTransform><activityPage>A</activityPage><params
                // REPEATINGTYPE="PageList"><rowdata
                // REPEATINGINDEX="1"><name>x</name><value>1</value></rowdata></params></rowdata>.
                preActivitiesList = new StringBuilder().append(preActivitiesList).append(paramsStr).append("</rowdata>").toString();
                // Records that at least one row exists. Only then is PreActivitiesList written
                // after the loop.
                hasPreActivitiesList = true;
              }

              // Pre-activity rows mirror the data-transform rows, but take their parameters from
              // pzActivityParamsEncrypted and ActivityParams.
              if (!(StringUtils.isBlank(preActivity))) {
                preActivityListStr = new StringBuilder().append(preActivityListStr).append("<rowdata REPEATINGINDEX=\"").append(pageListindex).append("\"><activity>").append(preActivity).append("</activity>").toString();
                if ((!(StringUtils.isBlank(contextPage))) && (!("$NULL$".equals(contextPage)))) {
                  preActivityListStr = new StringBuilder().append(preActivityListStr).append("<activityPage>").append(contextPage).append("</activityPage>").toString();
                }
                String strParametersEncrypted = this.tools.getParamValue("pzActivityParamsEncrypted");
                String paramsStr = "";
                int index = 1;
                if (!(StringUtils.isBlank(strParametersEncrypted))) {
                  Object clipboardPage = this.tools.createPage("", "Temp_EncryptedActivityParametersPage");
                  ClipboardPage tmpPage = (ClipboardPage)clipboardPage;
                  try {
                    tmpPage.adoptJSONObject(strParametersEncrypted);
                    Collection col = tmpPage.values();
                    Iterator it = col.iterator();
                    while (it.hasNext()) {
                      ClipboardProperty cp = (ClipboardProperty)it.next();
                      String paramName = cp.getName();
                      if (!(paramName.equals(""))) {
                        if ("".equals(paramsStr)) {
                          paramsStr = "<params REPEATINGTYPE=\"PageList\">";
                        }
                        paramsStr = new StringBuilder().append(paramsStr).append("<rowdata REPEATINGINDEX=\"").append(index).append("\"><name>").append(paramName).append("</name><value>").append(cp.toString()).append("</value></rowdata>").toString();
                        index++;
                      }
                    }

                    tmpPage.removeFromClipboard();
                  } catch (Exception e) {
                    this.oLog.error(new StringBuilder().append("Reload other section: exception on adoptJSONObject - encrypted activity params = ").append(strParametersEncrypted).append("\n streamList = ").append(streamList).toString());
                  }
                }
                // ActivityParams uses the same "name=value&..." form as preDTParams. Step 4 also
                // reads it in full whenever it is not empty.
                String activityParams = this.tools.getParamValue("ActivityParams");
                if (!(StringUtils.isBlank(activityParams))) {
                  StringTokenizer parameters = new StringTokenizer(activityParams, "&");
                  while (parameters.hasMoreTokens()) {
                    String paramName = "";
                    String[] paramTokens = parameters.nextToken().split("=", 2);
                    if (paramTokens.length > 0) {
                      paramName = paramTokens[0];
                    }
                    if ((paramTokens.length > 1) && (!(paramTokens[1].equals("")))) {
                      try {
                        if ("".equals(paramsStr)) {
                          paramsStr = "<params REPEATINGTYPE=\"PageList\">";
                        }
                        paramsStr = new StringBuilder().append(paramsStr).append("<rowdata REPEATINGINDEX=\"").append(index).append("\"><name>").append(paramName).append("</name><value>").append(paramTokens[1]).append("</value></rowdata>").toString();
                        index++;
                      } catch (Exception e) {
                      }
                    }
                  }
                }
                if (!("".equals(paramsStr))) {
                  paramsStr = new StringBuilder().append(paramsStr).append("</params>").toString();
                }
                preActivityListStr = new StringBuilder().append(preActivityListStr).append(paramsStr).append("</rowdata>").toString();
                hasPreActivitiesList = true;
              }
              // Advanced once per context page, after both of that page's rows have been written.
              pageListindex++;
            }
            if (!(StringUtils.isBlank(preDataTransform))) {
              preActivitiesList = new StringBuilder().append(preActivitiesList).append("</dataTransforms>").toString();
            }
            // preActivityListStr is non-empty only when PreActivity was set, because its opening
            // tag is its first content.
            if (!"".equals(preActivityListStr)) {
              preActivitiesList = new StringBuilder().append(preActivitiesList).append(preActivityListStr).append("</preActivities>").toString();
            }
            preActivitiesList = new StringBuilder().append(preActivitiesList).append("</pagedata>").toString();
            // Written only when the loop produced a row. Otherwise PreActivitiesList keeps
            // whatever value it had before.
            if (hasPreActivitiesList) {
              this.tools.putParamValue("PreActivitiesList", preActivitiesList);
            }
            // Clearing PreActivity makes step 6 skip, so on this path the pre-activities run only
            // from the PreActivitiesList rows in step 5.
            this.tools.putParamValue("PreDataTransform", "");
            this.tools.putParamValue("PreActivity", "");
          } else {
            // Single-stream path. StreamName is read only to label the error logs below.
            String streamName = this.tools.getParamValue("StreamName");
            if (!(StringUtils.isBlank(preDataTransform))) {
              // Builds at most one data-transform row, always with index 1 and no <activityPage>.
              // Step 5 then chooses the page from StreamList and activityPage.
              preActivitiesList = new StringBuilder().append(preActivitiesList).append("<dataTransforms REPEATINGTYPE=\"PageList\"><rowdata REPEATINGINDEX=\"1\"><dataTransform>").append(preDataTransform).append("</dataTransform>").toString();
              String strParametersEncrypted = this.tools.getParamValue("pzDTParamsEncrypted");
              String paramsStr = "";
              int index = 1;
              if (!(StringUtils.isBlank(strParametersEncrypted))) {
                Object clipboardPage = this.tools.createPage("", "Temp_EncryptedActivityParametersPage");
                ClipboardPage tmpPage = (ClipboardPage)clipboardPage;
                try {
                  tmpPage.adoptJSONObject(strParametersEncrypted);
                  Collection col = tmpPage.values();
                  Iterator it = col.iterator();
                  while (it.hasNext()) {
                    ClipboardProperty cp = (ClipboardProperty)it.next();
                    String paramName = cp.getName();
                    if (!(paramName.equals(""))) {
                      if ("".equals(paramsStr)) {
                        paramsStr = "<params REPEATINGTYPE=\"PageList\">";
                      }
                      paramsStr = new StringBuilder().append(paramsStr).append("<rowdata REPEATINGINDEX=\"").append(index).append("\"><name>").append(paramName).append("</name><value>").append(cp.toString()).append("</value></rowdata>").toString();
                      index++;
                    }
                  }

                  tmpPage.removeFromClipboard();
                } catch (Exception e) {
                  this.oLog.error(new StringBuilder().append("Reload section: exception on adoptJSONObject - encrypted datatransform params = ").append(strParametersEncrypted).append("\n streamName = ").append(streamName).toString());
                  this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString(), e);
                }
              }
              String strParameters = this.tools.getParamValue("preDTParams");
              if (!(StringUtils.isBlank(strParameters))) {
                StringTokenizer parameters = new StringTokenizer(strParameters, "&");
                while (parameters.hasMoreTokens()) {
                  String paramName = "";
                  String[] paramTokens = parameters.nextToken().split("=", 2);
                  if (paramTokens.length > 0) {
                    paramName = paramTokens[0];
                  }
                  if ((paramTokens.length > 1) && (!(paramTokens[1].equals("")))) {
                    try {
                      if ("".equals(paramsStr)) {
                        paramsStr = "<params REPEATINGTYPE=\"PageList\">";
                      }
                      paramsStr = new StringBuilder().append(paramsStr).append("<rowdata REPEATINGINDEX=\"").append(index).append("\"><name>").append(paramName).append("</name><value>").append(paramTokens[1]).append("</value></rowdata>").toString();
                      index++;
                    } catch (Exception e) {
                      this.oLog.error(new StringBuilder().append("Reload section: exception on preparing datatransform params = ").append(parameters).append("\n streamName = ").append(streamName).toString());
                      this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
                    }
                  }
                }
              }
              if (!("".equals(paramsStr))) {
                paramsStr = new StringBuilder().append(paramsStr).append("</params>").toString();
              }
              // Closes the row, the list and the document in one append, so this path stores a
              // complete document even without parameters. For example: <pagedata><dataTransforms
              // REPEATINGTYPE="PageList"><rowdata
              // REPEATINGINDEX="1"><dataTransform>DT</dataTransform></rowdata></dataTransforms></pagedata>.
              preActivitiesList = new StringBuilder().append(preActivitiesList).append(paramsStr).append("</rowdata></dataTransforms></pagedata>").toString();
              this.tools.putParamValue("PreActivitiesList", preActivitiesList);
            }
            // On this path PreActivity is left for step 6. The decrypted activity parameters are
            // appended to ActivityParams instead, and step 4 loads them onto the parameter page.
            String strParametersEncrypted = this.tools.getParamValue("pzActivityParamsEncrypted");
            if (!(StringUtils.isBlank(strParametersEncrypted))) {
              String activityParams = this.tools.getParamValue("ActivityParams");
              Object clipboardPage = this.tools.createPage("", "Temp_EncryptedActivityParametersPage");
              ClipboardPage tmpPage = (ClipboardPage)clipboardPage;
              try {
                tmpPage.adoptJSONObject(strParametersEncrypted);
                Collection col = tmpPage.values();
                Iterator it = col.iterator();
                while (it.hasNext()) {
                  ClipboardProperty cp = (ClipboardProperty)it.next();
                  String paramName = cp.getName();
                  if (!(paramName.equals(""))) {
                    // An '&' separator is added only when ActivityParams already holds something.
                    // For example, "a=1" plus an encrypted b=2 becomes "a=1&b=2", while an empty
                    // start gives "b=2".
                    if (!("".equals(activityParams))) {
                      activityParams = new StringBuilder().append(activityParams).append("&").toString();
                    }
                    activityParams = new StringBuilder().append(activityParams).append(paramName).append("=").append(cp.toString()).toString();
                  }
                }
                tmpPage.removeFromClipboard();
              } catch (Exception e) {
                this.oLog.error(new StringBuilder().append("Reload section: exception on adoptJSONObject - encrypted activity params = ").append(strParametersEncrypted).append("\n streamName = ").append(streamName).toString());
                this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString(), e);
              }
              // Written back even when adoption failed, keeping any pairs appended before the
              // failure.
              this.tools.putParamValue("ActivityParams", activityParams);
            }
          }
          // Cleared on both paths once its content has been turned into rows or into
          // ActivityParams pairs.
          this.tools.putParamValue("pzActivityParamsEncrypted", "");
        }
      }
      finally {
        try {
          // Every step ends this way: forward chaining runs after the step body, whether the body
          // finished or threw. The nested finally unwinds the method frame even if forward
          // chaining itself throws.
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      // The same exception policy holds in every step. Terminations and application exceptions
      // pass straight through. Any other runtime exception has its step status recorded via
      // FUAUtil and is reported to the step exception handler before being rethrown to perform().
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      // Set again before the epilog, so the trace always names this step.
      this.pz_CurrentStepNum = "1";
      // pz_AttemptedStep is false here only when the step stopped before its method frame was
      // pushed.
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Works out pageName, the page the section is reloaded against, from the step page and
   * BaseReference, and publishes it as the reloadPage parameter. It also splits a combined
   * RenderSingle value. Step 3 later builds activityPage from pageName.
   */
  public boolean step2_circum0()
  {
    ClipboardPage myStepPage = this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java");
    try {
      PRStackFrame methodFrame = this.pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        this.pageName = myStepPage.getName();
        String strBaseRef = this.tools.getParamValue("BaseReference");
        // A BaseReference starting with "." is relative to the step page, so step page "WorkPage"
        // with ".Customer" gives "WorkPage.Customer". Any other non-empty value names a top-level
        // page, is used as it stands and is flagged through pzUsingTopLevelPage.
        if (!(strBaseRef.equals(""))) {
          if (strBaseRef.startsWith(".")) {
            this.pageName = new StringBuilder().append(myStepPage.getName()).append(strBaseRef).toString();
          } else {
            this.pageName = strBaseRef;
            this.tools.putParamValue("pzUsingTopLevelPage", "true");
          }
        }
        else {
          this.pageName = myStepPage.getName();
        }if ((this.pageName != null) && (this.pageName.equals(""))) {
          // When the result is an empty name, the step page's reference is used instead.
          this.pageName = myStepPage.getReference();
        }
        this.tools.putParamValue("reloadPage", this.pageName);

        // "RenderSingle" may carry "<section>~<stream method>"
        String renderSingle = this.tools.getParamValue("RenderSingle");
        // For example, "SecA~pzStream" leaves RenderSingle as "SecA" and sets pyCallStreamMethod
        // to "pzStream". Only the first two parts of the split are used.
        if (renderSingle.contains("~"))
        {
        	String[] splitRS=renderSingle.split("~");
        	this.tools.putParamValue("RenderSingle", splitRS[0]);
        	this.tools.putParamValue("pyCallStreamMethod", splitRS[1]);
        }
        // After the split, RenderSingle holds just the section name.
        String strAlreadyDeferLoad = this.tools.getParamValue("RenderSingle");

        this.tools.putParamValue("RenderSingle",strAlreadyDeferLoad);

        // The section name itself becomes a parameter set to "true", so RenderSingle "SecA" sets a
        // parameter named SecA to "true".
        if (!(strAlreadyDeferLoad.equals("")))
        {
        	this.tools.putParamValue(strAlreadyDeferLoad, "true");
        }
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "2";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Derives activityPage from pageName and the PageList, Subscript and PageListIndex parameters.
   * Step 5 data transforms use it when no page is given and StreamList is empty, and the step 6
   * activity runs against it.
   */
  public boolean step3_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
    try {
      PRStackFrame methodFrame = this.pega.pushStackFrame("java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        this.activityPage = this.pageName;
        String strPageList = this.tools.getParamValue("PageList");
        String strPageListIndex = this.tools.getParamValue("PageListIndex");
        String strPageGroupSubscript = this.tools.getParamValue("Subscript");
        // A PageList without a leading "." is a full reference on its own, so pageName is dropped
        // as a prefix.
        if ((!(strPageList.equals(""))) && (!(strPageList.startsWith(".")))) {
          this.activityPage = "";
        }
        // Grid actions use PageList as the page reference, with no subscript or index appended.
        if (this.tools.getParamValue("isGridAction").equals("true")) {
          this.activityPage = strPageList;
        } else if ((!(strPageList.equals(""))) && (!(strPageGroupSubscript.equals(""))))
        {
          // Subscript wins over PageListIndex when both are set. For example, pageName "WorkPage",
          // PageList ".Items" and Subscript "K1" give "WorkPage.Items(K1)".
          String activityPage = this.activityPage;
          this.activityPage = new StringBuilder().append(activityPage).append(strPageList).append("(").append(strPageGroupSubscript).append(")").toString();
        } else if ((!(strPageList.equals(""))) && (!(strPageListIndex.equals(""))))
        {
          // Index form. PageList "ListPage.Rows" has no leading dot, so the prefix is empty, and
          // with PageListIndex "2" the result is "ListPage.Rows(2)".
          String activityPage = this.activityPage;
          this.activityPage = new StringBuilder().append(activityPage).append(strPageList).append("(").append(strPageListIndex).append(")").toString();
        }
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "3";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * When ActivityParams is non-empty, loads each of its name=value pairs onto the parameter page
   * and URL-decodes the values. The pairs may include ones that step 1 appended.
   */
  public boolean step4_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
    try {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        // Precondition. A false test skips the step with a trace message and returns false, which
        // perform() ignores, so the next step still runs. pz_AttemptedStep stays false, so the
        // epilog records the step as not attempted.
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "param.ActivityParams != \"\"");
        try {
          boolean whenMet = !(this.tools.getParamValue("ActivityParams").equals(""));

          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "param.ActivityParams != \"\"", whenMet);
          if (!(whenMet)) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          this.oLog.error("Exception caught while evaluating when", anyException);
          // An exception while evaluating the condition is wrapped as an
          // IndeterminateConditionalException and then handled like any other step failure.
          throw new IndeterminateConditionalException(new StringBuilder().append("param.ActivityParams != \"\" ").append(anyException.getMessage()).toString(), anyException);
        }
      } finally {
        // Called on every exit from the precondition block, with the Preconditions frame pushed
        // above.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = this.pega.pushStackFrame("java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        String strParameters = this.tools.getParamValue("ActivityParams");
        String strParamsEncoded = this.tools.getParamValue("pyEncodedParameters");
        if ((!(strParamsEncoded == null)) && (strParamsEncoded.equals("true")))
        {
        }

        // For example, "a=x%20y&b=2&c" sets a to "x y", b to "2" and c to the empty string. A
        // token starting with "=" has an empty name and is ignored.
        StringTokenizer parameters = new StringTokenizer(strParameters, "&");
        while (parameters.hasMoreTokens()) {
          String paramName = "";
          String paramValue = "";
          String[] paramTokens = parameters.nextToken().split("=", 2);
          if (paramTokens.length > 0) {
            paramName = paramTokens[0];
          }
          if (paramTokens.length > 1) {
            try {
              paramValue = paramTokens[1];
              // If decoding fails, for instance on a malformed "%" sequence, the error is logged
              // and the raw undecoded value is stored.
              paramValue = URLDecoder.decode(paramValue, "UTF-8");
            } catch (Exception e) {
              this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
            }
          }
          if (!(paramName.equals("")))
          {
            this.tools.putParamValue(paramName, paramValue);
          }
        }
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "4";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * When PreActivitiesList is non-empty, parses it into a clipboard page named
   * preActivitiesParameter. It then applies each data transform and runs each pre-activity row by
   * row, passing this activity's own parameter page to both.
   */
  public boolean step5_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
    try {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "Param.PreActivitiesList==\"\"");
        try {
          boolean whenMet = this.tools.getParamValue("PreActivitiesList").equals("");

          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "Param.PreActivitiesList==\"\"", whenMet);
          if (whenMet) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          this.oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException(new StringBuilder().append("Param.PreActivitiesList==\"\" ").append(anyException.getMessage()).toString(), anyException);
        }
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = this.pega.pushStackFrame("java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        ParameterPage paramPage = this.tools.getParameterPage();
        String preActivitiesParam = this.tools.getParamValue("PreActivitiesList");
        String hasFileParam = this.tools.getParamValue("hasFile");
        // When the request carried a file, the whole document arrives URL-encoded and is decoded
        // once here; otherwise it is used as it stands. If decoding fails, the error is logged and
        // the encoded text is parsed.
        if ((hasFileParam != null) && ("true".equals(hasFileParam)))
        {
          try
          {
            preActivitiesParam = URLDecoder.decode(preActivitiesParam, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
          }
        }

        ClipboardPage preActivitiesPage = this.tools.createPage("@baseclass", "preActivitiesParameter");
        try
        {
          // Parses the XML that step 1 built. Each REPEATINGTYPE="PageList" element becomes a list
          // property whose rows are read below as pages.
          preActivitiesPage.adoptXMLForm(preActivitiesParam);
        }
        catch (Exception e) {
        }
        if (preActivitiesPage.getProperty("dataTransforms") != null)
        {
          Iterator dataTransformIterator = preActivitiesPage.getProperty("dataTransforms").iterator();
          while (dataTransformIterator.hasNext()) {
            ClipboardPage dataTransformPG = ((ClipboardProperty)dataTransformIterator.next()).getPageValue();
            String strTransform = dataTransformPG.getString("dataTransform");
            String usingPage = dataTransformPG.getString("activityPage");
            ClipboardPage pg_usingPage = null;
            // Page choice for a row without <activityPage>: when StreamList is empty it is the
            // page from step 3 (activityPage), otherwise the primary page. A named page is looked
            // up as given.
            if (usingPage.equals("")) {
              if (this.tools.getParamValue("StreamList").equals(""))
                pg_usingPage = this.tools.findPage(this.activityPage);
              else
                pg_usingPage = this.tools.getPrimaryPage();
            }
            else
            {
              pg_usingPage = this.tools.findPage(usingPage);
            }if (dataTransformPG.getProperty("params") != null) {
            Iterator parametersIterator = dataTransformPG.getProperty("params").iterator();
            while (parametersIterator.hasNext()) {
              // Parameters go onto the shared parameter page, not a fresh one. Values set for one
              // row therefore stay visible to later rows, to the pre-activities and to later
              // steps.
              ClipboardPage parameterPairsPage = ((ClipboardProperty)parametersIterator.next()).getPageValue();
              String name = parameterPairsPage.getString("name");
              String value = "";
              try {
                // Each value is URL-decoded before use, so "a%26b" becomes "a&b". A decoding
                // failure is logged and leaves the value empty.
                value = URLDecoder.decode(parameterPairsPage.getString("value"), "UTF-8");
              } catch (UnsupportedEncodingException e) {
                this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
              }
              if (!(name.equals("")))
              {
                paramPage.putParamValue(name, value);
              }
            }
            }
            // A row whose transform name is blank still contributes its parameters, but no
            // transform is applied.
            if ((strTransform != null) && (!(strTransform.trim().equals("")))) {
              this.tools.applyModel(pg_usingPage, paramPage, strTransform);
            }

          }

        }

        // Pre-activities run after all the data transforms, in row order.
        ClipboardProperty preActivities = preActivitiesPage.getProperty("preActivities");
        if (preActivities != null) {
          Iterator activitiesIterator = preActivities.iterator();
          while (activitiesIterator.hasNext()) {
            ClipboardPage activity = ((ClipboardProperty)activitiesIterator.next()).getPageValue();
            HashStringMap activityParamsMap = new HashStringMap();
            activityParamsMap.putString("pxObjClass", "Rule-Obj-Activity");
            activityParamsMap.putString("pyActivityName", activity.getString("activity"));

            String usingPage = activity.getString("activityPage");
            ClipboardPage pg_usingPage = null;
            // Unlike the data-transform rows, a pre-activity row without a page always runs on the
            // primary page, whatever StreamList or activityPage hold.
            if (usingPage.equals("")) {
              pg_usingPage = this.tools.getPrimaryPage();
            }
            else {
              pg_usingPage = this.tools.findPage(usingPage);
            }if (activity.getProperty("params") != null) {
              Iterator parametersIterator = activity.getProperty("params").iterator();
              while (parametersIterator.hasNext()) {
                ClipboardPage parameterPairsPage = ((ClipboardProperty)parametersIterator.next()).getPageValue();
                String name = parameterPairsPage.getString("name");
                String value = "";
                try {
                  value = URLDecoder.decode(parameterPairsPage.getString("value"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                  this.oLog.error(new StringBuilder().append("Encoding format not supported : ").append(e.getMessage()).toString());
                }
                if (!(name.equals("")))
                {
                  paramPage.putParamValue(name, value);
                }
              }
            }
            // Set on the shared parameter page before each call, so it is still "true" after the
            // loop ends.
            paramPage.put("pyDispatchActivity", "true");

            // Runs the activity named in the key map, of class Rule-Obj-Activity, on the chosen
            // page with the accumulated parameters.
            this.tools.doActivity(activityParamsMap, pg_usingPage, paramPage);
          }
        }
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "5";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * When PreActivity is non-empty, runs that single activity against activityPage. On step 1's
   * multi-stream path PreActivity has been cleared, so this step is skipped there.
   */
  public boolean step6_circum0()
  {
    ClipboardPage myStepPage = this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
    try {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "Param.PreActivity==\"\"");
        try {
          boolean whenMet = this.tools.getParamValue("PreActivity").equals("");

          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "Param.PreActivity==\"\"", whenMet);
          if (whenMet) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          this.oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException(new StringBuilder().append("Param.PreActivity==\"\" ").append(anyException.getMessage()).toString(), anyException);
        }
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = this.pega.pushStackFrame("java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        String strActivityName = this.tools.getParamValue("PreActivity");
        // For these page-list, page-group, value-list and grid operations, the activity runs on
        // the step page itself rather than on the page worked out in step 3.
        if ((strActivityName.equals("AppendToPageList")) || (strActivityName.equals("RemoveFromPageList")) || (strActivityName.equals("AppendToPageGroup")) || (strActivityName.equals("RemoveFromPageGroup")) || (strActivityName.equals("ReorderPageList")) || (strActivityName.equals("AppendToValueList")) || (strActivityName.equals("pzdoGridAction")))
        {
          this.activityPage = myStepPage.getReference();
        }
        HashStringMap params = new HashStringMap();
        params.putString("pxObjClass", "Rule-Obj-Activity");
        params.putString("pyActivityName", strActivityName);
        // Set on this activity's parameter page. The call below passes null instead of a parameter
        // page of its own.
        this.tools.putParamValue("pyDispatchActivity", true);
        if ("ProcessAction".equals(strActivityName)) {
          // The extra flag is set only for ProcessAction.
          this.tools.putParamValue("REFRESH_PREACT", true);
        }

        // activityPage is resolved with findPage at call time, so it reflects both step 3 and the
        // override above.
        this.tools.doActivity(params, this.tools.findPage(this.activityPage), null);
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "6";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Page-Remove of the page named preActivitiesParameter, the name step 5 gives its parsed copy of
   * PreActivitiesList.
   */
  public boolean step7_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Page-Remove");
    try {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "Param.PreActivitiesList==\"\"");
        try {
          boolean whenMet = this.tools.getParamValue("PreActivitiesList").equals("");

          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "Param.PreActivitiesList==\"\"", whenMet);
          if (!(whenMet)) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          this.oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException(new StringBuilder().append("Param.PreActivitiesList==\"\" ").append(anyException.getMessage()).toString(), anyException);
        }
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = this.pega.pushStackFrame("Page-Remove", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        pageRemove(this.tools.findPage("preActivitiesParameter"));
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "7";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Page-Remove", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * When PagesToRemove is non-empty, calls the pzPagesToRemove activity on the step page without a
   * new parameter page.
   */
  public boolean step8_circum0()
  {
    ClipboardPage myStepPage = this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Call pzPagesToRemove");
    try {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "Param.PagesToRemove !=\"\"");
        try {
          boolean whenMet = !(this.tools.getParamValue("PagesToRemove").equals(""));

          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "Param.PagesToRemove !=\"\"", whenMet);
          if (!(whenMet)) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          this.oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException(new StringBuilder().append("Param.PagesToRemove !=\"\" ").append(anyException.getMessage()).toString(), anyException);
        }
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame methodFrame = this.pega.pushStackFrame("Call pzPagesToRemove", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        ParameterPage newParamsPage = null;

        this.pega.invokeActivity(myStepPage, newParamsPage, "pzPagesToRemove", "@baseclass", "");
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "8";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Call pzPagesToRemove", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Cancels the reload when ReloadRequired is exactly "false". It writes "CancelReloadSection" to
   * pyXMLStream on the thread page, and a transition then sets nextBlock to "***" and the step
   * status, so perform() runs none of steps 10 to 13. Any other value, including empty, skips this
   * step and the reload continues.
   */
  public boolean step9_circum0()
  {
    this.tools.getStepPage();
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-Property");
    try {
      try {
        PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
        try {
          this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "\"false\"==param.ReloadRequired");
          try {
            boolean whenMet = "false".equals(this.tools.getParamValue("ReloadRequired"));

            this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "\"false\"==param.ReloadRequired", whenMet);
            if (!(whenMet)) {
              this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          } catch (RuntimeException anyException) {
            this.oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException(new StringBuilder().append("\"false\"==param.ReloadRequired ").append(anyException.getMessage()).toString(), anyException);
          }
        } finally {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
        }
        PRStackFrame methodFrame = this.pega.pushStackFrame("Show-Property", null, false, true);
        pz_AttemptedStep = true;
        try
        {
          // Written to the thread page, not to the step page or the parameters.
          this.tools.getThread().getThreadPage().putString("pyXMLStream", "CancelReloadSection");
        }
        finally {
          try {
            this.infEngine.forwardChain(this.tools);
          }
          finally
          {
            this.pega.unwind(methodFrame, true);
          }
        }
      }
      catch (ActivityTerminateException ate) {
        throw ate;
      } catch (PRAppRuntimeException arte) {
        throw arte;
      } catch (RuntimeException re) {
        FUAUtil.activityStepStatusUpdateForException(this.pega, re);
        this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
        throw re;
      }

      // Transition: end the activity once the reload has been cancelled
      PRStackFrame pz_tranStackFrame = this.pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        // The transition has no condition of its own, so it fires whenever the step body has
        // completed.
        boolean transitionFlag = true;
        if (transitionFlag) {
          this.nextBlock = "***";
          this.tools.getStepStatus().set(-1, "ReloadSection - Transition", null);
          pz_CheckMessage = false;
          // Returning false ends the step. perform() ignores the value and stops because of
          // nextBlock.
          return false;
        }
        this.nextBlock = "***";
        this.tools.getStepStatus().set(-1, "ReloadSection - Transition", null);
        pz_CheckMessage = false;
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_tranStackFrame);
      }

      return false;
    }
    finally {
      this.pz_CurrentStepNum = "9";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-Property", pz_AttemptedStep);
    }
  }

  /**
   * Sets pyResponseFormat to "text/html" on the parameter page. It always runs when the reload was
   * not cancelled.
   */
  public boolean step10_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Property-Set");
    try {
      PRStackFrame methodFrame = this.pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        this.tools.putParamValue("pyResponseFormat", 'T', "text/html");
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "10";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Asks the requestor to extract the stream parameters and check that the requested stream is
   * registered, before step 12 or 13 renders anything.
   */
  public boolean step11_circum0()
  {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java");
    try {
      PRStackFrame methodFrame = this.pega.pushStackFrame("java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        ((PegaRequestor)this.tools.getRequestor()).extractStreamParamsAndValidateIfStreamRegistered(this.tools);
      } catch (TamperedRequestException ex) {
        // A tampered request is logged and rethrown, ending the run before any section is
        // rendered.
        this.oLog.error("Exception while validating stream registration");
        throw ex;
      }
      catch (Exception e)
      {
        // Any other failure is only logged. The step still returns true and rendering goes ahead.
        this.oLog.error("Exception while validating stream registration");
      }
      finally
      {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "11";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * With StreamList empty, renders the ReloadSection stream for the step page and then
   * transitions, so step 13 is skipped. With a StreamList set, this step is skipped and step 13
   * renders ReloadSections instead.
   */
  public boolean step12_circum0()
  {
    ClipboardPage myStepPage = this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-HTML");
    try {
      try {
        PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
        try {
          this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "param.StreamList==\"\"");
          try {
            boolean whenMet = this.tools.getParamValue("StreamList").equals("");

            this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "param.StreamList==\"\"", whenMet);
            if (!(whenMet)) {
              this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
              return false;
            }
          } catch (RuntimeException anyException) {
            this.oLog.error("Exception caught while evaluating when", anyException);
            throw new IndeterminateConditionalException(new StringBuilder().append("param.StreamList==\"\" ").append(anyException.getMessage()).toString(), anyException);
          }
        } finally {
          FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
        }
        PRStackFrame methodFrame = this.pega.pushStackFrame("Show-HTML", null, false, true);
        pz_AttemptedStep = true;
        try
        {
          showHtml(myStepPage, this.oLog, "ReloadSection", false, "");
        }
        finally {
          try {
            this.infEngine.forwardChain(this.tools);
          }
          finally
          {
            this.pega.unwind(methodFrame, true);
          }
        }
      }
      catch (ActivityTerminateException ate) {
        throw ate;
      } catch (PRAppRuntimeException arte) {
        throw arte;
      } catch (RuntimeException re) {
        FUAUtil.activityStepStatusUpdateForException(this.pega, re);
        this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
        throw re;
      }

      // Transition: a single section was rendered, so skip the remaining steps
      PRStackFrame pz_tranStackFrame = this.pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS);
      try
      {
        boolean transitionFlag = true;
        if (!(transitionFlag)) {
          return pz_StepStat;
        }
        this.nextBlock = "***";
        this.tools.getStepStatus().set(-1, "ReloadSection - Transition", null);
        pz_CheckMessage = false;
      } finally {
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_tranStackFrame);
      }

      // The false return plus nextBlock "***" makes perform() stop, and only nextBlock matters to
      // it.
      return false;
    }
    finally {
      this.pz_CurrentStepNum = "12";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-HTML", pz_AttemptedStep);
    }
  }

  /**
   * Reached only when StreamList is non-empty and the reload was not cancelled. Renders the
   * ReloadSections stream, the multi-section counterpart of step 12.
   */
  public boolean step13_circum0()
  {
    ClipboardPage myStepPage = this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-HTML");
    try {
      PRStackFrame methodFrame = this.pega.pushStackFrame("Show-HTML", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        showHtml(myStepPage, this.oLog, "ReloadSections", false, "");
      }
      finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally
        {
          this.pega.unwind(methodFrame, true);
        }
      }
    }
    catch (ActivityTerminateException ate) {
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (RuntimeException re) {
      FUAUtil.activityStepStatusUpdateForException(this.pega, re);
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally {
      this.pz_CurrentStepNum = "13";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-HTML", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Both unqualified-version accessors read the single static trace info, so every call sees the
   * same rule set name and version.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  /**
   * Builds a new two-element array on each call, holding the rule set name and then the version.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * Empty while the run should continue; any other value makes perform() skip all remaining steps.
   * It is reset by initializeStandardLocalVariables.
   */
  public String nextBlock = "";
  boolean pz_Status = true;
  /**
   * Read only by the PRRuntimeException handler in perform(). It is true once a step call has
   * returned or thrown.
   */
  boolean pz_methodStatusUpdated = false;

  private boolean debugIsOn = false;
  private int forEachCounter = 0;
  private int pz_forEachSkipClass = 0;
  /**
   * Bound by cleanForReuse after the reset, which sets it to null. Every step's finally calls
   * forwardChain on it.
   */
  private InfEngUtils infEngine = null;
  ClipboardProperty nextProperty = null;
  String pz_CurrentRuleKey = "";
  String pz_CurrentCircumstance = "";
  /**
   * Step number seen by tracing and by the exception handlers. perform() sets it before each step,
   * and each step sets it again in its finally.
   */
  String pz_CurrentStepNum = "";
  ActivityTraceInfo pz_CurrentTraceInfo = null;
  String pz_thisPageClass = "";
  Dictionary pz_Dictionary = null;

  private static final boolean isAllowedInWeb = true;
  String statusReturnedFromNestedLoop = "";

  /**
   * Resets the framework fields to their declared starting values. cleanForReuse calls it before
   * binding infEngine.
   */
  public void initializeStandardLocalVariables()
  {
    this.nextBlock = "";
    this.pz_Status = true;
    this.pz_methodStatusUpdated = false;
    this.debugIsOn = false;
    this.forEachCounter = 0;
    this.pz_forEachSkipClass = 0;
    this.infEngine = null;
    this.nextProperty = null;
    this.pz_CurrentRuleKey = "";
    this.pz_CurrentCircumstance = "";
    this.pz_CurrentStepNum = "";
    this.pz_CurrentTraceInfo = null;
    this.pz_thisPageClass = "";
    this.pz_Dictionary = null;
    this.statusReturnedFromNestedLoop = "";
  }

  /**
   * Target page name set by step 2, from which step 3 derives activityPage. Both are user locals,
   * reset by initializeUserLocalVariables and reported by snapshotLocalVariables.
   */
  public String pageName = "";
  /**
   * Page reference that step 3 builds and that step 6 may replace with the step page's reference.
   * Steps 5 and 6 resolve it with findPage.
   */
  public String activityPage = "";

  public void initializeUserLocalVariables() {
    this.pageName = "";
    this.activityPage = "";
  }

  /**
   * Returns null without building anything when local variable collection is off. Otherwise it
   * maps each user local by name and writes the marker "#pz#null-value#" for a null value, so a
   * null stays distinct from an empty string.
   */
  public StringMap snapshotLocalVariables()
  {
    if (!(this.pega.isLocalVariableCollectionEnabled())) {
      return null;
    }
    StringMap smRetVal = new HashStringMap();

    smRetVal.putString("pageName", (this.pageName == null) ? "#pz#null-value#" : this.pageName.toString());
    smRetVal.putString("activityPage", (this.activityPage == null) ? "#pz#null-value#" : this.activityPage.toString());
    return smRetVal;
  }

  /**
   * Points both pega and tools at the same context, resets all locals and then fetches infEngine.
   * The order matters because initializeStandardLocalVariables sets infEngine to null. A null
   * context leaves pega, tools and infEngine null.
   */
  public void cleanForReuse(PegaAPI aContext)
  {
    PegaAPI tmpAPI = aContext;
    this.pega = tmpAPI;
    this.tools = tmpAPI;
    initializeStandardLocalVariables();
    initializeUserLocalVariables();
    this.infEngine = ((this.pega == null) ? null : this.pega.getInfEngUtils());
  }

  /**
   * Static trace info for this rule. It is used as pz_CurrentTraceInfo in every run and by both
   * unqualified-version accessors, and it is initialised when the class loads, before any instance
   * exists.
   */
  private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY @BASECLASS RELOADSECTION #20200508T045350.406 GMT", "@baseclass ReloadSection", "Pega-UIEngine", "08-05-01", true, false, "", "ACTIVITY", "20200508T045350.406 GMT", "Rule-Obj-Activity");
}
