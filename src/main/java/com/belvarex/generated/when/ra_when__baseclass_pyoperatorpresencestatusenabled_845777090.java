/*
 * Defines a when condition whose result comes only from fixed string constants; evaluate ignores
 * the runtime, step page and parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

// When Rule Form

public class ra_when__baseclass_pyoperatorpresencestatusenabled_845777090 extends AbstractWhen
{
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyoperatorpresencestatusenabled_845777090(Loadtime loadtime)
  {
    super(ruleTracer);

  }

  static
  {
  	// Class initialization runs this block before the constructor, which is why the constructor
  	// can pass ruleTracer straight to the superclass.
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYOPERATORPRESENCESTATUSENABLED #20180713T134549.892 GMT", "@baseclass pyOperatorPresenceStatusEnabled", "Pega-Social", "08-01-01", "20180713T134549.892 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    runtime.getPega();
    runtime.getTools();
    // Both operands are the literal "True" and the operator is NE, so compareTwoValues gets the
    // same inputs on every call, independent of any page or parameter.
    return FUAUtil.compareTwoValues("True", FUAUtil.C2VOp.NE, "True");
  }
}
