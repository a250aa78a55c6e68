/*
 * Parses the text in .ProblemCorrelationLabel into a property name and a last-step activity, then
 * splits that activity into a class and a name. Step 1 stores the text after the
 * property-reference marker in .propertyName. Step 2 stores everything after the last-step marker
 * in Param.LastStepActivity, which the when-condition then tests. Only if that parameter is
 * non-empty and not "NA" do steps 3.1 and 3.2 split it at its first space into
 * .LastStepActivityClass and .LastStepActivityName. All string work goes through
 * resolveMethodCall, and the label is resolved again for every use instead of being held in a
 * variable.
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

public class ra_model_pegaaes_work_action_clipboardlistsize_actionspecificsetup_1207112291 extends AbstractDataTransform
{
  private static final RuleTraceInfo ruleTracer;
  private static final String[] propertyNameRef = new String[] { "", "", "propertyName", "" };
  private static final String[] lastStepActivityNameRef = new String[] { "", "", "LastStepActivityName", "" };
  private static final String[] lastStepActivityClassRef = new String[] { "", "", "LastStepActivityClass", "" };
  /**
   * Resolves .ProblemCorrelationLabel on whichever step page is passed in; the constructor builds
   * it once.
   */
  private final ScalarValueQuery problemCorrelationLabelQuery;

  public ra_model_pegaaes_work_action_clipboardlistsize_actionspecificsetup_1207112291(Loadtime loadtime)
  {
    super(ruleTracer,true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    problemCorrelationLabelQuery = queryBuilderFactory.create().scalarProperty("ProblemCorrelationLabel").buildScalarValueQuery();
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    AbstractDataTransform.RuntimeTraceContext traceContext = new AbstractDataTransform.RuntimeTraceContext(runtime,tracerInfo);
    try
    {
      // .propertyName is the label text between "Property reference: " and " Last Step:"
      actionProlog(runtime,"1","Set .propertyName",null,null,traceContext);
      // The start offset 20 is the length of "Property reference:" plus the following space. For
      // the label "Property reference: .Total Last Step: Data-X DoIt", the start is 20 and " Last
      // Step:" is found at 26, so substring(20, 26) gives ".Total".
      pega.setViaPropRef(".propertyName",propertyNameRef,myStepPage,(Object)pega.resolveMethodCall("substring--(String,int,int)","substring",null,null,new Object[]{problemCorrelationLabelQuery.resolveToString(tools,myStepPage,'T'),Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{problemCorrelationLabelQuery.resolveToString(tools,myStepPage,'T'),"Property reference:"})).intValue()+20),Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{problemCorrelationLabelQuery.resolveToString(tools,myStepPage,'T')," Last Step:"})).intValue())}),"sTN",false,true);
      actionEpilog(runtime,"1","Set .propertyName",null,null,traceContext);
      actionProlog(runtime,"2","Set Param.LastStepActivity",null,null,traceContext);
      // Offset 11 skips "Last Step:" (10 characters) and its trailing space. In the same example
      // "Last Step:" starts at 27, so the text from 38 on, "Data-X DoIt", becomes the parameter.
      tools.putParamValue("LastStepActivity",'T',(String)pega.resolveMethodCall("substring--(String,int)","substring",null,null,new Object[]{problemCorrelationLabelQuery.resolveToString(tools,myStepPage,'T'),Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{problemCorrelationLabelQuery.resolveToString(tools,myStepPage,'T'),"Last Step:"})).intValue()+11)}));
      actionEpilog(runtime,"2","Set Param.LastStepActivity",null,null,traceContext);
      // The condition runs through evaluateExpression together with the rule tracer and the
      // readable expression text, so the trace shows it as a when step.
      if (super.evaluateExpression(runtime,ruleTracer,myStepPage,new EvaluateFunction<Boolean>()
      {
        @Override
        public Boolean apply(ClipboardPage myStepPage)
        {
          // Both tests must pass. An empty value or exactly "NA" skips steps 3.1 and 3.2 and
          // leaves the class and name properties unchanged.
          if (((Integer)pega.resolveMethodCall("length--(String)","length",null,null,new Object[]{tools.getParamValue("LastStepActivity")})).intValue() > 0)
            if (!tools.getParamValue("LastStepActivity").equals("NA"))
              return true;
          return false;
        }
      },"@length(Param.LastStepActivity) > 0 && Param.LastStepActivity <> NA"))
      {
        try
        {
          actionProlog(runtime,"3","When @length(Param.LastStepActivity) > 0 && Param.LastStepActivity <> NA",null,null,traceContext);
          actionProlog(runtime,"3.1","Set .LastStepActivityClass",null,null,traceContext);
          // The class is the text before the first space, so "Data-X DoIt" gives "Data-X".
          pega.setViaPropRef(".LastStepActivityClass",lastStepActivityClassRef,myStepPage,(Object)pega.resolveMethodCall("substring--(String,int,int)","substring",null,null,new Object[]{tools.getParamValue("LastStepActivity"),Integer.valueOf(0),Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{tools.getParamValue("LastStepActivity")," "})).intValue())}),"sTN",false,true);
          actionEpilog(runtime,"3.1","Set .LastStepActivityClass",null,null,traceContext);
          actionProlog(runtime,"3.2","Set .LastStepActivityName",null,null,traceContext);
          // The name is everything after the first space, so "Data-X DoIt" gives "DoIt"; any
          // further spaces stay in the name.
          pega.setViaPropRef(".LastStepActivityName",lastStepActivityNameRef,myStepPage,(Object)pega.resolveMethodCall("substring--(String,int)","substring",null,null,new Object[]{tools.getParamValue("LastStepActivity"),Integer.valueOf(((Integer)pega.resolveMethodCall("indexOf--(String,String)","indexOf",null,null,new Object[]{tools.getParamValue("LastStepActivity")," "})).intValue()+1)}),"sTN",false,true);
          actionEpilog(runtime,"3.2","Set .LastStepActivityName",null,null,traceContext);
        }
        catch (Exception e)
        {
          traceContext.setError(e);
          // This inner handler only records the error. The outer handler also ends the action
          // trace, after the finally block has closed step 3.
          throw e;
        }
        finally
        {
          // Runs on both success and failure, so the when step's prolog is always paired with an
          // epilog.
          actionEpilog(runtime,"3","When @length(Param.LastStepActivity) > 0 && Param.LastStepActivity <> NA",null,null,traceContext);
        }
      }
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
    ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION-CLIPBOARDLISTSIZE ACTIONSPECIFICSETUP #20210617T025325.260 GMT","PegaAES-Work-Action-ClipboardListSize ActionSpecificSetup","ActionItems_20180413T134857116","03-01-01","20210617T025325.260 GMT");
  }
}
