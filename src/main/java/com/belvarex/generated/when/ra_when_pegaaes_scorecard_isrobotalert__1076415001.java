/*
 * Returns true when the MsgID property of the page named alertPage, of class PegaAES-Data-Alert,
 * equals one of the nine codes ROBO0001 through ROBO0009. The constructor builds the MsgID query
 * once. evaluate ignores the step page and the parameters, and reads only the alert page found by
 * name through the runtime's PegaAPI.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_scorecard_isrobotalert__1076415001 extends AbstractWhen {
  public ra_when_pegaaes_scorecard_isrobotalert__1076415001(Loadtime pLoadtime) {
    super(ruleTracer);
    QueryBuilderFactory lQueryBuilderFactory = pLoadtime.get(QueryBuilderFactory.class);
    // Built once with allowMissingPropertyException. evaluate points it at the alertPage page, not
    // at the step page.
    msgIdQuery = lQueryBuilderFactory.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
  }

  protected boolean evaluate(final com.lanritec.platform.executionengine.runtime.Runtime pRuntime, final ClipboardPage myStepPage,
      final ParameterPage params) {
    PegaAPI lPega = pRuntime.getPega();
    PublicAPI lPublic = pRuntime.getTools();
    // Codes are tried in ascending order with ||, and the page lookup and query resolution repeat
    // for each code until one matches. Example: MsgID "ROBO0003" returns true after three checks,
    // while "ROBO0010" or "ROBO0000" fails all nine and returns false. To recognise another code,
    // add one more comparison to this chain.
    if (FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0001")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0002")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0003")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0004")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0005")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0006")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0007")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0008")||FUAUtil.compareTwoValues(msgIdQuery.resolveToString(lPublic, lPega.findPageWithException("alertPage", "PegaAES-Data-Alert"), 'T'),FUAUtil.C2VOp.EQ,"ROBO0009"))
    {
      return true;
    }

    // Reached only when MsgID matched none of the nine codes.
    return false;
  }

  private final ScalarValueQuery msgIdQuery;
  /**
   * Trace metadata passed to the superclass constructor and shared by all instances.
   */
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-SCORECARD ISROBOTALERT #20210617T022737.542 GMT", "PegaAES-ScoreCard isRobotAlert", "PegaAES", "09-01-01", "20210617T022737.542 GMT");
}
