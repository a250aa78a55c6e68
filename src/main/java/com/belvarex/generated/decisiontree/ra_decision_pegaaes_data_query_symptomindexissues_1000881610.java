/*
 * Classifies a query's indexing as "NoIndex", "IncompleteIndex" or "NoAdvice" from the sizes of
 * three value lists: IndexedColumns, NonIndexedColumns and NongranularIndexedColumns.
 * pega.resolveMethodCall sizes each list through ValueListSize, naming it by a dotted path.
 */
package com.belvarex.generated.decisiontree;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTree;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_data_query_symptomindexissues_1000881610 extends AbstractDecisionTree
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTREE PEGAAES-DATA-QUERY SYMPTOMINDEXISSUES #20210617T022320.028 GMT", "PegaAES-Data-Query SymptomIndexIssues", "PegaAES", "09-01-01", "20210617T022320.028 GMT");

  /**
   * No property queries are built; the lists are named by path inside evaluate instead.
   */
  public ra_decision_pegaaes_data_query_symptomindexissues_1000881610(Loadtime loadtime)
  {
    super(ruleTracer);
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
            // With no indexed columns the result is "NoIndex", whatever the other two lists hold.
            if (((Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)", "ValueListSize", null, null, new Object[] {tools, ".IndexedColumns"})) > 0)
            {
                // The || short-circuits, so NongranularIndexedColumns is sized only when
                // NonIndexedColumns is empty; the combined boolean is compared as the string
                // "true".
                if (FUAUtil.compareTwoValues(String.valueOf(((Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)", "ValueListSize", null, null, new Object[] {tools, ".NonIndexedColumns"})) > 0 || ((Integer)pega.resolveMethodCall("ValueListSize--(PublicAPI,String)", "ValueListSize", null, null, new Object[] {tools, ".NongranularIndexedColumns"})) > 0), FUAUtil.C2VOp.EQ, String.valueOf(true)))
                {
                    // E.g. 2 indexed, 0 non-indexed and 1 non-granular column give this result.
                    return "IncompleteIndex";
                }
                else
                {
                    // Indexed columns exist and both other lists are empty, e.g. sizes 3, 0 and 0.
                    return "NoAdvice";
                }
            }
            else
            {
                return "NoIndex";
            }
        }
}
