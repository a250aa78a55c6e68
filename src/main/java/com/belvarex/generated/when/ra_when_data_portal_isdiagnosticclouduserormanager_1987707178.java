/*
 * Returns true when the requestor's pxUserIdentifier equals either "DiagnosticCloudUser" or
 * "DiagnosticCloudManager". A single scalar query, built once in the constructor, is resolved
 * against the pxRequestor page up to twice per call. Each equality test goes through
 * pega.resolveMethodCall with a two-element argument array.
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

public class ra_when_data_portal_isdiagnosticclouduserormanager_1987707178 extends AbstractWhen
{
  private final ScalarValueQuery userIdentifierQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISDIAGNOSTICCLOUDUSERORMANAGER #20210617T023610.229 GMT", "Data-Portal IsDiagnosticCloudUserorManager", "PegaAESService", "09-01-01", "20210617T023610.229 GMT");

  public ra_when_data_portal_isdiagnosticclouduserormanager_1987707178(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.userIdentifierQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxUserIdentifier").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    Object[] args = new Object[2];
    args[0] = this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T');
    args[1] = "DiagnosticCloudUser";
    // Negated test: a match on DiagnosticCloudUser skips the inner block and falls through to
    // return true, with no second lookup.
    if (!((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, args)).booleanValue())
    {
      args = new Object[2];
      // Resolves the identifier again rather than reusing args[0] from the first test, so the
      // requestor page is looked up a second time.
      args[0] = this.userIdentifierQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T');
      args[1] = "DiagnosticCloudManager";
      // Reached only after the first name failed, so false here means neither name matched.
      if (!((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, args)).booleanValue())
        return false;
    }
    return true;
  }
}
