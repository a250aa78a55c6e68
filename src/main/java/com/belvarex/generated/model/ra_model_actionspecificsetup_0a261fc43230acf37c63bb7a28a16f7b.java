/*
 * Runs four steps in order against the step page: removes .StackTracesGenerated, copies the
 * FirstAlertDetails page into EventPage, applies the SetStackTracesGenerated data transform, then
 * copies .StackTracesGenerated from the primary page onto the step page. perform brackets each
 * step with actionProlog/actionEpilog trace calls and the whole run with modelProlog/modelEpilog.
 * Instances are reusable: cleanForReuse resets the context, step page and rule key, and the
 * constructor calls it so a new object starts in the same state. Static tables built once in the
 * initialiser hold metadata, dependency lists, a property reference and a page query.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.clipboard.query.PageQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_actionspecificsetup_0a261fc43230acf37c63bb7a28a16f7b
        extends AbstractModel
        implements Activity, FUASupport, FUAReusable, MetadataAvail {
  private static final LogHelper oLog = new LogHelper(
                                                      "Rule_Obj_Model.ActionSpecificSetup.PegaAES_Work_Action_Exception.Model");

  public ra_model_actionspecificsetup_0a261fc43230acf37c63bb7a28a16f7b(
                                                                       PegaAPI aContext) {
    cleanForReuse(aContext);
  }

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");
    RuleTraceInfo traceInfo = oTraceInfo;
    pega.modelProlog(traceInfo);
    // Tracing is switched on for this run if any of the four begin/end event types is enabled.
    setDataTransformBeingTraced(pega.isTraceEnabled("Data Transform Begin",
                                                    traceInfo)
        || pega.isTraceEnabled("Data Transform End", traceInfo)
        || pega.isTraceEnabled("Action Begin", traceInfo)
        || pega.isTraceEnabled("Action End", traceInfo));
    // Every later step reads or writes through this field, so it must be set before step 1.
    this.myStepPage = this.tools.getStepPage();
    try {
      // Step 1
      actionProlog(traceInfo, "1", "Remove .StackTracesGenerated", null, null);
      // When the property is absent, the null check below skips removal, making step 1 a no-op.
      ClipboardProperty checkProperty1 = this.myStepPage.getIfPresent("StackTracesGenerated");
      try {
        if (checkProperty1 != null)
          checkProperty1.removeFromClipboard();
      } catch (Exception ex) {
        // The message names currentRuleKey, and the caught exception travels on as the cause of
        // the rethrown one.
        String strErrMessage = new StringBuilder("Exception caught in ")
                .append(this.currentRuleKey)
                .append(".")
                .toString();
        oLog.error(strErrMessage);
        throw new PRRuntimeException(strErrMessage, ex);
      }
      actionEpilog(traceInfo, "1", "Remove .StackTracesGenerated", null, null);

      // Step 2
      ClipboardPage paramPageSet2Source = pega.getScopedStepContextIfPresent("SOURCE");
      // Both context pages are passed only to the trace calls; TARGET uses the lookup without
      // IfPresent, unlike SOURCE.
      ClipboardPage paramPageSet2Target = pega.getScopedStepContext("TARGET");
      actionProlog(traceInfo, "2", "Set EventPage", paramPageSet2Source, paramPageSet2Target);
      ClipboardPage sourcePage = null;
      ClipboardPage targetPage = null;
      // Resolves the FirstAlertDetails page relative to the step page; the result may be null.
      ClipboardPage pageQuery2_result = this.firstAlertQuery.resolve(this.tools,
                                                                     this.myStepPage);
      sourcePage = pageQuery2_result;
      targetPage = this.tools.findPage("EventPage", false);
      // Page Set Check
      if (targetPage == null || sourcePage == null
              || targetPage != sourcePage) {
        if (targetPage != null) {
          String pageClass = sourcePage != null ? sourcePage.getClassName() : targetPage.getClassName();
          targetPage.clear();
          targetPage.putString("pxObjClass", pageClass);
        }
        if (targetPage != null && sourcePage != null) {
          // Copies every source property, passing mode byte 1, then carries over the source page's
          // messages.
          targetPage.putAll(sourcePage, (byte) 1);
          targetPage.addMessages(sourcePage);
        }
      }
      actionEpilog(traceInfo, "2", "Set EventPage", paramPageSet2Source, paramPageSet2Target);

      // DataTransform 3
      ParameterPage dataTransformParams3 = new ParameterPage();
      actionProlog(traceInfo,
                   "3",
                   "Apply Data Transform SetStackTracesGenerated",
                   null,
                   null);
      // The data transform is found by the step page's class; with no step page or an empty class
      // name, it falls back to the class this model applies to.
      String modelDTClass3 = null;
      if (this.myStepPage != null)
        modelDTClass3 = this.myStepPage.getClassName();
      if (modelDTClass3 == null || modelDTClass3.length() == 0)
        modelDTClass3 = "PegaAES-Work-Action-Exception";
      StringMap modelDTKey3 = new HashStringMap(3);
      modelDTKey3.putString("pxObjClass", "Rule-Obj-Model");
      modelDTKey3.putString("pyModelName", "SetStackTracesGenerated");
      modelDTKey3.putString("pyClassName", modelDTClass3);
      // Runs against the step page with a new, empty parameter page.
      this.tools.applyModel(this.myStepPage, modelDTKey3, dataTransformParams3);
      actionEpilog(traceInfo,
                   "3",
                   "Apply Data Transform SetStackTracesGenerated",
                   null,
                   null);

      // Step 4
      ClipboardPage propertySet4Source = pega.getScopedStepContextIfPresent("SOURCE");
      ClipboardPage propertySet4Target = pega.getScopedStepContextIfPresent("TARGET");
      actionProlog(traceInfo,
                   "4",
                   "Set .StackTracesGenerated",
                   propertySet4Source,
                   propertySet4Target);
      // The source is read from the primary page, while the target is resolved on the step page
      // through pRef_6.
      ClipboardProperty sourceProperty4 = this.tools.getPrimaryPage()
              .getProperty("StackTracesGenerated");
      ClipboardProperty targetProperty4 = pega.getViaPropRef(".StackTracesGenerated",
                                                             pRef_6,
                                                             this.myStepPage,
                                                             false,
                                                             false);
      targetProperty4.setValue(sourceProperty4);
      actionEpilog(traceInfo,
                   "4",
                   "Set .StackTracesGenerated",
                   propertySet4Source,
                   propertySet4Target);
    } catch (RuntimeException e) {
      // A runtime failure in any step closes the open action trace with the exception before
      // rethrowing; the finally block runs modelEpilog on both success and failure.
      traceActionEnd(traceInfo, null, e);
      throw e;
    } finally {
      modelEpilog(traceInfo);
    }
  }

  private static final Map  oMetaData;
  private static final int  CODE_CONTINUE                              = 0;
  private static final int  CODE_EXIT_ITERATION                        = 1;
  private static final int  CODE_EXIT_MODEL                            = 2;
  private static final String[] oDependencies;
  private static final DependentRuleInfo[] oDependentRuleInfos;
  /**
   * Set at the start of perform and reset to null by cleanForReuse.
   */
  private ClipboardPage     myStepPage;

  public Map getMetadata() {
    return oMetaData;
  }

  public void fuaInit() {}

  public void fuaDestroy() {}

  public String[] getUsedRules() {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash() {
    return "25d8e4c47ac348e79a5d27e1f48dbaf0";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAES-Work-Action-Exception";
  }

  public String getAspect() {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
    return oTraceInfo;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { oTraceInfo.getRuleSetName(),
                          oTraceInfo.getRuleSetVersion() };
  }

  /**
   * Called by the constructor and before reuse, so a recycled instance never carries the previous
   * run's step page or rule key.
   */
  public void cleanForReuse(PegaAPI aContext) {
    this.tools = aContext;
    this.pega = aContext;
    this.myStepPage = null;
    this.currentRuleKey = "";
  }

  /**
   * Package-private and only ever set to the empty string here; the step 1 error message reads it.
   */
  String currentRuleKey = "";
  public static final String[] pRef_6;
  private static final PageQuery firstAlertQuery;
  private static final RuleTraceInfo oTraceInfo;

  static {
    // The single metadata entry sets .pyCallSuperClassModel to true; getMetadata returns this
    // shared map.
    oMetaData = new HashMap(1);
    oMetaData.put(".pyCallSuperClassModel", "true");
    oDependencies = new String[] { "Rule-Obj-Model:ACTIONSPECIFICSETUP" };
    oDependentRuleInfos = new DependentRuleInfo[] { new DependentRuleInfo("ACTIONSPECIFICSETUP", "Rule-Obj-Model", "PEGAAES-WORK-ACTION-EXCEPTION", false, "", "ActionItems_20180413T134857116", "03-01-01", "RULE-OBJ-MODEL PEGAAES-WORK-ACTION-EXCEPTION ACTIONSPECIFICSETUP #20210617T025329.022 GMT", "!ACTIONSPECIFICSETUP", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1629928007) };
    // Reference to StackTracesGenerated in the array form that getViaPropRef receives in step 4.
    pRef_6 = new String[] { "", "", "StackTracesGenerated", "" };
    // Built once and shared by every instance; each run resolves it in step 2.
    firstAlertQuery = FUAUtil.createQueryBuilder()
            .page("FirstAlertDetails")
            .buildPageQuery();
    oTraceInfo = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-EXCEPTION ACTIONSPECIFICSETUP #20210617T025329.022 GMT", "PegaAES-Work-Action-Exception ActionSpecificSetup", "ActionItems_20180413T134857116", "03-01-01", "20210617T025329.022 GMT");
  }
}
