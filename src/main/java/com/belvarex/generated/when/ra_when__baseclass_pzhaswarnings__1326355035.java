/*
 * Tests whether the pxWarningsToDisplay list on the step page has at least one entry, by reading
 * that property from myStepPage and measuring it with the SizeOfPropertyList function.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzhaswarnings__1326355035 extends AbstractWhen {

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZHASWARNINGS #20180713T135540.540 GMT", "@baseclass pzhasWarnings", "Pega-Desktop", "08-01-01", "20180713T135540.540 GMT");

  public ra_when__baseclass_pzhaswarnings__1326355035(Loadtime loadtime) {
    super(ruleTracer);
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    runtime.getTools();
    // The property is read from the step page passed to evaluate, not from a named page, so the
    // result depends on which page the caller supplies.
    ClipboardProperty pxWarningsToDisplay = myStepPage.getProperty(pegaAPI, "pxWarningsToDisplay");
    // Only a size above zero counts: an empty list gives 0 and returns false, while a list holding
    // two warnings gives 2 and returns true.
    if (((Integer) pegaAPI.resolveMethodCall("SizeOfPropertyList--(ClipboardProperty)",
        "SizeOfPropertyList", null, null,
        new Object[] {pxWarningsToDisplay})).intValue() > 0) {
      return true;
    }
    return false;


  }

}
