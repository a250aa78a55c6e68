/*
 * Fills in defaults for a connect-time work item. It sets .pyWorkIDPrefix to "Connect-" and stores
 * a threshold under .PalStatThresholds for each of the three connect timing statistics. The keys
 * are the same stat names that the recommendation transform tests in .AnomalousStatNames. The
 * steps run in a fixed order under one RuntimeTraceContext. On failure the exception is recorded,
 * the action trace is ended and the exception is rethrown.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_work_action_connecttime_pydefault__98990414 extends AbstractDataTransform {

  /**
   * Path segments for the PalStatThresholds entry keyed CONNECTINMAPREQELAPSED, used with the
   * matching textual reference in step 4. The next two arrays follow the same pattern for their
   * own keys.
   */
  private static final String[] inMapReqRef = new String[] { "", "", "PalStatThresholds", "CONNECTINMAPREQELAPSED" };
  private static final String[] outMapReqRef = new String[] { "", "", "PalStatThresholds", "CONNECTOUTMAPREQELAPSED" };
  private static final String[] clientResponseRef = new String[] { "", "", "PalStatThresholds", "CONNECTCLIENTRESPONSEELAPSED" };
  private static final String[] workIdPrefixRef = new String[] { "", "", "pyWorkIDPrefix", "" };
  
  
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-CONNECTTIME PYDEFAULT #20210617T022650.044 GMT", "PegaAES-Work-Action-ConnectTime pyDefault","PegaAES", "09-01-01", "20210617T022650.044 GMT");

  public ra_model_pegaaes_work_action_connecttime_pydefault__98990414( Loadtime loadtime)
  {
    super(ruleTracer, true);
  }

  protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    runtime.getTools();
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime,tracerInfo);
    try{
      actionProlog(runtime, "1", "Set .pyWorkIDPrefix", (String)null, null, runtimeTraceContext);
      // Set before the thresholds; the order of steps 1 to 4 is also the order of their trace
      // events.
      pega.setViaPropRef(".pyWorkIDPrefix", workIdPrefixRef, myStepPage, "Connect-", "sTN", false, true);
      actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "2", "Set .PalStatThresholds(CONNECTOUTMAPREQELAPSED)", (String)null, null, runtimeTraceContext);
      // Threshold for the outbound map request stat, given as the string "100".
      pega.setViaPropRef(".PalStatThresholds(CONNECTOUTMAPREQELAPSED)", outMapReqRef, myStepPage, "100", "sRN", false, true);
      actionEpilog(runtime, "2", "Set .PalStatThresholds(CONNECTOUTMAPREQELAPSED)", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "3", "Set .PalStatThresholds(CONNECTCLIENTRESPONSEELAPSED)", (String)null, null, runtimeTraceContext);
      // Given as the int 500 rather than as a string like the other two thresholds. setViaPropRef
      // accepts it here, so either form compiles at this call.
      pega.setViaPropRef(".PalStatThresholds(CONNECTCLIENTRESPONSEELAPSED)", clientResponseRef, myStepPage, 500, "sRN", false, true);
      actionEpilog(runtime, "3", "Set .PalStatThresholds(CONNECTCLIENTRESPONSEELAPSED)", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "4", "Set .PalStatThresholds(CONNECTINMAPREQELAPSED)", (String)null, null, runtimeTraceContext);
      // Same "100" threshold as the outbound map request stat in step 2.
      pega.setViaPropRef(".PalStatThresholds(CONNECTINMAPREQELAPSED)", inMapReqRef, myStepPage, "100", "sRN", false, true);
      actionEpilog(runtime, "4", "Set .PalStatThresholds(CONNECTINMAPREQELAPSED)", (String)null, null, runtimeTraceContext);
    } catch(Exception e){
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime,runtimeTraceContext);
      throw e;
    }
    return null;
  }
}
