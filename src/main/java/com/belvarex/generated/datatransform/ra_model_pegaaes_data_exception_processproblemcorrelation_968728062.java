/*
 * Normalizes the correlation fields of an exception page in a fixed chain of numbered steps. It
 * first applies the ProcessProblemCorrelationSpecific transform, and stores a generated value in
 * param pcf when ProblemCorrelation is empty. It then strips double quotes from
 * ProblemCorrelation, hashes it into param pcfHash and builds ProblemCorrelationLabel from that
 * hash. Next it derives crossclustercorrelation from the unhashed value, removes the cluster name
 * and hashes the result. Finally it rewrites ProblemCorrelation as cluster name, ':EXCEPTION:' and
 * the hash, trimmed and capped at 512 characters. The three queries built in the constructor are
 * resolved again at each step, so each step reads what the step before it wrote, and reordering
 * steps changes the outputs.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_exception_processproblemcorrelation_968728062 extends AbstractDataTransform {

    /**
     * Property references handed to setViaPropRef; each array carries its target property name in
     * the third slot, filled in the static block at the end.
     */
    private static final String[] crossClusterCorrelationRef;
    private static final String[] problemCorrelationRef;
    private static final String[] problemCorrelationLabelRef;
    /**
     * Queries built once per instance and resolved against whatever page is passed in, so the same
     * query can read the step page or exceptionPage.
     */
    private final ScalarValueQuery clusterNameQuery;
    private final ScalarValueQuery crossClusterCorrelationQuery;
    private final ScalarValueQuery problemCorrelationQuery;
    private static final RuleTraceInfo ruleTracer;

    /**
     * Fetches the query factory from the load-time services and builds the three property queries
     * that every evaluate call on this instance reuses.
     */
    public ra_model_pegaaes_data_exception_processproblemcorrelation_968728062(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
        this.problemCorrelationQuery = queryBuilderFactory.create().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
        this.crossClusterCorrelationQuery = queryBuilderFactory.create().scalarProperty("crossclustercorrelation").buildScalarValueQuery();
        this.clusterNameQuery = queryBuilderFactory.create().scalarProperty("ClusterName").buildScalarValueQuery();
    }

    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();
        final RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext( runtime, tracerInfo );
        try {
            // The nested transform receives a newly constructed parameter page rather than the
            // incoming params.
            final ParameterPage newParams = runtime.parameterPageConstructor(null, null);
            // Step 2 runs the class-specific transform first, so every later step works on the
            // ProblemCorrelation value that transform leaves behind.
            this.actionProlog( runtime, "2", "Apply Data Transform ProcessProblemCorrelationSpecific", null, null, runtimeTraceContext);
            pega.applyModel(myStepPage, "PegaAES-Data-Exception", newParams, "ProcessProblemCorrelationSpecific");
            this.actionEpilog( runtime, "2", "Apply Data Transform ProcessProblemCorrelationSpecific", null, null, runtimeTraceContext );

            // The branch is taken only when the resolved text equals the empty string exactly; a
            // value of a single space does not match, since nothing is trimmed here.
            if( super.evaluateExpression( runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){public Boolean apply(ClipboardPage evalStepPage) { return Boolean.valueOf(problemCorrelationQuery.resolveToString( tools, evalStepPage, 'T' ).equals( "" ));}}, ".ProblemCorrelation == " )){
                try{
                    this.actionProlog( runtime, "4", "When .ProblemCorrelation == ", null, null, runtimeTraceContext);
                    {
                        this.actionProlog( runtime, "4.1", "Set param.pcf", null, null, runtimeTraceContext);

                        // Calls the generator function with the exceptionPage page as its single
                        // argument and stores the result as text in param pcf.
                        tools.putParamValue("pcf", 'T', pega.<Object>resolveMethodCall("GenerateProblemCorrelation4Exception--(ClipboardPage)", "GenerateProblemCorrelation4Exception", null, "PegaAES", new Object[] { pega.findPage("exceptionPage", "PegaAES-Data-Exception") }));
                        this.actionEpilog( runtime, "4.1", "Set param.pcf", null, null, runtimeTraceContext );
                    }
                } catch(Exception genEx){
                    // Records the failure on the trace context and rethrows; the finally still
                    // closes step 4's trace entry whether the branch succeeded or failed.
                    runtimeTraceContext.setError( genEx );
                    throw genEx;
                } finally {
                    this.actionEpilog( runtime, "4", "When .ProblemCorrelation == ", null, null, runtimeTraceContext );
                }
            }

            {
                this.actionProlog( runtime, "5", "Set .ProblemCorrelation", null, null, runtimeTraceContext);

                // Step 5 passes the current value, a double-quote character and an empty string to
                // replaceAll, so a value such as "disk" full becomes disk full before it is hashed
                // and labelled.
                pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] { problemCorrelationQuery.resolveToString(tools, myStepPage, 'T'), "\"", "" }), "sTN", false, true);
                this.actionEpilog( runtime, "5", "Set .ProblemCorrelation", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "6", "Set param.pcfHash", null, null, runtimeTraceContext);

                // The hash of the quote-free value must be saved here, because step 7 needs it for
                // the label and step 11 copies it back over ProblemCorrelation.
                tools.putParamValue("pcfHash", 'T', (String) pega.resolveMethodCall("calculateCryptoHash--(String)", "calculateCryptoHash", null, null, new Object[] { problemCorrelationQuery.resolveToString(tools, myStepPage, 'T') }));
                this.actionEpilog( runtime, "6", "Set param.pcfHash", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "7", "Set .ProblemCorrelationLabel", null, null, runtimeTraceContext);

                // The label is pcfHash, a colon, then the trimmed value cut to 476 characters;
                // hash H and value '  disk full ' give 'H:disk full'.
                pega.setViaPropRef(".ProblemCorrelationLabel", problemCorrelationLabelRef, myStepPage, (new StringBuilder()).append(tools.getParamValue("pcfHash")).append(":").append((String) pega.resolveMethodCall("truncateLongText--(String,int)", "truncateLongText", null, null, new Object[] { pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { problemCorrelationQuery.resolveToString(tools, myStepPage, 'T') }), Integer.valueOf(476) })).toString(), "sTN", false, true);
                this.actionEpilog( runtime, "7", "Set .ProblemCorrelationLabel", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "8", "Set .crossclustercorrelation", null, null, runtimeTraceContext);

                // Step 8 seeds crossclustercorrelation from the still unhashed ProblemCorrelation,
                // so 'disk full' gives ':EXCEPTION:disk full'; steps 8 to 10 must run before step
                // 11 replaces that value.
                pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, (new StringBuilder()).append(":EXCEPTION:").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString(), "sTN", false, true);
                this.actionEpilog( runtime, "8", "Set .crossclustercorrelation", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "9", "Set .crossclustercorrelation", null, null, runtimeTraceContext);

                // Removes every match of the cluster name, read from exceptionPage, in
                // crossclustercorrelation; the name is used as a regular expression, so cluster c1
                // turns ':EXCEPTION:c1 down' into ':EXCEPTION: down'.
                pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("pxReplaceAllViaRegex--(String,String,String)", "pxReplaceAllViaRegex", null, null, new Object[] { crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T'), this.clusterNameQuery.resolveToString( tools, pega.findPageWithException("exceptionPage", "PegaAES-Data-Exception"), 'T'), "" }), "sTN", false, true);
                this.actionEpilog( runtime, "9", "Set .crossclustercorrelation", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "10", "Set .crossclustercorrelation", null, null, runtimeTraceContext);

                // Step 10 replaces the stripped cross-cluster text with its hash, so the stored
                // value is a hash of text from which the cluster name has been removed.
                pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("calculateCryptoHash--(String)", "calculateCryptoHash", null, "PegaAES", new Object[] { crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T') }), "sTN", false, true);
                this.actionEpilog( runtime, "10", "Set .crossclustercorrelation", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "11", "Set .ProblemCorrelation", null, null, runtimeTraceContext);

                // Step 11 swaps the readable ProblemCorrelation for the hash saved in step 6.
                pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, tools.getParamValue("pcfHash"), "sTN", false, true);
                this.actionEpilog( runtime, "11", "Set .ProblemCorrelation", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "12", "Set .ProblemCorrelation", null, null, runtimeTraceContext);

                // Step 12 prefixes the hash with ClusterName read from the step page itself, not
                // from exceptionPage as in step 9; cluster c1 and hash H give 'c1:EXCEPTION:H'.
                pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, (new StringBuilder()).append(this.clusterNameQuery.resolveToString( tools, myStepPage, 'T')).append(":EXCEPTION:").append(problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString(), "sTN", false, true);
                this.actionEpilog( runtime, "12", "Set .ProblemCorrelation", null, null, runtimeTraceContext );
            }

            {
                this.actionProlog( runtime, "13", "Set .ProblemCorrelation", null, null, runtimeTraceContext);

                // Final trim and 512-character cap, applied to the composed cluster-prefixed
                // value.
                pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("truncateLongText--(String,int)", "truncateLongText", null, null, new Object[] { pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] { problemCorrelationQuery.resolveToString(tools, myStepPage, 'T') }), Integer.valueOf(512) }), "sTN", false, true);
                this.actionEpilog( runtime, "13", "Set .ProblemCorrelation", null, null, runtimeTraceContext );
            }
            // All results are left on the step page; the null return carries no value.
            return null;
        } catch( Exception genEx ){
            // Marks the trace context as failed and ends the trace before rethrowing, so a failure
            // in any step still closes the rule's trace.
            runtimeTraceContext.setError( genEx );
            traceActionEnd( runtime, runtimeTraceContext );
            throw genEx;
        }
    }

    static {
        // Only the third element of each reference is non-empty; it holds the property name.
        crossClusterCorrelationRef = (new String[] { "", "", "crossclustercorrelation", "" });
        problemCorrelationRef = (new String[] { "", "", "ProblemCorrelation", "" });
        problemCorrelationLabelRef = (new String[] { "", "", "ProblemCorrelationLabel", "" });
        // Trace identity for this rule, handed to the base class by the constructor.
        ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-EXCEPTION PROCESSPROBLEMCORRELATION #20210617T022644.521 GMT", "PegaAES-Data-Exception ProcessProblemCorrelation", "PegaAES", "09-01-01", "20210617T022644.521 GMT");
    }
}
