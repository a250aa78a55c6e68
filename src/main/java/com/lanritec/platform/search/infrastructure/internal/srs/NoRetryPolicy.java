package com.lanritec.platform.search.infrastructure.internal.srs;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;

/**
 * Implementation of {@link RetryPolicy} that does not implement any retry logic and immediately passes a single-time-attempted result back.
 *
 */
public class NoRetryPolicy implements RetryPolicy
{
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  @Override
  public HttpResponse attemptRetry(String trackingId, Action retryableAction) {
    // Passes 0 as the retry count, so the action always behaves as a first attempt.
    return retryableAction.invokeHttp(0);
  }
}
