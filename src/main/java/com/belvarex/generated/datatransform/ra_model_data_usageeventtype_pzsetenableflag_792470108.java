/*
 * Sets pyIsEnabled on the step page to true only when the page's own pyIsEnabled is already true
 * and the Pega-RULES dynamic system setting pega/usage/enable equals "true". The query is built
 * once in the constructor, and evaluate runs one traced step that resolves both values and writes
 * the result back. On an exception the error is recorded, the trace is ended, and the exception is
 * rethrown.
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

public class ra_model_data_usageeventtype_pzsetenableflag_792470108 extends AbstractDataTransform
{
  /**
   * Built once and reused; it reads pyIsEnabled from the page it is given, which here is the step
   * page itself.
   */
  private final ScalarValueQuery enableFlagQuery;

  private static final String[] enableFlagRef = {"", "", "pyIsEnabled", ""};

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
      "RULE-OBJ-MODEL DATA-USAGEEVENTTYPE PZSETENABLEFLAG #20191113T105304.205 GMT",
      "Data-UsageEventType pzSetEnableFlag", "Pega-Desktop", "08-04-01", "20191113T111245.241 GMT");

  public ra_model_data_usageeventtype_pzsetenableflag_792470108(final Loadtime loadtime)
  {
    super(ruleTracer, true);
    final QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    enableFlagQuery = queryBuilderFactory.create().scalarProperty("pyIsEnabled").buildScalarValueQuery();
  }

  @Override
  protected Object evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage myStepPage, final ParameterPage params)
  {
    final PegaAPI pega = runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    RuntimeTraceContext runtimeTraceContext = new RuntimeTraceContext(runtime, tracerInfo);
    try
    {
      {
        actionProlog(runtime, "1", "" + "Set .pyIsEnabled", null, null, runtimeTraceContext);
        // The && short-circuits, so the system setting is looked up only when the current flag is
        // true. For example, a flag of true with a setting of "false" gives false. A flag that is
        // already false stays false on every later run. The equals check is case-sensitive, so
        // "TRUE" also gives false.
        boolean enableFlagValue = enableFlagQuery.resolveToBoolean(tools, myStepPage, 'S')
            && ((String) pega.resolveMethodCall("pyGetDynamicSystemSettings--(PublicAPI,String,String)",
                "pyGetDynamicSystemSettings", null, null,
                new Object[] { tools, "Pega-RULES", "pega/usage/enable" })).equals("true");
        // The value is written to the same property it was read from, replacing the previous flag.
        pega.setViaPropRef(".pyIsEnabled", enableFlagRef, myStepPage, enableFlagValue, "sSN", false, true);
        actionEpilog(runtime, "1", "" + "Set .pyIsEnabled", null, null, runtimeTraceContext);

      }
      return null;
    } catch (Exception e) {
      // The failure is stored on the trace context and the trace is closed before the exception
      // goes up to the caller.
      runtimeTraceContext.setError(e);
      traceActionEnd(runtime, runtimeTraceContext);
      throw e;
    }

  }
}
