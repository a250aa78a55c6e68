/*
 * Answers whether a capturing process is enabled by calling the PropertyHasValue utility, which is
 * resolved by name through the runtime's method dispatcher. The utility is asked whether the
 * property reference pyAutoCleanupProcess.pxInstanceSaveAction has a value.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pziscapturingprocessenabled_1546743495 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISCAPTURINGPROCESSENABLED #20181015T115519.248 GMT", "@baseclass pzIsCapturingProcessEnabled", "Pega-AutoTest", "08-02-01", "20181015T115519.248 GMT");

  public ra_when__baseclass_pziscapturingprocessenabled_1546743495(Loadtime loadtime)
  {

    super(ruleTracer);

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = __runtime.getPega();
    PublicAPI tools = __runtime.getTools();
    // The step page and the parameters are not consulted, so the result depends only on the
    // utility. The boxed Boolean returned by resolveMethodCall is cast and unboxed directly as the
    // answer.
    return (Boolean) pega.resolveMethodCall("PropertyHasValue--(PublicAPI,String)", 
                                            "PropertyHasValue", "Pega-RULES", "Utilities", 
                                            new Object[]{tools, 
                                                        "pyAutoCleanupProcess.pxInstanceSaveAction"});
  }

}
