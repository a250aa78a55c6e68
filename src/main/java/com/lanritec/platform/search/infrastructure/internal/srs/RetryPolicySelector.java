package com.lanritec.platform.search.infrastructure.internal.srs;

import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpResponse;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointDetails;
import com.lanritec.platform.search.infrastructure.srs.SRSEndpointType;

import java.util.Map;

import javax.inject.Inject;

/**
 * Component to rely on to execute retry logic on a HTTP call to SRS.<br/>
 * The retry logic itself is strategized via the constructor argument list.
 *
 */
public class RetryPolicySelector
{
  private static final String VERSION = ModuleVersion.register("$Id:" + "$");

  /**
   * Map of valid retry policies for every endpoint.<br/>
   * When executing an endpoint action with a retry policy, the default policy {@link #defaultPolicy} is invoked, unless redefined in this map.
   */
  private final Map<SRSEndpointType,RetryPolicy> policies;

  /**
   * Default instance of retry policy to invoke on an endpoint action without explicitly defined one in the map {@link #policies}.
   */
  private final RetryPolicy defaultPolicy;

  @Inject
  public RetryPolicySelector(Map<SRSEndpointType,RetryPolicy> unmodifiableMap, NoRetryPolicy defaultPolicy) {
    // The map is copied, so later changes to the injected map do not affect policy selection; null
    // keys or values make the copy fail.
    this.policies = ImmutableMap.copyOf(unmodifiableMap);
    this.defaultPolicy = defaultPolicy;
  }

  /**
   * Invokes a retry logic upon an endpoint action.<br/>
   * The retry logic is currently configured per endpoint type.
   *
   * @param endpoint endpoint that takes a request during the execution
   * @param trackingId an identifier of the original request to track
   * @param retryableAction a single one-time call to the HTTP API to execute by the implementation of the retry logic
   * @return the final HTTP response passed back by the retry policy implementation
   */
  public HttpResponse attemptRetry(SRSEndpointDetails endpoint, String trackingId, RetryPolicy.Action retryableAction) {
    // Endpoint types without a mapping fall back to the no-retry policy and get a single attempt.
    RetryPolicy policy = policies.getOrDefault(endpoint.getType(), defaultPolicy);
    return policy.attemptRetry(trackingId, retryableAction);
  }
}
