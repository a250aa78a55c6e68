/*
 * Evaluates a When test on the step page by chaining FindInKeyValueList, toUpperCase and
 * startsWith, each resolved through PegaAPI. It looks up ViewInsKey in the
 * FirstAlertDetails.ParameterPage property and checks whether the upper-cased text begins with
 * RULE-OBJ-LISTVIEW.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * The When condition "@startsWith(@toUpperCase(@FindInKeyValueList(ViewInsKey,=,.FirstAlertDetails.ParameterPage)),RULE-OBJ-LISTVIEW)" of the data transform ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175.
 */
final class RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure5 implements EvaluateFunction<Boolean> {

  private final ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 transform;
  private final PegaAPI pega;


  RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure5(ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 transform, PegaAPI pega) {
    this.transform = transform;
    this.pega = pega;
  }

  @Override
  public Boolean apply(ClipboardPage myStepPage) {
    // The chain is the same as in Closure4 and only the final literal differs, so one value cannot
    // satisfy both tests if it begins with RULE-OBJ-LISTVIEW. Calls run innermost first:
    // getViaPropRef, then FindInKeyValueList, toUpperCase and startsWith.
    return (boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null,
        new Object[] {
            pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
                new Object[] { pega.resolveMethodCall("FindInKeyValueList--(String,String,ClipboardProperty)",
                    "FindInKeyValueList", null, null, new Object[] { "ViewInsKey", "=",
                        pega.getViaPropRef(".FirstAlertDetails.ParameterPage", ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175.access$4(), myStepPage, false, false) }) }),
            "RULE-OBJ-LISTVIEW" });
  }
}
