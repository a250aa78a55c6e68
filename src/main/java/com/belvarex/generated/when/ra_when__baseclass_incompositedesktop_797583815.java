/*
 * Returns true when the pyPortal page (class Data-Portal) describes a composite desktop in either
 * of two forms. The first is desktop type "User" with subtype "Composite"; the second is desktop
 * type "Composite" with an empty subtype. Two property queries built once in the constructor are
 * reused on every evaluate call, and pyPortal is looked up again for each property read.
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
// class ra_when__baseclass_incompositedesktop_797583815
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  InCompositeDesktop
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  InCompositeDesktop  ----- */
public class ra_when__baseclass_incompositedesktop_797583815 extends AbstractWhen {
  /**
   * Reads pyDesktopType. Both branches of the condition use it.
   */
  private final ScalarValueQuery desktopTypeQuery;

  /**
   * Reads pyDesktopSubType. It must be "Composite" in one branch and empty in the other.
   */
  private final ScalarValueQuery desktopSubTypeQuery;


  // Constructor
  public ra_when__baseclass_incompositedesktop_797583815 (Loadtime loadtime){

    // ruleTracer is static, so it is ready before this constructor runs despite being declared
    // below.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    desktopTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyDesktopType").buildScalarValueQuery();
    desktopSubTypeQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyDesktopSubType").buildScalarValueQuery();

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();


    // The || tries the User/Composite pair first and falls back to the Composite/empty pair only
    // if that fails. Each && short-circuits, so a subtype is read only after its type matches.
    // Example: type "User" with subtype "Composite" returns true, and type "Composite" with
    // subtype "" returns true. Type "Composite" with subtype "Composite" returns false, because
    // the second branch requires an empty subtype.
    if (((desktopTypeQuery.resolveToString(tools, (pega.findPageWithException("pyPortal", "Data-Portal")), 'T').equals("User")) && (desktopSubTypeQuery.resolveToString(tools, (pega.findPageWithException("pyPortal", "Data-Portal")), 'T').equals("Composite"))) || ((desktopTypeQuery.resolveToString(tools, (pega.findPageWithException("pyPortal", "Data-Portal")), 'T').equals("Composite")) && (desktopSubTypeQuery.resolveToString(tools, (pega.findPageWithException("pyPortal", "Data-Portal")), 'T').equals("")))) {
      return true;
    }

    else
    {
      return false;
    }
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS INCOMPOSITEDESKTOP #20180713T131737.694 GMT",
            "@baseclass InCompositeDesktop",
            "Pega-WB",
            "08-01-01",
            "20180713T131737.694 GMT");
}   //  end class ra_when__baseclass_incompositedesktop_797583815
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  InCompositeDesktop  ----- */
