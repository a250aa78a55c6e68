/*
 * Stamps the step page with who created it, on which system and when, by writing four creation
 * properties in four traced steps. The operator identifier and user name are read from the
 * requestor page through two scalar queries that the static block builds once and every instance
 * shares. The system name comes from the requestor's node and the time from the system clock.
 * cleanForReuse binds tools and pega before perform runs. perform opens with modelProlog and
 * closes with modelEpilog, and brackets each write with actionProlog and actionEpilog using the
 * current SOURCE and TARGET pages.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_pydefault_155570f7ec64faa0f59e3563fbb862d9 extends AbstractModel implements Activity, FUASupport, FUAReusable, MetadataAvail {
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.pyDefault._baseclass.Model");

  public ra_model_pydefault_155570f7ec64faa0f59e3563fbb862d9(PegaAPI aContext) {
    cleanForReuse(aContext);
  }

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
    return "6990c1ae65b554fb0492c50eb2858412";
  }

  public String getDefinitionAppliesToClass() {
    return "@baseclass";
  }

  public String getAspect() {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] {oTraceInfo.getRuleSetName(), oTraceInfo.getRuleSetVersion()};
  }

  /**
   * Called by the constructor and before each reuse; perform depends on the pega and tools fields
   * set here.
   */
  public void cleanForReuse(PegaAPI aContext) {
    tools = aContext;
    pega = aContext;
    myStepPage = null;
    pz_CurrentRuleKey = "";
  }
  String pz_CurrentRuleKey = "";

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo;
    pega.modelProlog(pz_CurrentTraceInfo);
    // Tracing is on for this run if any of the four begin or end events is enabled for this rule.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo) || pega.isTraceEnabled("Action End", pz_CurrentTraceInfo));
    myStepPage = tools.getStepPage();
    ClipboardPage source;
    ClipboardPage target;
    try {
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "1", "Set .pxCreateOperator", source, target);
      // The requestor page is found by name and class here and again at step 3, so the identifier
      // and the user name come from separate lookups; operatorQuery reads pyUserIdentifier from
      // the page it is given.
      pega.setViaPropRef(".pxCreateOperator", pRef_1, myStepPage, operatorQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "1", "Set .pxCreateOperator", source, target);
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "2", "Set .pxCreateSystemID", source, target);
      // The system name comes through the requestor's node, not from the requestor page used by
      // steps 1 and 3.
      pega.setViaPropRef(".pxCreateSystemID", pRef_3, myStepPage, (tools.getRequestor().getNode()).getSystemName(), "sTY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "2", "Set .pxCreateSystemID", source, target);
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "3", "Set .pxCreateOpName", source, target);
      pega.setViaPropRef(".pxCreateOpName", pRef_4, myStepPage, userNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "3", "Set .pxCreateOpName", source, target);
      source = pega.getScopedStepContextIfPresent("SOURCE");
      target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(pz_CurrentTraceInfo, "4", "Set .pxCreateDateTime", source, target);
      // The timestamp is taken when step 4 runs, after the three lookups, and is formatted by
      // PRDateFormat.formatIDT; its flag string differs from the one the other three steps pass.
      pega.setViaPropRef(".pxCreateDateTime", pRef_6, myStepPage, PRDateFormat.formatIDT(System.currentTimeMillis()), "sMY", false, true);
      actionEpilog(pz_CurrentTraceInfo, "4", "Set .pxCreateDateTime", source, target);
    } catch (RuntimeException aExc) {
      // A failure in any step, such as a query error at step 3, ends the trace with that exception
      // and rethrows it; properties set by earlier steps stay on the page.
      traceActionEnd(pz_CurrentTraceInfo, null, aExc);
      throw aExc;
    } finally {
      // Runs whether or not a step failed, closing the model trace that modelProlog opened.
      modelEpilog(pz_CurrentTraceInfo);
    }
  }
  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  public static final String[] pRef_6;
  public static final String[] pRef_3;
  public static final String[] pRef_1;
  public static final String[] pRef_4;
  private static final ScalarValueQuery userNameQuery;
  private static final ScalarValueQuery operatorQuery;
  private ClipboardPage myStepPage;

  static {
    oMetaData.put(".pyCallSuperClassModel", "true");

    oDependencies = new String[] {"Rule-Obj-Model:PYDEFAULT"};

    oDependentRuleInfos = new DependentRuleInfo[] {
      new DependentRuleInfo("PYDEFAULT", "Rule-Obj-Model", "@BASECLASS", false, "", "Pega-Desktop", "08-01-01", "RULE-OBJ-MODEL @BASECLASS PYDEFAULT #20180713T135506.714 GMT", "!PYDEFAULT", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", -685366645)
    };

    // Each reference has four segments: two empty, the property name and a trailing empty one,
    // with no list name or index, unlike references into a list entry.
    pRef_6 = new String[] {"", "", "pxCreateDateTime", ""};

    pRef_3 = new String[] {"", "", "pxCreateSystemID", ""};

    pRef_1 = new String[] {"", "", "pxCreateOperator", ""};

    pRef_4 = new String[] {"", "", "pxCreateOpName", ""};

    // Built once when the class loads and held in static fields, so every instance shares the same
    // query objects; each one resolves a single scalar property against the page passed to
    // resolveToString.
    userNameQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserName").buildScalarValueQuery();

    operatorQuery = FUAUtil.createQueryBuilder().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
  }
  private static final RuleTraceInfo oTraceInfo;

  static {
    // Created in a second static block, after the queries; it is read only once class
    // initialisation has finished.
    oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL @BASECLASS PYDEFAULT #20180713T135506.714 GMT", "@baseclass pyDefault", "Pega-Desktop", "08-01-01", "20180713T135506.714 GMT");
  }
}
