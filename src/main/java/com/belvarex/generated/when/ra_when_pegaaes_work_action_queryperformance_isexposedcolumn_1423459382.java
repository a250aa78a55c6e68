/*
 * Decides whether the PRReadCount value on the step page's QueryInfo page is positive. The
 * constructor builds a scalar query that first steps into QueryInfo and then reads PRReadCount,
 * and evaluate resolves it as an int. The query is built once per instance, while the static
 * RuleTraceInfo is shared and passed to AbstractWhen.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

public class ra_when_pegaaes_work_action_queryperformance_isexposedcolumn_1423459382 extends AbstractWhen {

  private final ScalarValueQuery scalarValueQuery;

  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-OBJ-WHEN PEGAAES-WORK-ACTION-QUERYPERFORMANCE ISEXPOSEDCOLUMN #20210617T022738.446 GMT", "PegaAES-Work-Action-QueryPerformance IsExposedColumn", "PegaAES", "09-01-01", "20210617T022738.446 GMT");

  public ra_when_pegaaes_work_action_queryperformance_isexposedcolumn_1423459382(Loadtime loadtime) {
    super(ruleTracer);
    final QueryBuilderFactory queryBuilderFactory = (QueryBuilderFactory) loadtime.get(QueryBuilderFactory.class);
    // The page step must come before scalarProperty so that PRReadCount is looked up inside
    // QueryInfo rather than on the step page itself.
    scalarValueQuery = queryBuilderFactory.create().allowMissingPropertyException().page("QueryInfo").scalarProperty("PRReadCount").buildScalarValueQuery();
  }

  /**
   * The (int)(long) 0 casts still produce plain 0, so the test is a strict greater-than on the
   * resolved int. A count of 3 returns true, while 0 or a negative value returns false.
   */
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {
    runtime.getPega();
    final PublicAPI tools = runtime.getTools();
    if ((scalarValueQuery.resolveToInt(tools, myStepPage, 'N') > (int) (long) 0))
    {return true;    }
    else
    {return false;    }
  }

}
