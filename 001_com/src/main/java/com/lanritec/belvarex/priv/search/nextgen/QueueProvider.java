/*
 * Hands out the batch indexer queue through one shared instance. Callers get the queue stored by
 * the setter if there is one, otherwise a new BatchIndexingQPQueue. The setter only stores a queue
 * while the embedded environment's JUnit init flag equals Boolean.TRUE.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;

public class QueueProvider {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final QueueProvider QUEUE_PROVIDER = new QueueProvider();

  private BatchIndexerQueue batchIndexerQueue;

  private QueueProvider() {
  }

  public static QueueProvider getInstance() {

    return QUEUE_PROVIDER;
  }

  public BatchIndexerQueue getBatchIndexerQueue() {

    // Nothing is cached here, so two calls with no stored queue return two distinct queue objects.
    return batchIndexerQueue != null ? batchIndexerQueue : new BatchIndexingQPQueue();
  }

  public void setBatchIndexerQueue(final BatchIndexerQueue pBatchIndexerQueue) {

    // Only replaceable when running inside the embedded JUnit environment
    if (Boolean
        .TRUE
        .equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"))) {
      this.batchIndexerQueue = pBatchIndexerQueue;
    }
  }
}
