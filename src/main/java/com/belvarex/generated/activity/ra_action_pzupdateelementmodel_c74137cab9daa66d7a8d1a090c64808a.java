/*
 * Updates the clipboard model of a UI element (a tab in a dynamic container) for the current
 * portal, as one activity whose perform method runs four steps in order. Step 1 finds the element
 * by tab index under the portal's display page and copies its content id and harness class into
 * the parameters. Step 2 defaults the element action to OPEN. Step 3 restores saved stream and
 * harness values on ROLLBACK, or otherwise hands off to an external library function unless the
 * action is OPEN. Step 4 flags the thread page for an XML stream, and the shared nextBlock field
 * decides which steps run.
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
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Activity instance that the runtime can reuse: cleanForReuse resets all per-run state, so one
 * object can serve many perform calls, but only one at a time because steps share fields such as
 * nextBlock and pz_CurrentStepNum.
 */
public class ra_action_pzupdateelementmodel_c74137cab9daa66d7a8d1a090c64808a extends AbstractActivity implements Activity, FUAReusable, FUASupport, WebAllowable, ITracerMetaData
{
  public ra_action_pzupdateelementmodel_c74137cab9daa66d7a8d1a090c64808a(PegaAPI aContext)
  {
    // Sends construction through the same reset path as reuse, so a new instance and a recycled
    // one start in the same state.
    this.cleanForReuse(aContext);
  }

  public void perform()
  {
    try {
      this.pz_CurrentRuleKey = "RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT";
      this.pz_CurrentCircumstance = "0";
      this.pz_CurrentTraceInfo = this.oTraceInfo_0;
      // When the prolog returns false, no step runs, but the finally block still calls
      // activityEpilog, so prolog and epilog always come in pairs.
      if (this.pega.activityProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo)) {
        this.pz_Dictionary = this.tools.getThread().getDictionary();
        this.pz_Status = true;
        // An empty nextBlock means run in sequence; step 3 can set it, and only steps with a
        // matching label would then run.
        if (this.nextBlock.equals(""))
        {
          // Cleared before the step and set again in finally; the PRRuntimeException handler reads
          // it to avoid overwriting a status the step already reported.
          this.pz_methodStatusUpdated = false;
          this.pz_CurrentStepNum = "1";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 1_circum0");
          }

          PRStackFrame pz_StackFrame1_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT Step: 1 Circum: 0");
          try
          {
            this.pz_Status = step1_circum0();
          }
          finally {
            this.pega.popStackFrame(pz_StackFrame1_circum0, false);
            this.pz_methodStatusUpdated = true;
          }
        }
        // Reset to true before every step, so a skipped step (which returns false) never stops the
        // later steps.
        this.pz_Status = true;
        if (this.nextBlock.equals(""))
        {
          this.pz_methodStatusUpdated = false;
          this.pz_CurrentStepNum = "2";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 2_circum0");
          }

          PRStackFrame pz_StackFrame2_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT Step: 2 Circum: 0");
          try
          {
            this.pz_Status = step2_circum0();
          }
          finally {
            this.pega.popStackFrame(pz_StackFrame2_circum0, false);
            this.pz_methodStatusUpdated = true;
          }
        }
        this.pz_Status = true;
        if (this.nextBlock.equals(""))
        {
          this.pz_methodStatusUpdated = false;
          this.pz_CurrentStepNum = "3";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 3_circum0");
          }

