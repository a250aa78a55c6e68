/*
 * Returns true when the nodeDescription parameter has a length above 0 and differs, ignoring case,
 * from the NodeDescription property on the primary page. The constructor builds the property query
 * once. evaluate calls length and notEqualsIgnoreCase by name through PegaAPI.resolveMethodCall
 * and reads from tools.getPrimaryPage() rather than from the step page.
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

public class ra_when_pegaaes_data_nodes_nodeupdatedescription_77155660 extends AbstractWhen {
   private final ScalarValueQuery nodeDescriptionQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-NODES NODEUPDATEDESCRIPTION #20210617T022733.575 GMT", "PegaAES-Data-Nodes nodeUpdateDescription", "PegaAES", "09-01-01", "20210617T022733.575 GMT");

   public ra_when_pegaaes_data_nodes_nodeupdatedescription_77155660(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.nodeDescriptionQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("NodeDescription").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The length test comes first and && short-circuits, so a parameter of length 0 gives false
      // without any comparison. A parameter "Node A" against a stored "node a" gives false because
      // case is ignored. The same parameter against "Old" gives true. Both call results are
      // unboxed, so neither may return null.
      if (((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[]{tools.getParamValue("nodeDescription")})).intValue() > 0 && (Boolean)pega.resolveMethodCall("notEqualsIgnoreCase--(String,String)", "notEqualsIgnoreCase", "Pega-RULES", "String", new Object[]{tools.getParamValue("nodeDescription"), this.nodeDescriptionQuery.resolveToString(tools, tools.getPrimaryPage(), 'T')})) {
         return true;
      } else {
         return false;
      }
   }
}
