/*
 * Returns true only when the pyPortal page (class Data-Portal) has pyDesktopType "Developer" and
 * pyLayoutType "classic". The two property queries are built once in the constructor from the
 * load-time factory. evaluate looks up pyPortal separately for each property read and compares
 * with String.equals, so both matches are case-sensitive.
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
// class ra_when__baseclass_inclassicdesktop_779334854
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  InClassicDesktop
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  InClassicDesktop  ----- */
public class ra_when__baseclass_inclassicdesktop_779334854 extends AbstractWhen {
  /**
   * Reads pyDesktopType. It is built once and reused on every evaluate call.
   */
  private final ScalarValueQuery desktopTypeQuery;

  /**
   * Reads pyLayoutType. It is consulted only after the desktop type has matched.
   */
  private final ScalarValueQuery layoutTypeQuery;


  // Constructor
  public ra_when__baseclass_inclassicdesktop_779334854 (Loadtime loadtime){

    // ruleTracer is static and already initialised when this runs, even though it is declared
    // further down.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    desktopTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyDesktopType").buildScalarValueQuery();
    layoutTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyLayoutType").buildScalarValueQuery();

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();


    // The && short-circuits, so pyLayoutType is read only when the desktop type is exactly
    // "Developer". Example: "Developer" with "classic" returns true. "Developer" with "Classic"
    // returns false because equals is case-sensitive. "User" returns false without the second
    // read.
    if ((desktopTypeQuery.resolveToString(tools, (pega.findPageWithException("pyPortal", "Data-Portal")), 'T').equals("Developer")) && (layoutTypeQuery.resolveToString(tools, (pega.findPageWithException("pyPortal", "Data-Portal")), 'T').equals("classic"))) {
      return true;
    }

    else
    {
      return false;
    }
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS INCLASSICDESKTOP #20180713T131737.688 GMT",
            "@baseclass InClassicDesktop",
            "Pega-WB",
            "08-01-01",
            "20180713T131737.688 GMT");
}   //  end class ra_when__baseclass_inclassicdesktop_779334854
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  InClassicDesktop  ----- */
