/*
 * Answers true when the step page's pyIsUsingDesignTemplate value, read as a string, compares
 * equal to "true". The property query is built once per instance in the constructor and reused by
 * each evaluate call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_rule_html_section_pzisusingdesigntemplate_1120824153 extends AbstractWhen {
   private final ScalarValueQuery scalarValueQuery_1;
   private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN RULE-HTML-SECTION PZISUSINGDESIGNTEMPLATE #20180713T134014.490 GMT", "Rule-HTML-Section pzIsUsingDesignTemplate", "Pega-UIDesign", "08-01-01", "20180713T134014.490 GMT");

   public ra_when_rule_html_section_pzisusingdesigntemplate_1120824153(Loadtime loadtime) {
      super(ruleTracer);
      QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
      // Built from the QueryBuilderFactory that the Loadtime provides, and stored final so each
      // evaluation reuses it.
      this.scalarValueQuery_1 = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyIsUsingDesignTemplate").buildScalarValueQuery();
   }

   protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
      runtime.getPega();
      // Context comes from the runtime argument on each call, so this class keeps no per-caller
      // state between evaluations.
      PublicAPI tools = runtime.getTools();
      boolean result = FUAUtil.compareTwoValues(this.scalarValueQuery_1.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true));
      return result;
   }
}
