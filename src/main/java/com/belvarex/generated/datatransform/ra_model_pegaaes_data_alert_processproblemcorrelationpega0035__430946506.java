/*
 * Derives ProblemCorrelation on the step page from its Line and LastStep properties. It first
 * stores two parameters: LastStep, the text before the first '#', trimmed, and PropName, the part
 * of Line after the "Property reference:" label. Later steps read these values back through tools,
 * so both set steps must run first. A PropName that trims to start with "D_" and holds more than
 * one underscore yields "D_" plus its first name segment; any other case keeps Line from the label
 * onward, and both append the last step. Every numbered step is bracketed by matching prolog and
 * epilog trace calls, with finally blocks closing each When and Otherwise step even when it fails.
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

public class ra_model_pegaaes_data_alert_processproblemcorrelationpega0035__430946506 extends AbstractDataTransform {
  
  private static final String[] propRef = new String[] {"", "", "ProblemCorrelation", ""};
  
  private final ScalarValueQuery lineQuery;
  private final ScalarValueQuery lastStepQuery;
  private static final RuleTraceInfo ruleTracer =
    new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PROCESSPROBLEMCORRELATIONPEGA0035 #20210617T022643.930 GMT",
    "PegaAES-Data-Alert ProcessProblemCorrelationPEGA0035",
    "PegaAES",
    "09-01-01",
    "20210617T022643.930 GMT");
  
  /**
   * Builds the LastStep and Line queries once per instance from the load-time factory.
   */
  public ra_model_pegaaes_data_alert_processproblemcorrelationpega0035__430946506(Loadtime loadtime) {
    super(ruleTracer,true);
    QueryBuilderFactory queryBuilderFactory=loadtime.<QueryBuilderFactory>get(QueryBuilderFactory.class);
    this.lastStepQuery=queryBuilderFactory.create().scalarProperty("LastStep").buildScalarValueQuery();
    this.lineQuery=queryBuilderFactory.create().scalarProperty("Line").buildScalarValueQuery();
  }
  
  
  @Override
  protected Object evaluate(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params) {
    final PegaAPI pega = runtime.getPega(); 
    final PublicAPI tools = runtime.getTools(); 
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
    try {
      actionProlog(runtime, "2", "Set Param.LastStep", null, null, runtimeTraceContext);
      // Keeps only the text before the first '#' and trims it, so a value like "Activity X #3" is
      // stored as "Activity X".
      tools.putParamValue("LastStep", 'T', (String) pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {pega.resolveMethodCall("whatComesBeforeFirst--(String,char)", "whatComesBeforeFirst", null, null, new Object[] {lastStepQuery.resolveToString(tools, myStepPage, 'T'), Character.valueOf('#')})}));
      actionEpilog(runtime, "2", "Set Param.LastStep", null, null, runtimeTraceContext);
      actionProlog(runtime, "3", "Set Param.PropName", null, null, runtimeTraceContext);
      // The start index is the label's position plus its length (19), so the label itself is
      // dropped. With the label at index 7 the value starts at 26 and keeps any space that follows
      // the label, which the later steps trim away.
      tools.putParamValue("PropName", 'T', (String) pega.resolveMethodCall("substring--(String,int)", "substring", null, null, new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), (((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), "Property reference:"})).intValue()) + (((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {"Property reference:"})).intValue())}));
      actionEpilog(runtime, "3", "Set Param.PropName", null, null, runtimeTraceContext);
      if (super.evaluateExpression(runtime, ruleTracer, myStepPage, new EvaluateFunction<Boolean>() {
          
          @Override
          public Boolean apply(final ClipboardPage myStepPage) {
            // Reads PropName from the parameter page rather than from the page argument and tests
            // the trimmed value for a "D_" prefix.
            return ((Boolean) pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, new Object[] {pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {tools.getParamValue("PropName")}), (String) "D_"})).booleanValue();
          } 
        }
      ,"@startsWith(@trim(Param.PropName),D_)")) {
        try {
          actionProlog(runtime, "4", "When @startsWith(@trim(Param.PropName),D_)", null, null, runtimeTraceContext);
          actionProlog(runtime, "4.1", "Set Param.DPropName", null, null, runtimeTraceContext);
          // Untrimmed copy of PropName, used only as the input to the underscore count below.
          tools.putParamValue("DPropName", 'T', tools.getParamValue("PropName"));
          actionEpilog(runtime, "4.1", "Set Param.DPropName", null, null, runtimeTraceContext);
          actionProlog(runtime, "4.2", "Set Param.Count", null, null, runtimeTraceContext);
          // Count is the number of underscores, found as the length difference after every "_" is
          // removed. Example: " D_Foo_Bar" is 10 long and 8 without underscores, so Count is 2;
          // "D_Foo" gives 1 and takes the Otherwise branch.
          tools.putParamValue("Count", 'N', (((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {tools.getParamValue("PropName")})).intValue()) - (((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {pega.resolveMethodCall("replaceAll--(String,String,String)", "replaceAll", null, null, new Object[] {tools.getParamValue("DPropName"), (String) "_", (String) ""})})).intValue()));
          actionEpilog(runtime, "4.2", "Set Param.Count", null, null, runtimeTraceContext);
          // The condition comes from the helper closure built with this instance and tools; its
          // text form Param.Count>1 is passed alongside.
          if (super.evaluateExpression(runtime, ruleTracer, myStepPage,
            new RaModelPegaaesDataAlertProcessproblemcorrelationpega0035_430946506Closure2(this, tools)
          ,"Param.Count>1")) {
            try {
              actionProlog(runtime, "4.3", "When Param.Count>1", null, null, runtimeTraceContext);
              actionProlog(runtime, "4.3.1", "Set Param.NewProp", null, null, runtimeTraceContext);
              // Drops the two-character "D_" prefix from the trimmed PropName, so "D_Foo_Bar"
              // becomes "Foo_Bar".
              tools.putParamValue("NewProp", 'T', (String) pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {tools.getParamValue("PropName")}), Integer.valueOf(2), ((Integer) pega.resolveMethodCall("length--(String)", "length", null, null, new Object[] {pega.resolveMethodCall("trim--(String)", "trim", null, null, new Object[] {tools.getParamValue("PropName")})})).intValue()}));
              actionEpilog(runtime, "4.3.1", "Set Param.NewProp", null, null, runtimeTraceContext);
              actionProlog(runtime, "4.3.2", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
              // Keeps NewProp up to its first underscore, so "Foo_Bar" gives "D_Foo", followed
              // directly by "Last Step: " and the LastStep parameter. Because Count is above 1 and
              // only one underscore was removed with the prefix, NewProp still holds at least one
              // underscore here.
              pega.setViaPropRef(".ProblemCorrelation", this.propRef, myStepPage,
                (String)(("D_") + ((String) pega.resolveMethodCall("substring--(String,int,int)", "substring", null, null, new Object[] {tools.getParamValue("NewProp"), Integer.valueOf(0), ((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {tools.getParamValue("NewProp"), "_"})).intValue()})) + ("Last Step: ") + (tools.getParamValue("LastStep")))
                , "sTN", false, true);
              actionEpilog(runtime, "4.3.2", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
            } catch (Exception exception) {
              // Inner handlers only record the error and rethrow; the finally block closes this
              // step and the outer handler ends the trace action.
              runtimeTraceContext.setError(exception);
              throw exception;
            } finally {
              actionEpilog(runtime, "4.3", "When Param.Count>1", null, null, runtimeTraceContext);
            } 
          } else {
            try {
              actionProlog(runtime, "4.4", "Otherwise ", null, null, runtimeTraceContext);
              actionProlog(runtime, "4.4.1", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
              // Here the substring starts at the label's own index, so the "Property reference:"
              // text is kept, followed by " Last Step: " with a leading space and then LastStep.
              pega.setViaPropRef(".ProblemCorrelation", this.propRef, myStepPage,
                (String)(String.valueOf((String) pega.resolveMethodCall("substring--(String,int)", "substring", null, null, new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), "Property reference:"})).intValue())})) + (" Last Step: ") + (tools.getParamValue("LastStep")))
                , "sTN", false, true);
              actionEpilog(runtime, "4.4.1", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
            } catch (Exception exception) {
              runtimeTraceContext.setError(exception);
              throw exception;
            } finally {
              actionEpilog(runtime, "4.4", "Otherwise ", null, null, runtimeTraceContext);
            } 
          } 
        } catch (Exception exception) {
          runtimeTraceContext.setError(exception);
          throw exception;
        } finally {
          actionEpilog(runtime, "4", "When @startsWith(@trim(Param.PropName),D_)", null, null, runtimeTraceContext);
        } 
      } else {
        try {
          actionProlog(runtime, "5", "Otherwise ", null, null, runtimeTraceContext);
          actionProlog(runtime, "5.1", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
          // Builds the same value as step 4.4.1, used when the trimmed PropName does not start
          // with "D_".
          pega.setViaPropRef(".ProblemCorrelation", this.propRef, myStepPage,
            (String)(String.valueOf((String) pega.resolveMethodCall("substring--(String,int)", "substring", null, null, new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), Integer.valueOf(((Integer) pega.resolveMethodCall("indexOf--(String,String)", "indexOf", null, null, new Object[] {lineQuery.resolveToString(tools, myStepPage, 'T'), "Property reference:"})).intValue())})) + (" Last Step: ") + (tools.getParamValue("LastStep")))
            , "sTN", false, true);
          actionEpilog(runtime, "5.1", "Set .ProblemCorrelation", null, null, runtimeTraceContext);
        } catch (Exception exception) {
          runtimeTraceContext.setError(exception);
          throw exception;
        } finally {
          actionEpilog(runtime, "5", "Otherwise ", null, null, runtimeTraceContext);
        } 
      } 
      return null;
    } catch (Exception exception) {
      // Errors from any step arrive here after the inner handlers have already recorded them; the
      // trace action is ended before the exception is rethrown.
      runtimeTraceContext.setError(exception);
      this.traceActionEnd(runtime, runtimeTraceContext);
      throw exception;
    } 
  } 
}
