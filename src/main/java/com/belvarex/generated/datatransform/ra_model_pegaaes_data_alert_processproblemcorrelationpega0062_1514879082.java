/*
 * Sets ProblemCorrelation on the step page by concatenating ClusterName, RuleApplication and MsgID
 * with a name pulled from the page's Line property. param.name is first taken from the text after
 * "flow [" up to the next ']'. Only when that yields the empty string is it taken again from the
 * text after "run [". All four properties are read from myStepPage through queries built once in
 * the constructor.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_model_pegaaes_data_alert_processproblemcorrelationpega0062_1514879082 extends AbstractDataTransform {

  /**
   * Target reference passed together with ".ProblemCorrelation" to setViaPropRef in step 3.
   */
  private static final String[] propertyRef = new String[] {"", "", "ProblemCorrelation", ""};

  private final ScalarValueQuery msgIdQuery;
  private final ScalarValueQuery ruleApplicationQuery;
  private final ScalarValueQuery clusterNameQuery;
  private final ScalarValueQuery lineQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONPEGA0062 #20210617T022644.053 GMT", "PegaAES-Data-Alert ProcessProblemCorrelationPEGA0062", "PegaAES", "09-01-01", "20210617T022644.053 GMT");

  public ra_model_pegaaes_data_alert_processproblemcorrelationpega0062_1514879082(Loadtime lt) {
    super(ruleTracer,true);
    // Builds one scalar query per property that evaluate reads; each instance then reuses them
    // across calls.
    QueryBuilderFactory qbFactory = lt.get(QueryBuilderFactory.class);
    lineQuery = qbFactory.create().scalarProperty("Line").buildScalarValueQuery();
    clusterNameQuery = qbFactory.create().scalarProperty("ClusterName").buildScalarValueQuery();
    ruleApplicationQuery = qbFactory.create().scalarProperty("RuleApplication").buildScalarValueQuery();
    msgIdQuery = qbFactory.create().scalarProperty("MsgID").buildScalarValueQuery();
  }

  protected Object evaluate
      (final com.lanritec.platform.executionengine.runtime.Runtime _runtime, final ClipboardPage myStepPage, final ParameterPage params) {

    final PegaAPI pega = _runtime.getPega();
    final PublicAPI tools = _runtime.getTools();
    final RuntimeTraceContext tracer = new RuntimeTraceContext(_runtime, tracerInfo);

    try {
      actionProlog(_runtime, "1", "Set param.name", null, null, tracer);
      // Skips the 6 characters of "flow [" and cuts at the first ']'. Example: Line "in flow
      // [Main] step" gives start 3+6=9 and name "Main".
      tools.putParamValue("name", 'T', ((String) pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[]{ pega.resolveMethodCall("substring--(String,int)", "substring", null,null, new Object[]{
          lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[]{
              lineQuery.resolveToString(tools, myStepPage, 'T'), "flow [" })).intValue() + 6)
      }), Character.valueOf(']')
      })));
      actionEpilog(_runtime, "1", "Set param.name", null, null, tracer);
      if (super.evaluateExpression(_runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
            public Boolean apply (final ClipboardPage myStepPage) {
              // Only an exact empty string triggers the fallback below.
              return (tools.getParamValue("name").equals(""));
            }
          },"param.name == "))
      {
        try {
          actionProlog(_runtime, "2", "When param.name == ", null, null, tracer);
          actionProlog(_runtime, "2.1", "Set param.name", null, null, tracer);
          // Same extraction keyed on "run [" (5 characters): "on run [Job1]" gives start 3+5=8 and
          // name "Job1". This result replaces name even if it is empty too.
          tools.putParamValue("name", 'T', ((String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null,
              null, new Object[]{
                  pega.resolveMethodCall("substring--(String,int)", "substring", null, null, new Object[]{ lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer)
                      pega.resolveMethodCall("indexOf--(String,String)","indexOf", null, null,new Object[]{ lineQuery.resolveToString(tools, myStepPage, 'T'), "run [" })).intValue() + 5)
                  }), Character.valueOf(']')
          })));
          actionEpilog(_runtime, "2.1", "Set param.name", null, null, tracer);
        }
        catch (Exception e) {
          tracer.setError(e);
          throw e;
        }
        finally {
          // Closes step 2 in finally, so the trace stays balanced even if 2.1 throws.
          actionEpilog(_runtime, "2", "When param.name == ", null, null, tracer);
        }
      }
      actionProlog(_runtime, "3", "Set .ProblemCorrelation", null, null, tracer);
      // No separators are added: ClusterName "C1", RuleApplication "App", MsgID "M7" and name
      // "Main" give "C1AppM7Main".
      pega.setViaPropRef(".ProblemCorrelation", propertyRef, myStepPage,
          (new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools, myStepPage, 'T')))).
              append(ruleApplicationQuery.resolveToString(tools, myStepPage, 'T')).append(msgIdQuery.
              resolveToString(tools, myStepPage, 'T')).append(tools.getParamValue("name")).toString(), "sTN", false, true);
      actionEpilog(_runtime, "3", "Set .ProblemCorrelation", null, null, tracer);
    }
    catch (Exception e) {
      // Records the error, ends the action trace and rethrows; if an earlier step fails,
      // .ProblemCorrelation is not written.
      tracer.setError(e);
      traceActionEnd(_runtime, tracer);
      throw e;
    }
    return null;
  }
}
