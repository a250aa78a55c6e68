/*
 * Removes the pxRDBSQLCode property from the pgRepPgSubSectionTableB page (class Code-Pega-List)
 * as a single traced step. The constructor builds the property query once from the Loadtime's
 * QueryBuilderFactory and keeps it in a field. Each evaluate call resolves that query against the
 * looked-up page and hands the resulting property to PropertyUtility for removal. Failures are
 * recorded on the trace context and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_ui_eventviewer_removenotifications__1200562907 extends AbstractDataTransform {
    /**
     * Built once per instance and reused across calls; it names only the property, and the page it
     * applies to is supplied when it is resolved.
     */
    private final PropertyQuery propertyQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-UI-EVENTVIEWER REMOVENOTIFICATIONS #20190710T084009.476 GMT", "PegaAES-UI-EventViewer RemoveNotifications", "PegaAESEventViewer", "02-01-01", "20190710T084009.476 GMT");

    public ra_model_pegaaes_ui_eventviewer_removenotifications__1200562907(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory qbf = loadtime.get(QueryBuilderFactory.class);
        this.propertyQuery = qbf.create().scalarProperty("pxRDBSQLCode").buildPropertyQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PropertyUtility propertyUtility = runtime.get(PropertyUtility.class);
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            String step = "1";
            String description = "Remove pgRepPgSubSectionTableB.pxRDBSQLCode";
            this.actionProlog(runtime, step, description, null, null, runtimeTraceContext);
            ClipboardPage listPage = pega.findPageWithException("pgRepPgSubSectionTableB", "Code-Pega-List");
            // The query resolves against the list page, not myStepPage, so this transform writes
            // nothing to the step page it is given.
            ClipboardProperty property = this.propertyQuery.resolve(tools, listPage);
            propertyUtility.removePropertyFromClipboard(property);
            this.actionEpilog(runtime, step, description, null, null, runtimeTraceContext);
            return null;
        } catch (Exception e) {
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
