/*
 * Checks that the tracing wrapper ends the tracer session it started, with the same source,
 * session and id, even when the wrapped execution throws, and that the failure still reaches the
 * caller.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import org.junit.Test;

public class QueueProcessorOnlyOnceExecutionWithTracerStrategyTest {

  @Test
  public void tracedExecutionEndsTheTracerSessionEvenWhenTheExecutionFails() {
    PublicAPI tools = mock(PublicAPI.class);
    TracerSession session = mock(TracerSession.class);
    TracerUtilsForQueueProcessor tracerUtils = mock(TracerUtilsForQueueProcessor.class);
    // The session is started for these tools and the id "__R1_1_" with any time counter, and the
    // test gets back the session it expects to see ended.
    when(tracerUtils.startTracerSession(eq(tools), eq("__R1_1_"), any(TimeCounter.class))).thenReturn(session);
    IQueueProcessorExecutionStrategy delegate = mock(IQueueProcessorExecutionStrategy.class);
    // Makes the wrapped execution fail every time.
    doThrow(new IllegalStateException("item failed")).when(delegate).execute();

    try {
      new QueueProcessorOnlyOnceExecutionWithTracerStrategy(mock(PRSessionProviderForModules.class), delegate,
          "SOURCE1", tracerUtils, "__R1_1_", tools).execute();
      fail("the failure of the wrapped execution must go on");
    } catch (IllegalStateException expected) {
      // the wrapped execution's failure is not swallowed
    }

    // The session passed here is the one returned by startTracerSession, so the wrapper ends the
    // session it started.
    verify(tracerUtils).endTracerSession(tools, "SOURCE1", session, "__R1_1_");
  }
}
