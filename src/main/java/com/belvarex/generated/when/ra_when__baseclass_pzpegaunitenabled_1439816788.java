/*
 * Returns true only for users who hold the AutomatedTesting privilege and whose
 * pzIsPegaUnitEnabled preference is "true" or blank. The privilege comes from HavePrivilege
 * through resolveMethodCall and is turned into a string for comparison. The preference is read
 * from the D_pxGetPreference page of class Data-Preference-Operator, using a query built once at
 * construction.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzpegaunitenabled_1439816788 extends AbstractWhen
{
  private final ScalarValueQuery isPegaUnitEnabledQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZPEGAUNITENABLED #20180713T142253.292 GMT", "@baseclass pzPegaUnitEnabled", "Pega-AutoTest", "08-01-01", "20180713T142253.292 GMT");
  public ra_when__baseclass_pzpegaunitenabled_1439816788(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // The query reads pzIsPegaUnitEnabled as a scalar, with allowMissingPropertyException set on
    // the builder.
    this.isPegaUnitEnabledQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzIsPegaUnitEnabled").buildScalarValueQuery();
  }
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime r, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = r.getPega();
    PublicAPI tools = r.getTools();
    // String.valueOf on a boolean only yields "true" or "false". If the privilege check gives
    // "false", the result is false.
    if (FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "AutomatedTesting", "@baseclass", null })).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false)))
      return false;
      // This is reached only when the privilege text was not "false". The privilege is requested
      // again instead of reusing the earlier result, so HavePrivilege can run up to three times in
      // one evaluation.
      if (!FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "AutomatedTesting", "@baseclass", null })).booleanValue()), FUAUtil.C2VOp.EQ, ""))
        if (!FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", new Object[] { tools, "AutomatedTesting", "@baseclass", null })).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true))
            || (!FUAUtil.compareTwoValues(this.isPegaUnitEnabledQuery.resolveToString(tools, pega.findPageWithException("D_pxGetPreference", "Data-Preference-Operator"), 'T'), FUAUtil.C2VOp.EQ, String.valueOf(true))) && (!FUAUtil.compareTwoValues(this.isPegaUnitEnabledQuery.resolveToString(tools, pega.findPageWithException("D_pxGetPreference", "Data-Preference-Operator"), 'T'), FUAUtil.C2VOp.EQ, "")))
          return false;
    // Reached when the privilege is held and the preference is "true" or blank.
    return true;
  }
}
