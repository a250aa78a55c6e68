/*
 * Adds one entry to the step page's OriginList using values from FirstAlertDetails. Origin and
 * LastStep both take FirstAlertDetails.LastStep, and Count is set to 1. TotalKPI is set from
 * FirstAlertDetails.KPIValue only when the step page's own KPIType is not "NA". The three queries
 * built in the constructor are reused on every call. Steps 2 to 4 address <last>, so they depend
 * on step 1 having appended the entry first, and all steps report to one trace context.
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

public class ra_model_pegaaes_work_action_setinitialcause_396169649 extends AbstractDataTransform {

	/**
	 * The <append> and <last> keywords in these arrays must match the path strings passed with
	 * them.
	 */
	private static final String[] pRef_6 = new String[] {"","","OriginList","<last>","TotalKPI",""};
	private static final String[] pRef_4 = new String[] {"","","OriginList","<last>","Count",""};
	private static final String[] pRef_3 = new String[] {"","","OriginList","<last>","LastStep",""};
	private static final String[] pRef_1 = new String[] {"","","OriginList","<append>","Origin",""};

    /**
     * kpiTypeQuery is the only query rooted at myStepPage. kpiValueQuery and lastStepQuery read
     * from FirstAlertDetails.
     */
    private final ScalarValueQuery kpiValueQuery;
    private final ScalarValueQuery kpiTypeQuery;
    private final ScalarValueQuery lastStepQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION SETINITIALCAUSE #20210617T022654.028 GMT",
                                                                      "PegaAES-Work-Action SetInitialCause",
                                                                      "PegaAES",
                                                                      "09-01-01",
                                                                      "20210617T022654.028 GMT");

    public ra_model_pegaaes_work_action_setinitialcause_396169649(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
        // lastStepQuery feeds both Origin and LastStep, so a new entry gets the same value in both
        // fields.
        this.lastStepQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("LastStep").buildScalarValueQuery();
        this.kpiTypeQuery = queryBuilderFactory.create().scalarProperty("KPIType").buildScalarValueQuery();
        this.kpiValueQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("KPIValue").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {

            actionProlog(runtime, "1", "Set .OriginList(<APPEND>).Origin", null, null, runtimeTraceContext);
            // Must come first, because <append> creates the entry that steps 2 to 4 address
            // through <last>.
            pega.setViaPropRef(".OriginList(<append>).Origin",
            		pRef_1,
            		myStepPage,
            		this.lastStepQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "1", "Set .OriginList(<APPEND>).Origin", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "2", "Set .OriginList(<LAST>).LastStep", null, null, runtimeTraceContext);
            // The same query is resolved a second time. With no write to FirstAlertDetails in
            // between, the value matches the Origin written in step 1.
            pega.setViaPropRef(".OriginList(<last>).LastStep",
            		pRef_3,
            		myStepPage,
            		this.lastStepQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "2", "Set .OriginList(<LAST>).LastStep", null, null, runtimeTraceContext);
            
            actionProlog(runtime, "3", "Set .OriginList(<LAST>).Count", null, null, runtimeTraceContext);
            // Count starts at the integer literal 1 for every new entry.
            pega.setViaPropRef(".OriginList(<last>).Count",
            		pRef_4,
            		myStepPage,
            		1,
		"sNN",
            		false,
            		true);
            actionEpilog(runtime, "3", "Set .OriginList(<LAST>).Count", null, null, runtimeTraceContext);
            
            // If KPIType is "NA", the new entry is left without a TotalKPI. Any other value of the
            // step page's KPIType leads to step 4.1.
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
				
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					return ((Boolean) pega.resolveMethodCall("notEquals--(String,String)","notEquals",null,null,
					new Object[]{ra_model_pegaaes_work_action_setinitialcause_396169649.this.kpiTypeQuery.resolveToString(tools, myStepPage, 'T')    
					, "NA"})).booleanValue();
				}
			}, "@notEquals(.KPIType, NA)")) {
                try {
                    actionProlog(runtime, "4", "When @notEquals(.KPIType, NA)", null, null, runtimeTraceContext);
                    actionProlog(runtime, "4.1", "Set .OriginList(<LAST>).TotalKPI", null, null, runtimeTraceContext);
                    // Unlike the other copies, this one passes 'R' to resolveToString and "sRN" as
                    // the mode string. Both go unchanged to the platform calls.
                    pega.setViaPropRef(".OriginList(<last>).TotalKPI",
                    		pRef_6,
                    		myStepPage,
                    		this.kpiValueQuery.resolveToString(tools, myStepPage, 'R'),
		"sRN",
                    		false,
                    		true);
                    actionEpilog(runtime, "4.1", "Set .OriginList(<LAST>).TotalKPI", null, null, runtimeTraceContext);
                    
                } catch (Exception e) {
                    // A failure in 4.1 is recorded here, and the finally block closes step 4's
                    // trace before the outer handler ends the action trace.
                    runtimeTraceContext.setError(e);
                    throw e;
                } finally {
                    actionEpilog(runtime, "4", "When @notEquals(.KPIType, NA)", null, null, runtimeTraceContext);
                }
            }

        } catch (Exception e) {
            // Records the error, closes the action trace, and rethrows. An OriginList entry
            // appended before the failure stays on the page.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        return null;
        
    }

}
