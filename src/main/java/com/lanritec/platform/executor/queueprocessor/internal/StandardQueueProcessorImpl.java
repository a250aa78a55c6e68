/*
 * The shared standard queue processor. Its public enqueue checks the activity name and looks up
 * the registered configuration of this queue. It checks that configuration and the message page
 * against it, then passes the partition key on to the inherited enqueue. The protected enqueue
 * chooses, for each call, between an immediate write through QueueProcessorDataSetOperations and
 * the deferred-message map held by the parent class.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThreadForModules;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorConfig;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDataSetOperations;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorMessageFactory;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorRegistrar;

import java.util.List;
import java.util.Map;

/**
 * The standard queue processor (pzStandardProcessor): one shared queue whose items each name the
 * activity that processes them. A message is written to the data set at once or held in the
 * deferred map of the current transaction, as the enqueue configuration says.
 */
public class StandardQueueProcessorImpl extends AbstractQueueProcessor implements StandardQueueProcessorInternal {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Passed to the parent as the queue name, so every standard item goes to this one queue.
	 */
	static final String STANDARD_QUEUE_PROCESSOR = "pzStandardProcessor";

	private final QueueProcessorDataSetOperations queueProcessorDataSetOperations;

	public StandardQueueProcessorImpl(final IPRThreadForModules prThread,
			final Map<String, List<ClipboardPage>> deferredMessages,
			final QueueProcessorRegistrar qpRegistrar,
			final QueueProcessorDataSetOperations queueProcessorDataSetOperations,
			final PRSessionProviderForModules sessionProvider,
			final QueueProcessorMessageFactory messageFactory) {
		super(STANDARD_QUEUE_PROCESSOR, prThread, deferredMessages, qpRegistrar, sessionProvider, messageFactory);
		this.queueProcessorDataSetOperations = queueProcessorDataSetOperations;
	}

	/**
	 * @param activityName the activity that processes the item
	 */
	@Override
	public String enqueue(final String activityName, final ClipboardPage message, final EnqueueOperationConfig config) {
		// The checks run in this order before anything is written, so a bad activity name fails
		// before the configuration is even looked up.
		validateActivityName(activityName);
		final QueueProcessorConfig qpConfig = qpRegistrar.getQueueProcessorConfig(queueName);
		validateQueueProcessorConfig(queueName, qpConfig);
		validateQueueItemPage(message, qpConfig);
		// The partition key comes from the registered configuration, not from the caller.
		return enqueue(activityName, message, config, qpConfig.getPartitionKey());
	}

	@Override
	protected void enqueue(final String queueProcessorName, final String partitionKey, final PublicAPI tools, final EnqueueOperationConfig config, final ClipboardPage aMessagePage) {
		// config must not be null here, since isWriteNow is called on it. A deferred message
		// ignores the name, partition key and tools passed in.
		if (config.isWriteNow()) {
			queueProcessorDataSetOperations.queueToDataSet(queueProcessorName, partitionKey, tools, aMessagePage);
		} else {
			addMessageToDeferredMap(aMessagePage);
		}
	}
}
