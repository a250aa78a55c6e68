/*
 * Reports whether the caller holds the pxSecurityVA privilege, checked against the class
 * Data-SecurityVAUtility instead of @baseclass.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzhaspegasecurityva__1203441338 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZHASPEGASECURITYVA #20180713T135540.507 GMT", "@baseclass pzHasPegaSecurityVA", "Pega-Desktop", "08-01-01", "20180713T135540.507 GMT");

  public ra_when__baseclass_pzhaspegasecurityva__1203441338(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    // Unlike the other privilege checks in this package, which pass Pega-RULES and Default, this
    // call passes null for both strings after the method name; the page argument is null too, and
    // the Boolean result is unboxed and returned as it is.
    return (Boolean) pegaAPI.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)",
        "HavePrivilege", null, null,
        new Object[] {publicAPI, "pxSecurityVA", "Data-SecurityVAUtility", null});


  }

}
