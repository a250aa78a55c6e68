/*
 * Reports whether a flow test case is being recorded. Two queries built at load time read
 * pzIsInRecordingMode from a data page and pxObjClass from the pyRulePage embedded in pyWorkPage.
 * evaluate combines these reads with page-existence checks that are resolved by name. A recording
 * signal comes either from a FlowTCRecordMode page existing with its class, or from the
 * D_pzFlowTCRecordMode page existing with its flag equal to the string true. In addition, the
 * class on the work page's rule page must differ from Rule-Test-Unit-Case.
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

public class ra_when__baseclass_pzisinrecordingmode__675261721 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISINRECORDINGMODE #20180713T142253.250 GMT", "@baseclass pzIsInRecordingMode", "Pega-AutoTest", "08-01-01", "20180713T142253.250 GMT");

  /**
   * Resolved against the D_pzFlowTCRecordMode page, which is looked up with the class
   * Rule-Test-Unit-Case.
   */
  private final ScalarValueQuery recordingModeQuery;

  /**
   * Steps into the embedded pyRulePage before reading pxObjClass, so it yields the class of that
   * inner page and not the class of the page it is given.
   */
  private final ScalarValueQuery objClassQuery;


  public ra_when__baseclass_pzisinrecordingmode__675261721(Loadtime loadtime)
  {

    super(ruleTracer);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    recordingModeQuery = queryBuilderFactory.create()
       .allowMissingPropertyException()
       .scalarProperty("pzIsInRecordingMode")
       .buildScalarValueQuery();
    objClassQuery = queryBuilderFactory.create()
       .allowMissingPropertyException()
       .page("pyRulePage")
       .scalarProperty("pxObjClass")
       .buildScalarValueQuery();

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = __runtime.getPega();
    PublicAPI tools = __runtime.getTools();
    // The condition is written in negated form: it returns false when no recording signal is
    // found, or when the rule page class equals Rule-Test-Unit-Case. True therefore requires both
    // a signal and a different class. Because || and && short-circuit, a true PageExistsWithClass
    // result skips the data page checks entirely. The data page itself is looked up only after
    // PageExists confirms that it exists. Example: FlowTCRecordMode is absent,
    // D_pzFlowTCRecordMode exists with flag "true", and the class is Work-Sample. The signal holds
    // and the NE check is true, so both negated terms are false and the method returns true.
    if (!((Boolean) pega.resolveMethodCall("PageExistsWithClass--(String,PublicAPI)", 
                                                                                       "PageExistsWithClass", 
                                                                                       null, 
                                                                                       null, 
                                                                                       new Object[] {
                                                                                                      "FlowTCRecordMode", 
                                                                                                      tools}) || ((Boolean) pega.resolveMethodCall("PageExists--(String)", 
                                                                                                                                                   "PageExists", 
                                                                                                                                                   null,
                                                                                                                                                   null, 
                                                                                                                                                   new Object[] {
                                                                                                                                                                  "D_pzFlowTCRecordMode"}) 
                                                                                                                                                                 && FUAUtil.compareTwoValues(
                                                                                                                                                                                             recordingModeQuery.resolveToString(
                                                                                                                                                                                                                                tools, 
                                                                                                                                                                                                                                pega.findPageWithException("D_pzFlowTCRecordMode", "Rule-Test-Unit-Case"), 
                                                                                                                                                                                                                                'T'), 
                                                                                                                                                                                             FUAUtil.C2VOp.EQ, 
                                                                                                                                                                                             "true"))) 
         || !FUAUtil.compareTwoValues(
                                      objClassQuery.resolveToString(
                                                                    tools, 
                                                                    pega.findPageWithException("pyWorkPage", "PegaAES-Work-Action-Exception"), 
                                                                    'T'), 
                                      FUAUtil.C2VOp.NE, 
                                      "Rule-Test-Unit-Case")) 
    { 
          // Also reached when no FlowTCRecordMode page exists and the flag holds any text other
          // than true, such as false or an empty value.
          return false;
        }
    return true;
  }

}
