package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.intrinsic.PropertyUtility;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_queryperformance_getrecommendationdata__1557319522 extends AbstractDataTransform  
{

    /**
     * Each reference array splits a property path into segments; the page-list subscript sits in
     * the fourth slot and the property name in the fifth.
     */
    private final static String[] uniqueWhereColumnsRef = {"","","QueryInfo","","UniqueWhereColumnsWithOperator",""};
    /**
     * The <last> subscript targets the entry most recently appended by actionabilityRef, so it
     * must be written after that append.
     */
    private final static String[] observationRef = {"","","CaseRecommendations","<last>","Observation",""};
    private final static String[] recommendationRef = {"","","CaseRecommendations","<last>","Recommendation",""};
    /**
     * The <append> subscript creates a new CaseRecommendations entry on every set, so evaluating
     * this path twice would add two entries.
     */
    private final static String[] actionabilityRef = {"","","CaseRecommendations","<append>","Actionability",""};

    // query for the scalar value of .RuleType
    private final ScalarValueQuery ruleTypeQuery;

    // trace Info for current Data Transform
    private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-QUERYPERFORMANCE GETRECOMMENDATIONDATA #20210617T022650.353 GMT","PegaAES-Work-Action-QueryPerformance getRecommendationData","PegaAES","09-01-01","20210617T022650.353 GMT");

    /**
     * Builds the clipboard queries once at load time.
     */
    public ra_model_pegaaes_work_action_queryperformance_getrecommendationdata__1557319522(Loadtime loadtime)
    {
        // The second constructor argument is false here, while the PreparePrReadArguments
        // transform passes true.
        super(ruleTracer, false);
        QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
        // Built once per loaded class and reused on every evaluate call; it reads .RuleType from
        // whichever page it is resolved against.
        ruleTypeQuery = queryBuilderFactory.create().scalarProperty("RuleType").buildScalarValueQuery();
    }

    @Override
    protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params)
    {
    	// -- begin consolidated Prepare Data
        final PropertyUtility propertyUtility = runtime.get(PropertyUtility.class);

        // Declare all other 1st-level Pega reference objects which may be used below
        final PegaAPI pega = runtime.getPega();
        final PublicAPI tools = runtime.getTools();
        // -- end consolidated Prepare Data

        // -- begin declaration of object used for Exception handling
        AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, tracerInfo);
        // -- end declaration of object used for Exception handling

        try
        {

            // -- begin Set Param.RecommendationName
            // 1st executing step action is Set Param.RecommendationName
            actionProlog(runtime, "1", "Set Param.RecommendationName", null, null, runtimeTraceContext);

            // The prefix comes from the DetermineRecommendationPrefix decision table evaluated
            // against the step page. Steps 2.4 and 2.5 append fixed suffixes to it; a prefix of
            // "Slow" yields "SlowObservation" and "SlowRecommendation".
            tools.putParamValue("RecommendationName", 'T',(String)pega.resolveMethodCall("ObtainValue--(Activity,Page,String)","ObtainValue",null,"DecisionTable",new Object[]{tools,myStepPage,"DetermineRecommendationPrefix"}));

            actionEpilog(runtime, "1", "Set Param.RecommendationName", null, null, runtimeTraceContext);
            // -- end Set Param.RecommendationName

            // -- begin when Param.RecommendationName != (When)
            // 2nd executing step action is when Param.RecommendationName !=
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
            	public Boolean apply(final ClipboardPage myStepPage)
            	{
            		// A parameter value equal to "" skips the whole recommendation block, so
            		// .Advice and .CaseRecommendations are left untouched in that case.
            		return (!tools.getParamValue("RecommendationName").equals("")) ? true: false;
            	}
            }, "Param.RecommendationName != "))
            {
            	// -- begin when Param.RecommendationName != (Conditional Block)
            	try
                {

            		actionProlog(runtime, "2", "When Param.RecommendationName != ", null, null, runtimeTraceContext);

            		// -- begin Remove .Advice
            		// 1st executing step action is Remove .Advice
            		actionProlog(runtime, "2.1", "Remove .Advice", null, null, runtimeTraceContext);

            		// .Advice is cleared before any new recommendation is built, so stale advice
            		// never sits beside a fresh recommendation.
            		ClipboardProperty adviceProperty = myStepPage.getProperty("Advice");

            		propertyUtility.removePropertyFromClipboard(adviceProperty);

            		actionEpilog(runtime, "2.1", "Remove .Advice", null, null, runtimeTraceContext);
            		// -- end Remove .Advice

            		// -- begin Remove .CaseRecommendations
            		// 2nd executing step action is Remove .CaseRecommendations
            		actionProlog(runtime, "2.2", "Remove .CaseRecommendations", null, null, runtimeTraceContext);

            		// Removing the list first leaves exactly one entry after step 2.3 appends;
            		// without this, each run would add another entry to any existing list.
            		ClipboardProperty caseRecommendationsProperty = myStepPage.getProperty("CaseRecommendations");

            		propertyUtility.removePropertyFromClipboard(caseRecommendationsProperty);

            		actionEpilog(runtime, "2.2", "Remove .CaseRecommendations", null, null, runtimeTraceContext);
            		// -- end Remove .CaseRecommendations

            		// -- begin Set .CaseRecommendations(<APPEND>).Actionability
            		// 3rd executing step action is Set .CaseRecommendations(<APPEND>).Actionability
            		actionProlog(runtime, "2.3", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, runtimeTraceContext);

            		// This append must run before steps 2.4 and 2.5, because their <last>
            		// subscript points at the page this step creates.
            		pega.setViaPropRef(".CaseRecommendations(<append>).Actionability",actionabilityRef,myStepPage,"Actionability","sTN",false,true);

            		actionEpilog(runtime, "2.3", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, runtimeTraceContext);
            		// -- end Set .CaseRecommendations(<APPEND>).Actionability

            		// -- begin Set .CaseRecommendations(<LAST>).Observation
            		// 4th executing step action is Set .CaseRecommendations(<LAST>).Observation
            		actionProlog(runtime, "2.4", "Set .CaseRecommendations(<LAST>).Observation", null, null, runtimeTraceContext);

            		// Writes to the entry created in step 2.3, not to a new entry.
            		pega.setViaPropRef(".CaseRecommendations(<last>).Observation",observationRef,myStepPage,tools.getParamValue("RecommendationName")+"Observation","sTN",false,true);

            		actionEpilog(runtime, "2.4", "Set .CaseRecommendations(<LAST>).Observation", null, null, runtimeTraceContext);
            		// -- end Set .CaseRecommendations(<LAST>).Observation

            		// -- begin Set .CaseRecommendations(<LAST>).Recommendation
            		// 5th executing step action is Set .CaseRecommendations(<LAST>).Recommendation
            		actionProlog(runtime, "2.5", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, runtimeTraceContext);

            		pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation",recommendationRef,myStepPage,tools.getParamValue("RecommendationName")+"Recommendation","sTN",false,true);

            		actionEpilog(runtime, "2.5", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, runtimeTraceContext);
            		// -- end Set .CaseRecommendations(<LAST>).Recommendation

            	}
            	catch (Exception recommendationException)
                {
                    // The error is recorded on the trace context before rethrowing so the tracer
                    // can show which step failed; the finally block still closes step 2.
                    runtimeTraceContext.setError(recommendationException);
                    throw recommendationException;
                }
            	finally
            	{
            		actionEpilog(runtime, "2", "When Param.RecommendationName != ", null, null, runtimeTraceContext);
            	}
            	// -- end when Param.RecommendationName != (Conditional Block)
            }
            // -- end when Param.RecommendationName != (When)

            // -- begin When .RuleType==Report (When)
            // 3rd executing step action is When .RuleType==Report
            if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>()
            {
            	public Boolean apply(final ClipboardPage myStepPage)
            	{
            		// The page-list lookup runs only when .RuleType is "Report", because &&
            		// short-circuits. A value such as "report" in different case fails the equals
            		// test.
            		return (ruleTypeQuery.resolveToString(tools, myStepPage,'T').equals("Report") && (Boolean)pega.resolveMethodCall("IsInPageList--(String,String,ClipboardProperty)","IsInPageList",null,null,new Object[]{"like","SQLOperator",pega.getViaPropRef(".QueryInfo.UniqueWhereColumnsWithOperator",uniqueWhereColumnsRef,myStepPage,false,false)})) ? true: false;
            	}
            }, ".RuleType==Report && @IsInPageList(like, SQLOperator, .QueryInfo.UniqueWhereColumnsWithOperator)"))
            {
            	// -- begin When .RuleType==Report (Conditional Block)
            	try
                {

            		actionProlog(runtime, "3", "When .RuleType==Report && @IsInPageList(like, SQLOperator, .QueryInfo.UniqueWhereColumnsWithOperator)", null, null, runtimeTraceContext);

            		// -- begin Apply Data Transform ApplyDataForReportWithLikeKeyword
            		// 1st executing step action is Apply Data Transform ApplyDataForReportWithLikeKeyword
            		ParameterPage newParams = runtime.parameterPageConstructor(null,null);
            		actionProlog(runtime, "3.1", "Apply Data Transform ApplyDataForReportWithLikeKeyword", null, null, runtimeTraceContext);

            		// This runs after the recommendation steps, so the called transform sees the
            		// CaseRecommendations list already rebuilt.
            		pega.applyModel(myStepPage,"PegaAES-Work-Action-QueryPerformance",newParams,"ApplyDataForReportWithLikeKeyword");

            		actionEpilog(runtime, "3.1", "Apply Data Transform ApplyDataForReportWithLikeKeyword", null, null, runtimeTraceContext);
            		// -- end Apply Data Transform ApplyDataForReportWithLikeKeyword

            	}
            	catch (Exception reportException)
                {
                    runtimeTraceContext.setError(reportException);
                    throw reportException;
                }
            	finally
            	{
            		actionEpilog(runtime, "3", "When .RuleType==Report && @IsInPageList(like, SQLOperator, .QueryInfo.UniqueWhereColumnsWithOperator)", null, null, runtimeTraceContext);
            	}
            	// -- end When .RuleType==Report (Conditional Block)
            }
            // -- end When .RuleType==Report (When)

        }
        catch (Exception e)
        {
            runtimeTraceContext.setError(e);
            // The trace end is emitted only on failure; a normal return reaches return null
            // without calling it here.
            traceActionEnd(runtime, runtimeTraceContext);
            throw e;
        }

        // The transform works only by changing the step page and parameters; it always returns
        // null.
        return null;
    }
}
