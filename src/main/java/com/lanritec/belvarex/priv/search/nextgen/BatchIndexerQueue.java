package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * This API is used by the Producer side of the batch indexing pipeline to enqueue the items to index
 * in this pipeline. This way, the type of the Queue can be hidden; implementations may process the items
 * synchronously or via queue processors.
 *
 */
public interface BatchIndexerQueue
{
  static final public String COPYRIGHT = "Copyright (c) 2018  Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: BatchIndexerQueue.java 0 2019-10-10 14:59:50Z - $");

  /**
   * Each enqueue method takes the thread that produces the item, so an implementation can use that
   * thread's queue processors or public API.
   */
  public void enqueueBaseReIndexMessage(PRThread creatingThread, ClipboardPage rdtInfo);

  public void enqueueClassForKeyProcessing(PRThread creatingThread, ClipboardPage classMessageMsg);

  public void enqueueItemToIndex(PRThread creatingThread, ClipboardPage pRequestPg);

  public void enqueueSendEmailMessage(PRThread creatingThread, ClipboardPage sendEmailNotificationMsg);
  
  /**
   * Tells callers whether queued messages must be cleared; only a real queue holds messages that
   * outlive the call.
   */
  public boolean isClearMessagesOperationRequired();

}
