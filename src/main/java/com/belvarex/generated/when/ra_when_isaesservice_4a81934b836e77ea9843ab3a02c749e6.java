/*
 * Evaluates the IsAESService condition. It is true only when the PegaAES data setting IsAESService
 * is read as true and the requestor's node reports a multi-tenant environment. Callers use the
 * static invoke, which takes a pooled instance or builds one, binds it to the caller's context,
 * evaluates it, then unbinds it and returns it to the pool. Evaluation is wrapped in trace prolog
 * and epilog calls. Chaining exceptions pass through unchanged, and other runtime exceptions are
 * logged and rethrown as IndeterminateConditionalException. The remaining methods return static
 * rule metadata.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.AbstractFUASupport;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.RulePool;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.WhenBlock;

public class ra_when_isaesservice_4a81934b836e77ea9843ab3a02c749e6 extends AbstractFUASupport implements WhenBlock, FUASupport, FUAReusable {
  private static final LogHelper oLog = new LogHelper("Rule_Obj_When.IsAESService.PegaAES_.When");

  public ra_when_isaesservice_4a81934b836e77ea9843ab3a02c749e6(PegaAPI aContext) {
    cleanForReuse(aContext);
  }

  @Override
  public boolean evaluate() {
    pega.activityStepWhenProlog(oTraceInfo_0);
    try {
      tools.getStepStatus().clear();
      tools.getStepPage();

      // && short-circuits, so the node's tenant flag is checked only when the setting is read as
      // true. The flag is turned into the text "true" or "false" and compared with "true", so a
      // multi-tenant node gives true.
      boolean result=((tools.interpretBoolean((String) pega.resolveMethodCall("getDataSystemSetting--(String,String,String)", "getDataSystemSetting", "Pega-RULES", "Utilities", new Object[]{"PegaAESService", "IsAESService", String.valueOf(false)})))) && 
                     (FUAUtil.compareTwoValues(((PegaNode)tools.getRequestor().getNode()).isMultiTenantEnvironment() ? Boolean.TRUE.toString() : Boolean.FALSE.toString(), FUAUtil.C2VOp.EQ, String.valueOf(true)))
        ;
      // The outcome is traced only on a normal return. An exception skips this epilog.
      pega.activityStepWhenEpilog(oTraceInfo_0,result,false);
      return result;
    } catch (ChainingException anyChainingException) {
      throw anyChainingException;
    } catch (RuntimeException anyException) {
    oLog.error("Exception caught while evaluating when", anyException);
      // The message keeps the rule key as a prefix, so a failure with message "x" reads "in
      // RULE-OBJ-WHEN PEGAAES- ISAESSERVICE #20210617T022737.370 GMT: x", and the original
      // exception is kept as the cause.
      throw new IndeterminateConditionalException("in RULE-OBJ-WHEN PEGAAES- ISAESSERVICE #20210617T022737.370 GMT: "+anyException.getMessage(), anyException);
    }
  }

  @Override
  public void fuaInit() {
  // No literal fields.
  }
  @Override
  public void fuaDestroy() {
  // No literal fields.
  }
  private static final RulePool<ra_when_isaesservice_4a81934b836e77ea9843ab3a02c749e6> oWhenPool = new RulePool<ra_when_isaesservice_4a81934b836e77ea9843ab3a02c749e6>();

  public static boolean invoke(PegaAPI aTools) {
    ra_when_isaesservice_4a81934b836e77ea9843ab3a02c749e6 when = oWhenPool.borrow();

    // A null from borrow means no pooled instance was available. A new instance binds itself in
    // its constructor, while a pooled instance is rebound here instead.
    if (when == null)
      when = new ra_when_isaesservice_4a81934b836e77ea9843ab3a02c749e6(aTools);
    else
      when.cleanForReuse(aTools);

    try {
      aTools.beforeEvaluateWhen();
      return when.evaluate();
    } finally {
      // This runs in finally, even when evaluate throws, so a pooled instance never keeps a
      // reference to the previous caller's context.
      when.cleanForReuse(null);
      oWhenPool.release(when);
    }
  }

  private static final String[] oDependencies = new String[]{"Rule-Obj-When:ISAESSERVICE"};

  @Override
	public String[] getUsedRules() {
    return oDependencies;
  }
  private static final DependentRuleInfo[] oDependentRuleInfos = new DependentRuleInfo[] {new DependentRuleInfo("ISAESSERVICE", "Rule-Obj-When", "PEGAAES-", false, "", "PegaAES", "09-01-01", "RULE-OBJ-WHEN PEGAAES- ISAESSERVICE #20210617T022737.370 GMT", "!ISAESSERVICE", true, false, "ABSOLUTE_ULTIMATE_STEP_PAGE", 1265028365)};
  @Override
  public DependentRuleInfo[] getDependentRuleInfos() {
    return oDependentRuleInfos;
  }
  public static String getFUAContentHash() {
    return "b33bec31fe6fe40c29b416b32d8c2255";
  }
  @Override
  public String getDefinitionAppliesToClass() {
    return "PegaAES-";
  }
  @Override
  public String getAspect() {
    return "When";
  }
  private static final RuleTraceInfo oTraceInfo_0 = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES- ISAESSERVICE #20210617T022737.370 GMT", "PegaAES- IsAESService", "PegaAES", "09-01-01", "20210617T022737.370 GMT");
  @Override
  public RuleTraceInfo getTraceInfoForUnqualifiedVersion() {
      return oTraceInfo_0;
  }
  /**
   * Unlike the shared static arrays above, this builds a new two-element array of rule set name
   * and version on every call.
   */
  public static String[] getRuleSetForUnqualifiedVersion() {
      return new String[] {oTraceInfo_0.getRuleSetName(), oTraceInfo_0.getRuleSetVersion() };
  }


  /**
   * Both context fields point at the same object. Passing null detaches the instance, which is
   * what invoke does before returning it to the pool.
   */
  @Override
  public void cleanForReuse(PegaAPI aContext) {
    tools=aContext;
    pega=aContext;
  }
}
