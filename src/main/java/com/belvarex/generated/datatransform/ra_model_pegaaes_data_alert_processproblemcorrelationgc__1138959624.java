/*
 * Builds a correlation key for an alert: it reads MsgID and Line from the clipboard page named
 * alertPage and stores MsgID, a colon and the slice of Line between the "Cause:" and "Pools Usage
 * before GC:" markers into that page's ProblemCorrelation. The constructor prepares the two
 * property queries once, and evaluate wraps its single set step in prolog and epilog tracing; on
 * failure it records the error and ends the trace action before rethrowing.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_alert_processproblemcorrelationgc__1138959624 extends AbstractDataTransform {
  
  /**
   * Property reference passed to setViaPropRef together with the ".ProblemCorrelation" text; only
   * the third slot carries the property name.
   */
  private static final String[] propRef = new String[] {"", "", "ProblemCorrelation", ""};
  
  private final ScalarValueQuery lineQuery;
  private final ScalarValueQuery msgIdQuery;
  private static final RuleTraceInfo ruleTracer =
    new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONGC #20210617T022643.808 GMT",
    "PegaAES-Data-Alert ProcessProblemCorrelationGC",
    "PegaAES",
    "09-01-01",
    "20210617T022643.808 GMT");

  
  public ra_model_pegaaes_data_alert_processproblemcorrelationgc__1138959624(Loadtime loadtime) {
    super(ruleTracer, true);
    // The queries are built once here from the load-time factory and reused on every evaluate
    // call.
    QueryBuilderFactory queryBuilderFactory=loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
    this.msgIdQuery=queryBuilderFactory.create().scalarProperty("MsgID").buildScalarValueQuery();
    this.lineQuery=queryBuilderFactory.create().scalarProperty("Line").buildScalarValueQuery();
  }
  
  @Override
  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params) {
    final PegaAPI pega = runtime.getPega(); 
    final PublicAPI tools = runtime.getTools(); 
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
    try {
      actionProlog(runtime, "1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
      // The slice starts 8 characters past the start of "Cause:" (the 6-character label plus two
      // more) and ends 3 characters before "Pools Usage before GC:". For example, with "Cause:" at
      // index 10 and the second marker at 50, the range is 18 to 47. alertPage is looked up by
      // name for each of its four uses, and Line is resolved three times.
      pega.setViaPropRef(".ProblemCorrelation", this.propRef,
        pega.findPageWithException("alertPage", "PegaAES-Data-Alert"),
        (msgIdQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T')) + (":") + ((String) pega.resolveMethodCall("substring--(String,int,int)", "substring", "Pega-RULES", "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), (((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Cause:"})).intValue()) + (8), (((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String", new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), "Pools Usage before GC:"})).intValue()) - (3)}))
        , "sTN", false, true);
      actionEpilog(runtime, "1", "Set alertPage.ProblemCorrelation", null, null, runtimeTraceContext);
      return null;
    } catch (Exception exception) {
      // The error is recorded on the trace context and the trace action is ended before the same
      // exception is rethrown.
      runtimeTraceContext.setError(exception);
      this.traceActionEnd(runtime, runtimeTraceContext);
      throw exception;
    } 
  } 
}
