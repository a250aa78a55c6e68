/*
 * Sorts the Advice page list on the step page by each entry's Actionability value, inside the
 * standard model prolog and epilog bracketing. perform opens the model trace, records whether any
 * of four begin/end trace events is on, and fetches the step page. It then wraps the single sort
 * action in actionProlog and actionEpilog, and always runs modelEpilog. The remaining methods
 * answer runtime lookups from static tables built once per class, and cleanForReuse resets the
 * per-use state so one instance can serve another context.
 */
package com.belvarex.generated.model;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.AbstractModel;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.clipboard.query.PropertyQuery;

import java.util.HashMap;
import java.util.Map;

public class ra_model_sortadvices_0ec4def99f75a1c68ac06ed6d36b01d3
  extends AbstractModel
  implements Activity, FUASupport, FUAReusable, MetadataAvail 
{
  private static final LogHelper oLog = new LogHelper("Rule_Obj_Model.SortAdvices.PegaAES_Work_Action.Model");

  public ra_model_sortadvices_0ec4def99f75a1c68ac06ed6d36b01d3(PegaAPI aContext) {
    // The constructor and later reuse share one reset path, so a fresh instance starts with the
    // same state as a recycled one.
    this.cleanForReuse(aContext);
  }

  public void perform() {
    HashStringMap modelKeys = new HashStringMap();
    modelKeys.putString("pxObjClass", "Rule-Obj-Model");

    RuleTraceInfo pz_CurrentTraceInfo = oTraceInfo_0;
    this.pega.modelProlog(pz_CurrentTraceInfo);
    // Transform tracing counts as active if any one of the four events is enabled, not only the
    // data transform ones.
    this.setDataTransformBeingTraced((this.pega.isTraceEnabled("Data Transform Begin", pz_CurrentTraceInfo)) || 
      (this.pega.isTraceEnabled("Data Transform End", pz_CurrentTraceInfo)) || 
      (this.pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) || 
      (this.pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)));

    // The step page is looked up on every run, because cleanForReuse clears it.
    this.myStepPage = this.tools.getStepPage();
    try
    {
      ClipboardProperty targetProperty_1 = null;
      ClipboardProperty clipboardProperty = this.myStepPage.getProperty("Advice");
      targetProperty_1 = clipboardProperty;
      // The closure overload is passed only when Action Begin tracing is on; otherwise the lighter
      // call avoids building it.
      if (!this.pega.isTraceEnabled("Action Begin", pz_CurrentTraceInfo)) {
        this.actionProlog(pz_CurrentTraceInfo, "1", "Sort", null, targetProperty_1);
      } else {
        this.actionProlog(pz_CurrentTraceInfo, "1", "Sort", null, targetProperty_1, new RaModelSortadvices0ec4def99f75a1c68ac06ed6d36b01d3Closure(this));
      }
      // A missing list or a list with one entry has nothing to reorder, so the sort is skipped;
      // for example, size 1 goes straight to the epilog.
      if ((targetProperty_1 != null) && (targetProperty_1.size() > 1)) {
        String[] sortKeys_1 = { ".Actionability" };
        boolean[] sortOrder_1 = new boolean[1];
        // One comparison function is chosen from the Actionability property of the entry at
        // position 1 and is used for all entries.
        String[] sortComparator_1 = { ((PegaAPI) this.tools).getSortComparisonFunction(targetProperty_1.getPageValue(1).getProperty(".Actionability")) };
        boolean sorted_1 = this.pega.sortPageList(targetProperty_1, sortKeys_1, sortOrder_1, sortComparator_1);
        // A failed sort is only logged; the transform still runs the epilog and finishes normally.
        if (!sorted_1) {
          oLog.error("An error occured while sorting the PageList '.Advice' in the DataTransform 'PegaAES-Work-Action.SortAdvices'.");
        }
      }
      if (!this.pega.isTraceEnabled("Action End", pz_CurrentTraceInfo)) {
        this.actionEpilog(pz_CurrentTraceInfo, "1", "Sort", null, targetProperty_1);
      } else
        this.actionEpilog(pz_CurrentTraceInfo, "1", "Sort", null, targetProperty_1, new RaModelSortadvices0ec4def99f75a1c68ac06ed6d36b01d3Closure2(this));
    }
    catch (RuntimeException e)
    {
      // The failure is recorded on the trace before it is rethrown unchanged; the finally block
      // still closes the model trace.
      this.traceActionEnd(pz_CurrentTraceInfo, null, e);
      throw e;
    }
    finally {
      this.modelEpilog(pz_CurrentTraceInfo);
    }
  }

  public Map getMetadata()
  {
    return oMetaData;
  }

  public void fuaInit()
  {
  }

  public void fuaDestroy()
  {
  }

  public String[] getUsedRules()
  {
    return oDependencies;
  }

  public DependentRuleInfo[] getDependentRuleInfos()
  {
    return oDependentRuleInfos;
  }

  public static String getFUAContentHash()
  {
    return "c01d8af4d9a9e76fe3ffa3b0492d9837";
  }

  public String getDefinitionAppliesToClass() {
    return "PegaAES-Work-Action";
  }

  public String getAspect()
  {
    return "Model";
  }

  public RuleTraceInfo getTraceInfoForUnqualifiedVersion()
  {
    return oTraceInfo_0;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { 
      oTraceInfo_0.getRuleSetName(), 
      oTraceInfo_0.getRuleSetVersion() };
  }

  public void cleanForReuse(PegaAPI aContext)
  {
    // tools and pega end up as the same context object, so either field can be used for platform
    // calls.
    this.tools = (this.pega = aContext);
    this.myStepPage = null;

    this.pz_CurrentRuleKey = "";
  }

  String pz_CurrentRuleKey = "";

  private static final Map oMetaData = new HashMap(1);
  private static final String[] oDependencies = { "Rule-Obj-Model:SORTADVICES" };

  /**
   * Dependency record for this rule, returned by getDependentRuleInfos.
   */
  private static final DependentRuleInfo[] oDependentRuleInfos = { new DependentRuleInfo("SORTADVICES", "Rule-Obj-Model", "PEGAAES-WORK-ACTION", false, "", "PegaAES", "09-01-01", "RULE-OBJ-MODEL PEGAAES-WORK-ACTION SORTADVICES #20210617T022654.089 GMT", "!SORTADVICES", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 287853202) };

  private static final int CODE_CONTINUE = 0;
  private static final int CODE_EXIT_ITERATION = 1;
  private static final int CODE_EXIT_MODEL = 2;
  private ClipboardPage myStepPage;
  private static final PropertyQuery propertyQuery_2;
  private static final PropertyQuery propertyQuery_4;
  private static final RuleTraceInfo oTraceInfo_0;

  static { oMetaData.put(".pyCallSuperClassModel", "true");

    propertyQuery_2 = FUAUtil.createQueryBuilder().pageList("Advice", 1).ifPresent().buildPropertyQuery();
    propertyQuery_4 = FUAUtil.createQueryBuilder().pageList("Advice", 1).buildPropertyQuery();
    oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION SORTADVICES #20210617T022654.089 GMT", "PegaAES-Work-Action SortAdvices", "PegaAES", "09-01-01", "20210617T022654.089 GMT");
  }
}
