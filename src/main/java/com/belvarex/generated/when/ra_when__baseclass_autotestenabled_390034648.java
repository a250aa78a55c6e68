/*
 * Decides a yes/no condition. It is true only when the current user passes the HavePrivilege check
 * for AutomatedTesting on @baseclass and the pzIsPegaUnitEnabled property of the D_pxGetPreference
 * page reads as false. The constructor builds the property query once from the load-time query
 * factory. evaluate reuses that query on every call and looks the page up again each time.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_autotestenabled_390034648
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  AutoTestEnabled


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  AutoTestEnabled  ----- */
public class ra_when__baseclass_autotestenabled_390034648 extends AbstractWhen {
  /**
   * Built once in the constructor and never reassigned, so every evaluate call on this instance
   * shares it. It names only the pzIsPegaUnitEnabled property; the page it reads from is supplied
   * at each call.
   */
  private final ScalarValueQuery isPegaUnitEnabledQuery;


  // Constructor
  public ra_when__baseclass_autotestenabled_390034648 (Loadtime loadtime){

    // ruleTracer is static, so it is already set when this runs even though it is declared further
    // down.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    isPegaUnitEnabledQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzIsPegaUnitEnabled").buildScalarValueQuery();

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();

    // arguments for HavePrivilege; the last slot is the Page argument, left null
    Object[] privilegeArgs = new Object[4];
    // tools fills the Activity slot of the HavePrivilege signature named in the call below.
    privilegeArgs[0] = tools;
    privilegeArgs[1] = "AutomatedTesting";
    privilegeArgs[2] = "@baseclass";

    // Both sides are compared as text: a Boolean.TRUE result becomes "true", which matches
    // String.valueOf(true). The && short-circuits, so the preference page is read only after the
    // privilege check passes. Example: with the privilege held and the property reading "false",
    // the result is true; if the property reads "true", the result is false.
    if (FUAUtil.compareTwoValues(String.valueOf(((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", privilegeArgs)).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && (FUAUtil.compareTwoValues(isPegaUnitEnabledQuery.resolveToString(tools, (pega.findPageWithException("D_pxGetPreference", "Data-Preference-Operator")), 'T'), FUAUtil.C2VOp.EQ, String.valueOf(false)))) {
      return true;
    }

    else
    {
      return false;
    }
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS AUTOTESTENABLED #20180713T142253.150 GMT",
            "@baseclass AutoTestEnabled",
            "Pega-AutoTest",
            "08-01-01",
            "20180713T142253.150 GMT");
}   //  end class ra_when__baseclass_autotestenabled_390034648
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  AutoTestEnabled  ----- */
