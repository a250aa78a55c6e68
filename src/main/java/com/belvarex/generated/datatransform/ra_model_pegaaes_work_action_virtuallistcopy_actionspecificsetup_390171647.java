/*
 * Sets .RuleName on the step page from the text at FirstAlertDetails.LastStep, using two string
 * helpers split on a space character. The query is built once in the constructor and resolved on
 * each evaluate inside a single traced step.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

@SuppressWarnings("unused")
public class ra_model_pegaaes_work_action_virtuallistcopy_actionspecificsetup_390171647 extends AbstractDataTransform
{


    private static final String[] ruleNameRef = {"", "", "RuleName", ""};
    /**
     * This query for FirstAlertDetails.LastStep is built at construction and read as text on every
     * evaluation.
     */
    private final ScalarValueQuery lastStepQuery;

    // For tracing
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-VIRTUALLISTCOPY ACTIONSPECIFICSETUP #20210617T025333.718 GMT", "PegaAES-Work-Action-VirtualListCopy ActionSpecificSetup", "ActionItems_20180413T134857116", "03-01-01", "20210617T025333.718 GMT");

    public ra_model_pegaaes_work_action_virtuallistcopy_actionspecificsetup_390171647(Loadtime loadtime)
    {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        lastStepQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("LastStep").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params)
    {
        // Get Handles
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();

        // Start the implementation
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try
        {
            actionProlog(runtime, "1", "Set .RuleName", null, null, runtimeTraceContext);
            // The helpers are resolved by name at runtime. The inner call works on LastStep with a
            // space separator, and the outer call works on its result. By their names, "Run MyRule
            // now" would become "MyRule now" and then "MyRule".
            pega.setViaPropRef(".RuleName", ruleNameRef, myStepPage, pega.<Object>resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[]{
                    pega.resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, null, new Object[]{
                            lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf(' ')
                    }), Character.valueOf(' ')
            }), "sTN", false, true);
            actionEpilog(runtime, "1", "Set .RuleName", null, null, runtimeTraceContext);
        }
        catch (Exception e)
        {
            // A failure is recorded on the trace context and the trace is ended before the
            // exception is rethrown.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        return null;
    }
}
