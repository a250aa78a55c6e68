/*
 * Defines a when condition whose evaluate result depends only on constants, never on the runtime,
 * step page or parameters. The static block runs when the class is initialized, before any
 * constructor call, so ruleTracer is already set when the constructor passes it to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyismultitenantportal__1053729763 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyismultitenantportal__1053729763(Loadtime loadtime)
  {
    super(ruleTracer);

  }

  static
  {
    ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISMULTITENANTPORTAL #20181112T114417.927 GMT", "@baseclass pyIsMultiTenantPortal", "Pega-RULES", "08-02-01", "20181112T114417.927 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();
    // Both operands are String.valueOf(true) and the operator is NE, so compareTwoValues gets the
    // same inputs on every call.
    return FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.NE, String.valueOf(true));
  }
}
