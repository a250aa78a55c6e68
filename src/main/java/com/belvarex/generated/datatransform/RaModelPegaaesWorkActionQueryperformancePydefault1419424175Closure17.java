/*
 * Evaluates a When test by reading the Line property of the FirstAlertDetails page beneath the
 * step page. The text goes through a toUpperCase function resolved at run time through PegaAPI,
 * and then through a resolved contains check against MERGE INTO.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * The When condition "@contains(@toUpperCase(.FirstAlertDetails.Line),MERGE INTO)" of the data transform ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175.
 */
final class RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure17 implements EvaluateFunction<Boolean> {

  private final ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 transform;
  private final PegaAPI pega;
  private final PublicAPI tools;
  /**
   * The query walks the nested path FirstAlertDetails.Line. It is built once per instance and
   * reused by every apply call.
   */
  private final ScalarValueQuery lineQuery = FUAUtil.createQueryBuilder().page("FirstAlertDetails").scalarProperty("Line")
      .buildScalarValueQuery();


  RaModelPegaaesWorkActionQueryperformancePydefault1419424175Closure17(ra_model_pegaaes_work_action_queryperformance_pydefault_1419424175 transform, PegaAPI pega, PublicAPI tools) {
    this.transform = transform;
    this.pega = pega;
    this.tools = tools;
  }

  @Override
  public Boolean apply(ClipboardPage myStepPage) {
    // Java evaluates the inner toUpperCase call before the outer contains call, so contains
    // receives the converted line. The literal MERGE INTO is written in upper case because it is
    // compared with that upper-cased text. The Object result is cast to boolean and autoboxed back
    // to Boolean.
    return (boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null,
        new Object[] {
            pega.resolveMethodCall("toUpperCase--(String)", "toUpperCase", null, null,
                new Object[] { lineQuery.resolveToString(tools, myStepPage, 'T') }),
            "MERGE INTO" });
  }
}
