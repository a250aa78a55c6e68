package com.lanritec.platform.stream;

import com.lanritec.fnx.stream.spi.ExceptionType;
import com.lanritec.fnx.stream.spi.Request;
import com.lanritec.fnx.stream.spi.Response;
import com.lanritec.fnx.stream.spi.StreamSPI;
import com.lanritec.fnx.stream.spi.model.Operation;
import com.lanritec.fnx.stream.spi.request.CreateStreamRequest;
import com.lanritec.fnx.stream.spi.util.CompletableFutureUtils;

import java.util.concurrent.CompletableFuture;

/**
 * StreamSPIRequestValidator
 * <p>
 * The validator is responsible for checking that request parameters are valid, e.g. valid stream category.
 * The validator processes create stream requests.
 */
public class StreamSPIRequestValidator implements StreamSPI
{
  private final static String VERSION = "$Id$";

  private final StreamSPI streamSPI;

  /**
   * Creates a new StreamSPI with parameter validation.
   *
   * @param streamSPI The underlying SPI to delegate to.
   */
  StreamSPIRequestValidator(StreamSPI streamSPI)
  {
    this.streamSPI = streamSPI;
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
    // Only create-stream requests are validated. Every other operation passes straight through.
    if (request.operation() == Operation.CREATE_STREAM)
    {
      CreateStreamRequest createStreamRequest = (CreateStreamRequest)request;
      StreamCategory category = StreamCategory.get(createStreamRequest.getCategory());

      // An unknown category fails the returned future instead of throwing, so callers always
      // receive a future.
      if (category == null)
      {
        // The rejected category string becomes the exception's detail, and the delegate is never
        // called.
        return CompletableFutureUtils.completeExceptionally(
            new com.lanritec.fnx.stream.spi.StreamServiceException(
                ExceptionType.STREAM_CATEGORY_NOT_ALLOWED,
                createStreamRequest.getCategory()
            )
        );
      }
    }

    return streamSPI.execute(request);
  }
}
