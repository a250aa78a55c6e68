/*
 * Runs the begin and end of a critical area on a mocked current thread and verifies the settings
 * that end writes back.
 */
package com.lanritec.belvarex.data.internal.store;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import org.junit.Test;

/** The table information map's critical areas on the current thread. */
public class TableInformationMapImplTest
{
  @Test
  public void aCriticalAreaGivesBackAutoChainingWhenInferenceWasOff()
  {
    // auto chaining on and inference off: both getters answer false
    IPRThread thread = mock(IPRThread.class, RETURNS_DEEP_STUBS);
    // The thread is put in the container before the critical area runs and cleared in finally, so
    // no later test sees the mock.
    ThreadContainer.put(thread);
    try
    {
      // The value returned by begin is what end takes to put the settings back.
      TableInformationMapImpl.endCriticalArea(TableInformationMapImpl.beginCriticalArea());
    }
    finally
    {
      ThreadContainer.clear();
    }
    // End writes false back to auto chaining and to rule messages, which is the state begin found.
    verify(thread).setDisableAutoChaining(false);
    verify(thread.getMessageEvaluator()).setDisableRuleMessage(false);
  }
}
