/*
 * Checks two message paths of the queue processor. The first builds a queued message through the
 * factory's fluent builder, clones it with raised attempt counts and lock details, and checks that
 * the clone carries every original field while the original stays unchanged. The second builds an
 * error page and then a delayed-queue page through the builder factory against a deep-stubbed
 * PublicAPI. It checks the properties written and the order in which the delayed page is filled.
 */
package com.lanritec.platform.executor.queueprocessor.internal.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfigurationBuilder;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessage;

import java.util.Date;

import org.junit.Test;
import org.mockito.InOrder;

/**
 * A queue processor's item: queued, taken again for a retry with its attempts counted, and, when
 * processing fails, copied into the delayed queue with the error that made it fail.
 */
public class QueueProcessorItemTest {

    @Test
    public void itemIsTakenAgainForItsRetryWithItsAttemptsCounted() {
        QueueProcessorMessageFactoryImpl factory = new QueueProcessorMessageFactoryImpl(mock(PRDateTimeUtils.class));
        ClipboardPage content = mock(ClipboardPage.class);
        when(content.getClassName()).thenReturn("Work-Order");
        // Only the identity of this lock configuration is checked later, not its settings.
        QueueProcessorLockConfiguration lock = QueueProcessorLockConfigurationBuilder.primaryPageLock().build();

        QueueProcessorMessage queued = factory.create("pyProcessOrders", "item-1")
                .withContent(content)
                .withActivity("ProcessOrder")
                .withActivityParam("priority", "high")
                .withLockingConfig(lock)
                .withAttempts(0)
                .toMessage();

        Date firstLock = new Date(1000L);
        // clone starts a builder seeded from queued and overrides only the attempts and lock
        // details, so every other field must copy across.
        QueueProcessorMessage retried = factory.clone(queued)
                .withAttempts(queued.getAttempts() + 1)
                .withLockingAttempts(1)
                .withFirstLockingAttempt(firstLock)
                .toMessage();

        assertEquals("item-1", retried.getId());
        assertEquals("pyProcessOrders", retried.getProcessorName());
        assertEquals("Work-Order", retried.getClassName());
        assertEquals("ProcessOrder", retried.getActivityName().get());
        assertEquals("high", retried.getActivityParams().get("priority"));
        // The clone shares the very same lock configuration object rather than a copy.
        assertSame(lock, retried.getLockConfig());
        assertEquals(1, retried.getAttempts());
        assertEquals(1, retried.getLockInfo().getAttempts());
        assertEquals(firstLock, retried.getLockInfo().getFirstAttempt().get());
        // the queued item itself is left as it was
        assertEquals(0, queued.getAttempts());
        assertFalse(queued.getLockInfo().getFirstAttempt().isPresent());
    }

    @Test
    public void failedItemGoesToTheDelayedQueueWithItsError() {
        PublicAPI api = mock(PublicAPI.class, RETURNS_DEEP_STUBS);
        // Deep stubs let the chained requestor, node and id calls be stubbed in one line. That
        // node id must then appear on the error page.
        when(api.getRequestor().getNode().getNodeUniqueID()).thenReturn("node-a");
        ClipboardPage errorPage = mock(ClipboardPage.class);
        ClipboardPage delayed = mock(ClipboardPage.class);
        ClipboardProperty errors = mock(ClipboardProperty.class);
        // createPage is stubbed per class name with an empty second argument, so the builders get
        // these exact mocks back and the test can inspect what is written into them.
        when(api.createPage("Embed-QueueErrorDetails", "")).thenReturn(errorPage);
        when(api.createPage("System-Message-QueueProcessor-DelayedItem", "")).thenReturn(delayed);
        // The delayed page's error list property is a separate mock, so adding the error page can
        // be checked in sequence with the page's own writes.
        when(delayed.getProperty("pzProcessingErrorDetails")).thenReturn(errors);
        ClipboardPage failed = mock(ClipboardPage.class);
        LogHelper log = mock(LogHelper.class);
        MessageBuilderFactoryImpl builders = new MessageBuilderFactoryImpl();

        ClipboardPage error = builders.createErrorPageBuilder(api, log)
                .withException(new IllegalStateException("order locked"))
                .withErrorTimestamp("20261212T101500.000 GMT")
                .build();
        ClipboardPage result = builders.createMessageBuilder(api, log)
                .addErrorPage(error)
                .withProcessingTime("20261212T103000.000 GMT")
                .withQueueProcessorName("pyProcessOrders")
                .toDelayedMessage(failed);

        assertSame(delayed, result);
        verify(errorPage).putString("pxExceptionMessage", "order locked");
        verify(errorPage).putString("pxErrorDateTime", "20261212T101500.000 GMT");
        verify(errorPage).putString("pxNodeId", "node-a");
        // InOrder across both mocks pins the sequence. The failed item's properties are copied
        // first and pzInsKey is removed right after, so the copied key does not stay on the
        // delayed page. Only then are the processor name, error, status and processing time set,
        // so the bulk copy cannot overwrite them.
        InOrder order = inOrder(delayed, errors);
        order.verify(delayed).putAll(failed, (byte) 0);
        order.verify(delayed).remove("pzInsKey");
        order.verify(delayed).putString("pzQueueProcessorName", "pyProcessOrders");
        order.verify(errors).add(errorPage);
        order.verify(delayed).putString("pyItemStatus", "SCHEDULED");
        order.verify(delayed).putString("pzTimeForProcessing", "20261212T103000.000 GMT");
    }
}
