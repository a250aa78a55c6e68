/*
 * Decides whether events are accessible by chaining two checks that are resolved by name through
 * the runtime. The first asks whether the operator holds the pxViewEventDefinitions privilege in
 * PegaAccel-CEPSetup. The second asks whether a fixed internal ruleset is visible. The result is
 * true only when both calls return true, and every other combination falls through to false.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pziseventsaccessible_1207124781 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISEVENTSACCESSIBLE #20180713T134351.409 GMT", "@baseclass pzIsEventsAccessible", "Pega-EventProcessing", "08-01-01", "20180713T134351.409 GMT");

  public ra_when__baseclass_pziseventsaccessible_1207124781(Loadtime loadtime)
  {

    super(ruleTracer);

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    // Both the engine handle and the public API handle are fetched once per evaluation, and tools
    // becomes the first argument of the privilege check.
    PegaAPI pega = __runtime.getPega();
    PublicAPI tools = __runtime.getTools();
    // The trailing Page argument is passed as null
    if ((Boolean) pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", 
                                                                                       "HavePrivilege", 
                                                                                       null, 
                                                                                       null, 
                                                                                       new Object[] {
                                                                                                    tools, 
                                                                                                    "pxViewEventDefinitions", 
                                                                                                    "PegaAccel-CEPSetup", 
                                                                                                    null})) 
    { 
          // The visibility check runs only after the privilege check succeeds, so an operator
          // without the privilege never triggers the ruleset lookup. Like the privilege check, it
          // passes null for the two middle resolution arguments.
          if ((Boolean) pega.resolveMethodCall("pzIsRuleSetVisible--(String)", 
                                                                                "pzIsRuleSetVisible",
                                                                                null, 
                                                                                null, 
                                                                                new Object[] {
                                                                                              "EventProcessing-Internal:01-01-01"})) 
          { 
                // For example, if the privilege is held and the ruleset is visible, the method
                // returns true here. If the privilege is held but the ruleset is not visible, this
                // return is skipped and the method reaches the final false.
                return true;
              }
        }    return false;
  }

}
