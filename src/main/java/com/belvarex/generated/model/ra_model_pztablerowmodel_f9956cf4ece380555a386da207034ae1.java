/*
 * Runs a two-step data transform over the current step page. Step 1 applies pzDefaultsModel to the
 * page held in .pyRowDefaults, and step 2 appends a new page to the .pyCells list and applies
 * pzTableCellModel to it. perform makes each step's page the scoped TARGET context. Each helper
 * reads TARGET back to push a stack frame whose step page is that page, so the push in perform
 * must come before the helper call. The static fields describe the rule to the runtime through the
 * metadata, dependency and trace accessors.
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
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pztablerowmodel_f9956cf4ece380555a386da207034ae1 extends AbstractModel
    implements Activity, FUASupport, FUAReusable, MetadataAvail {

  private static final LogHelper oLog = new LogHelper(
      "Rule_Obj_Model.pzTableRowModel.Embed_Display_Table_Row.Model");

  /**
   * Delegates to cleanForReuse so a new instance and a recycled one start from the same state.
   */
  public ra_model_pztablerowmodel_f9956cf4ece380555a386da207034ae1(PegaAPI aContext) {
    cleanForReuse(aContext);
  }

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo currentTraceInfo = oTraceInfo;
    // modelProlog is matched by modelEpilog in the outer finally, which runs on normal return,
    // early exit and exception alike.
    pega.modelProlog(currentTraceInfo);
    // Action tracing is on if any one of the four trace event types is enabled for this rule.
    setDataTransformBeingTraced(
        pega.isTraceEnabled("Data Transform Begin", currentTraceInfo) || pega.isTraceEnabled("Data Transform End", currentTraceInfo) || pega.isTraceEnabled("Action Begin", currentTraceInfo)
            || pega.isTraceEnabled("Action End", currentTraceInfo));
    // The helpers overwrite myStepPage while their frame is active and restore it from the popped
    // frame, so this value is back in place before step 2.
    myStepPage = tools.getStepPage();
    try {
      boolean popRowDefaults = false;
      try {
        ClipboardPage scopedContext0 = null;
        // Resolves .pyRowDefaults against the step page; when the property is not found, the
        // scoped context is pushed with a null page.
        ClipboardProperty rowDefaultsProperty = propertyQuery.resolve(tools, myStepPage);
        scopedContext0 = (rowDefaultsProperty == null) ? null : rowDefaultsProperty.getPageValue();
        // Only a push that reported success is undone in the finally below, so a TARGET owned by
        // the caller is not popped.
        popRowDefaults = pega.pushScopedStepContext("TARGET", ".pyRowDefaults", scopedContext0);
        ClipboardPage targetContext = pega.getScopedStepContext("TARGET");
        actionProlog(currentTraceInfo, "1", "Update Page", null, targetContext);
        // A return of 2 ends the whole transform at once and skips step 2; the outer finally still
        // runs modelEpilog.
        if (updatePage_1(currentTraceInfo) == 2) {
          traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(currentTraceInfo, "1", "Update Page", null, targetContext);
      } finally {
        if (popRowDefaults) {
          pega.popScopedStepContext("TARGET");
        }
      }
      // Step 2 reuses the TARGET scope name, which is free again because step 1's finally has
      // already popped it.
      ClipboardProperty cpr = myStepPage.getProperty("pyCells");
      boolean popCells = false;
      try {
        // index -1 appends a new page to the list
        ClipboardPage scopedContext1 = cpr.getPageValue(-1);
        popCells = pega.pushScopedStepContext("TARGET", ".pyCells", scopedContext1);
        actionProlog(currentTraceInfo, "2", "Append and Map to", null, cpr);
        if (appendAndMapTo_1(currentTraceInfo) == 2) {
          traceActionEnd(currentTraceInfo, "Exit Data Transform", null);
          return;
        }

        actionEpilog(currentTraceInfo, "2", "Append and Map to", null, cpr);
      } finally {
        if (popCells) {
          pega.popScopedStepContext("TARGET");
        }
      }

    } catch (RuntimeException aie) {
      traceActionEnd(currentTraceInfo, null, aie);
      throw aie;
    } finally {
      modelEpilog(currentTraceInfo);
    }
  }

  /**
   * Applies pzDefaultsModel to the TARGET page inside its own stack frame and returns
   * CODE_CONTINUE when it completes.
   */
  private int updatePage_1(RuleTraceInfo currentTraceInfo) {
    PRStackFrame frame;
    frame = null;
    try {
      // The frame's step page is the TARGET that perform pushed, so this must run while that scope
      // is still pushed.
      frame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = frame.getStepPage();
      ParameterPage param = new ParameterPage();
      actionProlog(currentTraceInfo, "1.1", "Apply Data Transform pzDefaultsModel", null, null);
      String tableClass = null;
      if (myStepPage != null) {
        tableClass = myStepPage.getClassName();
      }
      // Example: a TARGET page of class X yields the key pxObjClass=Rule-Obj-Model,
      // pyModelName=pzDefaultsModel, pyClassName=X. A null page or an empty class name falls back
      // to Embed-Display-Table-Row, so the lookup always has a class.
      if (tableClass == null || tableClass.length() == 0) {
        tableClass = "Embed-Display-Table-Row";
      }
      StringMap modelKey = new HashStringMap(3);
      modelKey.putString("pxObjClass", "Rule-Obj-Model");
      modelKey.putString("pyModelName", "pzDefaultsModel");
      modelKey.putString("pyClassName", tableClass);
      // The keyed transform runs against the frame's step page with a fresh, empty parameter page.
      tools.applyModel(myStepPage, modelKey, param);
      actionEpilog(currentTraceInfo, "1.1", "Apply Data Transform pzDefaultsModel", null, null);

    } finally {
      // Restores myStepPage from the popped frame even when applyModel throws.
      myStepPage = pega.popStackFrameAndReturnStepPage(frame);
    }
    return CODE_CONTINUE;
  }

  /**
   * Same frame-and-apply sequence as updatePage_1, but applies pzTableCellModel to the .pyCells
   * page just appended in perform.
   */
  private int appendAndMapTo_1(RuleTraceInfo currentTraceInfo) {
    PRStackFrame frame;
    frame = null;
    try {
      frame = pega.pushStackFrame("apply Data Transform", null, pega.getScopedStepContext("TARGET"), false, false);
      myStepPage = frame.getStepPage();
      ParameterPage param = new ParameterPage();
      actionProlog(currentTraceInfo, "2.1", "Apply Data Transform pzTableCellModel", null, null);
      String tableClass = null;
      if (myStepPage != null) {
        tableClass = myStepPage.getClassName();
      }
      if (tableClass == null || tableClass.length() == 0) {
        tableClass = "Embed-Display-Table-Row";
      }
      StringMap modelKey = new HashStringMap(3);
      modelKey.putString("pxObjClass", "Rule-Obj-Model");
      modelKey.putString("pyModelName", "pzTableCellModel");
      modelKey.putString("pyClassName", tableClass);
      tools.applyModel(myStepPage, modelKey, param);
      actionEpilog(currentTraceInfo, "2.1", "Apply Data Transform pzTableCellModel", null, null);

    } finally {
      myStepPage = pega.popStackFrameAndReturnStepPage(frame);
    }
    return CODE_CONTINUE;
  }

  /**
   * Filled once in the static initializer; getMetadata returns this shared map itself.
   */
  private static final Map oMetaData = new HashMap(1);
  private static final java.lang.String[] oDependencies;
  private static final com.lanritec.belvarex.priv.generator.DependentRuleInfo[] oDependentRuleInfos;

  /**
   * Status codes for the step helpers; perform treats a return of 2 as an exit from the whole
   * transform.
   */
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  /**
   * The page the steps currently run against; the helpers replace it per stack frame, and
   * cleanForReuse clears it.
   */
  private ClipboardPage myStepPage;

  public Map getMetadata() {
    return oMetaData;
  }

  public void fuaInit() {
  }

  public void fuaDestroy() {
  }

  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "780c207ac34bd613b6c766da08ce1f38";
  }

  public String getDefinitionAppliesToClass() {
    return "Embed-Display-Table-Row";
  }

  public String getAspect() {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[]{oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
  }

  /**
   * Points both the tools and pega handles at the same context and clears per-run state, so a
   * reused instance does not keep the previous caller's step page.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }

  String pz_CurrentRuleKey = "";
  private static final PropertyQuery propertyQuery;
  private static final RuleTraceInfo oTraceInfo;
  static {
    // Static initializers run in text order; this block fills the metadata, dependencies and the
    // .pyRowDefaults query used in step 1.
    oMetaData.put(".pyCallSuperClassModel", "false");
    oDependencies = new String[] { "Rule-Obj-Model:PZTABLEROWMODEL" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("PZTABLEROWMODEL", "Rule-Obj-Model", "EMBED-DISPLAY-TABLE-ROW", false, "", "Pega-UIDesign", "08-01-01", "RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-ROW PZTABLEROWMODEL #20180713T133934.020 GMT", "!PZTABLEROWMODEL", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1942689444) };
    propertyQuery = FUAUtil.createQueryBuilder().page("pyRowDefaults").buildPropertyQuery();
  }
  static {
    // perform passes this trace info to every prolog, epilog and trace-end call, and the
    // unqualified-version accessors read it.
    oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL EMBED-DISPLAY-TABLE-ROW PZTABLEROWMODEL #20180713T133934.020 GMT", "Embed-Display-Table-Row pzTableRowModel", "Pega-UIDesign", "08-01-01", "20180713T133934.020 GMT");
  }
}
