/*
 * Fulfils the queue contract without queuing: each enqueue call casts the thread's public API to
 * the imported private API class and hands the page straight to a processing method on the calling
 * thread. E-mail notification does nothing, and clearing messages is reported as not required.
 */
package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * This implementation directly performs the key calculations and the indexing through the public API,
 * without using queue processors or a threads queue.
 *
 */
public class BatchIndexingSynchronousQueue implements BatchIndexerQueue
{
  static final public String COPYRIGHT = "Copyright (c) 2018 Example Vendor Corp.";
  static final public String VERSION = ModuleVersion.register("$Id: BatchIndexingSynchronousQueue.java 0 2019-10-10 14:59:50Z - $");

  @Override
  public void enqueueBaseReIndexMessage(PRThread creatingThread, ClipboardPage rdtInfo)
  {
    // If getPublicAPI returns any other type, this cast throws ClassCastException; the same holds
    // in the two methods below.
    PegaAPI pegaAPI = (PegaAPI) creatingThread.getPublicAPI();
    pegaAPI.processReindexMessage(rdtInfo);    
  }

  @Override
  public void enqueueClassForKeyProcessing(PRThread creatingThread, ClipboardPage classMessageMsg)
  {
    PegaAPI pegaAPI = (PegaAPI) creatingThread.getPublicAPI();
    pegaAPI.processClassForReindexing(classMessageMsg);
  }

  @Override
  public void enqueueItemToIndex(PRThread creatingThread, ClipboardPage pRequestPg)
  {
    PegaAPI pegaAPI = (PegaAPI) creatingThread.getPublicAPI();
    pegaAPI.processBatchIndexingRequestFromQueue(pRequestPg);
  }

  @Override
  public void enqueueSendEmailMessage(PRThread creatingThread, ClipboardPage batchRequestInfo)
  {
    // No e-mail notification is sent for synchronous processing
  }

  @Override
  public boolean isClearMessagesOperationRequired()
  {
    // No queue processor is used here, so this reports that no clear step is needed.
    return false;
  }

}
