/*
 * Sets two default values on the step page: a work ID prefix of "PageListSize-" and an urgency
 * work class of 20. The two steps are independent and write only constants. Each is wrapped in
 * trace prolog/epilog calls, and any exception is recorded on the trace context and rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_clipboardlistsize_pydefault__1306256571 extends AbstractDataTransform
{
  private static final RuleTraceInfo ruleTracer;
  private static final String[] workIdPrefixRef = new String[] { "", "", "pyWorkIDPrefix", "" };
  private static final String[] urgencyWorkClassRef = new String[] { "", "", "pxUrgencyWorkClass", "" };

  public ra_model_pegaaes_work_action_clipboardlistsize_pydefault__1306256571(Loadtime loadtime)
  {
    super(ruleTracer,true);
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    runtime.getTools();
    AbstractDataTransform.RuntimeTraceContext traceContext = new AbstractDataTransform.RuntimeTraceContext(runtime,tracerInfo);
    try
    {
      actionProlog(runtime,"1","Set .pyWorkIDPrefix",null,null,traceContext);
      // Overwrites any existing prefix on the page with the literal text.
      pega.setViaPropRef(".pyWorkIDPrefix",workIdPrefixRef,myStepPage,"PageListSize-","sTN",false,true);
      actionEpilog(runtime,"1","Set .pyWorkIDPrefix",null,null,traceContext);
      actionProlog(runtime,"2","Set .pxUrgencyWorkClass",null,null,traceContext);
      // Stored as the integer 20, with type code "sRY" instead of the "sTN" used for the text
      // value above.
      pega.setViaPropRef(".pxUrgencyWorkClass",urgencyWorkClassRef,myStepPage,Integer.valueOf(20),"sRY",false,true);
      actionEpilog(runtime,"2","Set .pxUrgencyWorkClass",null,null,traceContext);
      // Nothing is returned; the only effect is on the clipboard page.
      return null;
    }
    catch (Exception e)
    {
      traceContext.setError(e);
      traceActionEnd(runtime,traceContext);
      throw e;
    }
  }

  static
  {
    // Set once when the class loads, which completes before any constructor passes ruleTracer to
    // the superclass.
    ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-CLIPBOARDLISTSIZE PYDEFAULT #20210617T025325.275 GMT","PegaAES-Work-Action-ClipboardListSize pyDefault","ActionItems_20180413T134857116","03-01-01","20210617T025325.275 GMT");
  }
}
