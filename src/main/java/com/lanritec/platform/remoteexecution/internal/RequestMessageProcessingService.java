package com.lanritec.platform.remoteexecution.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.diagnostic.Diagnostic;
import com.lanritec.platform.diagnostic.event.Event;
import com.lanritec.platform.diagnostic.event.Events;
import com.lanritec.platform.diagnostic.event.remoteexecution.RemoteExecutionPayload;
import com.lanritec.platform.messaging.util.LocalUUID;
import com.lanritec.platform.remoteexecution.internal.management.REConfiguration;

import java.io.Serializable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.inject.Inject;

/**
 * Remote Execution service that processes incoming request messages for REX
 *
 * Handles incoming messages in a thread pool
 *
 */
public class RequestMessageProcessingService implements RequestMessageProcessor
{
  private static final String VERSION = ModuleVersion.register("$Id$");

  /**
   * Pega Diagnostic Utilities
   */
  private static final LogHelper oLog = new LogHelper("RemoteExecution");

  /**
   * ThreadPool Executor for request processing
   */
  private final ThreadPoolExecutor executorService;

  /**
   * responseHandler for sending responses
   */
  private final ResponseHandler responseHandler;

  /**
   * To construct response messages
   */
  private final ResponseMessageFactory responseMessageFactory;

  /**
   * Diagnostic engine to record events
   */
  private Diagnostic diagnostic;

  /**
   * Current Nodes ID
   */
  private LocalUUID localUUID;

  /**
   * DI Constructor
   *
   * @param responseHandler The response handler impl for this node
   * @param diagnostic Diagnostic engine for publishing events
   * @param configuration REConfiguration instance
   * @param responseMessageFactory To construct response messages
   */
  @Inject
  public RequestMessageProcessingService(ResponseHandler responseHandler, Diagnostic diagnostic, REConfiguration configuration,
                                         ResponseMessageFactory responseMessageFactory)
  {
    this.responseHandler = responseHandler;
    this.diagnostic = diagnostic;
    // The rejection handler is bound here, so any Runnable the pool rejects ends up in
    // requestRejected.
    this.executorService = configuration.getReExecutor(this::requestRejected);
    this.responseMessageFactory = responseMessageFactory;
  }

  /**
   * Initialize the current node
   *
   * @param localUUID The current nodes UUID
   */
  @Override
  public void initialize(LocalUUID localUUID)
  {
    this.localUUID = localUUID;
  }

  /**
   * Process a message by submitting the processing task for it to the threadpool
   *
   * @param requestMessage The incoming request
   * @param <P> Task param
   * @param <R> Task response type
   */
  @Override
  public <P extends Serializable, R extends Serializable> void process(RequestMessage<P, R> requestMessage)
  {
    // localUUID is set only by initialize, so calling process before initialize fails on the null
    // reference.
    RequestProcessor reqProc = new RequestProcessor<>(requestMessage, responseHandler, localUUID.getUUID().toString(), diagnostic, responseMessageFactory);
    executorService.execute(reqProc);
  }

  /**
   * Conduct a shutdown of the housed threadpool
   *
   */
  @Override
  public void teardown()
  {
    // shutdown lets queued requests finish but accepts no new ones. Anything submitted afterwards
    // goes to requestRejected.
    executorService.shutdown();
  }

  /**
   * To be passed to RemoteExecutionConfiguration class implementation of Request Rejection Handling
   * Creates a request rejected event and publishes it to diagnostics.
   *
   * @param aRunnable The runnable that was rejected
   * @param executor The executor that rejected the request
   */
  public void requestRejected(Runnable aRunnable, ThreadPoolExecutor executor)
  {
    ThreadPoolMetrics metrics = new ThreadPoolMetrics(executor.getPoolSize(), executor.getMaximumPoolSize(),
            executor.getActiveCount(), executor.getCompletedTaskCount()
    );
    // This cast holds only because process submits nothing but RequestProcessor instances to this
    // pool.
    RequestProcessor rejectedRequestProc = ((RequestProcessor) aRunnable);
    RequestMessage message = rejectedRequestProc.getRequestMessage();
    String messageID = message.getUniqueJobID();
    String rejectionMessage = String.format("Request message %s is ready for processing. Thread Pool Metrics : %s", messageID, metrics.toString());
    Event<?> rejection = Events.REMOTEEXECUTION_REQ_REJ.getEvent(rejectionMessage);
    // The payload is filled only when the event is enabled, but the event is published either way.
    if (rejection.isEnabled())
    {
      setRejectionPayload(message, (RemoteExecutionPayload) rejection.getPayLoad());
    }
    diagnostic.publish(rejection);
  }

  /**
   * Sets the payload of the rejectiom event from the request message
   * @param message The request message
   * @param payLoad The request message event payload
   */
  public void setRejectionPayload(RequestMessage message, RemoteExecutionPayload payLoad)
  {
    payLoad.setEventCreationTime(System.currentTimeMillis());
    payLoad.setSourceNodeId(message.getRequestingNode());
    payLoad.setTaskId(message.getUniqueJobID());
    payLoad.setJobName(message.getJobClass());
    payLoad.setJobData(message.getJobData());
  }
}
