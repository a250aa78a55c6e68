/*
 * Sets up an exception work item. It sets a work ID prefix, then copies the root exception class
 * and message from the page returned by findPageWithException("EventPage",
 * "PegaAES-Data-Exception"). It formats the exception text into the "formatted" parameter with
 * FormatStackTrace, then applies SetExceptionTextFormatted and SetStackTracesGenerated to the same
 * step page. The three queries are built once in the constructor and reused on every evaluate
 * call. Steps run strictly in order; any exception is recorded on the trace context, the action
 * trace is ended and the exception is rethrown.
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

public class ra_model_pegaaes_work_action_exception_pydefault_1136619619 extends AbstractDataTransform {

  private static final String[] rootExceptionMessageRef = new String[] { "", "", "RootExceptionMessage", "" };
  private static final String[] rootExceptionClassRef = new String[] { "", "", "RootExceptionClass", "" };
  private static final String[] workIdPrefixRef = new String[] { "", "", "pyWorkIDPrefix", "" };
  /**
   * Scalar queries built once per instance from the QueryBuilderFactory that Loadtime supplies.
   * Each call resolves them against a page.
   */
  private final ScalarValueQuery exceptionTextQuery;
  private final ScalarValueQuery rootExceptionMessageQuery;
  private final ScalarValueQuery rootExceptionClassQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-EXCEPTION PYDEFAULT #20210617T025329.038 GMT", "PegaAES-Work-Action-Exception pyDefault","ActionItems_20180413T134857116", "03-01-01", "20210617T025329.038 GMT");

  public ra_model_pegaaes_work_action_exception_pydefault_1136619619( Loadtime loadtime)
  {
    super(ruleTracer, true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.rootExceptionClassQuery = queryBuilderFactory.create().scalarProperty("RootExceptionClass").buildScalarValueQuery();
    this.rootExceptionMessageQuery = queryBuilderFactory.create().scalarProperty("RootExceptionMessage").buildScalarValueQuery();
    // Unlike the other two queries, this one steps into the FirstAlertDetails page before reading
    // ExceptionText. It is resolved against myStepPage rather than against the event page.
    this.exceptionTextQuery = queryBuilderFactory.create().page("FirstAlertDetails").scalarProperty("ExceptionText").buildScalarValueQuery();
  }

  protected Object evaluate( com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime,tracerInfo);
    try{
      actionProlog(runtime, "1", "Set .pyWorkIDPrefix", (String)null, null, runtimeTraceContext);
      pega.setViaPropRef(".pyWorkIDPrefix", workIdPrefixRef, myStepPage, "Exception-", "sTN", false, true);
      actionEpilog(runtime, "1", "Set .pyWorkIDPrefix", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "2", "Set .RootExceptionClass", (String)null, null, runtimeTraceContext);
      // The event page is looked up separately for this step and for step 3. The resolved class
      // string is written into .RootExceptionClass of the step page.
      pega.setViaPropRef(".RootExceptionClass", rootExceptionClassRef, myStepPage, this.rootExceptionClassQuery.resolveToString(tools, pega.findPageWithException("EventPage", "PegaAES-Data-Exception"), 'T'), "sTN", false, true);
      actionEpilog(runtime, "2", "Set .RootExceptionClass", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "3", "Set .RootExceptionMessage", (String)null, null, runtimeTraceContext);
      pega.setViaPropRef(".RootExceptionMessage", rootExceptionMessageRef, myStepPage, this.rootExceptionMessageQuery.resolveToString(tools, pega.findPageWithException("EventPage", "PegaAES-Data-Exception"), 'T'), "sTN", false, true);
      actionEpilog(runtime, "3", "Set .RootExceptionMessage", (String)null, null, runtimeTraceContext);
      actionProlog(runtime, "4", "Set param.formatted", (String)null, null, runtimeTraceContext);
      // FormatStackTrace receives the ExceptionText string read from FirstAlertDetails of the step
      // page. Its result is cast to String and stored with tools.putParamValue under the name
      // "formatted".
      tools.putParamValue("formatted", 'T', (String)pega.resolveMethodCall("FormatStackTrace--(String)", "FormatStackTrace", "PegaAES", "PegaAES", new Object[] { this.exceptionTextQuery.resolveToString(tools, myStepPage, 'T') }));
      actionEpilog(runtime, "4", "Set param.formatted", (String)null, null, runtimeTraceContext);
      // A new parameter page built for the sub-transform; params is not copied into it here.
      final ParameterPage newParams = runtime.parameterPageConstructor(null, null);
        actionProlog(runtime, "6", "Apply Data Transform SetExceptionTextFormatted", (String)null, null, runtimeTraceContext);
        // Runs after .RootExceptionClass, .RootExceptionMessage and param.formatted are set, on
        // the same step page and class.
        pega.applyModel(myStepPage, "PegaAES-Work-Action-Exception", newParams, "SetExceptionTextFormatted");
        actionEpilog(runtime, "6", "Apply Data Transform SetExceptionTextFormatted", (String)null, null, runtimeTraceContext);
      // A second new page, so values the previous transform may have set on newParams do not reach
      // SetStackTracesGenerated.
      final ParameterPage newParamsStack = runtime.parameterPageConstructor(null, null);
        actionProlog(runtime, "7", "Apply Data Transform SetStackTracesGenerated", (String)null, null, runtimeTraceContext);
        pega.applyModel(myStepPage, "PegaAES-Work-Action-Exception", newParamsStack, "SetStackTracesGenerated");
        actionEpilog(runtime, "7", "Apply Data Transform SetStackTracesGenerated", (String)null, null, runtimeTraceContext);
    } catch(Exception e){
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime,runtimeTraceContext);
      throw e;
    }
    return null;
  }
}
