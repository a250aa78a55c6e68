/*
 * Sets three text parameters from the Line property of the page named "alertPage", whose class is
 * PegaAES-Data-Alert, by chaining string functions. Line is trimmed at its last ':' to give
 * CacheString, that result is trimmed again at its last ':' to give CacheNameString, and the text
 * after its last '*' becomes CacheName. Each step reads the parameter written by the step before
 * it, so the order of the three steps must stay as it is.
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

public class ra_model_pegaaes_data_alert_pcforpega0016_82587551 extends AbstractDataTransform
{

  /**
   * The query is built once at load time and reads only the scalar property "Line". It is reused
   * against whichever page evaluate looks up.
   */
  private final ScalarValueQuery scalarValueQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-MODEL PEGAAES-DATA-ALERT PCFORPEGA0016 #20210617T022643.649 GMT", "PegaAES-Data-Alert PCforPEGA0016", "PegaAES", "09-01-01", "20210617T022643.649 GMT");

  public ra_model_pegaaes_data_alert_pcforpega0016_82587551(Loadtime loadtime)
  {
    super(ruleTracer, true);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.scalarValueQuery = queryBuilderFactory.create().scalarProperty("Line").buildScalarValueQuery();
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    AbstractDataTransform.RuntimeTraceContext runtimeTraceContext = new AbstractDataTransform.RuntimeTraceContext(runtime, this.tracerInfo);
    try
    {
      actionProlog(runtime, "1", "Set Param.CacheString", null, null, runtimeTraceContext);
      // The page is looked up by the name "alertPage" rather than taken from myStepPage. Following
      // the function names, a Line of "a*b:c:d" gives CacheString "a*b:c".
      tools.putParamValue("CacheString", 'T', (String)pega.resolveMethodCall("whatComesBeforeLast--(String,char)", "whatComesBeforeLast", null, null, new Object[] { this.scalarValueQuery.resolveToString(tools, pega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'), Character.valueOf(':') }));
      actionEpilog(runtime, "1", "Set Param.CacheString", null, null, runtimeTraceContext);
      actionProlog(runtime, "2", "Set Param.CacheNameString", null, null, runtimeTraceContext);
      // The input is the parameter written in step 1, so for the example above CacheNameString
      // becomes "a*b".
      tools.putParamValue("CacheNameString", 'T', (String)pega.resolveMethodCall("whatComesBeforeLast--(String,char)", "whatComesBeforeLast", null, null, new Object[] { tools.getParamValue("CacheString"), Character.valueOf(':') }));
      actionEpilog(runtime, "2", "Set Param.CacheNameString", null, null, runtimeTraceContext);
      actionProlog(runtime, "3", "Set Param.CacheName", null, null, runtimeTraceContext);
      // The split character here is '*' rather than ':', so the example yields CacheName "b".
      tools.putParamValue("CacheName", 'T', (String)pega.resolveMethodCall("whatComesAfterLast--(String,char)", "whatComesAfterLast", null, null, new Object[] { tools.getParamValue("CacheNameString"), Character.valueOf('*') }));
      actionEpilog(runtime, "3", "Set Param.CacheName", null, null, runtimeTraceContext);
      // The result of this transform is the three parameters, so the method returns null.
      return null;
    }
    catch (Exception e)
    {
      // A failed page lookup or function call stops the remaining steps, and any parameters set
      // before the failure stay as they are.
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }
  }
}
