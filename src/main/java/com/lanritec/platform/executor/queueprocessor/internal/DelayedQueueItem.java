/*
 * Holds the three identifiers of one delayed queue item: instance key, message id and queue
 * processor name. It is Serializable so it can be stored in the distributed map of
 * DelayedQueueItemStore, which keys each entry by the instance key.
 */
package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Class to hold communication details related to delayed queue item
 *
 */
public class DelayedQueueItem implements Serializable {

	private static final long	serialVersionUID	= 1L;
	private static final String VERSION = ModuleVersion.register("$Id $");

	/**
	 * Exposed as getInsKey, which the store uses as the map key and the batch iterator collects.
	 */
	private final String pzInsKey;
	private final String messageID;
	private final String queueProcessorName;

	public DelayedQueueItem(final String pzInsKey, final String messageID, final String queueProcessorName) {
		this.pzInsKey = pzInsKey;
		this.messageID = messageID;
		this.queueProcessorName = queueProcessorName;
	}

	@Override
	public String toString() {
		return "DelayedQueueItem [pzInsKey=" + pzInsKey + ", messageID=" + messageID + ", queueProcessorName="
				+ queueProcessorName + "]";
	}

	public String getInsKey() {
		return pzInsKey;
	}

	public String getMessageID() {
		return messageID;
	}

	public String getQueueProcessorName() {
		return queueProcessorName;
	}

}
