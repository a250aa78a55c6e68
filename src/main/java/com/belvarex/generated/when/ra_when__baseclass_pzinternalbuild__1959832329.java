/*
 * Evaluates to whatever the no-argument function pzIsInternalBuild returns when it is dispatched
 * through pegaAPI, so the outcome ignores the step page and parameters.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzinternalbuild__1959832329 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZINTERNALBUILD #20180713T135543.074 GMT", "@baseclass pzInternalBuild", "Pega-Desktop", "08-01-01", "20180713T135543.074 GMT");

  public ra_when__baseclass_pzinternalbuild__1959832329(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    runtime.getTools();
    // The empty argument array matches the empty parameter list in the signature string
    // pzIsInternalBuild--(); the returned object is cast to Boolean and unboxed.
    return (Boolean) pegaAPI.resolveMethodCall("pzIsInternalBuild--()",
        "pzIsInternalBuild", "Pega-RULES", "Utilities",
        new Object[0]);


  }

}
