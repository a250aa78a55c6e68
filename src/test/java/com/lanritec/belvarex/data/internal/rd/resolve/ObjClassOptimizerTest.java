/*
 * Checks how the class filter optimizer folds the policy filter logic into the runtime logic of a
 * report's filter info.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import org.junit.Test;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Runtime class filters and policy logic set by the class filter optimizer.
 */
public class ObjClassOptimizerTest
{
  @Test
  public void servicePolicyLogicIsAddedWithoutUnionClassOverride()
  {
    ReportContent content = new ReportContent();
    content.getFilterInfo().setPolicyFilterLogic("(T1P0)");

    // The second argument is null, and the thread is a plain mock whose methods return defaults.
    new ObjClassOptimizer().resolve(content, null, mock(PRThread.class));

    assertEquals("(T1P0)", content.getFilterInfo().getRuntimeLogic());
  }

  @Test
  public void servicePolicyLogicIsAndedToTheRuntimeLogic()
  {
    ReportContent content = new ReportContent();
    content.getFilterInfo().setRuntimeLogic("A");
    content.getFilterInfo().setPolicyFilterLogic("(T1P0)");

    new ObjClassOptimizer().resolve(content, null, mock(PRThread.class));

    // With runtime logic "A" and policy "(T1P0)", the two are joined as "A AND (T1P0)", with no
    // extra parentheses.
    assertEquals("A AND (T1P0)", content.getFilterInfo().getRuntimeLogic());
  }
}
