/*
 * Checks that saveToDataSet returns one result per page in input order, and that a failure
 * recorded for an earlier page is kept after a later save fails with an interrupt. The save is
 * stubbed per single-page list, so each page maps to a failure of its own. The service and storage
 * collaborators are mocks that only satisfy the constructor.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.dsm.dnode.api.dataset.operation.SaveOperation;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.executor.queueprocessor.internal.message.MessageBuilderFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class QueueProcessorDataSetOperationsImplTest {

  @Test
  public void aMessageThatFailedBeforeALaterSaveTimesOutIsStillReportedAsFailed() {
    ClipboardPage rejected = mock(ClipboardPage.class);
    ClipboardPage timedOut = mock(ClipboardPage.class);
    ClipboardPage notTried = mock(ClipboardPage.class);
    SaveOperation operation = mock(SaveOperation.class);
    // The first page's save fails with a plain message.
    when(operation.save(Collections.singletonList(rejected))).thenThrow(new IllegalStateException("broker refused the message"));
    // The second page's save fails with an IllegalStateException whose cause is an
    // InterruptedException.
    when(operation.save(Collections.singletonList(timedOut))).thenThrow(new IllegalStateException(new InterruptedException()));
    QueueProcessorDataSetOperationsImpl operations = new QueueProcessorDataSetOperationsImpl(mock(DataFlowServicesProvider.class),
        new HashMap<>(), mock(MessageBuilderFactory.class), mock(QueueProcessorPartitionDAO.class), () -> mock(Configuration.class));

    Map<ClipboardPage, Optional<Throwable>> failures = operations.saveToDataSet("pyProcessOrders", mock(PublicAPI.class), operation,
        Arrays.asList(rejected, timedOut, notTried));

    // The keys come back in the order the pages were passed in.
    assertEquals(Arrays.asList(rejected, timedOut, notTried), Arrays.asList(failures.keySet().toArray()));
    // The first page keeps its own failure even though a later save was interrupted.
    assertEquals("broker refused the message", failures.get(rejected).get().getMessage());
    // The last page, whose save is never stubbed, is reported with a TimeoutException.
    assertTrue(failures.get(notTried).get() instanceof TimeoutException);
  }
}
