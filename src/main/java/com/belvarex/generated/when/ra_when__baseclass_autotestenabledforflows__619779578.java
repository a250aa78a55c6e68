/*
 * Returns true only when four checks all hold, tested left to right with short-circuit. First, the
 * user passes HavePrivilege for AutomatedTesting on @baseclass. Second, isPageNull reports the
 * pyNewTestCase page as not null. Third, that page's pyClassName equals Rule-Obj-Flow. Fourth, its
 * pyAutoTestRecordingComplete does not read as true. Two property queries are built once in the
 * constructor from the load-time factory and reused by every evaluate call against pyNewTestCase.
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
// class ra_when__baseclass_autotestenabledforflows__619779578
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  AutoTestEnabledForFlows


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  AutoTestEnabledForFlows  ----- */
public class ra_when__baseclass_autotestenabledforflows__619779578 extends AbstractWhen {
  /**
   * Reads pyClassName. evaluate compares it as text with Rule-Obj-Flow.
   */
  private final ScalarValueQuery classNameQuery;

  /**
   * Reads pyAutoTestRecordingComplete. The NE test passes for any text other than "true", so
   * "false" passes, as does any other value.
   */
  private final ScalarValueQuery autoTestRecordingCompleteQuery;


  // Constructor
  public ra_when__baseclass_autotestenabledforflows__619779578 (Loadtime loadtime){

    // ruleTracer is static and initialised with the class, so it can be handed to the superclass
    // here despite being declared below.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    classNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyClassName").buildScalarValueQuery();
    autoTestRecordingCompleteQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAutoTestRecordingComplete").buildScalarValueQuery();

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
    privilegeArgs[0] = tools;
    privilegeArgs[1] = "AutomatedTesting";
    privilegeArgs[2] = "@baseclass";

    // The isPageNull check comes before the two property reads, so pyNewTestCase is looked up with
    // findPageWithException only after it is known to be present. Example: with the privilege
    // held, the page present, the class name Rule-Obj-Flow and the recording flag "false", the
    // result is true. The same case with the flag "true" returns false, and any other class name
    // stops at the third check.
    if (FUAUtil.compareTwoValues(String.valueOf(((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", "Pega-RULES", "Default", privilegeArgs)).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && (FUAUtil.compareTwoValues(String.valueOf(((Boolean) pega.resolveMethodCall("isPageNull--(ClipboardPage)", "isPageNull", null, null, new Object[]{tools.findPage("pyNewTestCase")})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(false))) && (FUAUtil.compareTwoValues(classNameQuery.resolveToString(tools, (pega.findPageWithException("pyNewTestCase", null)), 'T'), FUAUtil.C2VOp.EQ, "Rule-Obj-Flow")) && (FUAUtil.compareTwoValues(autoTestRecordingCompleteQuery.resolveToString(tools, (pega.findPageWithException("pyNewTestCase", null)), 'T'), FUAUtil.C2VOp.NE, String.valueOf(true)))) {
      return true;
    }

    else
    {
      return false;
    }
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS AUTOTESTENABLEDFORFLOWS #20180713T142253.156 GMT",
            "@baseclass AutoTestEnabledForFlows",
            "Pega-AutoTest",
            "08-01-01",
            "20180713T142253.156 GMT");
}   //  end class ra_when__baseclass_autotestenabledforflows__619779578
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  AutoTestEnabledForFlows  ----- */
