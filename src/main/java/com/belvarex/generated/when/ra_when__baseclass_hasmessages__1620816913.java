package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_hasmessages__1620816913
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  hasMessages
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  hasMessages  ----- */
public class ra_when__baseclass_hasmessages__1620816913 extends AbstractWhen {

  // Constructor
  public ra_when__baseclass_hasmessages__1620816913 (Loadtime loadtime){

    super(ruleTracer);

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    // The tools result is discarded; this check needs only the step page.
    ruleContext.getTools();


    // The step page itself is the argument, so the answer concerns the page this rule is evaluated
    // against. The Boolean result is unboxed on return, so a null result throws a
    // NullPointerException.
    Boolean startBool = (Boolean) pega.resolveMethodCall("hasMessages--(Page)", "hasMessages", null, null, new Object[]{myStepPage});

    return startBool;
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS HASMESSAGES #20180713T131426.419 GMT",
            "@baseclass hasMessages",
            "Pega-RULES",
            "08-01-01",
            "20180713T131426.419 GMT");
}   //  end class ra_when__baseclass_hasmessages__1620816913
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  hasMessages  ----- */
