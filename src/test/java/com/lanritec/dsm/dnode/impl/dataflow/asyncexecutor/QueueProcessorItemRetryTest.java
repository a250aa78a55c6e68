/*
 * Drives QueueProcessorOnlyOnceExecutionStrategy through before, run and after with an activity
 * that always throws, using mocked tools, database and partition offsets. The processor config
 * allows 3 attempts, starts with a delay of 2 and grows it by a factor of 3. The clock is fixed at
 * 12:00:00, so the scheduled times are exact. The helper returns the copy of the item that the
 * retry handler updates, and the tests check what is written to that copy, to the delayed or
 * broken page, and the order of the database calls.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.mockito.InOrder;

/**
 * A queue processor's item taken from its partition and processed by the processor's activity: a
 * failure is rolled back and the item goes to the delayed queue for its next attempt, its delay
 * growing by the processor's factor, or at its last attempt to the broken queue; either way its
 * offset is committed, so the partition does not hand it out again.
 */
public class QueueProcessorItemRetryTest {

  /**
   * Deep stubs let a chained call such as getThread().getAuthorization() be stubbed in one step.
   */
  private final PublicAPI tools = mock(PublicAPI.class, RETURNS_DEEP_STUBS);
  private final Database db = mock(Database.class);
  private final QueueProcessorRegistrar registrar = mock(QueueProcessorRegistrar.class);
  private final QueueProcessorPartitionDAO offsets = mock(QueueProcessorPartitionDAO.class);
  private final QueueProcessorOffsetChecker offsetChecker = mock(QueueProcessorOffsetChecker.class);
  private final ClipboardPage delayed = mock(ClipboardPage.class);
  private final ClipboardPage broken = mock(ClipboardPage.class);

  @Before
  public void setUp() {
    // A spy keeps the real date arithmetic and fixes only the current timestamp, which every
    // expected time is computed from.
    DateTimeUtils clock = spy(PRDateTimeUtils.getInstance());
    doReturn("20240110T120000.000 GMT").when(clock).getCurrentTimeStamp();
    when(tools.getDateTimeUtils()).thenReturn(clock);
    when(tools.getDatabase()).thenReturn(db);
    when(tools.getThread().getAuthorization()).thenReturn(null);
    when(tools.createPage("System-Message-QueueProcessor-DelayedItem", "")).thenReturn(delayed);
    when(tools.createPage("System-Message-QueueProcessor-BrokenItem", "")).thenReturn(broken);
    // The error details page is a plain mock, so anything written to it goes unchecked.
    when(tools.createPage(QueueProcessorMessageRetryHandler.EMBED_QUEUE_ERROR_DETAILS, "")).thenReturn(mock(ClipboardPage.class));

    QueueProcessorConfig config = mock(QueueProcessorConfig.class);
    when(config.getMaxAttempts()).thenReturn(3);
    when(config.getInitialDelay()).thenReturn(2);
    when(config.getDelayFactor()).thenReturn(3f);
    when(registrar.getQueueProcessorConfig("pyProcessOrders")).thenReturn(config);
    // The offset check always says to process, so the item always reaches the activity.
    when(offsetChecker.shouldProcessMessage(eq("pyProcessOrders"), any(), eq(tools))).thenReturn(true);
    when(offsets.getPartitionOffsetInfo(tools, "pyProcessOrders")).thenReturn(new PartitionOffsetInfo<>("pyProcessOrders"));
    // Clears the partition data kept statically by QueueProcessorPartitionData, so an item from
    // one test does not carry into the next.
    QueueProcessorPartitionData.clearPartitionInfo();
  }

  /** Takes an item that failed the given number of times before and runs it through a failing activity; returns the page the retry works on. */
  private ClipboardPage processFailing(int attemptsBefore) {
    return processFailing(attemptsBefore, new IllegalStateException("order locked"));
  }

  private ClipboardPage processFailing(int attemptsBefore, RuntimeException failure) {
    ClipboardPage item = mock(ClipboardPage.class);
    ClipboardPage retried = mock(ClipboardPage.class);
    when(item.getString("pxStreamPosition")).thenReturn("17");
    // The retry works on the item's copy, so the assertions look at retried and not at item.
    when(item.copy()).thenReturn(retried);
    // Attempts made before this run, which the handler raises by one.
    when(retried.getInteger("pzAttempts")).thenReturn(attemptsBefore);
    when(retried.getProperty("pzProcessingErrorDetails")).thenReturn(mock(ClipboardProperty.class));
    ClipboardPage dataFlow = mock(ClipboardPage.class);
    when(dataFlow.getString("pyPurpose")).thenReturn("pyProcessOrders");
    IQueueProcessorExecutor failingActivity = (aTools, aItem, aDataFlow) -> {
      throw failure;
    };

    QueueProcessorOnlyOnceExecutionStrategy strategy = new QueueProcessorOnlyOnceExecutionStrategy(
        mock(PRSessionProviderForModules.class), tools, item, dataFlow, failingActivity,
        new QueueProcessorMessageRetryHandler(mock(QueueProcessorDataSetOperations.class), registrar, new QueueProcessorRetryStrategy(registrar)),
        mock(QueueProcessorPALService.class), offsets, offsetChecker);
    // Runs the three phases in the order an executor calls them, so the failure is handled and the
    // offset is committed in after.
    strategy.before();
    strategy.run();
    strategy.after();
    return retried;
  }

  @Test
  public void aFailedItemIsDelayedByItsGrowingIntervalUntilItsLastAttemptBreaksIt() throws Exception {
    ClipboardPage second = processFailing(1);

    // Rolling back first undoes the failed activity's work; the deferred saves of the delayed item
    // and the offset come after it and before the single commit.
    InOrder order = inOrder(db, offsets);
    order.verify(db).rollback();
    order.verify(db).saveDeferred(delayed, false, false);
    order.verify(offsets).saveDeferred(eq(tools), eq("pyProcessOrders"), any());
    order.verify(db).commit();
    // 1 earlier attempt plus this one gives 2.
    verify(second).putString("pzAttempts", "2");
    // 2 minutes for the first retry, times 3 for the second
    verify(delayed).putString("pzTimeForProcessing", "20240110T120600.000 GMT");
    verify(delayed).putString("pyItemStatus", "SCHEDULED");
    verify(delayed).putAll(second, (byte) 0);

    // 2 earlier attempts plus this one gives 3, which equals the maximum of 3, so the item goes to
    // the broken queue.
    ClipboardPage third = processFailing(2);
    verify(third).putString("pzAttempts", "3");
    verify(broken).putAll(third, (byte) 0);
    verify(db).saveDeferred(broken, false, false);
    // On its last attempt the item is never placed on the delayed queue.
    verify(delayed, never()).putAll(third, (byte) 0);
  }

  @Test
  public void anActivityFailureWithoutMessageIsRolledBackAndDelayedRatherThanCommitted() throws Exception {
    // A NullPointerException carries no message, and the item is still rolled back and delayed
    // like any other failure.
    ClipboardPage retried = processFailing(1, new NullPointerException());

    InOrder order = inOrder(db);
    order.verify(db).rollback();
    order.verify(db).saveDeferred(delayed, false, false);
    verify(delayed).putAll(retried, (byte) 0);
  }
}
