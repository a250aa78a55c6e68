/*
 * Tests the step page's Class and Harness properties by calling compareTwoStrings with the DOES
 * NOT EQUAL operator through the PegaAPI's resolveMethodCall, and returns true when either
 * comparison returns true. Both queries are built once in the constructor and resolved against the
 * step page on each evaluate call.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_work_action_pageloadtime_hasclassharness__1949353626
        extends AbstractWhen {

    private final ScalarValueQuery harnessQuery;
    private final ScalarValueQuery classQuery;

    private final static RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASCLASSHARNESS #20210617T025337.390 GMT", "PegaAES-Work-Action-PageLoadTime HasClassHarness", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.390 GMT");

    public ra_when_pegaaes_work_action_pageloadtime_hasclassharness__1949353626(Loadtime loadtime) {
        super(ruleTracer);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        classQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Class").buildScalarValueQuery();
        harnessQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("Harness").buildScalarValueQuery();
    }

    @Override
    protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage,
                               ParameterPage params) {
        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();
        // The if returns false only when both negated results hold, so the method's value is the
        // OR of the two comparisons. Class is compared with a single space, but Harness is
        // compared with the empty string. Because && short-circuits, Harness is resolved only when
        // the Class comparison returned false; for example, a Class for which the call returns
        // true gives true without reading Harness.
        if (
                !(Boolean) pega.resolveMethodCall("compareTwoStrings--(String,String,String)", "compareTwoStrings", "Pega-RULES", "ExpressionEvaluators", new Object[]{classQuery.resolveToString(tools, myStepPage, 'T'), "DOES NOT EQUAL", " "}) && !(Boolean) pega.resolveMethodCall("compareTwoStrings--(String,String,String)", "compareTwoStrings", "Pega-RULES", "ExpressionEvaluators", new Object[]{harnessQuery.resolveToString(tools, myStepPage, 'T'), "DOES NOT EQUAL", ""})

        ) {
            return false;
        } else {
            return true;
        }
    }
}
