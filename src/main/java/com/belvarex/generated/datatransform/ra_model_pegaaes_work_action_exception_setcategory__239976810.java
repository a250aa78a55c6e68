/*
 * Tags an exception work item by setting both .Category and .DisplayCategory of the step page to
 * "Exception", in that order, under one RuntimeTraceContext. On failure the exception is recorded,
 * the action trace is ended and the exception is rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_exception_setcategory__239976810 extends AbstractDataTransform {

  private static final String[] displayCategoryRef = new String[] { "", "", "DisplayCategory", "" };
  private static final String[] categoryRef = new String[] { "", "", "Category", "" };

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-EXCEPTION SETCATEGORY #20210617T025329.056 GMT", "PegaAES-Work-Action-Exception SetCategory","ActionItems_20180413T134857116", "03-01-01", "20210617T025329.056 GMT");

  public ra_model_pegaaes_work_action_exception_setcategory__239976810( Loadtime loadtime)
  {
    // Passes false as the second superclass argument, where the other transforms shown pass true.
    super(ruleTracer, false);
  }

  protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    runtime.getTools();
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime,tracerInfo);
    try{
      actionProlog(runtime, "1", "Set .Category", (String)null, null, runtimeTraceContext);
      // Category and DisplayCategory receive the same literal in separate steps, so changing one
      // value leaves the other unchanged.
      pega.setViaPropRef(".Category", categoryRef, myStepPage, "Exception", "sTN", false, true);
      actionEpilog(runtime, "1", "Set .Category", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "2", "Set .DisplayCategory", (String)null, null, runtimeTraceContext);
      pega.setViaPropRef(".DisplayCategory", displayCategoryRef, myStepPage, "Exception", "sTN", false, true);
      actionEpilog(runtime, "2", "Set .DisplayCategory", (String)null, null, runtimeTraceContext);
    } catch(Exception e){
      // Reached if either Set fails. The error is recorded before traceActionEnd, then rethrown
      // unchanged.
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime,runtimeTraceContext);
      throw e;
    }
    // The transform's result is the two properties set on myStepPage.
    return null;
  }
}
