/*
 * Returns "true" when the alert on the step page counts as critical and "false" otherwise, judged
 * from its MsgID and IsCritical properties. The constructor builds both property queries once.
 * Evaluate resolves MsgID again for each branch and compares it with a fixed chain of identifiers.
 * Twenty-five identifiers match exactly. One further branch accepts any identifier that starts
 * with "CA-", but only when IsCritical also resolves to "true". Every match returns "true", so
 * branch order changes how many comparisons run but not the result.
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

/**
 * The decision tree base class calls evaluate; each instance keeps its two queries for reuse
 * across calls.
 */
public class ra_decision_pegaaes_data_alert_isacriticalalert__366670939 extends AbstractDecisionTree
{

  //
  // Query objects are singleton objects and are initialized in the constructor
  //
  private final ScalarValueQuery msgIdQuery;
  /**
   * Read only in the "CA-" branch; for the exactly matched identifiers IsCritical is never
   * consulted.
   */
  private final ScalarValueQuery isCriticalQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTREE PEGAAES-DATA-ALERT ISACRITICALALERT #20210617T022320.001 GMT", "PegaAES-Data-Alert IsACriticalAlert", "PegaAES", "09-01-01", "20210617T022320.001 GMT");

  public ra_decision_pegaaes_data_alert_isacriticalalert__366670939(Loadtime loadtime)
  {
    super(ruleTracer);

    // The queries are built here once per instance, so evaluate never needs the factory.
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    //
    // Query objects initialization
    //
    msgIdQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("MsgID").buildScalarValueQuery();

    isCriticalQuery = queryBuilderFactory.create().
    allowMissingPropertyException().
    scalarProperty("IsCritical").buildScalarValueQuery();
  }

  @Override
  protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
        {
            // pega serves only the startsWith call, while tools goes into every query resolution.
            PegaAPI pega = runtime.getPega();
            PublicAPI tools = runtime.getTools();
            String bInputType = null;
            if (StringUtils.isNotBlank(tools.getParamValue("DecisionTreeInput")) && !tools.getParamValue("DecisionTreeInput").equals("none"))
            {
                bInputType = tools.getParamValue("DecisionTreeInput");
            }
            boolean bAllowMissingProperties = tools.getParamAsBoolean('T', "AllowMissingProperties");
            // The first exact match returns at once. An identifier that matches nothing is
            // resolved once per branch, twenty-six times in all, before "false" is returned.
            if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0010"))
            {
                // E.g. MsgID "PEGA0010" stops here after one comparison.
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0005"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0008"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0007"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0098"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0099"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0103"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0104"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0016"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0010"))
            {
                // The identifiers are tested in listed order, not sorted. A new identifier can go
                // anywhere in the chain without changing any result, since each branch returns
                // "true".
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0011"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0013"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0016"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0017"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0014"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0021"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(String.valueOf(((Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] {msgIdQuery.resolveToString(tools, myStepPage, 'T'), "CA-"})).booleanValue()), FUAUtil.C2VOp.EQ, String.valueOf(true)) && FUAUtil.compareTwoValues(isCriticalQuery.resolveToString(tools, myStepPage, 'S'), FUAUtil.C2VOp.EQ, String.valueOf(true)))
            {
                // Reached only for a MsgID starting with "CA-" whose IsCritical equals "true". The
                // Boolean from startsWith is turned into a string and compared with
                // String.valueOf(true), and IsCritical is read with mode 'S' rather than 'T'.
                // Because && short-circuits, IsCritical is not resolved for any other prefix.
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0114"))
            {
                // The exact-match chain resumes after the prefix test; e.g. "CA-12" with
                // IsCritical "false" falls through these nine identifiers and ends at "false".
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0108"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0024"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0025"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0006"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "DBMS0009"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "OPS0039"))
            {
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0009"))
            {
                // Comparisons still resolve MsgID freshly here, so no earlier branch can change
                // what this one sees.
                return String.valueOf(true);
            }
            else if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.EQ, "PEGA0126"))
            {
                return String.valueOf(true);
            }
            else
            {
                // Any MsgID outside the chain and not accepted by the "CA-" test gives "false",
                // including one that resolves empty.
                return String.valueOf(false);
            }
        }
}
