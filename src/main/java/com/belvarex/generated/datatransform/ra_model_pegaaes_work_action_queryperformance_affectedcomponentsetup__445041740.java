/*
 * Derives the AffectedComponent text on the step page from other properties of the same page. A
 * non-empty RuleName gives RuleClass and RuleName joined by two spaces. An empty RuleName falls
 * back to TableValue when that is non-empty, and otherwise to a piece cut from
 * ProblemCorrelationLabel. Each condition runs through evaluateExpression so the test appears in
 * the trace, and each branch sits inside prolog/epilog calls whose finally blocks close the step
 * even on failure. The four queries are built once in the constructor.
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

public class ra_model_pegaaes_work_action_queryperformance_affectedcomponentsetup__445041740 extends AbstractDataTransform {
    /**
     * These queries are built without a page() step, and each is resolved against the page handed
     * to resolveToString, which below is always the step page.
     */
    private final ScalarValueQuery ruleClassQuery;

    private final ScalarValueQuery problemCorrelationLabelQuery;

    private final ScalarValueQuery tableValueQuery;

    private final ScalarValueQuery ruleNameQuery;

    private static final String[] affectedComponentRef = {"", "", "AffectedComponent", ""};

    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE AFFECTEDCOMPONENTSETUP #20210617T022650.294 GMT", "PegaAES-Work-Action-QueryPerformance AffectedComponentSetup", "PegaAES", "09-01-01", "20210617T022650.294 GMT");

    public ra_model_pegaaes_work_action_queryperformance_affectedcomponentsetup__445041740(Loadtime loadtime) {
        super(ruleTracer, true);
        // Each query is built once per instance from the load-time factory and reused on every
        // call.
        QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory)loadtime.get(QueryBuilderFactory.class);
        this.ruleNameQuery = queryBuilderFactory.create().scalarProperty("RuleName").buildScalarValueQuery();
        this.tableValueQuery = queryBuilderFactory.create().scalarProperty("TableValue").buildScalarValueQuery();
        this.problemCorrelationLabelQuery = queryBuilderFactory.create().scalarProperty("ProblemCorrelationLabel").buildScalarValueQuery();
        this.ruleClassQuery = queryBuilderFactory.create().scalarProperty("RuleClass").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, ParameterPage params) {
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();
        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {
            // The test is passed as a function together with its source text ".RuleName==", so the
            // base class can both run it and trace it. An empty RuleName selects this first
            // branch.
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                @Override
                public Boolean apply(ClipboardPage myStepPage) {
                    // The result is true only when the resolved text equals the empty string.
                    return ra_model_pegaaes_work_action_queryperformance_affectedcomponentsetup__445041740.this.ruleNameQuery.resolveToString(tools, myStepPage, 'T').equals("");
                }
            }, ".RuleName==")) {
                try {
                    this.actionProlog(runtime, "1", "When .RuleName==", (Integer)null, (Object)null, runtimeTraceContext);
                    // This second-level test is reached only when RuleName is empty. An empty
                    // TableValue leaves the correlation label as the only remaining source.
                    if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
                        @Override
                        public Boolean apply(ClipboardPage myStepPage) {
                            return ra_model_pegaaes_work_action_queryperformance_affectedcomponentsetup__445041740.this.tableValueQuery.resolveToString(tools, myStepPage, 'T').equals("");
                        }
                    }, ".TableValue==")) {
                        try {
                            this.actionProlog(runtime, "1.1", "When .TableValue==", (Integer)null, (Object)null, runtimeTraceContext);
                            this.actionProlog(runtime, "1.1.2", "Set .AffectedComponent", (Integer)null, (Object)null, runtimeTraceContext);
                            // The innermost call runs first. The label is passed to
                            // whatComesAfterLast with ':', that result goes to
                            // whatComesBeforeFirst with '(', and that result goes to trim. Each
                            // function is looked up by its signature string through
                            // resolveMethodCall.
                            pega.setViaPropRef(".AffectedComponent", affectedComponentRef, myStepPage, pega.<Object>resolveMethodCall("trim--(String)", "trim", (Object)null, (String)null, new Object[]{pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", (Object)null, (String)null, new Object[]{pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", (Object)null, (String)null, new Object[]{this.problemCorrelationLabelQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf(':')}), Character.valueOf('(')})}), "sTN", false, true);
                            this.actionEpilog(runtime, "1.1.2", "Set .AffectedComponent", (Integer)null, (Object)null, runtimeTraceContext);
                        } catch (Exception e) {
                            runtimeTraceContext.setError(e);
                            throw e;
                        } finally {
                            // The finally closes step 1.1 whether or not the set succeeded, so
                            // every prolog for 1.1 gets its epilog.
                            this.actionEpilog(runtime, "1.1", "When .TableValue==", (Integer)null, (Object)null, runtimeTraceContext);
                        }
                    } else {
                        try {
                            this.actionProlog(runtime, "1.2", "Otherwise ", (Integer)null, (Object)null, runtimeTraceContext);
                            this.actionProlog(runtime, "1.2.2", "Set .AffectedComponent", (Integer)null, (Object)null, runtimeTraceContext);
                            // TableValue is copied as it stands, with no trimming or splitting.
                            pega.setViaPropRef(".AffectedComponent", affectedComponentRef, myStepPage, this.tableValueQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
                            this.actionEpilog(runtime, "1.2.2", "Set .AffectedComponent", (Integer)null, (Object)null, runtimeTraceContext);
                        } catch (Exception e) {
                            runtimeTraceContext.setError(e);
                            throw e;
                        } finally {
                            this.actionEpilog(runtime, "1.2", "Otherwise ", (Integer)null, (Object)null, runtimeTraceContext);
                        }
                    }
                } catch (Exception e) {
                    // An exception from the inner branches is recorded here again and rethrown,
                    // then recorded once more by the outermost catch.
                    runtimeTraceContext.setError(e);
                    throw e;
                } finally {
                    this.actionEpilog(runtime, "1", "When .RuleName==", (Integer)null, (Object)null, runtimeTraceContext);
                }
            } else {
                try {
                    this.actionProlog(runtime, "2", "Otherwise ", (Integer)null, (Object)null, runtimeTraceContext);
                    this.actionProlog(runtime, "2.1", "Set .AffectedComponent", (Integer)null, (Object)null, runtimeTraceContext);
                    // Example: RuleClass "Data-Order" and RuleName "Save" give "Data-Order  Save",
                    // with two spaces between them. An empty RuleClass would give the name with
                    // two leading spaces.
                    pega.setViaPropRef(".AffectedComponent", affectedComponentRef, myStepPage, this.ruleClassQuery.resolveToString(tools, myStepPage, 'T') + "  " + this.ruleNameQuery.resolveToString(tools, myStepPage, 'T'), "sTN", false, true);
                    this.actionEpilog(runtime, "2.1", "Set .AffectedComponent", (Integer)null, (Object)null, runtimeTraceContext);
                } catch (Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                } finally {
                    this.actionEpilog(runtime, "2", "Otherwise ", (Integer)null, (Object)null, runtimeTraceContext);
                }
            }
            // Every path returns null; the result lies only in AffectedComponent, which exactly
            // one of the three branches sets.
            return null;
        } catch (Exception e) {
            // Only this outermost handler calls traceActionEnd. The inner handlers just record the
            // error and let their finally blocks close their own steps.
            runtimeTraceContext.setError(e);
            this.traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
    }
}
