/*
 * Decides a yes/no condition from a level stored on the process page. The constructor builds one
 * query for the integer property pzProductionLevel. On every call, evaluate runs that query
 * against the page named pxProcess. The condition holds when the value is 4 or higher.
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

public class ra_when__baseclass_pyblockunregisteredrequests__1013904759 extends AbstractWhen
{
   /**
    * Built once in the constructor and reused by every evaluate call. It reads only
    * pzProductionLevel.
    */
   private final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYBLOCKUNREGISTEREDREQUESTS #20210210T055058.383 GMT",
      "@baseclass pyBlockUnregisteredRequests","Pega-UIEngine","08-05-04","20210210T055058.383 GMT");

   public ra_when__baseclass_pyblockunregisteredrequests__1013904759(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory mgrQueryFactory_ = loadtime.get(QueryBuilderFactory.class);
      scalarValueQuery = mgrQueryFactory_.create().allowMissingPropertyException().scalarProperty("pzProductionLevel").buildScalarValueQuery();
   }

   /**
    * The "when" function for @baseclass.pyBlockUnregisteredRequests
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // The page is looked up by name and class on each call, so the check always sees the current
      // pxProcess page.
      final ClipboardPage clipboardPage_TempProcessPage_ = _Pega.findPageWithException("pxProcess","Code-Pega-Process");

      // Example: a level of 5 gives true and 2 gives false. The boundary value 4 passes because
      // the test is >=.
      if (scalarValueQuery.resolveToInt(_Pub, clipboardPage_TempProcessPage_, 'N') >= 4)
      {
         return true;
      }
      return false;
   }
}
