/*
 * Evaluates a When test for a data transform from the Count parameter alone; the page passed to
 * apply is not consulted.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The When condition "Param.Count>1" of the data transform ra_model_pegaaes_data_alert_processproblemcorrelationpega0035__430946506.
 */
final class RaModelPegaaesDataAlertProcessproblemcorrelationpega0035_430946506Closure2 implements EvaluateFunction<Boolean> {

  private final ra_model_pegaaes_data_alert_processproblemcorrelationpega0035__430946506 transform;
  private final PublicAPI tools;


  RaModelPegaaesDataAlertProcessproblemcorrelationpega0035_430946506Closure2(ra_model_pegaaes_data_alert_processproblemcorrelationpega0035__430946506 transform, PublicAPI tools) {
    this.transform = transform;
    this.tools = tools;
  }

  @Override
  public Boolean apply(ClipboardPage myStepPage) {
    // getParamAsInteger yields an int that is compared strictly, so a Count of 1 gives false and 2
    // gives true. The primitive result is autoboxed to Boolean.
    return tools.getParamAsInteger('N', "Count") > 1;
  }
}
