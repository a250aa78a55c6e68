/*
 * Adds one new element to the CaseRecommendations list of the step page and fills four of its text
 * properties. Step 1 appends the element by setting Actionability through an <append> reference.
 * Steps 2 to 4 address the same element through <last>, so they must run after step 1. Each call
 * of the transform adds one more element.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

@SuppressWarnings("unused")
// com.belvarex.generated.datatransform.ra_model_pegaaes_work_action_getrecommendationdata_1893761157
public class ra_model_pegaaes_work_action_getrecommendationdata_1893761157 extends AbstractDataTransform{

	/**
	 * Path segments for ".CaseRecommendations(<last>).Explanation". The <last> token selects the
	 * element appended in step 1.
	 */
	private static final String[] explanationRef = { "","" ,"CaseRecommendations","<last>","Explanation",""};

	private static final String[] observationRef = { "","" ,"CaseRecommendations","<last>","Observation",""};

	private static final String[] recommendationRef = { "","" ,"CaseRecommendations","<last>","Recommendation",""};

	/**
	 * The only reference that uses <append>, which is what creates the new list element.
	 */
	private static final String[] actionabilityRef = { "","" ,"CaseRecommendations","<append>","Actionability",""};

	private final static RuleTraceInfo ruleTracer = new RuleTraceInfo( "RULE-OBJ-MODEL PEGAAES-WORK-ACTION GETRECOMMENDATIONDATA #20210617T022650.122 GMT", "PegaAES-Work-Action GetRecommendationData" , "PegaAES", "09-01-01", "20210617T022650.122 GMT" );

	public ra_model_pegaaes_work_action_getrecommendationdata_1893761157( Loadtime transformLoadtime ) {
		super( ruleTracer, true );		
	}

	@Override
	protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime pexecutor, ClipboardPage myStepPage, ParameterPage eplexecutParams ) {
		final PegaAPI pega = pexecutor.getPega();
		pexecutor.getTools();

		final RuntimeTraceContext rtc = new RuntimeTraceContext( pexecutor, tracerInfo );
		try {
			
			actionProlog(pexecutor, "1", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, rtc);
			{
			// Each value written is a literal equal to the property name, here "Actionability".
			pega.setViaPropRef(".CaseRecommendations(<append>).Actionability", actionabilityRef, myStepPage, "Actionability" , "sTN", false, true);
			}
			actionEpilog(pexecutor, "1", "Set .CaseRecommendations(<APPEND>).Actionability", null, null, rtc);
			
			actionProlog(pexecutor, "2", "Set .CaseRecommendations(<LAST>).Observation", null, null, rtc);
			{
			// Relies on step 1 having appended, so that <last> means the new element rather than
			// one already in the list.
			pega.setViaPropRef(".CaseRecommendations(<last>).Observation", observationRef, myStepPage, "Observation" , "sTN", false, true);
			}
			actionEpilog(pexecutor, "2", "Set .CaseRecommendations(<LAST>).Observation", null, null, rtc);
			
			actionProlog(pexecutor, "3", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, rtc);
			{
			pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation", recommendationRef, myStepPage, "Recommendation" , "sTN", false, true);
			}
			actionEpilog(pexecutor, "3", "Set .CaseRecommendations(<LAST>).Recommendation", null, null, rtc);
			
			actionProlog(pexecutor, "4", "Set .CaseRecommendations(<LAST>).Explanation", null, null, rtc);
			{
			pega.setViaPropRef(".CaseRecommendations(<last>).Explanation", explanationRef, myStepPage, "Explanation" , "sTN", false, true);
			}
			actionEpilog(pexecutor, "4", "Set .CaseRecommendations(<LAST>).Explanation", null, null, rtc);
			
		} catch (Exception e) {
			// Flags the error on the trace context and closes the trace before rethrowing the same
			// exception.
			rtc.setError(e);
			traceActionEnd(pexecutor, rtc);
			throw e;
		}
		
		// The transform works only through the list update and returns null.
		return null;
	}
}