          PRStackFrame pz_StackFrame3_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT Step: 3 Circum: 0");
          try
          {
            this.pz_Status = step3_circum0();
          }
          finally {
            this.pega.popStackFrame(pz_StackFrame3_circum0, false);
            this.pz_methodStatusUpdated = true;
          }
        }
        this.pz_Status = true;
        // The final step also runs when nextBlock is EXIT and clears it, so the thread page is
        // flagged even after an early exit request.
        if ((this.nextBlock.equals("")) || (this.nextBlock.equals("EXIT")))
        {
          this.nextBlock = "";
          this.pz_methodStatusUpdated = false;
          this.pz_CurrentStepNum = "4";

          if (oLog.isDebugEnabled()) {
            oLog.debug("Running step 4_circum0");
          }

          PRStackFrame pz_StackFrame4_circum0 = this.pega.pushStackFrame(null, false, false, PRStackFrame.Type.ACTIVITY_STEP, "RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT Step: 4 Circum: 0");
          try
          {
            this.pz_Status = step4_circum0();
          }
          finally {
            this.pega.popStackFrame(pz_StackFrame4_circum0, false);
            this.pz_methodStatusUpdated = true;
          }
        }
      }
    } catch (ActivityTerminateException ate) {
      // Catch order matters: termination and application exceptions pass through unchanged, and
      // only other runtime exceptions are logged against the current step number.
      throw ate;
    } catch (PRAppRuntimeException arte) {
      throw arte;
    } catch (PRRuntimeException prre) {
      // Writes .pxMethodStatus only if the failing step had not finished; a failure raised after
      // the step's finally block keeps the step's own status.
      if (!this.pz_methodStatusUpdated) {
        this.pega.setThreadPropertyValue(".pxMethodStatus", prre.toString());
      }
      this.pega.activityStepExceptionHandler(prre, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw prre;
    } catch (RuntimeException re) {
      // Any other runtime exception always overwrites the thread's .pxMethodStatus with its text
      // before being rethrown.
      this.pega.setThreadPropertyValue(".pxMethodStatus", re.toString());
      this.pega.activityStepExceptionHandler(re, snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum);
      throw re;
    }
    finally
    {
      // Runs on success, on a skipped prolog and on every exception path.
      this.pega.activityEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo);
    }
  }

  public void fuaInit() {
  }
  public void fuaDestroy() {
  }

  /**
   * Always permits the activity to be invoked from a web request.
   */
  public boolean isAllowedInWeb() {
    return true;
  }

  /**
   * The only rule this activity reports as used is itself.
   */
  private static final String[] oDependencies = { "Rule-Obj-Activity:PZUPDATEELEMENTMODEL" };

  public String[] getUsedRules()
  {
    return this.oDependencies;
  }

  /**
   * A single entry that describes this activity's own rule; getDependentRuleInfos returns the
   * shared static array itself, not a copy.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("PZUPDATEELEMENTMODEL", "Rule-Obj-Activity", "@BASECLASS", false, "", "Pega-UIEngine", "08-02-01", "RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT", "!PZUPDATEELEMENTMODEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -779615197) };

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return this.oDependentRuleInfos;
  }

  /**
   * Returns a fixed content hash string; nothing in this class reads it.
   */
  public static String getFUAContentHash() {
    return "6e2326bcb770357a6d72361d5501d9d5";
  }

  public String getDefinitionAppliesToClass() {
    return "@baseclass";
  }
  public String getAspect() {
    return "Action";
  }

  /**
   * Step 1: resolves the target element from tabIndex and publishes its contentID and harness
   * class as parameters for step 3. It returns false only when its precondition skips it; all
   * other paths return true or throw.
   */
  public boolean step1_circum0() {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;

    boolean pz_AttemptedStep = false;
    // Each step opens with activityStepProlog and closes with activityStepEpilog in finally;
    // pz_AttemptedStep tells the epilog whether the body ran.
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java");
    try
    {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        // The expression text is only a label for the tracer; the Java line below is what is
        // actually evaluated.
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "param.contentID == \"\" &amp;&amp; param.dynamicContainerID!= \"\" &amp;&amp;  param.tabIndex!=\"\"");
        try {
          // Runs only when no contentID was given but a container and tab index were, for example
          // contentID "", dynamicContainerID "DC1", tabIndex "2".
          boolean pz_1 = this.tools.getParamValue("contentID").equals("") && !this.tools.getParamValue("dynamicContainerID").equals("") && !this.tools.getParamValue("tabIndex").equals("");
          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "param.contentID == \"\" &amp;&amp; param.dynamicContainerID!= \"\" &amp;&amp;  param.tabIndex!=\"\"", pz_1);
          // The early return leaves pz_AttemptedStep false; the finally block below still runs the
          // preconditions check.
          if (!pz_1) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when", anyException);
          // Any failure while reading parameters becomes an IndeterminateConditionalException
          // carrying the expression text and the cause's message.
          throw new IndeterminateConditionalException(new StringBuilder().append("param.contentID == \"\" &amp;&amp; param.dynamicContainerID!= \"\" &amp;&amp;  param.tabIndex!=\"\" ").append(anyException.getMessage()).toString(), anyException);
        }

      } 
      finally
      { 
        // Runs on pass, skip and failure alike and receives the preconditions frame pushed above.
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame pz_StackFrame = this.pega.pushStackFrame("Java", null, false, true);
      // Set only after the preconditions have passed, so the epilog can tell a skipped step from
      // one that was tried.
      pz_AttemptedStep = true;
      try
      {
        String portalName = this.tools.getParamValue("portalName");
        String threadPortalName = this.tools.findPage("pxThread").getString("pxPortal");
        // An empty portalName parameter falls back to the pxPortal value of the pxThread page.
        if ("".equals(portalName)) {
          portalName = threadPortalName;
        }
        ClipboardPage pyDisplay = null;

        ClipboardPage pg_dec_PyDisplay = this.tools.findPage("Declare_pyDisplay");
    	  
        // getIfPresent gives null when Declare_pyDisplay has no pyDisplay, and then the whole
        // lookup is skipped.
        ClipboardProperty cp_pyDisplay = pg_dec_PyDisplay.getIfPresent("pyDisplay");
        if (cp_pyDisplay != null) {
          pyDisplay = cp_pyDisplay.getPageValue(portalName);

          String threadName = this.tools.getThread().getThreadPage().getString("pxThreadName");
          String mdcParentThread = null;
          String acName = null;

          // For an ajax container thread, the display page is nested under the parent thread and
          // container names taken from the thread name.
          if (((PegaAPI) this.tools).getUIEngine().getDCInstance().isAjaxContainerThread(threadName)) {
            // Example: thread name "Main/AC1_2" gives parent "Main" and container "AC1" (second
            // segment up to its first underscore).
            mdcParentThread = threadName.split("/")[0];
            acName = threadName.split("/")[1].split("_")[0];
            pyDisplay = pyDisplay.getProperty("pyMicroDCDisplay").getPageValue(mdcParentThread);
            pyDisplay = pyDisplay.getProperty("pyMicroDC").getPageValue(acName);
          }

          ClipboardProperty cp_currElem = pyDisplay.getProperty("pyUIElements");
          ClipboardProperty cp_currActElem = pyDisplay.getProperty("pyUIActive");
          String strIndex = this.tools.getParamValue("tabIndex");
          // Stays -1 when tabIndex is empty; the precondition normally rules that out, since it
          // requires a non-empty tabIndex.
          int index = -1;
          if (!"".equals(strIndex))
            index = this.tools.getParamAsInteger('N', "tabIndex");
          
          String dynamicContainerID = this.tools.getParamValue("dynamicContainerID");
          String label = this.tools.getParamValue("label");
          String key = this.tools.getParamValue("key");
          if (cp_currElem != null && cp_currElem.size() >= index){
            try{
              ClipboardPage pg_currElem = cp_currElem.getPageValue(index);

              // When the entry at position index carries another pyIndex, the list is scanned for
              // the matching pyIndex; with no match, the last entry visited stays selected.
              if (index != -1 && pg_currElem.getInteger("pyIndex") != index) {
                Iterator eleItr = cp_currElem.iterator();
                while (eleItr.hasNext()) {
                  pg_currElem = ((ClipboardProperty)eleItr.next()).getPageValue();
                  if (pg_currElem.getInteger("pyIndex") == index) {
                    break;
                  }
                }
              }
              // A case-sensitive compare; when elementAction was empty on entry, step 2 has not
              // yet set it to OPEN, so the label and key updates are skipped.
              if ("OPEN".equals(this.tools.getParamValue("elementAction"))) {
                if (!label.equals("")) {
                  pg_currElem.putString("pyLabel", label);
                }
                if (!key.equals("")) {
                  pg_currElem.putString("pyKey", key);
                }

                // Copies the new label and key to each active-tab entry whose pyTabGroupName
                // equals dynamicContainerID, and to no other entry.
                Iterator itr_uiActive = cp_currActElem.iterator();
                while (itr_uiActive.hasNext()) {
                  ClipboardPage pg_pyUIActive = ((ClipboardProperty)itr_uiActive.next()).getPageValue();
                  String pyTabGroupName = pg_pyUIActive.getString("pyTabGroupName");
                  if (pyTabGroupName.equals(dynamicContainerID)) {
                    if (!label.equals("")) {
                      pg_pyUIActive.putString("pyLabel", label);
                    }
                    if (!key.equals("")) {
                      pg_pyUIActive.putString("pyKey", key);
                    }
                  }
                }

              }
              // These parameters are what step 3 reads: contentID becomes its strElemName.
              this.tools.putParamValue("pzPrimaryHarnessPageClass", pg_currElem.getString("pzPrimaryHarnessPageClass"));

              this.tools.putParamValue("contentID", pg_currElem.getString("pyElementName"));
            }
            catch (Exception e) {
            }
          }
        }
      }
      catch (Exception e) {
      } finally {
        // Forward chaining runs after the step body even if the body threw, and the nested finally
        // unwinds the step frame even if chaining throws.
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally {
          this.pega.unwind(pz_StackFrame, true);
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
    } finally {
      // The step number is set again in finally, so the epilog reports this step no matter what
      // changed the field during the step.
      this.pz_CurrentStepNum = "1";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Step 2: when elementAction is empty, sets it to OPEN, so step 3 never sees an empty action
   * unless it is cleared again.
   */
  public boolean step2_circum0() {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;

    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Property-Set");
    try
    {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "Param.elementAction!= \"\"");
        try {
          boolean pz_2 = !this.tools.getParamValue("elementAction").equals("");
          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "Param.elementAction!= \"\"", pz_2);
          // The test is inverted compared with the other steps: a non-empty action skips this
          // step, keeping the caller's value.
          if (pz_2) {
            this.pega.activityStepSkipped("Skip Step / exit remaining iterations");
            return false;
          }
        } catch (RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException(new StringBuilder().append("Param.elementAction!= \"\" ").append(anyException.getMessage()).toString(), anyException);
        }

      } 
      finally
      { 
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame pz_StackFrame = this.pega.pushStackFrame("Property-Set", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        // The value is stored with type code 'T'; after this, step 3's OPEN checks hold and its
        // library call is not made.
        this.tools.putParamValue("elementAction", 'T', "OPEN");
      } finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally {
          this.pega.unwind(pz_StackFrame, true);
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
    } finally {
      this.pz_CurrentStepNum = "2";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Property-Set", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Step 3: either rolls a tab back to the stream and harness values saved on pyActionInfo, or
   * sets search hints and calls pzFindAndUpdateElement for actions other than OPEN.
   */
  public boolean step3_circum0() {
    this.tools.getStepPage();
    boolean pz_StepStat = true;
    boolean pz_CheckMessage = true;

    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java");
    try
    {
      PRStackFrame pz_preStackFrame = this.pega.pushStackFrame("Preconditions", null, false, true);
      try {
        this.pega.activityStepWhenExpressionProlog(this.pz_CurrentTraceInfo, "param.elementAction!=\"\"");
        try {
          boolean pz_3 = !this.tools.getParamValue("elementAction").equals("");
          this.pega.activityStepWhenExpressionEpilog(this.pz_CurrentTraceInfo, "param.elementAction!=\"\"", pz_3);
          // Step 2 leaves elementAction non-empty, so this jump happens only if the parameter is
          // empty again by the time step 3 runs.
          if (!pz_3) {
            // An empty label makes perform continue with the next step in sequence, so the step is
            // skipped, not the activity ended.
            this.nextBlock = "";
            this.pega.activityStepSkipped("Jump To Step");
            return false;
          }
        } catch (RuntimeException anyException) {
          oLog.error("Exception caught while evaluating when", anyException);
          throw new IndeterminateConditionalException(new StringBuilder().append("param.elementAction!=\"\" ").append(anyException.getMessage()).toString(), anyException);
        }

      } 
      finally
      { 
        FUAUtil.activityPreTranIndeterminateConditionalCheck(this.pega, pz_CheckMessage, pz_preStackFrame);
      }
      PRStackFrame pz_StackFrame = this.pega.pushStackFrame("Java", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        String strElemName = this.tools.getParamValue("contentID");
        String strTargetElem = this.tools.getParamValue("dynamicContainerID");
        String tabIndex = "";
        tabIndex = this.tools.getParamValue("tabIndex");
        ClipboardPage pg_display = null;
        // The false argument is passed to findPage here, unlike the single-argument call in step
        // 1.
        ClipboardPage pg_dec_PyDisplay = this.tools.findPage("Declare_pyDisplay", false);
        
        ClipboardProperty cp_pyDisplay = pg_dec_PyDisplay.getIfPresent("pyDisplay");
        String dcId = "";
        try{
          if (cp_pyDisplay != null){
            // The action is compared without regard to case here, so "rollback" also takes this
            // branch.
            if ("ROLLBACK".equalsIgnoreCase(this.tools.getParamValue("elementAction"))) {
              ClipboardPage pg_pyActionInfo = this.tools.findPage("pyActionInfo");
              if (pg_pyActionInfo != null){
                String portalName = pg_pyActionInfo.getString("pyPortalName");
                if (portalName != null && !"".equals(portalName)) {
                  // With no saved portal name, no display page is chosen and the restore block
                  // below does not run.
                  pg_display = cp_pyDisplay.getPageValue(portalName);
                }
                String threadName = this.tools.getThread().getThreadPage().getString("pxThreadName");
                String mdcParentThread = null;
                String acName = null;
                if (((PegaAPI) this.tools).getUIEngine().getDCInstance().isAjaxContainerThread(threadName)) {
                  mdcParentThread = threadName.split("/")[0];
                  acName = threadName.split("/")[1].split("_")[0];
                  pg_display = pg_display.getProperty("pyMicroDCDisplay").getPageValue(mdcParentThread);
                  pg_display = pg_display.getProperty("pyMicroDC").getPageValue(acName);
                }
                String oldStreamName = pg_pyActionInfo.getString("pyOldStreamName");
                String oldPrimaryPageName = pg_pyActionInfo.getString("pyOldPrimaryPageName");
                String oldPrimaryPageClass = pg_pyActionInfo.getString("pyOldPrimaryPageClass");
                // pyIndex is used directly as a list position below; clipboard page lists here are
                // read from position 1.
                int index = pg_pyActionInfo.getInteger("pyIndex");
                dcId = pg_pyActionInfo.getString("pyTabGroupName");

                // An index of 0 or less means no element was saved, so no list is touched and
                // pyActionInfo keeps its values.
                if (pg_display != null && index > 0) {
                  ClipboardProperty cp_pyUIElement = pg_display.getIfPresent("pyUIElements");
                  ClipboardProperty cp_pyUIActive = pg_display.getIfPresent("pyUIActive");
                  // Example: index 3 with four pyUIElements entries restores the third entry;
                  // index 5 would leave the element list untouched.
                  if (cp_pyUIElement != null && index <= cp_pyUIElement.size()) {
                    ClipboardPage pg_pyUIElement = cp_pyUIElement.getPageValue(index);
                    // Only non-empty saved values are written back, so an empty saved value keeps
                    // the element's current one.
                    if (!"".equals(oldStreamName)) {
                      pg_pyUIElement.putString("pyStreamName", oldStreamName);
                    }
                    if (!"".equals(oldPrimaryPageName)) {
                      pg_pyUIElement.putString("pzPrimaryHarnessPageName", oldPrimaryPageName);
                    }
                    if (!"".equals(oldPrimaryPageClass)) {
                      pg_pyUIElement.putString("pzPrimaryHarnessPageClass", oldPrimaryPageClass);
                    }
                  }
                  if (cp_pyUIActive != null) {
                    // The first active entry is tried first; the list is scanned only when it
                    // belongs to another tab group and there is more than one entry.
                    ClipboardPage pg_pyUIActive = cp_pyUIActive.getPageValue(1);
                    // When no entry's pyTabGroupName matches dcId, the scan ends on the last
                    // entry, and that entry is updated.
                    if (!dcId.equalsIgnoreCase(pg_pyUIActive.getString("pyTabGroupName")) && cp_pyUIActive.size() > 1) {
                      Iterator itr_uiActive = cp_pyUIActive.iterator();
                      while (itr_uiActive.hasNext()) {
                        pg_pyUIActive = ((ClipboardProperty)itr_uiActive.next()).getPageValue();
                        if (dcId.equalsIgnoreCase(pg_pyUIActive.getString("pyTabGroupName"))) {
                          break;
                        }
                      }
                    }
                    if (pg_pyUIActive != null) {
                      if (!"".equals(oldStreamName)) {
                        pg_pyUIActive.putString("pyStreamName", oldStreamName);
                      }
                      if (!"".equals(oldPrimaryPageName)) {
                        pg_pyUIActive.putString("pzPrimaryHarnessPageName", oldPrimaryPageName);
                      }
                      if (!"".equals(oldPrimaryPageClass)) {
                        pg_pyUIActive.putString("pzPrimaryHarnessPageClass", oldPrimaryPageClass);
                      }
                    }
                  }
                  // Unlike the writes above, these copy the saved values onto pyActionInfo even
                  // when they are empty.
                  pg_pyActionInfo.putString("pyStreamName", oldStreamName);
                  pg_pyActionInfo.putString("pzPrimaryHarnessPageName", oldPrimaryPageName);
                  pg_pyActionInfo.putString("pzPrimaryHarnessPageClass", oldPrimaryPageClass);
                }
              }
            }else{
              if (tabIndex.equals("")){
                if (pg_display != null){
                  pg_display.putString("pyElementName", strElemName);
                  pg_display.putString("pyTabGroupName", strTargetElem);
                }
              }else{
                // Tells the called function whether to search by content or by container,
                // depending on whether dynamicContainerID is null.
                ParameterPage pg_param = this.tools.getParameterPage();
                if (strTargetElem == null)
                  pg_param.putString("searchType", "content");
                else {
                  pg_param.putString("searchType", "container");
                }
              }
              // Example: no elementAction becomes OPEN in step 2, so no call is made; any other
              // action, say one passed in by the caller, reaches the library function.
              if (!"OPEN".equalsIgnoreCase(this.tools.getParamValue("elementAction")))
              {
                site$0(this.tools);
              }
            }
          }
        }catch(Exception e){
          // Exceptions here are logged and not rethrown, so the step still returns true and
          // forward chaining still runs.
          oLog.error((new StringBuilder()).append("Unexpected exception : ").append(e).toString());
        }
      } finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally {
          this.pega.unwind(pz_StackFrame, true);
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
    } finally {
      this.pz_CurrentStepNum = "3";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Java", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Step 4 has no precondition, so it is always attempted once perform reaches it; it sets
   * pyXMLStream to "true" on the thread page.
   */
  public boolean step4_circum0() {
    this.tools.getStepPage();
    boolean pz_StepStat = true;

    boolean pz_AttemptedStep = false;
    this.pega.activityStepProlog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-Property");
    try
    {
      PRStackFrame pz_StackFrame = this.pega.pushStackFrame("Show-Property", null, false, true);
      pz_AttemptedStep = true;
      try
      {
        this.tools.getThread().getThreadPage().putString("pyXMLStream", "true");
      } finally {
        try {
          this.infEngine.forwardChain(this.tools);
        }
        finally {
          this.pega.unwind(pz_StackFrame, true);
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
    } finally {
      this.pz_CurrentStepNum = "4";
      this.pega.activityStepEpilog(snapshotLocalVariables(), this.pz_CurrentTraceInfo, this.pz_CurrentStepNum, "Show-Property", pz_AttemptedStep);
    }
    return pz_StepStat;
  }

  /**
   * Both lookups return the trace info built once for this class.
   */
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return this.oTraceInfo_0;
  }

  /**
   * Gives the ruleset name and version, in that order, as a two-element array.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }

  /**
   * The label of the next step to run; empty means carry on in sequence, and perform also accepts
   * EXIT for the last step.
   */
  public String nextBlock = "";
  boolean pz_Status = true;
  /**
   * False while a step body is running and true once its finally block has run; see the
   * PRRuntimeException handler in perform.
   */
  boolean pz_methodStatusUpdated = false;
  private boolean debugIsOn = false;
  private int forEachCounter = 0;
  private int pz_forEachSkipClass = 0;
  private InfEngUtils infEngine = null;
  ClipboardProperty nextProperty = null;
  String pz_CurrentRuleKey = "";
  String pz_CurrentCircumstance = "";
  String pz_CurrentStepNum = "";
  ActivityTraceInfo pz_CurrentTraceInfo = null;
  String pz_thisPageClass = "";
  Dictionary pz_Dictionary = null;
  private static final boolean isAllowedInWeb = true;

  String statusReturnedFromNestedLoop = "";

  /**
   * Restores every standard per-run field to its declared default; infEngine becomes null here and
   * cleanForReuse sets it afterwards.
   */
  public void initializeStandardLocalVariables() {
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

  public String parentThread= "";

  public void initializeUserLocalVariables() {
    this.parentThread= "";
  }

  /**
   * Returns null when the runtime has local-variable collection turned off, so callers must accept
   * a null snapshot.
   */
  public StringMap snapshotLocalVariables() {
    if (!this.pega.isLocalVariableCollectionEnabled()) {
      return null;
    }
    StringMap smRetVal = new HashStringMap();
    // A null parentThread is recorded as a marker string, because the map holds only string
    // values.
    smRetVal.putString("parentThread", this.parentThread== null ? "#pz#null-value#" : this.parentThread.toString());
    return smRetVal;
  }

  /**
   * The same context serves as both tools and pega; the reset calls must come before infEngine is
   * set, because the standard reset clears it.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
    initializeStandardLocalVariables();
    initializeUserLocalVariables();
    // With a null context, infEngine stays null, and the steps call forwardChain on it.
    this.infEngine = (this.pega == null ? null : this.pega.getInfEngUtils());
  }

  // Calls the pzFindAndUpdateElement library function through a lazily linked call site.
  private static void site$0(PublicAPI p0) {
    // Cell 0 holds the linked call site; once stored, later calls skip linking.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives a lookup, the function name, its type (PublicAPI) to void, and
        // two extra string arguments.
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "pzFindAndUpdateElement", type$1(), "pega_uiengine_uielementmodel", "pzFindAndUpdateElement--(PublicAPI)"), null);
      } catch (LinkageError error) {
        // A linkage failure is stored too, so every later call rethrows the same error without
        // trying to link again.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(p0);
    } catch (Throwable thrown) {
      // Whatever the target throws, checked or not, is rethrown as it is, without wrapping.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Resolves and caches in cell 1 the static linkFunction handle used to bootstrap call sites.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        // The handle must match type$0 exactly, or findStatic fails and the error is cached.
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", type$0()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is turned into the matching LinkageError before it is cached.
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap signature: lookup, name, method type and an Object array of extra arguments,
   * returning a CallSite.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The signature of the linked function, which site$0 relies on when it calls invokeExact.
   */
  private static MethodType type$1() {
    Class<?>[] parameters = { PublicAPI.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Built once per class; perform installs it as the current trace info, and the two lookup
   * methods return it.
   */
  private static final ActivityTraceInfo oTraceInfo_0 = new ActivityTraceInfo("RULE-OBJ-ACTIVITY @BASECLASS PZUPDATEELEMENTMODEL #20180918T064825.238 GMT", "@baseclass pzUpdateElementModel", "Pega-UIEngine", "08-02-01", true, false, "", "ACTIVITY", "20181015T130125.517 GMT", "Rule-Obj-Activity");

  // Caches linked call sites and method handles, or the linkage error met while linking them.
  private static final class Linkage$ {
    /**
     * Two slots: 0 for the pzFindAndUpdateElement call site and 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first result win; when two threads link at once, both return
     * whichever result was stored first.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown here on every access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap and checks its result, so a wrong result fails at link time and not at
     * the first call.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType; a call site whose target has any other type is
        // rejected, which keeps the later invokeExact valid.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Errors pass through unchanged; any other throwable from the bootstrap becomes a
        // BootstrapMethodError.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Converts a reflective exception into a LinkageError: a LinkageError cause is returned
     * directly, otherwise the exception type picks the error class, defaulting to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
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
      // Example: a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
      // that exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so the throwable leaves unchanged; callers write
      // "throw pass(x)" so the compiler sees the statement end abruptly.
      throw (T) thrown;
    }
  }

  /**
   * Shared by all instances; step 3's caught exceptions and each when-expression failure are
   * reported through it.
   */
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Activity.pzUpdateElementModel._baseclass.Action");
}
