/*
 * Fills default values on a work page: a fixed ID prefix, the product name and version copied from
 * the page named Application of class Rule-Application, and a fixed flow name. The constructor
 * builds the two scalar property queries once from the load-time QueryBuilderFactory. Every
 * evaluate call reuses those queries against an Application page it looks up afresh. Each of the
 * four writes runs in order between a numbered actionProlog and actionEpilog pair, so the tracer
 * reports them as steps 1 to 4.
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

public class ra_model_pega_application_guide_work_pydefault_1055913711 extends AbstractDataTransform
{

    //- begin - memoized queries are computed once at constructor time
    private final ScalarValueQuery productVersionQuery;
    private final ScalarValueQuery productNameQuery;
    //- end - memoized queries

    private static final String[]   flowNameRef       = { "", "", "pyFlowName", "" };
    private static final String[]   productVersionRef = { "", "", "pyProductVersion", "" };
    private static final String[]   productNameRef    = { "", "", "pyProductName", "" };
    private static final String[]   workIdPrefixRef  = { "", "", "pyWorkIDPrefix", "" };

    /**
     * Trace identity of this rule, handed to the superclass constructor; unlike the other
     * transforms shown, this constructor passes false as the second argument.
     */
    private static final RuleTraceInfo ruleTracer    = new RuleTraceInfo( "RULE-OBJ-MODEL PEGA-APPLICATION-GUIDE-WORK PYDEFAULT #20180713T142051.168 GMT", "Pega-Application-Guide-Work pyDefault", "Pega-AppDefinition", "08-01-01", "20180713T142051.168 GMT" );

    public ra_model_pega_application_guide_work_pydefault_1055913711(Loadtime loadtime)
    {
        super(ruleTracer, false);
        // The factory comes from the Loadtime handed in, so both queries are fixed for the life of
        // this instance rather than rebuilt on each evaluate.
        final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        this.productNameQuery = queryBuilderFactory.create().scalarProperty("pyProductName").buildScalarValueQuery();
        this.productVersionQuery = queryBuilderFactory.create().scalarProperty("pyProductVersion").buildScalarValueQuery();
    } //constructor

    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage param)
    {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();


        // tracerInfo is inherited; this context collects the step tracing and any error for this
        // one evaluation only.
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);


        try {
            actionProlog(runtime, "1", "Set .pyWorkIDPrefix", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pyWorkIDPrefix", workIdPrefixRef, myStepPage, "GUIDE-", "sTN", false, true);
            actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", null, null, runtimeTraceContext);

            actionProlog(runtime, "2", "Set .pyProductName", null, null, runtimeTraceContext);
            // The Application page is looked up at this step, not cached, and its pyProductName is
            // resolved to a string through the query built in the constructor.
            pega.setViaPropRef(".pyProductName", productNameRef, myStepPage, this.productNameQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T'), "sTN", false, true);
            actionEpilog(runtime, "2", "Set .pyProductName", null, null, runtimeTraceContext);

            actionProlog(runtime, "3", "Set .pyProductVersion", null, null, runtimeTraceContext);
            // Same lookup as step 2, repeated; if it throws here, the product name from step 2 is
            // already written and only the version and flow name are skipped.
            pega.setViaPropRef(".pyProductVersion", productVersionRef, myStepPage, this.productVersionQuery.resolveToString(tools, pega.findPageWithException("Application", "Rule-Application"), 'T'), "sTN", false, true);
            actionEpilog(runtime, "3", "Set .pyProductVersion", null, null, runtimeTraceContext);

            actionProlog(runtime, "4", "Set .pyFlowName", null, null, runtimeTraceContext);
            pega.setViaPropRef(".pyFlowName", flowNameRef, myStepPage, "pyStartCase", "sTN64", false, true);
            actionEpilog(runtime, "4", "Set .pyFlowName", null, null, runtimeTraceContext);

        }
        catch (Exception exception)
        {
            // Any failure in steps 1 to 4 lands here, skipping the failing step's actionEpilog and
            // all later steps, while values set by earlier steps stay on the page. The error is
            // recorded and the trace closed before the exception is rethrown unchanged.
            runtimeTraceContext.setError(exception);
            traceActionEnd(runtime, runtimeTraceContext);
            throw exception;
        }

        // Reached only when all four steps succeed; the transform works by side effect on
        // myStepPage and returns no value.
        return null;
    } //evaluate
}
