/*
 * Returns true only when the requestors property of the step page is "offline", "unknown" or
 * "disabled" and a HavePrivilege call for "Manager" with "PegaAES-" also returns true. The value
 * is read through a scalar query built once in the constructor and compared three times with
 * FUAUtil.compareTwoValues. PegaAPI.resolveMethodCall makes the privilege call by name, and only
 * when one of those comparisons matched.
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

public class ra_when_pegaaes_data_indicator_deletenodewithoutdata_677479574 extends AbstractWhen {
   private final ScalarValueQuery requestorsQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-INDICATOR DELETENODEWITHOUTDATA #20210617T023610.623 GMT", "PegaAES-Data-Indicator DeleteNodeWithOutData", "PegaAESService", "09-01-01", "20210617T023610.623 GMT");

   public ra_when_pegaaes_data_indicator_deletenodewithoutdata_677479574(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.requestorsQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("requestors").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // All three inequalities must hold to return false. A single match, for example "unknown",
      // skips this branch and leads to the privilege check. A value such as "online" returns false
      // without that check.
      if (!FUAUtil.compareTwoValues(this.requestorsQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "offline") && !FUAUtil.compareTwoValues(this.requestorsQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "unknown") && !FUAUtil.compareTwoValues(this.requestorsQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "disabled")) {
         return false;
      } else {
         // The fourth argument (the page) is left null
         Object[] privilegeArgs = new Object[]{tools, "Manager", "PegaAES-", null};
         // The Object result is cast to Boolean and unboxed, so the call must return a non-null
         // Boolean or a NullPointerException follows.
         return (Boolean)pega.resolveMethodCall("HavePrivilege--(Activity,String,String,Page)", "HavePrivilege", null, null, privilegeArgs);
      }
   }
}
