package com.lanritec.platform.remoteexecution.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.ResponseMessage;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stores the cache for the queues corresponding to the response Futures.
 *
 * @param <S>
 *            the type of response the future will give back
 */
public class ResponseQueueCache<S extends Serializable>
{
  /**
   * Registration code for code versioning.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * The cache holding the queues to return the responses to.
   */
  private final ConcurrentHashMap<String, BlockingQueue<ResponseMessage<S>>> cache;

  /**
   * Constructor. It creates an empty cache.
   *
   */
  public ResponseQueueCache()
  {
    this.cache = new ConcurrentHashMap<>();
  }

  /**
   * Gets/Creates a queue and returns a reference
   * @param executionID The UID of the job we want the queue for
   * @return BlockingQueue of response messages for the job specified by id
   */
  public BlockingQueue<ResponseMessage<S>> getQueue(String executionID)
  {
    // putIfAbsent followed by get makes concurrent callers for one ID share a single queue. A
    // fresh queue is allocated on every call, even when one already exists.
    cache.putIfAbsent(executionID, new LinkedBlockingQueue<>());
    // This can return null if removeQueue runs for the same ID between the put and the get.
    return cache.get(executionID);
  }

  /**
   * Get the queue for the specified id
   * @param executionID The UID of the job we want the queue for
   * @return The queue or null
   */
  public BlockingQueue<ResponseMessage<S>> getQueueIfPresent(String executionID)
  {
    return cache.get(executionID);
  }

  /**
   * Remove the queue specified by the given id
   * @param executionID The UID of the job for which the queue is to be removed
   */
  public void removeQueue(String executionID)
  {
    // Removing an absent ID does nothing.
    cache.remove(executionID);
  }

  /**
   * Get a the queue cache, for testing
   *
   * @return the cache
   */
  @VisibleForTesting
  public ConcurrentMap<String, BlockingQueue<ResponseMessage<S>>> getCache()
  {
    return cache;
  }

}
