/*
 * Chooses the work class for an alert's action from its MsgID. The constructor builds a scalar
 * query for MsgID once. evaluate resolves it and checks whether it starts with "CA-". Matching
 * codes return "PegaAES-Work-Action-Custom" and all others return "PegaAES-Work-Action-Default".
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Decision Table PegaAES-Data-Alert GetCustomActionClass
 */
public class ra_decision_pegaaes_data_alert_getcustomactionclass__1295776607 extends AbstractDecisionTable  {

  public ra_decision_pegaaes_data_alert_getcustomactionclass__1295776607(
    Loadtime environment)
    {
      super(ruleTracer);
      QueryBuilderFactory qbf = environment.get(QueryBuilderFactory.class);
      scalarValueQuery = qbf.create()
    .allowMissingPropertyException()
    .scalarProperty("MsgID")
    .buildScalarValueQuery();
    }

	private final ScalarValueQuery scalarValueQuery;

    private static final RuleTraceInfo ruleTracer =
       new RuleTraceInfo(
       "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT GETCUSTOMACTIONCLASS #20210617T025248.487 GMT",
       "PegaAES-Data-Alert GetCustomActionClass",
       "ActionItems_20180413T134857116",
       "03-01-01",
       "20210617T025248.487 GMT"
       );

    @Override
    protected String evaluate (
       com.lanritec.platform.executionengine.runtime.Runtime runtime,
       ClipboardPage myStepPage,
       ParameterPage params
       )
    {

        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();


        // startsWith is called through pega.resolveMethodCall with a signature key and an argument
        // array of the resolved MsgID and "CA-". The result is cast to Boolean, then unboxed.
        final boolean conditionVar1 = (java.lang.Boolean) pega.resolveMethodCall("startsWith--(String,String)"
            ,"startsWith"
            ,null
            ,null 
            ,new Object[] {scalarValueQuery.resolveToString(tools, myStepPage, 'T'), "CA-" }); 
		
		
     // Compares the prefix result with what tools.interpretBoolean gives for "true". For example,
     // "CA-0001" takes the Custom branch and "PEGA0001" takes the Default branch.
     if (conditionVar1 == tools.interpretBoolean("true"))
        {
              return "PegaAES-Work-Action-Custom";
        }
        else
        {
              return  "PegaAES-Work-Action-Default";
        }

    }

}
