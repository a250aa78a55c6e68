/*
 * Defines a when condition whose result comes only from constants; evaluate ignores its runtime,
 * step page and parameters. The trace info is built in the static block, which runs at class
 * initialization, before the constructor passes ruleTracer to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyshowexitconfirmationonandroidapp_2026212340 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyshowexitconfirmationonandroidapp_2026212340(Loadtime loadtime)
  {
    super(ruleTracer);

  }

  static
  {
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYSHOWEXITCONFIRMATIONONANDROIDAPP #20180713T133329.648 GMT", "@baseclass pyShowExitConfirmationOnAndroidApp", "Pega-UIEngine", "08-01-01", "20180713T133329.648 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();
    // The operands are String.valueOf(true) and String.valueOf(false) compared with EQ, so
    // compareTwoValues receives the same two differing strings on every call.
    return FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, String.valueOf(false));
  }
}
