/*
 * Fills Category and DisplayCategory on the step page from the FirstAlertDetails page. Category is
 * first copied from FirstAlertDetails.Category. If the copied value equals the empty literal,
 * Category is replaced by the getCategory decision-table result for FirstAlertDetails, and that
 * value is then passed through whatComesAfterFirst with '*'. DisplayCategory is set on every run
 * from a fresh decision-table call passed through whatComesBeforeFirst with '*'. The condition is
 * evaluated through evaluateExpression with an anonymous EvaluateFunction, and all steps report to
 * one trace context.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_setcategory_2125556025 extends AbstractDataTransform {

	/**
	 * These are the split paths for .DisplayCategory and .Category. pRef_1 is shared by all three
	 * writes to Category.
	 */
	private static final String[] pRef_5 = new String[] {"","","DisplayCategory",""};
	private static final String[] pRef_1 = new String[] {"","","Category",""};

    /**
     * The page query hands FirstAlertDetails to the decision table. categoryQuery reads Category
     * on the step page itself, so it sees values written by earlier steps. firstAlertCategoryQuery
     * reads the source copy on FirstAlertDetails.
     */
    private final PageQuery firstAlertDetailsPageQuery;
    private final ScalarValueQuery categoryQuery;
    private final ScalarValueQuery firstAlertCategoryQuery;
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION SETCATEGORY #20210617T022653.979 GMT",
                                                                      "PegaAES-Work-Action SetCategory",
                                                                      "PegaAES",
                                                                      "09-01-01",
                                                                      "20210617T022653.979 GMT");

    public ra_model_pegaaes_work_action_setcategory_2125556025(Loadtime loadtime) {
        super(ruleTracer, true);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(com.lanritec.platform.clipboard.query.QueryBuilderFactory.class);
        // The two Category queries differ only in their root. This one reads FirstAlertDetails,
        // and the next one reads myStepPage.
        this.firstAlertCategoryQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("Category").buildScalarValueQuery();
        this.categoryQuery = queryBuilderFactory.create().scalarProperty("Category").buildScalarValueQuery();
        this.firstAlertDetailsPageQuery = queryBuilderFactory.create().page("FirstAlertDetails").buildPageQuery();
    }

    @Override
    protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

		PegaAPI pega = runtime.getPega();
		PublicAPI tools = runtime.getTools();

        RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);

        try {

            actionProlog(runtime, "1", "Set .Category", null, null, runtimeTraceContext);
            pega.setViaPropRef(".Category",
            		pRef_1,
            		myStepPage,
            		this.firstAlertCategoryQuery.resolveToString(tools, myStepPage, 'T'),
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "1", "Set .Category", null, null, runtimeTraceContext);
            
            // The branch runs only when step 1 left the step page's Category equal to the empty
            // literal. Any non-empty copied value skips steps 2.1 and 2.2.
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
				
				@Override
				public Boolean apply(ClipboardPage myStepPage) {
					// The qualified this is needed to reach the field from inside the anonymous
					// class. The myStepPage used here is the parameter supplied by
					// evaluateExpression, which shadows the method's own.
					return ((Boolean) pega.resolveMethodCall("equals--(String,String)","equals",null,null,
					new Object[]{ra_model_pegaaes_work_action_setcategory_2125556025.this.categoryQuery.resolveToString(tools, myStepPage, 'T')    
					, ""})).booleanValue();
				}
			}, "@equals(.Category, )")) {
                // The inner finally closes the When step's trace whether 2.1 and 2.2 succeed or
                // throw. A failure is recorded, then rethrown to the outer handler, which also
                // ends the action trace.
                try {
                    actionProlog(runtime, "2", "When @equals(.Category, )", null, null, runtimeTraceContext);
                    actionProlog(runtime, "2.1", "Set .Category", null, null, runtimeTraceContext);
                    // Category is looked up from the getCategory decision table on the first alert's details
                    pega.setViaPropRef(".Category",
                    		pRef_1,
                    		myStepPage,
                    		  pega.<Object>resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)",
                    		  "ObtainValue", null, "DecisionTable", new Object[]{tools,	   			                 firstAlertDetailsPageQuery.resolve(tools,myStepPage),
                    		"getCategory", true})
                    		,
		"sTN",
                    		false,
                    		true);
                    actionEpilog(runtime, "2.1", "Set .Category", null, null, runtimeTraceContext);
                    
                    actionProlog(runtime, "2.2", "Set .Category", null, null, runtimeTraceContext);
                    // This step must follow 2.1. It reads Category back through categoryQuery, so
                    // it works on the decision-table value that 2.1 just wrote, with '*' as the
                    // character argument.
                    pega.setViaPropRef(".Category",
                    		pRef_1,
                    		myStepPage,
                    		  pega.<Object>resolveMethodCall("whatComesAfterFirst--(String,char)","whatComesAfterFirst",null,null,
                    		  new Object[]{this.categoryQuery.resolveToString(tools, myStepPage, 'T')
                    		, '*'})
                    		,
		"sTN",
                    		false,
                    		true);
                    actionEpilog(runtime, "2.2", "Set .Category", null, null, runtimeTraceContext);
                    
                } catch (Exception e) {
                    runtimeTraceContext.setError(e);
                    throw e;
                } finally {
                    actionEpilog(runtime, "2", "When @equals(.Category, )", null, null, runtimeTraceContext);
                }
            }
            
            actionProlog(runtime, "3", "Set .DisplayCategory", null, null, runtimeTraceContext);
            // This step runs on both paths and calls the decision table again instead of reading
            // Category. As a result, DisplayCategory comes from the table even when step 1 copied
            // a non-empty Category and the branch was skipped.
            pega.setViaPropRef(".DisplayCategory",
            		pRef_5,
            		myStepPage,
            		  pega.<Object>resolveMethodCall("whatComesBeforeFirst--(String,char)","whatComesBeforeFirst",null,null,
            		  new Object[]{pega.resolveMethodCall("ObtainValue--(PublicAPI,ClipboardPage,String,boolean)",
            		  "ObtainValue", null, "DecisionTable", new Object[]{tools,	   			                 firstAlertDetailsPageQuery.resolve(tools,myStepPage),
            		"getCategory", true})
            		, '*'})
            		,
		"sTN",
            		false,
            		true);
            actionEpilog(runtime, "3", "Set .DisplayCategory", null, null, runtimeTraceContext);

        } catch (Exception e) {
            // Records the error, closes the action trace, and rethrows the original exception.
            runtimeTraceContext.setError(e);
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }
        return null;
        
    }

}
