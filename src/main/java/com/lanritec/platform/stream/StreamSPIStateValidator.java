package com.lanritec.platform.stream;

import com.google.common.collect.Sets;
import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.model.SendResult;
import com.lanritec.fnx.stream.spi.response.SendMessageResponse;
import com.lanritec.belvarex.priv.LogHelper;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * StreamSPIStateValidator
 *
 * The validator is responsible for analyzing the results after executing StreamSPI requests.
 * The validator processes send message requests.
 */
public class StreamSPIStateValidator implements StreamSPI
{
  private final static String VERSION = "$Id$";

  /**
   * Only these connectivity failures raise an alert. Any other exception type passes through
   * silently.
   */
  private static final Set<ExceptionType> failingStateExceptionTypes = Sets.immutableEnumSet(
    ExceptionType.UNABLE_TO_CONNECT,
    ExceptionType.UNDEFINED_STREAM_PROVIDER_END_POINT
  );

  private final StreamSPI streamSPI;
  private final AlertService alertService;

  /**
   * Creates a new StreamSPI with exception handling.
   *
   * @param streamSPI The underlying SPI to delegate to.
   */
  StreamSPIStateValidator(StreamSPI streamSPI)
  {
    this(streamSPI, new StreamAlertService());
  }

  /**
   * Creates a new StreamSPI with exception handling and alert service.
   *
   * @param streamSPI The underlying SPI to delegate to.
   * @param alertService The service to call when issues/exceptions occur with the stream service.
   */
  StreamSPIStateValidator(StreamSPI streamSPI, AlertService alertService)
  {
    this.streamSPI = streamSPI;
    this.alertService = alertService;
  }

  /**
   * Close plugin resources.
   */
  @Override
  public void closeResources()
  {
    streamSPI.closeResources();
  }

  /**
   * Asynchronous Execution of StreamServices operations.
   *
   * @param request StreamService request (immutable).
   * @return The future of the response to the request.
   */
  @Override
  public <T extends Response> CompletableFuture<T> execute(Request<T> request)
  {
    // This validator only observes the result. It never changes the outcome the caller sees.
    CompletableFuture<T> future = streamSPI.execute(request);

    // whenComplete returns a future with the same result or exception. An exception thrown inside
    // this callback would replace a successful result with a failure.
    return future.whenComplete((res, ex) ->
    {
      if (ex != null)
      {
        // Failures of any operation are checked, not only sends.
        handleException(ex);
      }
      else if (request.operation() == Operation.SEND_MESSAGE)
      {
        // The cast relies on send-message requests always returning a SendMessageResponse.
        analyzeSendMessageResponse((SendMessageResponse) res);
      }
    });
  }

  /**
   * @param response The response received from the stream service when the send messages request was processed.
   */
  private void analyzeSendMessageResponse(SendMessageResponse response)
  {
    // Only the first send result is inspected; failures later in the list do not raise an alert.
    if (!response.getResult().isEmpty())
    {
      SendResult sendResult = response.getResult().get(0);

      if (!sendResult.wasSuccessful())
      {
        handleException(sendResult.getException());
      }
    }
  }

  /**
   * Handle exceptions thrown by Stream API.
   * Note: The exceptions are handled at the returned future by SPI level.(alert)
   * @param ex StreamServiceException
   */
  private void handleException(Throwable ex)
  {
    // Other Throwable types, including wrapper exceptions, are ignored.
    if (ex instanceof com.lanritec.fnx.stream.spi.StreamServiceException)
    {
      com.lanritec.fnx.stream.spi.StreamServiceException e = (com.lanritec.fnx.stream.spi.StreamServiceException)ex;

      if (failingStateExceptionTypes.contains(e.getType()))
      {
        alertService.alert(AlertType.QP_STREAM_NODE_FAILURE, ex);
      }
    }
  }

  /**
   * StreamAlertService is the default implementation for an alert service.
   */
  static class StreamAlertService implements AlertService
  {
    private static LogHelper log = new LogHelper("StreamAlertService");

    /**
     * Alert the user with appropriate message.
     *
     * @param alertType The type of alert raised.
     * @param throwable The throwable raised for the generated alert.
     */
    @Override
    public void alert(AlertType alertType, Throwable throwable)
    {
      alertType.logAlert(log, throwable);
    }
  }

  /**
   * Interface definition for a call back to notify the application of any alerts.
   */
  interface AlertService
  {
    /**
     * Alert the user with appropriate message.
     *
     * @param alertType The type of alert raised.
     * @param throwable The throwable raised for the generated alert.
     */
    void alert(AlertType alertType, Throwable throwable);
  }

}
