/*
 * Reads the data system setting SwitchToOldAssembler through getDataSystemSetting and turns its
 * text into a boolean with interpretBoolean. No page or parameter is consulted, so the result
 * depends only on that setting's stored value.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pyenableoldassemblerforparsexmlrules_1238120491 extends AbstractWhen
{
   /**
    * Static trace descriptor passed to AbstractWhen in the constructor and shared by every
    * instance.
    */
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEOLDASSEMBLERFORPARSEXMLRULES #20180713T132825.153 GMT",
      "@baseclass pyEnableOldAssemblerForParseXmlRules","Pega-IntegrationEngine","08-01-01","20180713T132825.153 GMT");

   public ra_when__baseclass_pyenableoldassemblerforparsexmlrules_1238120491(Loadtime loadtime)
   {
      super(ruleTracer);
   }

   /**
    * The "when" function for @baseclass.pyEnableOldAssemblerForParseXmlRules
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // The setting value comes back as an Object and is cast to String before interpretBoolean
      // converts it. The first argument names the owner of the setting and the second names the
      // setting itself.
      return _Pub.interpretBoolean((String) _Pega.resolveMethodCall("getDataSystemSetting--(String,String)", "getDataSystemSetting","Pega-RULES","Utilities", new Object[]{"Pega-IntegrationEngine", "SwitchToOldAssembler"}));
   }
}
