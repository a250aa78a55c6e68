/*
 * Tests whether the requestor's user agent string contains a fixed marker. A scalar query for
 * pyUserAgent is built once at load time. Each evaluation runs that query against the pxRequestor
 * page of class Code-Pega-Requestor, then passes the resulting text and the marker to a contains
 * function resolved by name.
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

public class ra_when__baseclass_pzishybridclient_961770926 extends AbstractWhen
{

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN @BASECLASS PZISHYBRIDCLIENT #20180713T133329.870 GMT", "@baseclass pzIsHybridClient", "Pega-UIEngine", "08-01-01", "20180713T133329.870 GMT");

  /**
   * Built once in the constructor and reused by every evaluation. It reads from whichever page it
   * is handed, which here is the requestor page rather than the step page.
   */
  private final ScalarValueQuery userAgentQuery;


  public ra_when__baseclass_pzishybridclient_961770926(Loadtime loadtime)
  {

    super(ruleTracer);

    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);

    userAgentQuery = queryBuilderFactory.create()
       .allowMissingPropertyException()
       .scalarProperty("pyUserAgent")
       .buildScalarValueQuery();

  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime __runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = __runtime.getPega();
    PublicAPI tools = __runtime.getTools();
    // Only the requestor page is read, and the step page and parameters are ignored. The boxed
    // Boolean returned by resolveMethodCall is cast and unboxed as the result.
    return (Boolean) pega.resolveMethodCall("contains--(String,String)", 
                                            "contains", null, null, 
                                            new Object[]{
                                                         userAgentQuery.resolveToString(
                                                                      tools, 
                                                                      pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 
                                                                      'T'), 
                                                        "AmpWebControl"});
  }

}
