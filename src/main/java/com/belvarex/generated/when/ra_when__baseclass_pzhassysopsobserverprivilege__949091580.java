/*
 * Reports whether the caller holds the pzSystemOperationsObserver privilege on @baseclass; the
 * class keeps no state beyond its static trace info.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzhassysopsobserverprivilege__949091580 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZHASSYSOPSOBSERVERPRIVILEGE #20180713T142432.177 GMT", "@baseclass pzHasSysOpsObserverPrivilege", "Pega-SystemOperations", "08-01-01", "20180713T142432.177 GMT");

  public ra_when__baseclass_pzhassysopsobserverprivilege__949091580(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    // The step page and parameters are never consulted, so the outcome depends only on the
    // privileges reachable through publicAPI; a null result from resolveMethodCall would throw
    // when unboxed.
    return (Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
        "HavePrivilege", "Pega-RULES", "Default",
        new Object[] {publicAPI, "pzSystemOperationsObserver", "@baseclass", null});


  }

}
