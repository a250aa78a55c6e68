/*
 * Passes when the caller holds the OpenDeveloperForm privilege and the operator's access group
 * does not start with AESServiceManager. The constructor prepares a query for pyAccessGroup.
 * Evaluate runs that query against the OperatorID page only if the privilege check succeeds.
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

public class ra_when__baseclass_pyenableruntimetoolbar_2124734009 extends AbstractWhen
{
   private final ScalarValueQuery scalarValueQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYENABLERUNTIMETOOLBAR #20210629T064924.429 GMT",
      "@baseclass pyEnableRuntimeToolbar","PegaAES","09-01-03","20210629T064924.429 GMT");

   public ra_when__baseclass_pyenableruntimetoolbar_2124734009(Loadtime loadtime)
   {
      super(ruleTracer);
      QueryBuilderFactory mgrQueryFactory_ = loadtime.get(QueryBuilderFactory.class);
      // Only pyAccessGroup is queried; evaluate resolves it as text for the prefix test.
      scalarValueQuery = mgrQueryFactory_.create().allowMissingPropertyException().scalarProperty("pyAccessGroup").buildScalarValueQuery();
   }

   /**
    * The "when" function for @baseclass.pyEnableRuntimeToolbar
    *
    * @param ca current clipboard context of the rule.
    * @return true if when passed, false otherwise.
    */
   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ca, ClipboardPage myStepPage, ParameterPage params)
   {
      final PegaAPI _Pega = ca.getPega();
      final PublicAPI _Pub = ca.getTools();
      // && short-circuits, so without the privilege neither the OperatorID page lookup nor
      // startsWith runs. Example: an access group of AESServiceManager:Admin makes startsWith
      // true, and the negation fails the condition. An access group such as MyApp:Users passes.
      return (boolean) _Pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege",null,null, new Object[]{_Pub, "OpenDeveloperForm", "@baseclass", null}) && !(Boolean) _Pega.resolveMethodCall("startsWith--(String,String)", "startsWith",null,null, new Object[]{scalarValueQuery.resolveToString(_Pub, _Pega.findPageWithException("OperatorID","Data-Admin-Operator-ID"), 'T'), "AESServiceManager"});
   }
}
