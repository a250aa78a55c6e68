/*
 * Answers whether autocomplete is disabled by reading the pxDisableAutoComplete property of the
 * pxProcess page (class Code-Pega-Process) and returning it directly as a boolean. The query is
 * built once in the constructor from the load-time query factory and reused by every evaluate
 * call. The page itself is looked up again on each call.
 */
package com.belvarex.generated.when;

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
// class ra_when__baseclass_disableautocomplete__1049802409
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  DisableAutoComplete
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  DisableAutoComplete  ----- */
public class ra_when__baseclass_disableautocomplete__1049802409 extends AbstractWhen {
  /**
   * Final and shared by all evaluate calls on this instance. It names only the property; the page
   * to read from is given per call.
   */
  private final ScalarValueQuery disableAutoCompleteQuery;


  // Constructor
  public ra_when__baseclass_disableautocomplete__1049802409 (Loadtime loadtime){

    // ruleTracer is static, so it already holds its value when the superclass receives it here.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    disableAutoCompleteQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxDisableAutoComplete").buildScalarValueQuery();

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();


    // There is no comparison step: resolveToBoolean turns the property straight into the result.
    // The outcome therefore follows the property value on pxProcess exactly.
    return disableAutoCompleteQuery.resolveToBoolean(tools, (pega.findPageWithException("pxProcess", "Code-Pega-Process")), 'S');
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS DISABLEAUTOCOMPLETE #20180713T131426.407 GMT",
            "@baseclass DisableAutoComplete",
            "Pega-RULES",
            "08-01-01",
            "20180713T131426.407 GMT");
}   //  end class ra_when__baseclass_disableautocomplete__1049802409
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  DisableAutoComplete  ----- */
