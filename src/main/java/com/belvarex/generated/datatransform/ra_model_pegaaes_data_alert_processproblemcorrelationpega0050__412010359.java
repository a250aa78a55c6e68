/*
 * Sets ProblemCorrelation on the step page to the text between the first two apostrophes of its
 * Line property. The apostrophe is stored as param.apos. param.output is first cut to everything
 * after the first apostrophe, then to everything before the next one. A second data transform,
 * GenericRemoveTimestampFromParameter, is then applied to the same page and parameters, and
 * finally param.output is copied onto .ProblemCorrelation.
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

public class ra_model_pegaaes_data_alert_processproblemcorrelationpega0050__412010359 extends AbstractDataTransform{

  /**
   * Line is read from myStepPage itself, not from a named page.
   */
  final private ScalarValueQuery lineQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONPEGA0050 #20210617T022644.037 GMT", "PegaAES-Data-Alert ProcessProblemCorrelationPEGA0050", "PegaAES", "09-01-01", "20210617T022644.037 GMT");

  public ra_model_pegaaes_data_alert_processproblemcorrelationpega0050__412010359 (Loadtime lt)
  {
    super(ruleTracer, true);
    QueryBuilderFactory qbFactory = lt.get(QueryBuilderFactory.class);
    lineQuery = qbFactory.create().scalarProperty("Line").buildScalarValueQuery();

  }

  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime _runtime, final ClipboardPage myStepPage, final ParameterPage params){
    final PegaAPI pega = _runtime.getPega();
    final PublicAPI tools = _runtime.getTools();
    final RuntimeTraceContext tracer = new RuntimeTraceContext(_runtime, tracerInfo);
    try {
      actionProlog(_runtime, "1", "Set param.apos", null, null, tracer);
      // Kept in a parameter so both indexOf calls below search for the same single-quote
      // character.
      tools.putParamValue("apos", 'T', "'");
      actionEpilog(_runtime, "1", "Set param.apos", null, null, tracer);
      actionProlog(_runtime, "2", "Set param.output", null, null, tracer);
      // Start is one past the first apostrophe. Example: Line "Rule 'Abc' failed" has its first '
      // at index 5, so output becomes "Abc' failed".
      tools.putParamValue("output", 'T', ((String)pega.resolveMethodCall("substring--(String,int)", "substring", "Pega-RULES", "String", new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String", new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), tools.getParamValue("apos")})).intValue()+1)})));
      actionEpilog(_runtime, "2", "Set param.output", null, null, tracer);
      actionProlog(_runtime, "3", "Set param.output", null, null, tracer);
      // Re-slices output from 0 to its first apostrophe, which is the second one in Line, so "Abc'
      // failed" becomes "Abc".
      tools.putParamValue("output", 'T', ((String)pega.resolveMethodCall("substring--(String,int,int)", "substring", "Pega-RULES", "String", new Object[] {tools.getParamValue("output"), Integer.valueOf(0), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", "Pega-RULES", "String", new Object[] {tools.getParamValue("output"), tools.getParamValue("apos")})).intValue())})));
      actionEpilog(_runtime, "3", "Set param.output", null, null, tracer);
      actionProlog(_runtime, "4", "Apply Data Transform GenericRemoveTimestampFromParameter", null, null, tracer);
      // Runs after output is built and before it is copied, so step 5 writes whatever param.output
      // holds once this call returns; the same params page is handed to it.
      pega.applyModel(myStepPage, "PegaAES-Data-Alert", params, "GenericRemoveTimestampFromParameter");
      actionEpilog(_runtime, "4", "Apply Data Transform GenericRemoveTimestampFromParameter", null, null, tracer);
      actionProlog(_runtime, "5", "Set .ProblemCorrelation", null, null, tracer);
      // Writes the final param.output onto the step page via propertyRef.
      pega.setViaPropRef(".ProblemCorrelation", propertyRef, myStepPage, tools.getParamValue("output")
        , "sTN", false, true);
      actionEpilog(_runtime, "5", "Set .ProblemCorrelation", null, null, tracer);
    } catch (Exception e) {
      // On any failure the error is recorded, the action trace is ended and the exception is
      // rethrown, so later steps do not run.
      tracer.setError(e);
      traceActionEnd(_runtime, tracer);
      throw e;
    }
    return null;
  }

  private static final String[] propertyRef = new String[] {"", "", "ProblemCorrelation", ""};

}
