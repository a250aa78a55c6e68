/*
 * Tests two values on the thread page pxThread of class Code-Pega-Thread. Two scalar queries,
 * built once in the constructor and shared by every call, read pzIsACContext and pxThreadName from
 * that page. evaluate returns true if the flag reads as the string true, or if the thread name
 * contains the mdcTarget parameter converted to upper case and wrapped as a slash, the value, then
 * an underscore.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when__baseclass_pzisajaxcontainercontext__381013037 extends AbstractWhen {

  private final ScalarValueQuery acContextQuery;
  private final ScalarValueQuery threadNameQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISAJAXCONTAINERCONTEXT #20181015T130125.319 GMT", "@baseclass pzIsAJAXContainerContext", "Pega-RULES", "08-02-01", "20181031T102146.791 GMT");

  public ra_when__baseclass_pzisajaxcontainercontext__381013037(Loadtime loadtime) {
    super(ruleTracer);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    
    acContextQuery = queryBuilderFactory.create()
        .allowMissingPropertyException()
        .scalarProperty("pzIsACContext")
        .buildScalarValueQuery();
    
    threadNameQuery = queryBuilderFactory.create()
        .allowMissingPropertyException()
        .scalarProperty("pxThreadName")
        .buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

    PegaAPI pegaAPI = runtime.getPega();
    PublicAPI publicAPI = runtime.getTools();
    // The flag test comes first and short-circuits, so the thread name test and its parameter
    // lookup run only when pzIsACContext is not exactly the string true; equals is case-sensitive,
    // so a value of TRUE fails this test.
    if ((acContextQuery.resolveToString(publicAPI, pegaAPI.findPageWithException("pxThread", "Code-Pega-Thread"), 'T').equals("true"))
        || ((Boolean) pegaAPI.resolveMethodCall("contains--(String,String)",
            "contains", "Pega-RULES", "String",
            new Object[] {threadNameQuery.resolveToString(publicAPI, pegaAPI.findPageWithException("pxThread", "Code-Pega-Thread"), 'T'), new StringBuilder("/").append((String) pegaAPI.resolveMethodCall("toUpperCase--(String)",
                "toUpperCase", null, null,
                new Object[] {publicAPI.getParamValue("mdcTarget")})).append("_").toString()}))) {
      // Example: with mdcTarget set to abc, the name test searches for /ABC_, so any thread name
      // containing /ABC_ reaches this return true.
      return true;

    }
    return false;


  }

}
