/*
 * Returns "NoWhereClause" for a query with a single verb that is select, update or delete and has
 * no unique where columns, and "NoAdvice" in every other case. The constructor builds queries for
 * the VerbCount and Verb properties once. Evaluate sizes the UniqueWhereColumns list through
 * pega.resolveMethodCall, reads VerbCount as an int, and then compares Verb through
 * equalsIgnoreCase.
 */
package com.belvarex.generated.decisiontree;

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

public class ra_decision_pegaaes_data_query_symptomnowhereclause_1049948178 extends AbstractDecisionTree
{

  //
  // Query objects are singleton objects and are initialized in the constructor
  //
  private final ScalarValueQuery verbQuery;
  private final ScalarValueQuery verbCountQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTREE PEGAAES-DATA-QUERY SYMPTOMNOWHERECLAUSE #20210617T022320.057 GMT", "PegaAES-Data-Query SymptomNoWhereClause", "PegaAES", "09-01-01", "20210617T022320.057 GMT");

  public ra_decision_pegaaes_data_query_symptomnowhereclause_1049948178(Loadtime loadtime)
  {
    super(ruleTracer);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    //
    // Query objects initialization
    //
    verbCountQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("VerbCount").buildScalarValueQuery();

    verbQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("Verb").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();
            String bInputType = null;
            if (StringUtils.isNotBlank(tools.getParamValue("DecisionTreeInput")) && !tools.getParamValue("DecisionTreeInput").equals("none"))
            {
                bInputType = tools.getParamValue("DecisionTreeInput");
            }
            boolean bAllowMissingProperties = tools.getParamAsBoolean('T', "AllowMissingProperties");
            // Both conditions must hold. A non-empty UniqueWhereColumns list skips the VerbCount
            // read, and a VerbCount other than 1, e.g. 2, gives "NoAdvice" even with no where
            // columns.
            if (((Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)", "ValueListSize", null, null, new Object[] {tools, ".UniqueWhereColumns"})) == 0 && verbCountQuery.resolveToInt(tools, myStepPage, 'N') == 1)
            {
                // Verb is resolved again for each of the three comparisons, and the first one that
                // succeeds returns.
                if (((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] {verbQuery.resolveToString(tools, myStepPage, 'T'), "select"})))
                {
                    return "NoWhereClause";
                }
                else if (((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] {verbQuery.resolveToString(tools, myStepPage, 'T'), "update"})))
                {
                    // Select, update and delete all give the same result; the three branches
                    // differ only in the literal they compare against.
                    return "NoWhereClause";
                }
                else if (((Boolean)pega.resolveMethodCall("equalsIgnoreCase--(String,String)", "equalsIgnoreCase", "Pega-RULES", "String", new Object[] {verbQuery.resolveToString(tools, myStepPage, 'T'), "delete"})))
                {
                    return "NoWhereClause";
                }
                else
                {
                    // Any other verb, e.g. "insert", gives "NoAdvice" even when there are no where
                    // columns.
                    return "NoAdvice";
                }
            }
            else
            {
                // Reached when the query has unique where columns or a VerbCount other than 1.
                return "NoAdvice";
            }
        }
}
