/*
 * Evaluates a When test for a data transform from the DFName parameter alone, ignoring the page
 * handed to apply.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The When condition "Param.DFName != [<not set>]" of the data transform ra_model_pegaaes_data_alert_processproblemcorrelationdsmissues__772595975.
 */
final class RaModelPegaaesDataAlertProcessproblemcorrelationdsmissues_772595975Closure6 implements EvaluateFunction<Boolean> {

  private final ra_model_pegaaes_data_alert_processproblemcorrelationdsmissues__772595975 transform;
  private final PublicAPI tools;


  RaModelPegaaesDataAlertProcessproblemcorrelationdsmissues_772595975Closure6(ra_model_pegaaes_data_alert_processproblemcorrelationdsmissues__772595975 transform, PublicAPI tools) {
    this.transform = transform;
    this.tools = tools;
  }

  @Override
  public Boolean apply(ClipboardPage myStepPage) {
    // This is the same comparison as Closure3, negated with == false. [<not set>] gives false, and
    // any other text, for example abc, gives true.
    return tools.getParamValue("DFName").equals("[<not set>]") == false;
  }
}
