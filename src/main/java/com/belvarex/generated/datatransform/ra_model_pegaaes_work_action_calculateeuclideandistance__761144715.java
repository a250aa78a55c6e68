/*
 * Computes the square root of the sum of the squares of four decimal parameters and leaves the
 * result in .pyTempDouble on the step page. The constructor builds one scalar query for
 * pyTempDouble, and evaluate reuses it as an accumulator. Each of steps 2 to 4 reads the running
 * total back through that query, adds one new square and writes it again, so the steps must run in
 * this order. Step 5 passes the total as text to a Sqrt method call and stores the result. Each
 * step is wrapped in prolog/epilog trace calls, and any exception is recorded on the trace context
 * and rethrown.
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

public class ra_model_pegaaes_work_action_calculateeuclideandistance__761144715 extends AbstractDataTransform
{
  private static final RuleTraceInfo ruleTracer;
  /**
   * Property reference used by every write; only the third slot, the property name, is filled.
   */
  private static final String[] tempDoubleRef = new String[] { "", "", "pyTempDouble", "" };
  private final ScalarValueQuery tempDoubleQuery;

  public ra_model_pegaaes_work_action_calculateeuclideandistance__761144715(Loadtime loadtime)
  {
    super(ruleTracer,true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // Built once per instance, so each resolve only reads the current value of .pyTempDouble from
    // whichever step page is passed in.
    tempDoubleQuery = queryBuilderFactory.create().scalarProperty("pyTempDouble").buildScalarValueQuery();
  }

  // Sums the squares of Occurrences, Time, KPI and Weight in .pyTempDouble, then takes the square root.
  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    AbstractDataTransform.RuntimeTraceContext traceContext = new AbstractDataTransform.RuntimeTraceContext(runtime,tracerInfo);
    try
    {
      actionProlog(runtime,"1","Set .pyTempDouble",null,null,traceContext);
      // Step 1 overwrites rather than adds, so any earlier value of .pyTempDouble is discarded;
      // with Occurrences 3 it becomes 9.0.
      pega.setViaPropRef(".pyTempDouble",tempDoubleRef,myStepPage,tools.getParamAsBigDecimal('E',"Occurrences").multiply(tools.getParamAsBigDecimal('E',"Occurrences")).doubleValue(),"sEN",false,true);
      actionEpilog(runtime,"1","Set .pyTempDouble",null,null,traceContext);
      actionProlog(runtime,"2","Set .pyTempDouble",null,null,traceContext);
      // Reads back the total that step 1 just wrote; with Time 4 the value becomes 16 + 9 = 25.0.
      pega.setViaPropRef(".pyTempDouble",tempDoubleRef,myStepPage,tools.getParamAsBigDecimal('E',"Time").multiply(tools.getParamAsBigDecimal('E',"Time")).add(tempDoubleQuery.resolveToBigDecimal(tools,myStepPage,'E')).doubleValue(),"sEN",false,true);
      actionEpilog(runtime,"2","Set .pyTempDouble",null,null,traceContext);
      actionProlog(runtime,"3","Set .pyTempDouble",null,null,traceContext);
      pega.setViaPropRef(".pyTempDouble",tempDoubleRef,myStepPage,tools.getParamAsBigDecimal('E',"KPI").multiply(tools.getParamAsBigDecimal('E',"KPI")).add(tempDoubleQuery.resolveToBigDecimal(tools,myStepPage,'E')).doubleValue(),"sEN",false,true);
      actionEpilog(runtime,"3","Set .pyTempDouble",null,null,traceContext);
      actionProlog(runtime,"4","Set .pyTempDouble",null,null,traceContext);
      // After this step the property holds all four squares; for example, Occurrences 3, Time 4,
      // KPI 0 and Weight 0 give 25.0.
      pega.setViaPropRef(".pyTempDouble",tempDoubleRef,myStepPage,tools.getParamAsBigDecimal('E',"Weight").multiply(tools.getParamAsBigDecimal('E',"Weight")).add(tempDoubleQuery.resolveToBigDecimal(tools,myStepPage,'E')).doubleValue(),"sEN",false,true);
      actionEpilog(runtime,"4","Set .pyTempDouble",null,null,traceContext);
      actionProlog(runtime,"5","Set .pyTempDouble",null,null,traceContext);
      // The accumulated value is resolved as text and handed to the Sqrt method, whose Double
      // result is unboxed; for 25.0 this stores 5.0.
      pega.setViaPropRef(".pyTempDouble",tempDoubleRef,myStepPage,((Double)pega.resolveMethodCall("Sqrt--(String)","Sqrt",null,null,new Object[]{tempDoubleQuery.resolveToString(tools,myStepPage,'E')})).doubleValue(),"sEN",false,true);
      actionEpilog(runtime,"5","Set .pyTempDouble",null,null,traceContext);
      // The result is left on the clipboard page, not returned.
      return null;
    }
    catch (Exception e)
    {
      // The action trace is ended here only on failure, and the exception itself is rethrown
      // unchanged.
      traceContext.setError(e);
      traceActionEnd(runtime,traceContext);
      throw e;
    }
  }

  static
  {
    // Set once when the class loads, which completes before any constructor passes ruleTracer to
    // the superclass.
    ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-WORK-ACTION CALCULATEEUCLIDEANDISTANCE #20190710T084306.309 GMT","PegaAES-Work-Action CalculateEuclideanDistance","UrgencyCalculations_20180604T083445440","02-01-01","20190710T084306.309 GMT");
  }
}
