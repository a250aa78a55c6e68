/*
 * Stamps a node-health page with default and creation values. nodeDescription is set to the
 * literal 'unknown'. The create-operator ID and name come from the pxRequestor page, the create
 * system ID from the pxProcess page, and the create time from the current clock. The three scalar
 * queries are built once in the constructor and each is resolved against the named page fetched at
 * its step, not against the step page. Steps run in numbered order, each wrapped in trace prolog
 * and epilog calls, and an exception in any step is recorded on the trace context before being
 * rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_nodehealth_defaulthealth__1532223680 extends AbstractDataTransform {

    /**
     * Property references whose third slot names the target property, assigned in the static
     * block.
     */
    private static final String[] createDateTimeRef;
    private static final String[] createOpNameRef;
    private static final String[] createSystemIdRef;
    private static final String[] createOperatorRef;
    private static final String[] nodeDescriptionRef;
    /**
     * Queries that read pages other than the step page: user name and identifier from pxRequestor,
     * and system name from pxProcess.
     */
    private final ScalarValueQuery userNameQuery;
    private final ScalarValueQuery systemNameQuery;
    private final ScalarValueQuery userIdentifierQuery;
    private static final RuleTraceInfo ruleTracer;

    /**
     * Builds the queries once from the load-time query factory; evaluate reuses them on every
     * call.
     */
    public ra_model_pegaaes_data_nodehealth_defaulthealth__1532223680(Loadtime loadtime) {
        super(ruleTracer, false);
        QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
        this.userIdentifierQuery = queryBuilderFactory.create().scalarProperty("pyUserIdentifier").buildScalarValueQuery();
        this.systemNameQuery = queryBuilderFactory.create().scalarProperty("pxSystemName").buildScalarValueQuery();
        this.userNameQuery = queryBuilderFactory.create().scalarProperty("pyUserName").buildScalarValueQuery();
    }

    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();
        final RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext( runtime, tracerInfo );
        try {
            {
                this.actionProlog( runtime, "1", "Set .nodeDescription", null, null, runtimeTraceContext);

                // Step 1 writes a constant placeholder that is not derived from any page.
                pega.setViaPropRef(".nodeDescription", nodeDescriptionRef, myStepPage, "unknown", "sTN", false, true);
                this.actionEpilog( runtime, "1", "Set .nodeDescription", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "2", "Set .pxCreateOperator", null, null, runtimeTraceContext);

                // Step 2 resolves pyUserIdentifier on the pxRequestor page rather than on
                // myStepPage and writes it to pxCreateOperator.
                pega.setViaPropRef(".pxCreateOperator", createOperatorRef, myStepPage, this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTY", false, true);
                this.actionEpilog( runtime, "2", "Set .pxCreateOperator", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "3", "Set .pxCreateSystemID", null, null, runtimeTraceContext);

                // Step 3 takes pxSystemName from the pxProcess page.
                pega.setViaPropRef(".pxCreateSystemID", createSystemIdRef, myStepPage, this.systemNameQuery.resolveToString(tools, pega.findPageWithException("pxProcess", "Code-Pega-Process"), 'T'), "sTY", false, true);
                this.actionEpilog( runtime, "3", "Set .pxCreateSystemID", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "4", "Set .pxCreateOpName", null, null, runtimeTraceContext);

                // Reads the same requestor page as step 2, this time for the display name instead
                // of the identifier.
                pega.setViaPropRef(".pxCreateOpName", createOpNameRef, myStepPage, this.userNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "sTY", false, true);
                this.actionEpilog( runtime, "4", "Set .pxCreateOpName", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "5", "Set .pxCreateDateTime", null, null, runtimeTraceContext);

                // The clock is read at this step, after steps 1 to 4 have run, not at the start of
                // evaluate; formatIDT turns the millisecond count into the stored text.
                pega.setViaPropRef(".pxCreateDateTime", createDateTimeRef, myStepPage, PRDateFormat.formatIDT(System.currentTimeMillis()), "sMY", false, true);
                this.actionEpilog( runtime, "5", "Set .pxCreateDateTime", null, null, runtimeTraceContext );
            }
            // All output is written onto the step page; the return value carries nothing.
            return null;
        } catch( Exception genEx ){
            // Marks the trace as failed and closes it before rethrowing, so a failed step still
            // ends the rule trace.
            runtimeTraceContext.setError( genEx );
            traceActionEnd( runtime, runtimeTraceContext );
            throw genEx;
        }
    }

    static {
        // Only the third element of each reference is non-empty; it holds the property name.
        createDateTimeRef = (new String[] { "", "", "pxCreateDateTime", "" });
        createOpNameRef = (new String[] { "", "", "pxCreateOpName", "" });
        createSystemIdRef = (new String[] { "", "", "pxCreateSystemID", "" });
        createOperatorRef = (new String[] { "", "", "pxCreateOperator", "" });
        nodeDescriptionRef = (new String[] { "", "", "nodeDescription", "" });
        // Rule identity recorded by the tracer and passed to the base class by the constructor.
        ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-NODEHEALTH DEFAULTHEALTH #20210617T022644.751 GMT", "PegaAES-Data-NodeHealth defaultHealth", "PegaAES", "09-01-01", "20210617T022644.751 GMT");
    }
}
