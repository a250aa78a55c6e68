package com.lanritec.platform.search.infrastructure.internal.srs;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;
import com.lanritec.platform.search.infrastructure.internal.InfrastructureConstants;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectionSettings;
import com.lanritec.platform.search.infrastructure.srs.SRSConnectorException;

import java.net.SocketException;
import java.time.Duration;
import java.util.Objects;
import java.util.Random;

import javax.inject.Inject;

/**
 * Retry policy implementation that attempts {@link SRSConnectionSettings#getMaxRetryAttempts()} count of retries with platform-configured exponential backoff per {@link SRSConnectionSettings#getExponentialBackoffTimeSlot()}.<br/>
 * Supported conditions: HTTP responses with status codes in {@link InfrastructureConstants#RETRYABLE_HTTP_STATUS_CODES}, socket "broken pipe".
 *
 */
public class ExponentialBackoffRetryPolicy implements RetryPolicy
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(ExponentialBackoffRetryPolicy.class);

  private final SRSConnectionSettings settings;

  private final Random random = new Random();

  @Inject
  public ExponentialBackoffRetryPolicy(SRSConnectionSettings settings) {
    this.settings = Objects.requireNonNull(settings);
  }

  @Override
  public HttpResponse attemptRetry(String trackingId, Action retryableAction) {
    // The action runs at most maxRetryCount + 1 times, the first call plus retries; with a max of
    // 0 it runs once.
    int maxRetryCount = settings.getMaxRetryAttempts();
    int retryCount = 0;
    do {
      try {
        HttpResponse response = retryableAction.invokeHttp(retryCount);

        // On the last attempt a retryable response is still returned as is, although a backoff
        // sleep has already run before this check.
        if (attemptProducingValidResponse(response, trackingId, retryCount) || retryCount == maxRetryCount)
          return response;

      }
      catch (RuntimeException exception) {
        // Exceptions that are not retryable propagate at once, and the final retryable exception
        // is rethrown rather than wrapped.
        if (attemptProducingValidResponse(exception, trackingId, retryCount) || retryCount == maxRetryCount)
          throw exception;
      }
    } while (++retryCount <= maxRetryCount);

    // the code is expected to return or throw from within the cycle
    throw new SRSConnectorException("Failed to receive a valid HTTP response from the server after '" + maxRetryCount + "' retries."); //$NON-NLS-1$  //$NON-NLS-2$
  }

  /**
   * Tests whether the provided HTTP response is retryable per {@link InfrastructureConstants#RETRYABLE_HTTP_STATUS_CODES}.<br/>
   * Returns true if the HTTP response is fine, or false after backing off if a retry is required.
   *
   * @param response the HTTP response to react to
   * @param trackingId an identifier of the original request to track
   * @param retryCount the count of retries which was already attempted
   * @return true if the response is fine, false otherwise
   */
  private boolean attemptProducingValidResponse(HttpResponse response, String trackingId, int retryCount) {
    if (InfrastructureConstants.RETRYABLE_HTTP_STATUS_CODES.contains(response.getStatusCode())) {
      performExponentialBackoff(trackingId, "HTTP " + response.getStatusCode() + " " + response.getStatusText(), retryCount); //$NON-NLS-1$  //$NON-NLS-2$
      return false;
    }

    return true;
  }

  /**
   * Tests whether the provided Java exception is retryable.<br/>
   * Returns true if the exception is not retryable, or false after backing off if a retry is required.<br/>
   * Currently, we support broken pipe only.
   *
   * @param exception the exception to react to
   * @param trackingId an identifier of the original request to track
   * @param retryCount the count of retries which was already attempted
   * @return true if the exception is not retryable, false otherwise
   */
  private boolean attemptProducingValidResponse(RuntimeException exception, String trackingId, int retryCount) {
    // A cause with a null message would throw NullPointerException here, replacing the original
    // exception.
    if (exception.getCause() instanceof SocketException && exception.getCause().getMessage().contains("Broken pipe")) { //$NON-NLS-1$
      performExponentialBackoff(trackingId, "Broken pipe", retryCount); //$NON-NLS-1$
      return false;
    }

    return true;
  }

  /**
   * Implements exponential backoff for retrying.<br/>
   * The wait time is computed from the number of retries attempted: timeSlot * random(1, 2^(retryCount+1)-1).
   *
   * @param trackingId an identifier of the original request to track
   * @param msg reason which caused back-off
   * @param retryCount the count of retries which was already attempted
   */
  private void performExponentialBackoff(String trackingId, String msg, int retryCount) {
    try {
      Duration timeSlot = settings.getExponentialBackoffTimeSlot();
      // For example, retryCount 2 gives 7 slots, so the wait is 1 to 7 slots; at retryCount 30 or
      // above the int cast saturates.
      int maxTimeslots = (int)Math.pow(2,retryCount + 1) - 1;
      int multiplier = random.nextInt(maxTimeslots) + 1;
      // Milliseconds are truncated to int before multiplying, so very large slots or multipliers
      // can overflow.
      int waitTimeMillis = (int)timeSlot.toMillis() * multiplier;

      if (oLog.isDebugEnabled())
        oLog.debug("[Track: " + trackingId + "] Exponential backoff: waiting for %d ms due to %s before retry attempt #%d", waitTimeMillis, msg, retryCount); //$NON-NLS-1$ //$NON-NLS-2$

      // A non-positive wait makes Thread.sleep throw IllegalArgumentException, which is not caught
      // here.
      Thread.sleep(waitTimeMillis);
    }
    catch (InterruptedException exception) {
      oLog.debug("[Track: " + trackingId + "] Exponential backoff: waiting interrupted."); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
