/*
 * Normalises an alert's problem-correlation text on the step page, derives a hash-based label and
 * parameter from it, decides whether the node is correlated, and then rebuilds the correlation
 * key. `evaluate` runs thirteen numbered steps in a fixed order. Each step re-reads properties
 * through the queries built once in the constructor, so every step sees what earlier steps wrote.
 * Steps share state only through the step page and the parameter page. The `pcfHash` parameter
 * written in step 3 is read again in steps 4 and 12.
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

public class ra_model_pegaaes_data_alert_finalizeproblemcorrelation_1579345739 extends AbstractDataTransform {
    private static final String[] isNodeCorrelatedRef = new String[] { "", "", "IsNodeCorrelated", "" };
    private static final String[] crossClusterCorrelationRef = new String[] { "", "", "crossclustercorrelation", "" };
    private static final String[] problemCorrelationLabelRef = new String[] { "", "", "ProblemCorrelationLabel", "" };
    private static final String[] problemCorrelationRef = new String[] { "", "", "ProblemCorrelation", "" };
    /**
     * Six scalar property queries are built once per instance and reused on every `evaluate` call.
     * They read the current value from whichever page is passed in, so a read after a write
     * returns the new value.
     */
    private final ScalarValueQuery isNodeCorrelatedQuery;
    private final ScalarValueQuery serverIdQuery;
    private final ScalarValueQuery clusterNameQuery;
    private final ScalarValueQuery crossClusterCorrelationQuery;
    private final ScalarValueQuery labelQuery;
    private final ScalarValueQuery problemCorrelationQuery;
    /**
     * The shared trace descriptor is handed to the superclass. It backs the `tracerInfo` used for
     * step-level tracing.
     */
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT FINALIZEPROBLEMCORRELATION #20210617T022643.553 GMT", "PegaAES-Data-Alert FinalizeProblemCorrelation", "PegaAES", "09-01-01", "20210617T022643.553 GMT");

    public ra_model_pegaaes_data_alert_finalizeproblemcorrelation_1579345739(Loadtime loadtime) {
        super(ruleTracer, true);
        // The factory is taken from the load-time context. Queries therefore exist before any
        // evaluation, and `evaluate` needs no lookup of its own.
        QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);
        this.problemCorrelationQuery = queryBuilderFactory.create().scalarProperty("ProblemCorrelation").buildScalarValueQuery();
        this.labelQuery = queryBuilderFactory.create().scalarProperty("pyLabel").buildScalarValueQuery();
        this.crossClusterCorrelationQuery = queryBuilderFactory.create().scalarProperty("crossclustercorrelation").buildScalarValueQuery();
        this.clusterNameQuery = queryBuilderFactory.create().scalarProperty("ClusterName").buildScalarValueQuery();
        this.serverIdQuery = queryBuilderFactory.create().scalarProperty("ServerID").buildScalarValueQuery();
        this.isNodeCorrelatedQuery = queryBuilderFactory.create().scalarProperty("IsNodeCorrelated").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The trace context collects per-step tracing. On failure it also carries the error to
        // `traceActionEnd` in the catch block.
        AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);

        try {
            // Each step is wrapped in `actionProlog` and `actionEpilog` with the same number and
            // label, so the trace shows where a failure happened.
            this.actionProlog(runtime, "1", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            // Passes the current `ProblemCorrelation` value, a double quote and an empty string to
            // `replaceAll`, and stores the result back.
            pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", (String)null, (String)null, new Object[]{this.problemCorrelationQuery.resolveToString(tools, myStepPage, 'T'), "\"", ""}), "sTN", false, true);
            this.actionEpilog(runtime, "1", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "2", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            // Re-reads the value written by step 1, so both replacements build on each other. Here
            // a tab and a single space are passed.
            pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", (String)null, (String)null, new Object[]{this.problemCorrelationQuery.resolveToString(tools, myStepPage, 'T'), "\t", " "}), "sTN", false, true);
            this.actionEpilog(runtime, "2", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "3", "Set param.pcfHash", (String)null, (String)null, runtimeTraceContext);
            // The hash is taken after steps 1 and 2. Changing their order, or hashing the raw
            // value, would give a different `pcfHash` for the same alert.
            tools.putParamValue("pcfHash", 'T', (String)pega.resolveMethodCall("calculateCryptoHash--(String)", "calculateCryptoHash", (String)null, (String)null, new Object[]{this.problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')}));
            this.actionEpilog(runtime, "3", "Set param.pcfHash", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "4", "Set .ProblemCorrelationLabel", (String)null, (String)null, runtimeTraceContext);
            // The label is the hash, a colon, then the trimmed correlation passed to
            // `truncateLongText` with 988. For hash `ab12` and text `disk full`, the result is
            // `ab12:disk full`. A missing parameter turns into the text "null" through
            // `String.valueOf`.
            pega.setViaPropRef(".ProblemCorrelationLabel", problemCorrelationLabelRef, myStepPage, (new StringBuilder(String.valueOf(tools.getParamValue("pcfHash")))).append(":").append((String)pega.resolveMethodCall("truncateLongText--(String,int)", "truncateLongText", (String)null, (String)null, new Object[]{pega.resolveMethodCall("trim--(String)", "trim", (String)null, (String)null, new Object[]{this.problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')}), 988})).toString(), "sTN", false, true);
            this.actionEpilog(runtime, "4", "Set .ProblemCorrelationLabel", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "5", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            // The label comes first, then the correlation with no separator. For example,
            // `pyLabel` `Disk` and correlation `full` give `Diskfull`.
            pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, (new StringBuilder(String.valueOf(this.labelQuery.resolveToString(tools, myStepPage, 'T')))).append(this.problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')).toString(), "sTN", false, true);
            this.actionEpilog(runtime, "5", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "6", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            // The `ClusterName` value is passed as the pattern argument, with an empty
            // replacement, to apply to the text built in step 5.
            pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("pxReplaceAllViaRegex--(String,String,String)", "pxReplaceAllViaRegex", (String)null, (String)null, new Object[]{this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T'), this.clusterNameQuery.resolveToString(tools, myStepPage, 'T'), ""}), "sTN", false, true);
            this.actionEpilog(runtime, "6", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "7", "Set .IsNodeCorrelated", (String)null, (String)null, runtimeTraceContext);
            // Resets the flag first, so a value left over from an earlier run cannot survive if
            // step 8 fails before writing.
            pega.setViaPropRef(".IsNodeCorrelated", isNodeCorrelatedRef, myStepPage, false, "sSN", false, true);
            this.actionEpilog(runtime, "7", "Set .IsNodeCorrelated", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "8", "Set .IsNodeCorrelated", (String)null, (String)null, runtimeTraceContext);
            // Sets the flag from whether the `ServerID` value, used as the pattern, is found in
            // the text from step 6. The third argument is passed as true.
            pega.setViaPropRef(".IsNodeCorrelated", isNodeCorrelatedRef, myStepPage, ((Boolean)pega.resolveMethodCall("pxContainsViaRegex--(String,String,boolean)", "pxContainsViaRegex", (String)null, (String)null, new Object[]{this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T'), this.serverIdQuery.resolveToString(tools, myStepPage, 'T'), true})).booleanValue(), "sSN", false, true);
            this.actionEpilog(runtime, "8", "Set .IsNodeCorrelated", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "9", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            // Reads back the flag written in step 8. When it is true, the `ServerID` match is
            // replaced with an empty string. Otherwise the property is rewritten with its own
            // current value.
            pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, this.isNodeCorrelatedQuery.resolveToBoolean(tools, myStepPage, 'S') ? (String)pega.resolveMethodCall("pxReplaceAllViaRegex--(String,String,String)", "pxReplaceAllViaRegex", (String)null, (String)null, new Object[]{this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T'), this.serverIdQuery.resolveToString(tools, myStepPage, 'T'), ""}) : this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
            this.actionEpilog(runtime, "9", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "10", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            // The result of evaluating `CustomMsgIDProcessing` with `alertPage` replaces whatever
            // step 9 stored in the property.
            pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("pxEvaluateDecisionTable--(String,String)", "pxEvaluateDecisionTable", (String)null, (String)null, new Object[]{"alertPage", "CustomMsgIDProcessing"}), "sTN", false, true);
            this.actionEpilog(runtime, "10", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "11", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            // Hashes the value stored in step 10 and keeps only the hash.
            pega.setViaPropRef(".crossclustercorrelation", crossClusterCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("calculateCryptoHash--(String)", "calculateCryptoHash", (String)null, (String)null, new Object[]{this.crossClusterCorrelationQuery.resolveToString(tools, myStepPage, 'T')}), "sTN", false, true);
            this.actionEpilog(runtime, "11", "Set .crossclustercorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "12", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            // Rebuilds the correlation as cluster, label and step-3 hash, joined by colons. `c1`,
            // `Disk` and `ab12` give `c1:Disk:ab12`. The cleaned text from steps 1 and 2 survives
            // only inside the hash and the label from step 4.
            pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, (new StringBuilder(String.valueOf(this.clusterNameQuery.resolveToString(tools, myStepPage, 'T')))).append(":").append(this.labelQuery.resolveToString(tools, myStepPage, 'T')).append(":").append(tools.getParamValue("pcfHash")).toString(), "sTN", false, true);
            this.actionEpilog(runtime, "12", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            this.actionProlog(runtime, "13", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            // Trims the value from step 12 and passes it to `truncateLongText` with 512, which is
            // a different limit from the 988 used in step 4.
            pega.setViaPropRef(".ProblemCorrelation", problemCorrelationRef, myStepPage, pega.<Object>resolveMethodCall("truncateLongText--(String,int)", "truncateLongText", (String)null, (String)null, new Object[]{pega.resolveMethodCall("trim--(String)", "trim", (String)null, (String)null, new Object[]{this.problemCorrelationQuery.resolveToString(tools, myStepPage, 'T')}), 512}), "sTN", false, true);
            this.actionEpilog(runtime, "13", "Set .ProblemCorrelation", (String)null, (String)null, runtimeTraceContext);
            // No value is returned. All results live on the step page and in the `pcfHash`
            // parameter.
            return null;
        } catch (Exception exception) {
            // Records the error and closes the trace before rethrowing, so callers still see the
            // original exception. Steps that finished before the failure keep their writes.
            runtimeTraceContext.setError(exception);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw exception;
        }
    }
}
