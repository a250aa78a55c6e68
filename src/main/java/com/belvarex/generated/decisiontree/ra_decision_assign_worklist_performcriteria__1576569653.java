/*
 * Decides "true" or "false" for an assignment on the step page from its flow name, its assigned
 * operator and its action time. The constructor builds four property queries once from the
 * load-time query factory and keeps them in final fields. Evaluate reads the flow name, operator
 * and action time from the step page and the user identifier from the requestor page. It tests
 * them in a fixed order, and the first branch that matches decides the result.
 */
package com.belvarex.generated.decisiontree;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTree;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_assign_worklist_performcriteria__1576569653 extends AbstractDecisionTree
{

  //
  // Query objects are singleton objects and are initialized in the constructor
  //
  private final ScalarValueQuery flowNameQuery;
  private final ScalarValueQuery assignedOperatorIdQuery;
  private final ScalarValueQuery userIdentifierQuery;
  private final ScalarValueQuery actionTimeQuery;
  /**
   * Static, so all instances share one trace descriptor; it goes to the superclass constructor
   * before any query is built.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTREE ASSIGN-WORKLIST PERFORMCRITERIA #20180713T141643.912 GMT", "Assign-Worklist PerformCriteria", "Pega-AppDefinition", "08-01-01", "20180713T141643.912 GMT");

  public ra_decision_assign_worklist_performcriteria__1576569653(Loadtime loadtime)
  {
    super(ruleTracer);

    // The factory comes from the load-time context, so each query is built once per instance
    // rather than on every evaluate call.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    //
    // Query objects initialization
    //
    flowNameQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("pxFlowName").buildScalarValueQuery();

    assignedOperatorIdQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("pxAssignedOperatorID").buildScalarValueQuery();

    userIdentifierQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("pyUserIdentifier").buildScalarValueQuery();

       actionTimeQuery = queryBuilderFactory.create().
                         allowMissingPropertyException().
                         scalarProperty("pyActionTime").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            // Both handles come from the runtime on each call: pega finds the requestor page and
            // calls the date function, and tools is passed to every query resolution.
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();
            String bInputType = null;
            if (StringUtils.isNotBlank(tools.getParamValue("DecisionTreeInput")) && !tools.getParamValue("DecisionTreeInput").equals("none"))
            {
                bInputType = tools.getParamValue("DecisionTreeInput");
            }
            boolean bAllowMissingProperties = tools.getParamAsBoolean('T', "AllowMissingProperties");
            // The flow name is tested first, so a "DelegatedScreenFlow" assignment returns "true"
            // even when it is assigned to another operator.
            if (FUAUtil.compareTwoValues(flowNameQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DelegatedScreenFlow"))
            {
                return String.valueOf(true);
            }
            else if (!FUAUtil.compareTwoValues(assignedOperatorIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, userIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T')))
            {
                // Reached when the assigned operator differs from the user identifier on the
                // pxRequestor page; e.g. assigned "A" with requestor "B" returns "false" without
                // reading the action time.
                return String.valueOf(false);
            }
            else if (FUAUtil.compareTwoValues(actionTimeQuery.resolveToString(tools, myStepPage, 'M'), FUAUtil.C2VOp.EQ, ""))
            {
                // An action time that resolves to the empty string returns "true" here, so the
                // date difference below is computed only for a non-empty value.
                return String.valueOf(true);
            }
            else if (((Integer)pega.resolveMethodCall("differenceBetweenDateTimes--(String,String,boolean,String)", "differenceBetweenDateTimes", null, null, new Object[] {actionTimeQuery.resolveToString(tools, myStepPage, 'M'), "", false, ""})) > 0)
            {
                // The action time is resolved again and passed with empty second and fourth
                // arguments to differenceBetweenDateTimes; a positive Integer result gives
                // "false".
                return String.valueOf(false);
            }
            else
            {
                // Reached when the operator matches the requestor and the difference is zero or
                // negative.
                return String.valueOf(true);
            }
        }
}
