/*
 * Fills RuleType, RuleClass, RuleName and StepNumber on the step page from the RuleType parameter
 * and from the FirstAlertDetails.LastStep text. The constructor builds two scalar queries once
 * from the loadtime's QueryBuilderFactory, and evaluate reuses them on every run. Evaluate runs
 * five Set steps in a fixed order, each bracketed by actionProlog and actionEpilog for tracing.
 * Step 4 reads back the RuleName written by step 3, so those two steps must keep their order. Any
 * exception is recorded on the trace context and then rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;

//
// RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE EXTRACTRULEANDACTIVITY #20210617T022650.333 GMT
//
// PegaAES-Work-Action-QueryPerformance ExtractRuleAndActivity #20210617T022650.333 GMT
//

public class ra_model_pegaaes_work_action_queryperformance_extractruleandactivity_764654715 extends com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform {
    /**
     * Shared by all instances and passed to the superclass, which exposes it to evaluate as
     * tracerInfo.
     */
    private final static com.lanritec.belvarex.priv.tracer.RuleTraceInfo ruleTracer = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE EXTRACTRULEANDACTIVITY #20210617T022650.333 GMT", "PegaAES-Work-Action-QueryPerformance ExtractRuleAndActivity", "PegaAES", "09-01-01", "20210617T022650.333 GMT");

    /**
     * Each path array goes to setViaPropRef with its matching property reference, and only the
     * third slot holds the property name.
     */
    private final static String[] stepNumberPath = {"", "", "StepNumber", ""};
    private final static String[] ruleNamePath = {"", "", "RuleName", ""};
    private final static String[] ruleClassPath = {"", "", "RuleClass", ""};
    private final static String[] ruleTypePath = {"", "", "RuleType", ""};
    /**
     * Resolves LastStep inside the FirstAlertDetails page of whichever page it is given, so every
     * step reads the current value.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery firstAlertDetails_LastStep;
    /**
     * Reads RuleName directly on the step page, which is how step 4 sees the value step 3 wrote.
     */
    private final com.lanritec.platform.clipboard.query.ScalarValueQuery primary_RuleName;

    public ra_model_pegaaes_work_action_queryperformance_extractruleandactivity_764654715(final com.lanritec.platform.executionengine.runtime.Loadtime loadtime) {
        super(ruleTracer, true);
          // The queries are built here once per load rather than on each evaluation.
          com.lanritec.platform.clipboard.query.QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
          firstAlertDetails_LastStep = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("LastStep").buildScalarValueQuery();
          primary_RuleName = queryBuilderFactory.create().scalarProperty("RuleName").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, final com.lanritec.belvarex.pub.runtime.ParameterPage params) {
        final com.lanritec.belvarex.priv.PegaAPI pega = runtime.getPega();
        final com.lanritec.belvarex.pub.runtime.PublicAPI tools = runtime.getTools();
        final AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
        try {
            {
                actionProlog(runtime, "1", "Set .RuleType", null, null, runtimeTraceContext);
                // Copies the RuleType parameter unchanged, and every step passes the same "sTN",
                // false, true flags to setViaPropRef.
                pega.setViaPropRef(".RuleType", ruleTypePath, myStepPage, tools.getParamValue("RuleType"), "sTN", false, true);
                actionEpilog(runtime, "1", "Set .RuleType", null, null, runtimeTraceContext);
            }
            {
                actionProlog(runtime, "2", "Set .RuleClass", null, null, runtimeTraceContext);
                // RuleClass is the text before the first space of LastStep.
                pega.setViaPropRef(".RuleClass", ruleClassPath, myStepPage, pega.<Object>resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {firstAlertDetails_LastStep.resolveToString(tools, myStepPage, 'T'), ' '}), "sTN", false, true);
                actionEpilog(runtime, "2", "Set .RuleClass", null, null, runtimeTraceContext);
            }
            {
                actionProlog(runtime, "3", "Set .RuleName", null, null, runtimeTraceContext);
                // Temporary value: everything after the first space, which step 4 trims further.
                pega.setViaPropRef(".RuleName", ruleNamePath, myStepPage, pega.<Object>resolveMethodCall("whatComesAfterFirst--(String,char)", "whatComesAfterFirst", null, "String", new Object[] {firstAlertDetails_LastStep.resolveToString(tools, myStepPage, 'T'), ' '}), "sTN", false, true);
                actionEpilog(runtime, "3", "Set .RuleName", null, null, runtimeTraceContext);
            }
            {
                actionProlog(runtime, "4", "Set .RuleName", null, null, runtimeTraceContext);
                // Keeps only the first word of the value written by step 3, so RuleName ends up as
                // the second space-delimited token of LastStep.
                pega.setViaPropRef(".RuleName", ruleNamePath, myStepPage, pega.<Object>resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, "String", new Object[] {primary_RuleName.resolveToString(tools, myStepPage, 'T'), ' '}), "sTN", false, true);
                actionEpilog(runtime, "4", "Set .RuleName", null, null, runtimeTraceContext);
            }
            {
                actionProlog(runtime, "5", "Set .StepNumber", null, null, runtimeTraceContext);
                // Takes the text from the start of "Step:" up to " Circum", so the result still
                // includes the "Step:" prefix, e.g. "Class Rule Step:3 Circum..." gives "Step:3".
                // If either marker is absent indexOf yields -1 and the substring bounds become
                // invalid.
                pega.setViaPropRef(".StepNumber", stepNumberPath, myStepPage, pega.<Object>resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {firstAlertDetails_LastStep.resolveToString(tools, myStepPage, 'T'), (int) (Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {firstAlertDetails_LastStep.resolveToString(tools, myStepPage, 'T'), "Step:"}), (int) (Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {firstAlertDetails_LastStep.resolveToString(tools, myStepPage, 'T'), " Circum"})}), "sTN", false, true);
                actionEpilog(runtime, "5", "Set .StepNumber", null, null, runtimeTraceContext);
            }
            // Reached only after all five steps have completed.
            return null;
        } catch (final Exception e) {
            // The error is stored on the trace context and the trace is closed before rethrowing,
            // so a failing step still ends its trace.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            // Rethrows the same exception, so the caller sees the original failure.
            throw e;
        }
    }
}
