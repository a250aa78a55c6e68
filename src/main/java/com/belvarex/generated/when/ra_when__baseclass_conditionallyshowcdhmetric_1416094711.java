package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_conditionallyshowcdhmetric_1416094711
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  ConditionallyShowCDHMetric
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  ConditionallyShowCDHMetric  ----- */
public class ra_when__baseclass_conditionallyshowcdhmetric_1416094711 extends AbstractWhen {

  // Constructor
  public ra_when__baseclass_conditionallyshowcdhmetric_1416094711 (Loadtime loadtime){

    super(ruleTracer);

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    // This result is discarded; only the parameter value decides the outcome.
    ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();


    // Strict greater-than against zero: a metric of exactly 0 gives false, as do negative values,
    // so only positive values pass.
    return FUAUtil.compareTwoValues(tools.getParamAsDouble('E', "CDHMetricValue"), FUAUtil.C2VOp.GT, 0D);
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS CONDITIONALLYSHOWCDHMETRIC #20200902T054820.965 GMT",
            "@baseclass ConditionallyShowCDHMetric",
            "CDHMetrics_20200814T132934378",
            "01-01-01",
            "20200903T105324.975 GMT");
}   //  end class ra_when__baseclass_conditionallyshowcdhmetric_1416094711
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  ConditionallyShowCDHMetric  ----- */
