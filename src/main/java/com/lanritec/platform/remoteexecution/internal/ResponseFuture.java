package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.remoteexecution.ResponseMessage;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class represents the future for the response of a remote execution executed Future<S>
 *
 * @param <R> the type of response the future will give back
 */
public class ResponseFuture<R extends Serializable> implements Future<R>
{
  /**
   * Registration code for code versioning.
   */
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * PegaUtilities for diagnostic.
   */
  private static final LogHelper oLog = new LogHelper(ResponseFuture.class);

  /**
   * The cache for the response to that the future will read from
   */
  private final ResponseQueueCache<R> queueCache;

  /**
   * The queue of a corresponding Future
   */
  private final BlockingQueue<ResponseMessage<R>> localQueue;

  /**
   * The id of a job related to the Future
   */
  private final String executionID;

  /**
   * True if the future is done, otherwise false
   */
  private volatile boolean isDone = false;

  /**
   * True if that future was cancelled, otherwise false
   */
  private volatile boolean isCancelled = false;

  /**
   * The request information passed to the future
   */
  private final RemoteExecutionPayload requestInfo;

  /**
   * The diagnostic engine to publish events from the Future to
   */
  private final Diagnostic diagnostic;

  /**
   * Constructor
   *
   * @param queueCache the response queue cache
   * @param executionID the ID of the job related to the Future
   * @param payload The request payload information
   * @param diagnostic The diagnostic engine for publishing events
   */
  public ResponseFuture(ResponseQueueCache<R> queueCache, String executionID, RemoteExecutionPayload payload, Diagnostic diagnostic)
  {
    // The queue is created or fetched at construction, so responses that arrive before get is
    // called are kept.
    this.localQueue = queueCache.getQueue(executionID);
    this.queueCache = queueCache;
    this.executionID = executionID;
    this.diagnostic = diagnostic;
    this.requestInfo = payload;
  }

  /**
   * Cancel this future
   * It removes a queue registered for the corresponding queue
   *
   * @param mayInterruptIfRunning ignored
   * @return false if the future was already done, true otherwise
   */
  @Override
  public boolean cancel(boolean mayInterruptIfRunning)
  {
    // Once get has completed, a cancel returns false and leaves the state unchanged.
    if (isDone)
    {
      return false;
    }
    else
    {
      if (queueCache.getQueueIfPresent(executionID) != null)
      {
        queueCache.removeQueue(executionID);
      }
      isDone = true;
      isCancelled = true;
      return true;
    }
  }

  /**
   * Get the future result
   * If the job is not done yet block.
   *
   * @return the unpacked result of the task.
   * @throws InterruptedException
   * @throws ExecutionException
   */
  @Override
  public R get() throws InterruptedException, ExecutionException
  {
    R result = null;
    ResponseMessage<R> response = null;
    try
    {
      // This blocks with no limit. If interrupted, the error is logged and the exception is
      // rethrown.
      response = localQueue.take();
      result = response.getResponse();
      Event<?> responseEvent = Events.REMOTEEXECUTION_RES_REC.getEvent(String.format("Received response message. [%s]", requestInfo.getJobName()));
      publishToDiagnostics(null, responseEvent);
    }
    catch (InterruptedException e)
    {
      oLog.error("Exception on waiting on Remote Execution Response: " + executionID, e);
      throw e;
    }
    finally
    {
      // The queue is removed even on interruption, so any later response for this ID is dropped by
      // the handler.
      this.isDone = true;
      queueCache.removeQueue(executionID);
    }
    return result;
  }

  /**
   * Get the future result
   * If the job is not done in the specified time throw a timeout
   *
   * @param timeout the max time to wait for the job
   * @param unit the units timeout is in
   * @return the unpacked result of the task.
   * @throws InterruptedException
   * @throws ExecutionException
   * @throws TimeoutException
   */
  @Override
  public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
  {
    R result = null;
    ResponseMessage<R> response = null;
    try
    {
      response = localQueue.poll(timeout, unit);
      // The received event is published before the null check, so it is also published on a
      // timeout.
      Event<?> responseEvent = Events.REMOTEEXECUTION_RES_REC.getEvent(String.format("Received response message. [%s]", requestInfo.getJobName()));
      publishToDiagnostics(null, responseEvent);


      // A null poll result means the timeout expired. The TimeoutException propagates, and the
      // finally block still removes the queue.
      if (response == null)
      {
        String errorMessage = String.format("Timed out after %d %s running job %s", timeout, unit.name(), requestInfo.getJobName());
        TimeoutException exception = new TimeoutException(errorMessage);
        Event<?> timeoutEvent = Events.REMOTEEXECUTION_TIMEOUT.getEvent(errorMessage);
        publishToDiagnostics(exception, timeoutEvent);
        throw exception;
      }

      result = response.getResponse();
    }
    catch (InterruptedException e)
    {
      oLog.error("Exception on waiting on Remote Execution Response: " + executionID, e);
      throw e;
    }
    finally
    {
      this.isDone = true;
      queueCache.removeQueue(executionID);
    }
    return result;
  }

  @Override
  public boolean isCancelled()
  {
    return isCancelled;
  }

  @Override
  public boolean isDone()
  {
    // Returns true once a response is waiting, even before get has consumed it.
    return isDone || !localQueue.isEmpty();
  }

  /**
   * Updates and publishes the event if enabled
   * @param ex the exception to record on the event, or null
   * @param event the event to publish
   */
  public void publishToDiagnostics(Exception ex, Event event)
  {
    if (event.isEnabled())
    {
      RemoteExecutionPayload payload = (RemoteExecutionPayload) event.getPayLoad();
      setPayloadFields(ex, payload);
      diagnostic.publish(event);
    }
  }

  /**
   * Set the fields of the diagnostic payload
   * @param ex the exception to record, or null
   * @param payload the payload to fill
   */
  private void setPayloadFields(Exception ex, RemoteExecutionPayload payload)
  {
    payload.setSourceNodeId(requestInfo.getSourceNodeId());
    payload.setTaskId(requestInfo.getTaskId());
    payload.setTargetNodeId(requestInfo.getTargetNodeId());
    payload.setJobName(requestInfo.getJobName());
    payload.setJobData(requestInfo.getJobData());
    payload.setException(ex);
    payload.setEventCreationTime(System.currentTimeMillis());
  }
}
