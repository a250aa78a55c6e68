/*
 * Gets its answer by calling the function IsInPageList, identified by the strings Pega-RULES and
 * Utilities, through PegaAPI.resolveMethodCall. It passes three arguments: the CurrentCluster
 * value read from the OperatorID page, the literal "ClusterName", and the pxResults property of
 * the D_HibernationMode page. The function's Boolean result is returned as is.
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

public class ra_when_pegaaes_ui__ishibernationmode__1622524295 extends AbstractWhen {
  public ra_when_pegaaes_ui__ishibernationmode__1622524295(Loadtime pLoadtime) {
    super(ruleTracer);
    QueryBuilderFactory lQueryBuilderFactory = pLoadtime.get(QueryBuilderFactory.class);
    // Built once. evaluate resolves it against the OperatorID page of class Data-Admin-Operator-ID
    // rather than against the step page.
    currentClusterQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("CurrentCluster").buildScalarValueQuery();
  }

  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime pRuntime, final ClipboardPage myStepPage,
      final ParameterPage params) {
    PegaAPI lPega = pRuntime.getPega();
    PublicAPI lPublic = pRuntime.getTools();
    // The signature string must match the argument array: two Strings and then a
    // ClipboardProperty, in that order. The result is cast to Boolean and unboxed on return, so a
    // null result would raise a NullPointerException here.
    return (java.lang.Boolean) lPega.resolveMethodCall("IsInPageList--(String,String,ClipboardProperty)", "IsInPageList", "Pega-RULES", "Utilities", new Object[] { currentClusterQuery.resolveToString(lPublic, lPega.findPageWithException("OperatorID", "Data-Admin-Operator-ID"), 'T'), "ClusterName", lPega.findPageWithException("D_HibernationMode", "Code-Pega-List").getProperty(lPega, "pxResults") });
  }

  private final ScalarValueQuery currentClusterQuery;
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-UI- ISHIBERNATIONMODE #20210617T022737.717 GMT", "PegaAES-UI- IsHibernationMode", "PegaAES", "09-01-01", "20210617T022737.717 GMT");
}
