/*
 * Evaluates a When test on the primary page. It reads that page's OpenHandle property as text and
 * passes it, with the literal |, to a contains function resolved at run time through PegaAPI; the
 * Boolean that function returns becomes the result.
 */
package com.belvarex.generated.datatransform;

import com.lanritec.belvarex.priv.EvaluateFunction;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

/**
 * The When condition "@contains(.OpenHandle, |)" of the data transform ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197.
 */
final class RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure11 implements EvaluateFunction<Boolean> {

  private final ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 transform;
  private final PegaAPI pega;
  private final PublicAPI tools;
  /**
   * Built once per instance and reused on every apply call, so the query is not rebuilt for each
   * evaluation.
   */
  private final ScalarValueQuery valueQuery = FUAUtil.createQueryBuilder().scalarProperty("OpenHandle").buildScalarValueQuery();


  RaModelPegaaesWorkActionPageloadtimeActionspecificsetup_361102197Closure11(ra_model_pegaaes_work_action_pageloadtime_actionspecificsetup__361102197 transform, PegaAPI pega, PublicAPI tools) {
    this.transform = transform;
    this.pega = pega;
    this.tools = tools;
  }

  @Override
  public Boolean apply(ClipboardPage primary) {
    // The first argument to resolveMethodCall is the signature key contains--(String,String) and
    // the second is the plain name. The property text and | follow as the two String arguments,
    // and the result is cast to Boolean and unboxed.
    return ((Boolean) pega.resolveMethodCall("contains--(String,String)", "contains", null, null, valueQuery.resolveToString(tools, primary, 'T'), "|")).booleanValue();
  }
}
