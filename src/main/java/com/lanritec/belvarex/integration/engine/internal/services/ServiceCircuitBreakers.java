/*
 * Holds one breaker wrapper per service rule key for the whole node, in a static concurrent map.
 * Callers ask getServiceCircuitBreaker first and call createServiceCircuitBreaker when it returns
 * null. A wrapper counts only while its update time equals the one passed, so a changed rule gets
 * a new wrapper, and the old circuit state is left behind.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The circuit breakers of the services on this node, keyed by service rule instance key. A breaker
 * belongs to one version of the rule (its pxUpdateDateTime): a saved rule gets a fresh breaker
 * with its new settings.
 */
public final class ServiceCircuitBreakers
{
  private static final ConcurrentMap<String, ServiceCircuitBreaker.ServiceCircuitBreakerWrapper> gBreakers = new ConcurrentHashMap<String, ServiceCircuitBreaker.ServiceCircuitBreakerWrapper>();

  private ServiceCircuitBreakers()
  {
  }

  /** The breaker of this version of the service rule, or null when there is none yet. */
  public static ServiceCircuitBreaker.ServiceCircuitBreakerWrapper getServiceCircuitBreaker(String aServiceKey, String aLastUpdatedTime, ClipboardPage aServicePage)
  {
    ServiceCircuitBreaker.ServiceCircuitBreakerWrapper wrapper = gBreakers.get(aServiceKey);
    // String.valueOf makes two null times compare equal, both reading as null, instead of
    // throwing.
    if (wrapper == null || !String.valueOf(aLastUpdatedTime).equals(String.valueOf(wrapper.getLastUpdatedTime()))) {
      return null;
    }
    return wrapper;
  }

  /** Makes the breaker of this version of the service rule, replacing one of an older version. */
  public static ServiceCircuitBreaker.ServiceCircuitBreakerWrapper createServiceCircuitBreaker(String aServiceKey, String aLastUpdatedTime, ClipboardPage aServicePage)
  {
    ServiceCircuitBreaker.ServiceCircuitBreakerWrapper wrapper = new ServiceCircuitBreaker.ServiceCircuitBreakerWrapper(aServiceKey, aLastUpdatedTime, aServicePage);
    ServiceCircuitBreaker.ServiceCircuitBreakerWrapper current = gBreakers.get(aServiceKey);
    // two requests may create one at once: the first of this version stays
    if (current != null && String.valueOf(aLastUpdatedTime).equals(String.valueOf(current.getLastUpdatedTime()))) {
      return current;
    }
    // Replaces the entry of an older version, dropping its breakers and their state.
    gBreakers.put(aServiceKey, wrapper);
    return wrapper;
  }
}
