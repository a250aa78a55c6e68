package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;

/**
 * The Class QueueProvider.
 * 
 */
public class QueueProvider {

  /**
   * Constant version
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Constant singleton object.
   */
  private static final QueueProvider QUEUE_PROVIDER = new QueueProvider();

  /**
   * Queue
   */
  private BatchIndexerQueue batchIndexerQueue;

  /**
   * Private constructor. The caller should use the getInstance method to get
   * the object.
   */
  private QueueProvider() {
  }

  /**
   * Get the single instance of QueueProvider.
   * 
   * @return the instance
   */
  public static QueueProvider getInstance() {
    return QUEUE_PROVIDER;
  }

  /**
   * Primary purpose for JUnit testing. Do not use this method in the product
   * code. The queue is only set when running in a JUnit environment.
   * 
   * @param batchIndexerQueue
   *          A queue
   */
  public void setBatchIndexerQueue(BatchIndexerQueue batchIndexerQueue) {
    // The setter only takes effect when the embedded environment reports JUnit mode; otherwise the
    // call is silently ignored.
    Object junit = EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit");
    if (Boolean.TRUE.equals(junit)) {
      this.batchIndexerQueue = batchIndexerQueue;
    }
  }

  /**
   * Returns the queue set for testing, or a new default queue otherwise.
   * 
   * @return a queue instance
   */
  public BatchIndexerQueue getBatchIndexerQueue() {
    // Without a queue set for testing, every call returns a fresh queue instance rather than a
    // shared one.
    if (this.batchIndexerQueue == null) {
      return new BatchIndexingQPQueue();
    }
    return this.batchIndexerQueue;
  }

}
