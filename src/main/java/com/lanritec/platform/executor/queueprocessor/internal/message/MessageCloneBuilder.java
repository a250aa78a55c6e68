package com.lanritec.platform.executor.queueprocessor.internal.message;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Builds copies of queue processor messages, optionally carrying error pages and timing details.
 */
public interface MessageCloneBuilder {

	MessageCloneBuilder withQueueProcessorName(String queueProcessorName);

	MessageCloneBuilder addErrorPage(ClipboardPage errorPage);

	MessageCloneBuilder withProcessingTime(String processingTime);

	MessageCloneBuilder withCreateDateTime(String createDateTime);

	/**
	 * Creates a new delayed message based on a QP message
	 *
	 * @param message The source message to be cloned
	 * @return The new delayed message page
	 */
	ClipboardPage toDelayedMessage(ClipboardPage message);

	/**
	 * Creates a broken message page from the given queue processor message.
	 */
	ClipboardPage toBrokenMessage(ClipboardPage message);

}
