package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_browserisfirefox__726973597
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  BrowserIsFireFox
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  BrowserIsFireFox  ----- */
public class ra_when__baseclass_browserisfirefox__726973597 extends AbstractWhen {

  // Constructor
  public ra_when__baseclass_browserisfirefox__726973597 (Loadtime loadtime){

    // This rule holds no queries, so the trace descriptor is the only state set up at
    // construction.
    super(ruleTracer);

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();


    // The result is cast to Boolean and returned by unboxing, so a null result from this call
    // throws a NullPointerException instead of yielding false.
    Boolean startBool = (Boolean) pega.resolveMethodCall("BrowserIsFireFox--(PublicAPI)", "BrowserIsFireFox", null, null, new Object[]{tools});

    return startBool;
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS BROWSERISFIREFOX #20180713T132425.827 GMT",
            "@baseclass BrowserIsFireFox",
            "Pega-ProCom",
            "08-01-01",
            "20180713T132425.827 GMT");
}   //  end class ra_when__baseclass_browserisfirefox__726973597
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  BrowserIsFireFox  ----- */
