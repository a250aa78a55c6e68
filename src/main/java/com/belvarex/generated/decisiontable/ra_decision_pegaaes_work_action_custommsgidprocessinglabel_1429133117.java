/*
 * Produces the processing label for an action item from the step page's
 * crossclustercorrelationlabel property. evaluate reads the MsgID parameter. For "PEGA0055" it
 * returns only what whatComesAfterFirst yields for the label and a colon; for every other message
 * ID it returns the label unchanged. The label query is built once in the constructor and resolved
 * as text on each call.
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

public class ra_decision_pegaaes_work_action_custommsgidprocessinglabel_1429133117 extends AbstractDecisionTable
{

    /**
     * Resolved on both branches of evaluate, so every call reads the property exactly once.
     */
    private final ScalarValueQuery crossClusterCorrelationLabelQuery;

    public ra_decision_pegaaes_work_action_custommsgidprocessinglabel_1429133117(Loadtime loadtime)
    {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          crossClusterCorrelationLabelQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("crossclustercorrelationlabel").buildScalarValueQuery();
    }

    protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        String msgIDPulse = tools.getParamValue("MsgID");
        // This is an exact, case-sensitive match, so "pega0055" or any other ID takes the else
        // branch.
        if(msgIDPulse.equals("PEGA0055"))
        {
            // The helper is dispatched by name through the PegaAPI object with ':' as its
            // separator character. Its result is cast to String, so a result of any other type
            // throws ClassCastException.
            return (String)pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, null, new Object[] {
                crossClusterCorrelationLabelQuery.resolveToString(tools, myStepPage, 'T'), ':'
            });
        } else
        {
            // Uses the same query as the branch above, so both branches read the same property and
            // differ only in post-processing.
            return crossClusterCorrelationLabelQuery.resolveToString(tools, myStepPage, 'T');
        }
    }

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-WORK-ACTION CUSTOMMSGIDPROCESSINGLABEL #20210617T022258.849 GMT", "PegaAES-Work-Action CustomMsgIDProcessingLabel", "PegaAES", "09-01-01", "20210617T022258.849 GMT");

}
