/*
 * Starts a new entry in the OriginList of the step page and fills it from the page named
 * FirstAlertDetails. The entry's Origin and LastStep both take that page's FirstActivity, Count
 * starts at 1 and TotalKPI takes KPIValue. The two queries are built once in the constructor and
 * resolved afresh on each call. The first step appends the entry and the other three address it
 * through <last>, so that order has to be kept.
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

public class ra_model_pegaaes_work_action_interactiontime_setinitialcause_1944939187 extends AbstractDataTransform {
    /**
     * Refs to the newest OriginList entry. They point at the entry created in this call only
     * because the <append> step runs before them.
     */
    private static final String[] countRef = {"", "", "OriginList", "<last>", "Count", ""};

    private static final String[] totalKpiRef = {"", "", "OriginList", "<last>", "TotalKPI", ""};

    private static final String[] lastStepRef = {"", "", "OriginList", "<last>", "LastStep", ""};

    /**
     * This is the only ref that adds an entry; using it a second time would add another entry
     * instead of updating the first.
     */
    private static final String[] originRef = {"", "", "OriginList", "<append>", "Origin", ""};

    private final ScalarValueQuery kpiValueQuery;

    private final ScalarValueQuery firstActivityQuery;

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-INTERACTIONTIME SETINITIALCAUSE #20210617T022650.181 GMT", "PegaAES-Work-Action-InteractionTime SetInitialCause", "PegaAES", "09-01-01", "20210617T022650.181 GMT");

    public ra_model_pegaaes_work_action_interactiontime_setinitialcause_1944939187(Loadtime loadtime) {
        super(ruleTracer, true);
        // The factory comes from the load-time context, so the queries are built once per instance
        // and reused on every evaluate call.
        QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);
        this.firstActivityQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("FirstActivity").buildScalarValueQuery();
        this.kpiValueQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("KPIValue").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            this.actionProlog(runtime, "1", "Set .OriginList(<APPEND>).Origin", (Integer)null, (Object)null, runtimeTraceContext);
            // FirstActivity is resolved as text ('T') here and again for LastStep, so both fields
            // hold the same value right after this transform runs.
            pega.setViaPropRef(".OriginList(<append>).Origin", originRef, myStepPage, this.firstActivityQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
            this.actionEpilog(runtime, "1", "Set .OriginList(<APPEND>).Origin", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "2", "Set .OriginList(<LAST>).LastStep", (Integer)null, (Object)null, runtimeTraceContext);
            pega.setViaPropRef(".OriginList(<last>).LastStep", lastStepRef, myStepPage, this.firstActivityQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
            this.actionEpilog(runtime, "2", "Set .OriginList(<LAST>).LastStep", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "3", "Set .OriginList(<LAST>).Count", (Integer)null, (Object)null, runtimeTraceContext);
            // A new entry always starts with a Count of 1, whatever entries the list already
            // holds.
            pega.setViaPropRef(".OriginList(<last>).Count", countRef, myStepPage, Integer.valueOf(1), "sNN", false, true);
            this.actionEpilog(runtime, "3", "Set .OriginList(<LAST>).Count", (Integer)null, (Object)null, runtimeTraceContext);
            this.actionProlog(runtime, "4", "Set .OriginList(<LAST>).TotalKPI", (Integer)null, (Object)null, runtimeTraceContext);
            // KPIValue is read with 'R', unlike the 'T' used for FirstActivity, and the result
            // becomes the entry's starting TotalKPI.
            pega.setViaPropRef(".OriginList(<last>).TotalKPI", totalKpiRef, myStepPage, this.kpiValueQuery.resolveToString(tools, myStepPage, 'R'), "sRN", false, true);
            this.actionEpilog(runtime, "4", "Set .OriginList(<LAST>).TotalKPI", (Integer)null, (Object)null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            // If a later step fails, the entry may already be appended with only some of its
            // fields set. The error is recorded, the trace is closed and the exception is
            // rethrown.
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
