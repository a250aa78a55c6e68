/*
 * Reports whether the current caller holds the pxTestID privilege on @baseclass; the constructor
 * only passes trace info upward, so instances carry no state of their own.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzenabletestid__817111926 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZENABLETESTID #20180713T133951.993 GMT", "@baseclass pzEnableTestID", "Pega-UIDesign", "08-01-01", "20180713T133951.993 GMT");

  public ra_when__baseclass_pzenabletestid__817111926(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    // The privilege function is looked up by its signature string and dispatched through pegaAPI;
    // the result is cast to Boolean and unboxed, so a null result would throw a
    // NullPointerException rather than read as false.
    return (Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
        "HavePrivilege", "Pega-RULES", "Default",
        new Object[] {publicAPI, "pxTestID", "@baseclass", null});


  }

}
