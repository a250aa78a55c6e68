/*
 * Passes unless the pyIsExpressModeEnabled property on the Declare_pyDisplay page reads as "true".
 * The constructor prepares the property query once. Evaluate resolves it as text against that page
 * on every call.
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

public class ra_when__baseclass_pyenableuiinspectorbutton__1286287636 extends AbstractWhen
{
   private final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLEUIINSPECTORBUTTON #20180713T133329.531 GMT",
      "@baseclass pyEnableUIInspectorButton","Pega-UIEngine","08-01-01","20180713T133329.531 GMT");

   public ra_when__baseclass_pyenableuiinspectorbutton__1286287636(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory mgrQueryFactory_ = loadtime.get(QueryBuilderFactory.class);
      // Built once and reused across evaluate calls. It reads only pyIsExpressModeEnabled.
      scalarValueQuery = mgrQueryFactory_.create().allowMissingPropertyException().scalarProperty("pyIsExpressModeEnabled").buildScalarValueQuery();
   }

   /**
    * The "when" function for @baseclass.pyEnableUIInspectorButton
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // Looked up by page name and class on each call, so the check sees the current display page.
      final ClipboardPage clipboardPage_Declare_pyDisplay_ = _Pega.findPageWithException("Declare_pyDisplay","Pega-UI-RunTime-Display");
      // String.valueOf(true) is the text "true", so this is a string match. A value of "true"
      // fails the condition, while "false" or any other text passes.
      return !FUAUtil.compareTwoValues(scalarValueQuery.resolveToString(_Pub, clipboardPage_Declare_pyDisplay_, 'T'), FUAUtil.C2VOp.EQ, String.valueOf(true));
   }
}
