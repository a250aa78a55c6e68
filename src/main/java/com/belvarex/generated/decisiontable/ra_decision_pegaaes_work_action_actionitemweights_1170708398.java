/*
 * Returns the empty string as the action item weight on every call. The constructor builds a query
 * for pxObjClass, and evaluate resolves it against the step page before returning "" whatever the
 * class is.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_decision_pegaaes_work_action_actionitemweights_1170708398 extends AbstractDecisionTable
{

    /**
     * Built once per instance in the constructor and only read afterwards.
     */
    private final ScalarValueQuery pxObjClassQuery;

    public ra_decision_pegaaes_work_action_actionitemweights_1170708398(Loadtime loadtime)
    {
    	 super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          pxObjClassQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxObjClass").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The resolved text takes no part in the result: any pxObjClass value leads to the same ""
        // below.
        pxObjClassQuery.resolveToString(tools, myStepPage, 'T');
        return "";
    }

    /**
     * Static, so it is set before the constructor passes it to the superclass.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION ACTIONITEMWEIGHTS #20190710T084305.732 GMT", "PegaAES-Work-Action ActionItemWeights", "UrgencyCalculations_20180604T083445440", "02-01-01", "20190710T084305.732 GMT");

}
