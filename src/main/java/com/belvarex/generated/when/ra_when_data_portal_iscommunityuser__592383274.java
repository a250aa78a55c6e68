/*
 * Tests whether the requestor uses the "community" authentication service and arrived through a
 * servlet whose name starts with "PRAuth". The constructor builds three queries. Evaluate runs
 * three nested checks against the pxRequestor page, passing each check as a named method call to
 * pega.resolveMethodCall with an Object[] of arguments. The checks run in order, and the first one
 * that fails ends the method with false, skipping the rest.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_data_portal_iscommunityuser__592383274 extends AbstractWhen
{
  private final ScalarValueQuery servletNameQuery;
  private final ScalarValueQuery authenticationServiceQuery;
  /**
   * Reads the same pyAuthenticationService as authenticationServiceQuery, but is built with
   * buildPropertyQuery. Resolving it yields the property itself, which matches the
   * ClipboardProperty argument that PropertyHasValue expects.
   */
  private final PropertyQuery authenticationServicePropertyQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN DATA-PORTAL ISCOMMUNITYUSER #20210617T023610.204 GMT", "Data-Portal IsCommunityUser", "PegaAESService", "09-01-01", "20210617T023610.204 GMT");

  public ra_when_data_portal_iscommunityuser__592383274(Loadtime loadtime)
  {
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    this.authenticationServicePropertyQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAuthenticationService").buildPropertyQuery();
    this.authenticationServiceQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pyAuthenticationService").buildScalarValueQuery();
    this.servletNameQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxReqServletNameReal").buildScalarValueQuery();
  }

  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params)
  {
    PegaAPI pega = runtime.getPega();
    PublicAPI tools = runtime.getTools();
    Object[] args = new Object[1];
    // The presence check comes first, so the string comparison below runs only when the property
    // has a value.
    args[0] = this.authenticationServicePropertyQuery.resolve(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"));
    if (((Boolean)pega.resolveMethodCall("PropertyHasValue--(ClipboardProperty)", "PropertyHasValue", null, null, args)).booleanValue())
    {
      // A new array is needed because equals and startsWith each take two arguments, while the
      // first call took one.
      args = new Object[2];
      args[0] = this.authenticationServiceQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T');
      args[1] = "community";
      if (((Boolean)pega.resolveMethodCall("equals--(String,String)", "equals", null, null, args)).booleanValue())
      {
        args = new Object[2];
        args[0] = this.servletNameQuery.resolveToString(tools, pega.findPageWithException("pxRequestor", "Code-Pega-Requestor"), 'T');
        args[1] = "PRAuth";
        // Prefix test only: a servlet name such as PRAuthX passes, but a name that merely contains
        // PRAuth further in does not.
        if (((Boolean)pega.resolveMethodCall("startsWith--(String,String)", "startsWith", null, null, args)).booleanValue())
          return true;
      }
    }
    return false;
  }
}
