/*
 * Keeps one shared QueueProvider that hands out the batch indexing queue. The getter returns the
 * queue stored through the setter if there is one, and a default queue otherwise. The setter only
 * stores its argument when the embedded environment flags a JUnit run.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;

/**
 * Provides the queue used for batch indexing.
 */
public class QueueProvider {
	public static final String COPYRIGHT = "Copyright (c) 2018 Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: QueueProvider.java 0 2019-10-10 14:59:50Z - $");

	private static final QueueProvider QUEUE_PROVIDER = new QueueProvider();
	private BatchIndexerQueue batchIndexerQueue;

	private QueueProvider() {
	}

	public static QueueProvider getInstance() {
		return QUEUE_PROVIDER;
	}

	public BatchIndexerQueue getBatchIndexerQueue() {
		// With no queue stored, each call builds a new BatchIndexingQPQueue, so callers never
		// share one default instance.
		return this.batchIndexerQueue != null ? this.batchIndexerQueue : new BatchIndexingQPQueue();
	}

	public void setBatchIndexerQueue(BatchIndexerQueue batchIndexerQueue) {
		// the queue may only be replaced when running in a JUnit environment
		if(Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().
				getEnvironmentObject("com.lanritec.embedded.init.junit"))) {
			this.batchIndexerQueue = batchIndexerQueue;
		}
	}

}
