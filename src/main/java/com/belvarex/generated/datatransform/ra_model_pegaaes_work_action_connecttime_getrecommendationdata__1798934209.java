/*
 * Adds recommendation entries to the step page's CaseRecommendations list for each of three
 * connect timing statistics named in .AnomalousStatNames. evaluate tests the names in a fixed
 * order (client response, inbound map request, outbound map request), each with IsInPropertyList
 * through evaluateExpression. Each match runs the same three Set steps with its own observation
 * and recommendation values. The tests are independent, so a call adds zero to three entries. One
 * RuntimeTraceContext per call receives the prolog and epilog events of every step and any error,
 * and the method returns null when no exception is thrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_connecttime_getrecommendationdata__1798934209 extends AbstractDataTransform {

  /**
   * Path segments for the Observation of the <last> entry, handed to setViaPropRef together with
   * the textual reference beside it at each call, so keep the two in step if either changes.
   */
  private static final String[] observationRef = new String[] { "", "", "CaseRecommendations", "<last>", "Observation", "" };
  private static final String[] recommendationRef = new String[] { "", "", "CaseRecommendations", "<last>", "Recommendation", "" };
  /**
   * Only the Actionability reference uses <append>, so the Actionability Set is the step that adds
   * the new list entry, and the two <last> references then address that entry.
   */
  private static final String[] actionabilityRef = new String[] { "", "", "CaseRecommendations", "<append>", "Actionability", "" };

  /**
   * Trace identity passed to the superclass constructor and to every evaluateExpression call
   * below.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-CONNECTTIME GETRECOMMENDATIONDATA #20210617T022650.009 GMT", "PegaAES-Work-Action-ConnectTime GetRecommendationData","PegaAES", "09-01-01", "20210617T022650.009 GMT");

  public ra_model_pegaaes_work_action_connecttime_getrecommendationdata__1798934209( Loadtime loadtime)
  {
    super(ruleTracer, true);
  }

  /**
   * Reads .AnomalousStatNames and writes .CaseRecommendations on myStepPage; params is not read
   * here. An exception from any condition or step is recorded on the trace context and rethrown,
   * so the caller sees the original exception.
   */
  protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    runtime.getTools();
    // One trace context per call, shared by every actionProlog/actionEpilog pair and by both error
    // paths; tracerInfo is inherited from the superclass.
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime,tracerInfo);
    try{
      // The condition runs through evaluateExpression with its source text, so it is evaluated
      // under the rule tracer. The anonymous function asks IsInPropertyList whether the literal
      // stat name occurs in .AnomalousStatNames of the page it is given, and unboxes the Boolean
      // result.
      if (this.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        public Boolean apply(ClipboardPage myStepPage) {
          return ((Boolean)pega.resolveMethodCall("IsInPropertyList--(String,ClipboardProperty)", "IsInPropertyList", null, null, new Object[] { "CONNECTCLIENTRESPONSEELAPSED", myStepPage.getProperty("AnomalousStatNames") })).booleanValue();
        }
      }, "@IsInPropertyList(CONNECTCLIENTRESPONSEELAPSED, .AnomalousStatNames)")) {
        try{
          // Step "1" is opened before its children 1.1 to 1.3 and closed only in the finally
          // below, so the trace nests the three Sets under the When even if one of them throws.
          actionProlog(runtime, "1", "When @IsInPropertyList(CONNECTCLIENTRESPONSEELAPSED, .AnomalousStatNames)", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "1.1", "Set .CaseRecommendations(<APPEND>).Actionability", (String)null, null, runtimeTraceContext);
          // Must run before 1.2 and 1.3. It appends a new entry and sets its Actionability to
          // "Actionability", and the <last> Sets that follow write into that same entry.
          pega.setViaPropRef(".CaseRecommendations(<append>).Actionability", actionabilityRef, myStepPage, "Actionability", "sTN", false, true);
          actionEpilog(runtime, "1.1", "Set .CaseRecommendations(<APPEND>).Actionability", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "1.2", "Set .CaseRecommendations(<LAST>).Observation", (String)null, null, runtimeTraceContext);
          // Writes the observation into the entry that 1.1 just appended. When two stats match,
          // <last> in block 2 is the second entry, because each block appends before it writes.
          pega.setViaPropRef(".CaseRecommendations(<last>).Observation", observationRef, myStepPage, "ConnectClientResponseObservation", "sTN", false, true);
          actionEpilog(runtime, "1.2", "Set .CaseRecommendations(<LAST>).Observation", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "1.3", "Set .CaseRecommendations(<LAST>).Recommendation", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation", recommendationRef, myStepPage, "ConnectClientResponseRecommendation", "sTN", false, true);
          actionEpilog(runtime, "1.3", "Set .CaseRecommendations(<LAST>).Recommendation", (String)null, null, runtimeTraceContext);
        } catch(Exception e){
          // Records the failure before rethrowing. The finally then closes step "1", and the outer
          // catch records the same exception again and ends the action trace.
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "1", "When @IsInPropertyList(CONNECTCLIENTRESPONSEELAPSED, .AnomalousStatNames)", (String)null, null, runtimeTraceContext);
        }
      }
      // Checked even when the first condition matched. If CONNECTCLIENTRESPONSEELAPSED and
      // CONNECTINMAPREQELAPSED are both listed, blocks 1 and 2 each append an entry, giving two
      // new entries in that order.
      if (this.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        public Boolean apply(ClipboardPage myStepPage) {
          return ((Boolean)pega.resolveMethodCall("IsInPropertyList--(String,ClipboardProperty)", "IsInPropertyList", null, null, new Object[] { "CONNECTINMAPREQELAPSED", myStepPage.getProperty("AnomalousStatNames") })).booleanValue();
        }
      }, "@IsInPropertyList(CONNECTINMAPREQELAPSED, .AnomalousStatNames)")) {
        try{
          actionProlog(runtime, "2", "When @IsInPropertyList(CONNECTINMAPREQELAPSED, .AnomalousStatNames)", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "2.1", "Set .CaseRecommendations(<APPEND>).Actionability", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<append>).Actionability", actionabilityRef, myStepPage, "Actionability", "sTN", false, true);
          actionEpilog(runtime, "2.1", "Set .CaseRecommendations(<APPEND>).Actionability", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "2.2", "Set .CaseRecommendations(<LAST>).Observation", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<last>).Observation", observationRef, myStepPage, "ConnectInMapReqObservation", "sTN", false, true);
          actionEpilog(runtime, "2.2", "Set .CaseRecommendations(<LAST>).Observation", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "2.3", "Set .CaseRecommendations(<LAST>).Recommendation", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation", recommendationRef, myStepPage, "ConnectInMapReqRecommendation", "sTN", false, true);
          actionEpilog(runtime, "2.3", "Set .CaseRecommendations(<LAST>).Recommendation", (String)null, null, runtimeTraceContext);
        } catch(Exception e){
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "2", "When @IsInPropertyList(CONNECTINMAPREQELAPSED, .AnomalousStatNames)", (String)null, null, runtimeTraceContext);
        }
      }
      // Third independent check, for the outbound map request stat. Steps 3.1 to 3.3 mirror 1.1 to
      // 1.3 with the ConnectOutMapReq values.
      if (this.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
        public Boolean apply(ClipboardPage myStepPage) {
          return ((Boolean)pega.resolveMethodCall("IsInPropertyList--(String,ClipboardProperty)", "IsInPropertyList", null, null, new Object[] { "CONNECTOUTMAPREQELAPSED", myStepPage.getProperty("AnomalousStatNames") })).booleanValue();
        }
      }, "@IsInPropertyList(CONNECTOUTMAPREQELAPSED, .AnomalousStatNames)")) {
        try{
          actionProlog(runtime, "3", "When @IsInPropertyList(CONNECTOUTMAPREQELAPSED, .AnomalousStatNames)", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "3.1", "Set .CaseRecommendations(<APPEND>).Actionability", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<append>).Actionability", actionabilityRef, myStepPage, "Actionability", "sTN", false, true);
          actionEpilog(runtime, "3.1", "Set .CaseRecommendations(<APPEND>).Actionability", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "3.2", "Set .CaseRecommendations(<LAST>).Observation", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<last>).Observation", observationRef, myStepPage, "ConnectOutMapReqObservation", "sTN", false, true);
          actionEpilog(runtime, "3.2", "Set .CaseRecommendations(<LAST>).Observation", (String)null, null, runtimeTraceContext);
          actionProlog(runtime, "3.3", "Set .CaseRecommendations(<LAST>).Recommendation", (String)null, null, runtimeTraceContext);
          pega.setViaPropRef(".CaseRecommendations(<last>).Recommendation", recommendationRef, myStepPage, "ConnectOutMapReqRecommendation", "sTN", false, true);
          actionEpilog(runtime, "3.3", "Set .CaseRecommendations(<LAST>).Recommendation", (String)null, null, runtimeTraceContext);
        } catch(Exception e){
          runtimeTraceContext.setError(e);
          throw e;
        } finally {
          actionEpilog(runtime, "3", "When @IsInPropertyList(CONNECTOUTMAPREQELAPSED, .AnomalousStatNames)", (String)null, null, runtimeTraceContext);
        }
      }
    } catch(Exception e){
      // Reached by a failure in any condition or step, including one already recorded by an inner
      // catch. traceActionEnd is called only on this path, and the exception propagates unchanged.
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime,runtimeTraceContext);
      throw e;
    }
    // The transform's effect is the entries added to myStepPage.
    return null;
  }
}
