package com.lanritec.platform.search.infrastructure.internal.srs;

import com.lanritec.platform.integrationcore.client.http.HttpResponse;

/**
 * Interface to implement by any policy that attempt to retry a certain HTTP request upon specific retryable conditions.
 *
 */
public interface RetryPolicy
{
  /**
   * Implementation of the retry policy.<br />
   *
   * @param trackingId an identifier of the original request to track
   * @param retryableAction A HTTP call to execute (perhaps more than one time) by the retry logic.
   * @return the final HTTP response returned by the retry logic (representing either successful result or failure)
   */
  HttpResponse attemptRetry(String trackingId, Action retryableAction);

  /**
   * Interface-based SAM to opaquely encapsulate the HTTP call used by the retry policy implementation.
   */
  @FunctionalInterface
  interface Action {
    /**
     * Invokes the HTTP action that is expected to be executed by the policy.<br/>
     *
     * @param retryCount retry counter allowing the caller to modify its behavior depending on the count of attempts already made (especially, adjusting timeout in the request).
     * @return the (single) HTTP response produced by the action
     */
    HttpResponse invokeHttp(int retryCount);
  }
}
