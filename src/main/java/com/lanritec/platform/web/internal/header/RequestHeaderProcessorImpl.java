/*
 * Rewrites incoming cookie values by running them through converters registered per cookie name.
 * Each name maps to an ordered list; transformCookie returns the first value any converter
 * produces, returns the raw value when nothing is registered, and returns empty when every
 * converter declines.
 */
package com.lanritec.platform.web.internal.header;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.web.request.CookieConverter;
import com.lanritec.platform.web.request.RequestHeaderProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

/**
 * Implementation of {@link RequestHeaderProcessor}.
 */
public class RequestHeaderProcessorImpl implements RequestHeaderProcessor {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private Map<String, List<CookieConverter>> mConverters = new HashMap<>();


  /**
   * {@inheritDoc}
   */
  @Override
  public void addConverter(String aCookieName, List<CookieConverter> aConverters) {
    // A second registration for the same name replaces the earlier list rather than appending to
    // it.
    mConverters.put(aCookieName, aConverters);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<String> transformCookie(final String aCookieName, final String aCookieValue) {
      List<CookieConverter> converters = mConverters.get(aCookieName);

      // Both an unregistered name (null list) and an empty list let the value through unchanged.
      if (CollectionUtils.isEmpty(converters)) {
        return Optional.of(aCookieValue);
      }

      // List order decides the winner: with converters A then B, if A returns a value, B never
      // runs.
      for (CookieConverter converter : converters) {
        Optional<String> cookieValue = converter.transform(aCookieValue);

        if (cookieValue.isPresent()) {
          return cookieValue;
        }
      }

    // Reached only when every registered converter declined, so the cookie has no usable form.
    return Optional.empty();
  }


}
