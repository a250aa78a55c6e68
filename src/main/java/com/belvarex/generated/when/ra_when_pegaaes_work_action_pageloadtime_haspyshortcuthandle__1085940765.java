/*
 * Decides whether the step page's ShortcutHandle property has non-empty text. The constructor
 * fetches the QueryBuilderFactory from Loadtime and builds a single scalar query for
 * ShortcutHandle. Each evaluate call resolves that query as text on the page it is passed and
 * compares the text with "" under FUAUtil's NE operator. A static RuleTraceInfo is shared across
 * instances and passed to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_work_action_pageloadtime_haspyshortcuthandle__1085940765 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-PAGELOADTIME HASPYSHORTCUTHANDLE #20210617T025337.516 GMT", "PegaAES-Work-Action-PageLoadTime HasPyShortcutHandle", "ActionItems_20180413T134857116", "03-01-01", "20210617T025337.516 GMT");

  public ra_when_pegaaes_work_action_pageloadtime_haspyshortcuthandle__1085940765(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // The property read is ShortcutHandle, so the class name and the rule name in the tracer are
    // not a guide to the field queried.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("ShortcutHandle").buildScalarValueQuery();
  }

  /**
   * Only the PublicAPI from runtime is used. A ShortcutHandle of "S-9" compares as not equal to ""
   * and yields true, and an empty value yields false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    return FUAUtil.compareTwoValues(scalarValueQuery.resolveToString(tools, myStepPage, 'T'), FUAUtil.C2VOp.NE, "");
  }

}
