/*
 * Routes batch-indexing messages to queue processors: re-index and e-mail messages go to standard
 * queues named at enqueue time, and class and item messages go to dedicated processors looked up
 * by name. Every enqueue reuses one static config built at class load. The class reports that a
 * clear-messages step is required, unlike the synchronous variant.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.EnqueueOperationBuilder;
import com.lanritec.belvarex.pub.context.EnqueueOperationConfig;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.QueueProcessorLockConfiguration;

/**
 * This implementation uses the standard and dedicated queue processors
 *
 */
public class BatchIndexingQPQueue implements BatchIndexerQueue
{
  static final public String COPYRIGHT = "Copyright (c) 2018  Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: BatchIndexingQPQueue.java 0 2019-10-10 14:59:50Z - $");

  private static final String CLASS_QUEUE_NAME = "pyBatchIndexClassesProcessor";
  private static final String INDEX_QUEUE_NAME = "pyBatchIndexProcessor";

  /**
   * Shared by all four enqueue paths, so changing it changes locking and write behaviour for every
   * message type.
   */
  private static final EnqueueOperationConfig ENQUEUE_OPERATION_CONFIG = createEnqueueOperationConfig();

  @Override
  public void enqueueBaseReIndexMessage(PRThread creatingThread, ClipboardPage baseClassesInfo)
  {
    enqueueStandard(creatingThread, "pzFTSBatchIndexMessenger", baseClassesInfo);
  }

  @Override
  public void enqueueClassForKeyProcessing(PRThread creatingThread, ClipboardPage classMessage)
  {
    enqueueDedicated(creatingThread, CLASS_QUEUE_NAME, classMessage);
  }

  @Override
  public void enqueueItemToIndex(PRThread creatingThread, ClipboardPage itemToIndex)
  {
    enqueueDedicated(creatingThread, INDEX_QUEUE_NAME, itemToIndex);
  }

  @Override
  public void enqueueSendEmailMessage(PRThread creatingThread, ClipboardPage batchRequestInfo)
  {
    enqueueStandard(creatingThread, "pzBatchIndexingSendEmailNotification", batchRequestInfo);    
  }

  private static void enqueueStandard(PRThread creatingThread, String queueName, ClipboardPage pPage)
  {
    creatingThread.getStandardQueueProcessor().enqueue(queueName, pPage, ENQUEUE_OPERATION_CONFIG);
  }
  
  /**
   * Here the name selects the processor itself and enqueue gets only the page and config, whereas
   * the standard path passes the queue name to enqueue.
   */
  private static void enqueueDedicated(PRThread creatingThread, String queueProcessorFqn, ClipboardPage pPage)
  {
    creatingThread.getDedicatedQueueProcessor(queueProcessorFqn).enqueue(pPage, ENQUEUE_OPERATION_CONFIG);
  }

  private static EnqueueOperationConfig createEnqueueOperationConfig(){
    // Requests no lock, a snapshot and an immediate write; build comes last to turn the builder's
    // settings into the config.
    return new EnqueueOperationBuilder().withLockConfiguration(QueueProcessorLockConfiguration.getConfigForNoLock())
                                        .withSnapshot()
                                        .writeNow()
                                        .build();
  }

  @Override
  public boolean isClearMessagesOperationRequired()
  {
    return true;
  }

}
