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

//
//  This represents the Java version of the when rule "Rule-Obj-Flow pzHideCaseCreationSettings".
//
public class ra_when_rule_obj_flow_pzhidecasecreationsettings_1248093759 extends AbstractWhen
{

      /**
       * The query reads the scalar property pzHideCaseCreationSettings from the step page; it is
       * built once and reused on every evaluation.
       */
      private final ScalarValueQuery hideCaseCreationSettingsQuery;
  private static final RuleTraceInfo ruleTracer =
      new RuleTraceInfo("RULE-OBJ-WHEN RULE-OBJ-FLOW PZHIDECASECREATIONSETTINGS #20200408T115612.081 GMT", "Rule-Obj-Flow pzHideCaseCreationSettings", "Pega-ProcessArchitect","08-05-01","20200520T062253.286 GMT");

      /**
       * Builds the property query at load time.
       * @param loadtime provider for obtaining resources at load time.
       */
      public ra_when_rule_obj_flow_pzhidecasecreationsettings_1248093759(Loadtime loadtime) {
        // The trace info is passed to the base class before any query is built, so evaluation can
        // be traced under this rule's name.
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

          // allowMissingPropertyException is set on the query so that a step page without the
          // property is still accepted when the query resolves.
          hideCaseCreationSettingsQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pzHideCaseCreationSettings").buildScalarValueQuery();
      }

  /**
   * Called every time the rule needs to be evaluated.
   * @param runtime provides access to available resources.
   * @param myStepPage step page on context at time of this invocation
   * @param params invocation parameters
   */
    @Override
    protected boolean evaluate( final com.lanritec.platform.executionengine.runtime.Runtime runtime,
                                     final ClipboardPage                            myStepPage,
                                     final ParameterPage                            params)
    {
      // The PegaAPI result is discarded; only the tools object is needed for this comparison.
      runtime.getPega();
       PublicAPI tools = runtime.getTools();
 
        // The rule is true only when the property resolves to the text of String.valueOf(true),
        // which is "true"; any other value, such as "false" or a blank, gives false.
        return FUAUtil.compareTwoValues(hideCaseCreationSettingsQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true));        
    }

}
