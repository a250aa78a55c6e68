/*
 * Reports a condition from the operator preference pyEnableExpressMode, read from the
 * D_pxGetPreference page. The constructor prepares the property query once. On each call, evaluate
 * resolves it as text and passes for any value other than the string "false".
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

public class ra_when__baseclass_pydisplayexpressineditmode_1028902751 extends AbstractWhen
{
   private final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYDISPLAYEXPRESSINEDITMODE #20180713T134945.716 GMT",
      "@baseclass pyDisplayExpressInEditMode","Pega-EndUserUI","08-01-01","20180726T132853.241 GMT");

   public ra_when__baseclass_pydisplayexpressineditmode_1028902751(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory mgrQueryFactory_ = loadtime.get(QueryBuilderFactory.class);
      // The query targets this one property and is built here, so evaluate does no query
      // construction per call.
      scalarValueQuery = mgrQueryFactory_.create().allowMissingPropertyException().scalarProperty("pyEnableExpressMode").buildScalarValueQuery();
   }

   /**
    * The "when" function for @baseclass.pyDisplayExpressInEditMode
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // Looked up by page name and class on every call, so a changed preference page is seen at
      // once.
      final ClipboardPage clipboardPage_D_pxGetPreferenceOperator_ = _Pega.findPageWithException("D_pxGetPreference","Data-Preference-Operator");
      // This is a not-equal test against the literal text "false", so only that string makes the
      // condition fail. For example, "true" or "yes" both pass.
      return FUAUtil.compareTwoValues(scalarValueQuery.resolveToString(_Pub, clipboardPage_D_pxGetPreferenceOperator_, 'T'), FUAUtil.C2VOp.NE, "false");
   }
}
