/*
 * Evaluates a When test by resolving, against the step page, a scalar query that the owning
 * transform holds. The resulting text is handed to pxIsBlank, which is resolved at run time
 * through PegaAPI.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The When condition "@pxIsBlank(.RuleName)" of the data transform ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175.
 */
final class RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure2 implements EvaluateFunction<Boolean> {

  /**
   * apply reads its query through this reference, so the closure depends on the transform it was
   * built with.
   */
  private final ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 transform;
  private final PegaAPI pega;
  private final PublicAPI tools;


  RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure2(ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 transform, PegaAPI pega, PublicAPI tools) {
    this.transform = transform;
    this.pega = pega;
    this.tools = tools;
  }

  @Override
  public Boolean apply(ClipboardPage myStepPage) {
    // access$3 supplies the query object from transform, so this class builds no query of its own.
    // The value pxIsBlank returns is cast from Object to boolean and autoboxed back to Boolean.
    return (boolean) pega.resolveMethodCall("pxIsBlank--(String)", "pxIsBlank", null, null,
        new Object[] { ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175.access$3(transform).resolveToString(tools, myStepPage, 'T') });
  }
}
