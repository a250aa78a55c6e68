/*
 * Queue processor for dedicated queues that are not delayed. enqueue validates the message against
 * the registered config and takes that config's partition key. It then passes both to the
 * inherited enqueue flow, which calls back into the protected enqueue here. That callback writes
 * the page to the data set at once or adds it to the shared deferred-message map. Every
 * delayed-only operation throws UnsupportedOperationException.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DedicatedQueueProcessorImpl extends AbstractQueueProcessor implements DedicatedQueueProcessorInternal {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private QueueProcessorDataSetOperations queueProcessorDataSetOperations;
	/**
	 * Defaults to 60000 milliseconds, one minute converted.
	 */
	public static long waitTimeForTracer = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

	public DedicatedQueueProcessorImpl(final String queueName,
			final IPRThreadForModules prThread,
			final Map<String, List<ClipboardPage>> deferredMessages,
			final QueueProcessorRegistrar qpRegistrar,
			final QueueProcessorDataSetOperations queueProcessorDataSetOperations,
			final PRSessionProviderForModules sessionProvider,
			final QueueProcessorMessageFactory messageFactory) {
		super(queueName, prThread, deferredMessages, qpRegistrar, sessionProvider, messageFactory);
		this.queueProcessorDataSetOperations = queueProcessorDataSetOperations;
	}

	/**
	 * The config is looked up once inside validate and again here for the partition key. Both
	 * lookups must return a config, because validate rejects an unusable one first.
	 */
	public String enqueue(final ClipboardPage message,
			final EnqueueOperationConfig config) {
		validate(message, config);
		final String partitionKey = qpRegistrar.getQueueProcessorConfig(queueName).getPartitionKey();
		// A null first argument is passed to the inherited four-argument enqueue, which produces
		// the returned string.
		return enqueue(null, message, config, partitionKey);
	}

	/**
	 * Not supported for dedicated queue processor
	 */
	@Override
	public void dequeue(final String itemId) {
		throw new UnsupportedOperationException("Dequeue operation supported only for Delayed queue processor");
	}

	/**
	 * Not supported for dedicated queue processor
	 */
	@Override
	public void updateQueueItem(final String itemId, final ClipboardPage message,
			final String dateTimeDelayProperty) {
		throw new UnsupportedOperationException("Update queue item supported only for Delayed queue processor");
	}

	@Override
	protected void enqueue(final String queueProcessorName, final String partitionKey, final PublicAPI tools, final EnqueueOperationConfig config, final ClipboardPage aMessagePage) {
		// Write-now pages go directly to the data set under the given partition key. All others
		// wait in the deferred map held by the base class, keyed as that class decides.
		if (config.isWriteNow()) {
			queueProcessorDataSetOperations.queueToDataSet(queueProcessorName, partitionKey, tools, aMessagePage);
		} else {
			addMessageToDeferredMap(aMessagePage);
		}
	}

	@Override
	public ClipboardPage getDelayedMessageForUpdate(final String itemID) throws DatabaseException {
		// Thrown without a message, unlike the other unsupported operations.
		throw new UnsupportedOperationException();
	}

	@Override
	public void dequeueDeferred(final String itemId) {
		throw new UnsupportedOperationException("Dequeue deferred operation supported only for Delayed queue processor");
	}

	@Override
	public void deferredUpdate(final String itemId, final ClipboardPage message,
			final String dateTimeDelayProperty) throws DatabaseException {
		throw new UnsupportedOperationException("Deferred updateQueueItem queue item supported only for Delayed queue processor");
	}

	private void validate(final ClipboardPage aMessagePage, final EnqueueOperationConfig enqueueConfig) {
		final QueueProcessorConfig config = qpRegistrar.getQueueProcessorConfig(queueName);
		// Checks the processor config before the page, so a missing or invalid config fails before
		// the page is inspected.
		validateQueueProcessorConfig(queueName, config);
		validateQueueItemPage(aMessagePage, config);
	}
}
