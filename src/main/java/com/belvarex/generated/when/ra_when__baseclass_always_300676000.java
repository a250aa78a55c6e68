package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_always_300676000
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  Always
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  Always  ----- */
public class ra_when__baseclass_always_300676000 extends AbstractWhen {

  // Constructor
  public ra_when__baseclass_always_300676000 (Loadtime loadtime){

    // The static trace descriptor is passed up so every evaluation of this rule is reported under
    // the same trace identity; it is initialized before any instance exists, so referencing it
    // here is valid.
    super(ruleTracer);

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    // These calls' results are discarded; the rule's outcome never depends on them.
    ruleContext.getPega();
    ruleContext.getTools();


    // Unconditional result: the step page and parameters are never read, so this rule holds for
    // every caller and context.
    return true;
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS ALWAYS #20180713T132425.825 GMT",
            "@baseclass Always",
            "Pega-ProCom",
            "08-01-01",
            "20180713T132425.825 GMT");
}   //  end class ra_when__baseclass_always_300676000
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  Always  ----- */
