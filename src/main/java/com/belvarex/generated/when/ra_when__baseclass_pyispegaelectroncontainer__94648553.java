/*
 * Decides the condition by checking whether the requestor's user-agent text contains a fixed
 * marker. The constructor builds one scalar query for pyUserAgent under the pyHTTPRequestHeaders
 * page. evaluate runs that query against the pxRequestor page and passes the string to a
 * dynamically resolved contains call.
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

// When Rule Form

public class ra_when__baseclass_pyispegaelectroncontainer__94648553 extends AbstractWhen
{
  private final ScalarValueQuery userAgentQuery;
  private static final RuleTraceInfo ruleTracer;

  public ra_when__baseclass_pyispegaelectroncontainer__94648553(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    // The builder steps run in order, page before property, so the query resolves the path
    // pyHTTPRequestHeaders.pyUserAgent; it is built once and shared by all calls.
    this.userAgentQuery = queryBuilderFactory.create().allowMissingPropertyException().page("pyHTTPRequestHeaders").scalarProperty("pyUserAgent").buildScalarValueQuery();

  }

  static
  {
  	ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PYISPEGAELECTRONCONTAINER #20180713T135540.032 GMT", "@baseclass pyIsPegaElectronContainer", "Pega-Desktop", "08-01-01", "20180713T135540.032 GMT");
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    // The query is resolved as text with the 'T' flag on the page found by findPageWithException.
    // The Boolean returned by contains is cast and unboxed, so a null result would throw
    // NullPointerException rather than yield false.
    return ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", "Pega-RULES", "String", new Object[]{userAgentQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T'), "PegaElectronContainer"})).booleanValue();
  }
}
