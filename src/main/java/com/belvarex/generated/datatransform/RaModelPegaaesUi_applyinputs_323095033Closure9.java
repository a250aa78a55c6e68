/*
 * Returns whether the Interval parameter read through tools is exactly Last7Days. Sibling closures
 * each test Interval against a distinct literal, so no two of them are true for one value.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The When condition "param.Interval==Last7Days" of the ApplyInputs data transform.
 */
final class RaModelPegaaesUi_applyinputs_323095033Closure9 implements EvaluateFunction<Boolean> {

  private final ra_model_pegaaes_ui__applyinputs__323095033 transform;
  private final PublicAPI tools;

  RaModelPegaaesUi_applyinputs_323095033Closure9(ra_model_pegaaes_ui__applyinputs__323095033 transform, PublicAPI tools) {
    this.transform = transform;
    this.tools = tools;
  }

  @Override
  public Boolean apply(ClipboardPage myStepPage) {
    // String.equals is exact, so Last7days, with a lower-case d, gives false.
    return tools.getParamValue("Interval").equals("Last7Days");
  }
}
