package com.lanritec.platform.datastoreexecutor.archivebroker.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * ArchiveQueueProcessor maintains the copier queue of data archival batches.
 */
public class ArchiveQueueProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id:ArchiveQueueProcessor.java$");
  
  /**
   * Unbounded queue, so offer only fails if the capacity bound of Integer.MAX_VALUE entries is
   * reached.
   */
  private BlockingQueue<DataArchivalBatch> copierQueue = new LinkedBlockingQueue<DataArchivalBatch>();    
  /**
   * Single shared queue for the whole JVM; every caller of getInstance adds to and takes from the
   * same copier queue.
   */
  private static final ArchiveQueueProcessor INSTANCE = new ArchiveQueueProcessor();

  /**
   * 
   * @return An instance of ArchiveQueueProcessor.
   */
  public static ArchiveQueueProcessor getInstance()
  {   
    return INSTANCE;
  }

  /**
   * adds the data archival batch to the copier Queue.
   * @param dab          
   */
  public boolean addToCopierQueue(DataArchivalBatch dab)
  {
    boolean success;
    // Retries offer until it succeeds, so the method always returns true and spins rather than
    // blocks if the queue is ever full.
    do
    {
      success = copierQueue.offer(dab);
    } while (!success);
    return true;
  }

  /**
   * 
   * @return dab from the copier Queue. Waits until an entry is available; returns null if interrupted. 
   */
  public DataArchivalBatch getCopierEntry()
  {
    DataArchivalBatch dab = null;
    boolean isProcessing = true;
    while (isProcessing)
    {
      try
      {
        // Polls in one-minute slices so a waiting thread loops until an entry arrives; only an
        // interrupt ends the wait with null.
        dab = copierQueue.poll(1, TimeUnit.MINUTES);
      }
      catch (InterruptedException e)
      {
        dab = null;
        isProcessing = false;
      }
      if (dab != null)
      {
        isProcessing = false;
      }
    }
    return dab;
  }

  /**
   * clears the queues.
   * 
   */
  @VisibleForTesting
  public void clearQueues()
  {
    copierQueue.clear();    
  }
}
