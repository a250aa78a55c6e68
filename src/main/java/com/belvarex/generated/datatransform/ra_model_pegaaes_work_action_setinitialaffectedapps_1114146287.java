/*
 * Adds one entry to the step page's ApplicationList, sets its Name from
 * FirstAlertDetails.RuleApplication and sets its Count to 1. The single query is built once in the
 * constructor. evaluate runs two traced steps in a fixed order, because the second step addresses
 * the entry that the first one appended.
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

public class ra_model_pegaaes_work_action_setinitialaffectedapps_1114146287 extends AbstractDataTransform {

	/**
	 * The list keyword in each array matches its path string: <last> for the Count write and
	 * <append> for the Name write.
	 */
	private static final String[] pRef_3 = new String[] {"","","ApplicationList","<last>","Count",""};
	private static final String[] pRef_1 = new String[] {"","","ApplicationList","<append>","Name",""};

    private final ScalarValueQuery ruleApplicationQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION SETINITIALAFFECTEDAPPS #20210617T022654.007 GMT",
                                                                      "PegaAES-Work-Action SetInitialAffectedApps",
                                                                      "PegaAES",
                                                                      "09-01-01",
                                                                      "20210617T022654.007 GMT");

    public ra_model_pegaaes_work_action_setinitialaffectedapps_1114146287(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
        this.ruleApplicationQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("RuleApplication").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {

            // Must run first, because <append> creates the entry that the next step addresses.
            actionProlog(runtime, "1", "Set .ApplicationList(<APPEND>).Name", null, null, runtimeTraceContext);
            pega.setViaPropRef(".ApplicationList(<append>).Name",
            		pRef_1,
            		myStepPage,
            		this.ruleApplicationQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "1", "Set .ApplicationList(<APPEND>).Name", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "2", "Set .ApplicationList(<LAST>).Count", null, null, runtimeTraceContext);
            // <last> here means the entry step 1 just appended. Count is given the integer literal
            // 1 rather than a resolved string, with a different mode string from step 1.
            pega.setViaPropRef(".ApplicationList(<last>).Count",
            		pRef_3,
            		myStepPage,
            		1,
		"sNN",
            		false,
            		true);
            actionEpilog(runtime, "2", "Set .ApplicationList(<LAST>).Count", null, null, runtimeTraceContext);

        } catch (Exception e) {
            // On failure the error is recorded and the action trace closed before the same
            // exception is rethrown. An entry appended before the failure is not removed.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        return null;
        
    }

}
