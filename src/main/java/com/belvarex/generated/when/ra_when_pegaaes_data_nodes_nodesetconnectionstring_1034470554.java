/*
 * Returns true when the ConnectionString property on the primary page fails IsValidURL and the
 * connectionString parameter passes it. The constructor builds the property query once. evaluate
 * reads from tools.getPrimaryPage() rather than from the step page it is given, and it calls
 * IsValidURL by name through PegaAPI.resolveMethodCall.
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

public class ra_when_pegaaes_data_nodes_nodesetconnectionstring_1034470554 extends AbstractWhen {
   private final ScalarValueQuery connectionStringQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-NODES NODESETCONNECTIONSTRING #20210617T022733.545 GMT", "PegaAES-Data-Nodes nodeSetConnectionString", "PegaAES", "09-01-01", "20210617T022733.545 GMT");

   public ra_when_pegaaes_data_nodes_nodesetconnectionstring_1034470554(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.connectionStringQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ConnectionString").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // && short-circuits, so the parameter is checked only when the page value was rejected. If
      // the page holds a value that IsValidURL accepts, the result is false without looking at the
      // parameter. A rejected page value paired with an accepted parameter gives true. Both
      // results are unboxed from Boolean.
      return !(Boolean)pega.resolveMethodCall("IsValidURL--(String)", "IsValidURL", null, null, new Object[]{this.connectionStringQuery.resolveToString(tools, tools.getPrimaryPage(), 'T')}) && (Boolean)pega.resolveMethodCall("IsValidURL--(String)", "IsValidURL", null, null, new Object[]{tools.getParamValue("connectionString")});
   }
}
