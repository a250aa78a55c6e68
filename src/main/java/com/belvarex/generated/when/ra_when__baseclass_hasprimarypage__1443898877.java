package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_hasprimarypage__1443898877
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  hasPrimaryPage
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  hasPrimaryPage  ----- */
public class ra_when__baseclass_hasprimarypage__1443898877 extends AbstractWhen {

  // Constructor
  public ra_when__baseclass_hasprimarypage__1443898877 (Loadtime loadtime){

    super(ruleTracer);

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    // The step page and parameters are not read; only the tools context decides the result.
    PublicAPI tools = ruleContext.getTools();


    // The tools object is passed as the Activity argument. The Boolean result is unboxed on
    // return, so a null result throws a NullPointerException.
    Boolean bStatus = (Boolean) pega.resolveMethodCall("hasPrimaryPage--(Activity)", "hasPrimaryPage", null, null, new Object[]{tools});

    return bStatus;
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS HASPRIMARYPAGE #20180713T131426.424 GMT",
            "@baseclass hasPrimaryPage",
            "Pega-RULES",
            "08-01-01",
            "20180713T131426.424 GMT");
}   //  end class ra_when__baseclass_hasprimarypage__1443898877
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  hasPrimaryPage  ----- */
