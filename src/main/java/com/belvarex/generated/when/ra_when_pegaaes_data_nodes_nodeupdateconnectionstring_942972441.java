/*
 * Returns true when three things hold together. The connectionString parameter passes IsValidURL,
 * the primary page's ConnectionString equals its OriginalConnectionString, and ConnectionString
 * differs from the parameter. Both properties are read from tools.getPrimaryPage() through scalar
 * queries built once in the constructor.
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

public class ra_when_pegaaes_data_nodes_nodeupdateconnectionstring_942972441 extends AbstractWhen {
   private final ScalarValueQuery originalConnectionStringQuery;
   private final ScalarValueQuery connectionStringQuery;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-DATA-NODES NODEUPDATECONNECTIONSTRING #20210617T022733.558 GMT", "PegaAES-Data-Nodes nodeUpdateConnectionString", "PegaAES", "09-01-01", "20210617T022733.558 GMT");

   public ra_when_pegaaes_data_nodes_nodeupdateconnectionstring_942972441(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      this.connectionStringQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ConnectionString").buildScalarValueQuery();
      this.originalConnectionStringQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("OriginalConnectionString").buildScalarValueQuery();
   }

   @Override
   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      PegaAPI pega = runtime.getPega();
      PublicAPI tools = runtime.getTools();
      // The conditions are checked left to right and stop at the first false one. Take
      // ConnectionString and OriginalConnectionString both "A" and a parameter "B" that IsValidURL
      // accepts: the result is true. A parameter of "A" fails the NE test and gives false. If
      // OriginalConnectionString is "C", the EQ test fails and the result is false, whatever the
      // parameter. A parameter that IsValidURL rejects ends evaluation at the first test.
      if ((Boolean)pega.resolveMethodCall("IsValidURL--(String)", "IsValidURL", null, null, new Object[]{tools.getParamValue("connectionString")}) && FUAUtil.compareTwoValues(this.connectionStringQuery.resolveToString(tools, tools.getPrimaryPage(), 'T'), FUAUtil.C2VOp.EQ, this.originalConnectionStringQuery.resolveToString(tools, tools.getPrimaryPage(), 'T')) && FUAUtil.compareTwoValues(this.connectionStringQuery.resolveToString(tools, tools.getPrimaryPage(), 'T'), FUAUtil.C2VOp.NE, tools.getParamValue("connectionString"))) {
         return true;
      } else {
         return false;
      }
   }
}
