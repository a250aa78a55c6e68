/*
 * Derives a ProblemCorrelation value for an alert by parsing the Line property of the page named
 * alertPage and writing the result onto the step page. Two branches joined by else test whether
 * Line contains the marker "FuaKeys = PXINSHANDLE=". If it does, the text after that marker up to
 * '#' is trimmed and joined to ClusterName. Otherwise, when Line contains "FuaKeys =", parameters
 * Corr0037, Temp0037, RC, AC and RuleName are built in order, each read from the one before, and
 * the last three are joined to ClusterName. When neither marker is present nothing is written, and
 * every step is bracketed by actionProlog/actionEpilog trace calls.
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

public class ra_model_pegaaes_data_alert_processproblemcorrelationpega0037_1657961236 extends AbstractDataTransform{

  /**
   * Built once in the constructor and resolved against alertPage at each use, so each step
   * re-reads Line rather than sharing one cached string.
   */
  final private ScalarValueQuery lineQuery;
  /**
   * Read only when building .ProblemCorrelation, where it becomes the prefix before ':'.
   */
  final private ScalarValueQuery clusterNameQuery;

  /**
   * Static descriptor shared by all instances; it is passed to the superclass constructor and to
   * each evaluateExpression call.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONPEGA0037 #20210617T022643.950 GMT", "PegaAES-Data-Alert ProcessProblemCorrelationPEGA0037", "PegaAES", "09-01-01", "20210617T022643.950 GMT");

  public ra_model_pegaaes_data_alert_processproblemcorrelationpega0037_1657961236 (Loadtime lt)
  {
    super(ruleTracer, true);
    // The Loadtime supplies the query factory, so both queries are built once per instance rather
    // than once per evaluation.
    QueryBuilderFactory qbFactory = lt.get(QueryBuilderFactory.class);
    lineQuery = qbFactory.create().scalarProperty("Line").buildScalarValueQuery();
    clusterNameQuery = qbFactory.create().scalarProperty("ClusterName").buildScalarValueQuery();

  }

  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime _runtime, final ClipboardPage myStepPage, final ParameterPage params){
    final PegaAPI pega = _runtime.getPega();
    final PublicAPI tools = _runtime.getTools();
    // Trace context for this run; every catch records the exception on it before rethrowing, so
    // the failing step is marked.
    final RuntimeTraceContext tracer = new RuntimeTraceContext(_runtime, tracerInfo);
    try {
      // Action step1: When
      if (super.evaluateExpression(_runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){
            public Boolean apply(final ClipboardPage myStepPage){
              return ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), "FuaKeys = PXINSHANDLE="})).booleanValue();
            }}, "@contains(alertPage.Line,FuaKeys = PXINSHANDLE=)")) {
        try {
          // The When prolog opens before the nested 1.1 prolog, and its matching epilog sits in
          // finally, so it is emitted even when a nested step throws.
          actionProlog(_runtime, "1", "When @contains(alertPage.Line,FuaKeys = PXINSHANDLE=)", null, null, tracer);
          actionProlog(_runtime, "1.1", "Set Param.T0037", null, null, tracer);
          // T0037 runs from the end of the marker (its index plus its length, 22) to one before
          // the first '#'. Example with String-style semantics: Line "x FuaKeys = PXINSHANDLE= ABC
          // #9" gives start 2+22=24 and end 29-1=28, so T0037 is " ABC". The -1 drops the
          // character right before '#', and step 1.2 trims what remains.
          tools.putParamValue("T0037", 'T', ((String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), "FuaKeys = PXINSHANDLE="})).intValue()+((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {"FuaKeys = PXINSHANDLE="})).intValue()), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), "#"})).intValue()-1)})));
          actionEpilog(_runtime, "1.1", "Set Param.T0037", null, null, tracer);
          actionProlog(_runtime, "1.2", "Set .ProblemCorrelation", null, null, tracer);
          // Builds ClusterName + ":" + trim(T0037), e.g. "C1:ABC" for the example above;
          // ClusterName is also read from alertPage, while the result goes to myStepPage through
          // propertyRef.
          pega.setViaPropRef(".ProblemCorrelation", propertyRef, myStepPage, (new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T')))).append(":").append((String)pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {tools.getParamValue("T0037")})).toString()
            , "sTN", false, true);
          actionEpilog(_runtime, "1.2", "Set .ProblemCorrelation", null, null, tracer);
        }
        catch (Exception e) {
          // Records the failure on the trace context and rethrows; the finally below still closes
          // step 1.
          tracer.setError(e);
          throw e;
        }
        finally {
          actionEpilog(_runtime, "1", "When @contains(alertPage.Line,FuaKeys = PXINSHANDLE=)", null, null, tracer);
        }
      } else // Action step2: Otherwise When
 if (super.evaluateExpression(_runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){
            public Boolean apply(final ClipboardPage myStepPage){
              // Negation of step 1's test, evaluated again on a fresh read of Line; this branch is
              // reached only after step 1's condition came out false.
              return (Boolean)!(Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), "FuaKeys = PXINSHANDLE="});
            }}, "!@contains(alertPage.Line,FuaKeys = PXINSHANDLE=)")) {
        try {
          actionProlog(_runtime, "2", "Otherwise When !@contains(alertPage.Line,FuaKeys = PXINSHANDLE=)", null, null, tracer);
          // Action step2.1: When
          if (super.evaluateExpression(_runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>(){
                public Boolean apply(final ClipboardPage myStepPage){
                  // Nested test for the shorter marker "FuaKeys ="; if it fails, step 2 ends
                  // without writing anything.
                  return ((Boolean)pega.resolveMethodCall("contains--(String,String)", "contains", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), "FuaKeys ="})).booleanValue();
                }}, "@contains(alertPage.Line,FuaKeys =)")) {
            try {
              actionProlog(_runtime, "2.1", "When @contains(alertPage.Line,FuaKeys =)", null, null, tracer);
              actionProlog(_runtime, "2.1.1", "Set Param.Corr0037", null, null, tracer);
              // Corr0037 is Line from the start of "FuaKeys =" to its end, so inside Corr0037 the
              // marker sits at index 0.
              tools.putParamValue("Corr0037", 'T', ((String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T'), "FuaKeys ="})).intValue()), Integer.valueOf(((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {lineQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T')})).intValue())})));
              actionEpilog(_runtime, "2.1.1", "Set Param.Corr0037", null, null, tracer);
              actionProlog(_runtime, "2.1.2", "Set Param.Temp0037", null, null, tracer);
              // Temp0037 runs from just after the marker (index + 9) up to, not including, the
              // first ';' in Corr0037. Example: Corr0037 "FuaKeys =R1|A2!MyRule;x" gives
              // substring(9, 21) = "R1|A2!MyRule".
              tools.putParamValue("Temp0037", 'T', ((String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {tools.getParamValue("Corr0037"), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {tools.getParamValue("Corr0037"), "FuaKeys ="})).intValue()+((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {"FuaKeys ="})).intValue()), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {tools.getParamValue("Corr0037"), ";"})).intValue())})));
              actionEpilog(_runtime, "2.1.2", "Set Param.Temp0037", null, null, tracer);
              actionProlog(_runtime, "2.1.3", "Set Param.RC", null, null, tracer);
              // RC is the part of Temp0037 before the first '|', which is "R1" in the example.
              tools.putParamValue("RC", 'T', (String)pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {tools.getParamValue("Temp0037"), Character.valueOf('|')}));
              actionEpilog(_runtime, "2.1.3", "Set Param.RC", null, null, tracer);
              actionProlog(_runtime, "2.1.4", "Set Param.AC", null, null, tracer);
              // AC lies between the first '|' and the first '!': in "R1|A2!MyRule" that is
              // substring(2+1, 5) = "A2".
              tools.putParamValue("AC", 'T', ((String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {tools.getParamValue("Temp0037"), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {tools.getParamValue("Temp0037"), "|"})).intValue()+1), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {tools.getParamValue("Temp0037"), "!"})).intValue())})));
              actionEpilog(_runtime, "2.1.4", "Set Param.AC", null, null, tracer);
              actionProlog(_runtime, "2.1.5", "Set Param.RuleName", null, null, tracer);
              // RuleName is everything after the first '!' to the end of Temp0037, here
              // substring(6, 12) = "MyRule"; it stops before ';' only because Temp0037 already
              // does.
              tools.putParamValue("RuleName", 'T', ((String)pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {tools.getParamValue("Temp0037"), Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {tools.getParamValue("Temp0037"), "!"})).intValue()+1), Integer.valueOf(((Integer)pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {tools.getParamValue("Temp0037")})).intValue())})));
              actionEpilog(_runtime, "2.1.5", "Set Param.RuleName", null, null, tracer);
              actionProlog(_runtime, "2.1.6", "Set .ProblemCorrelation", null, null, tracer);
              // Joins the parts as ClusterName:RC AC RuleName with single spaces, e.g. "C1:R1 A2
              // MyRule".
              pega.setViaPropRef(".ProblemCorrelation", propertyRef, myStepPage, (new StringBuilder(String.valueOf(clusterNameQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert") , 'T')))).append(":").append(tools.getParamValue("RC")).append(" ").append(tools.getParamValue("AC")).append(" ").append(tools.getParamValue("RuleName")).toString()
                , "sTN", false, true);
              actionEpilog(_runtime, "2.1.6", "Set .ProblemCorrelation", null, null, tracer);
            }
            catch (Exception e) {
              tracer.setError(e);
              throw e;
            }
            finally {
              // Closes step 2.1 whether or not its steps succeeded, before the outer finally
              // closes step 2.
              actionEpilog(_runtime, "2.1", "When @contains(alertPage.Line,FuaKeys =)", null, null, tracer);
            }
          }
        }
        catch (Exception e) {
          tracer.setError(e);
          throw e;
        }
        finally {
          actionEpilog(_runtime, "2", "Otherwise When !@contains(alertPage.Line,FuaKeys = PXINSHANDLE=)", null, null, tracer);
        }
      }
    } catch (Exception e) {
      // The outer handler also ends the action trace with traceActionEnd before rethrowing; the
      // nested handlers leave that step to this one.
      tracer.setError(e);
      traceActionEnd(_runtime, tracer);
      throw e;
    }
    // Null is the only value returned; the result lives on the page and in the parameters set
    // above.
    return null;
  }

  /**
   * Property reference paired with ".ProblemCorrelation" in both setViaPropRef calls; as a static
   * field it is initialized when the class loads, before any evaluate runs.
   */
  private static final String[] propertyRef = new String[] {"", "", "ProblemCorrelation", ""};

}
