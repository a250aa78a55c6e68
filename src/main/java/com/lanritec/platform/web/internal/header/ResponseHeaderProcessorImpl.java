/*
 * Rewrites outgoing cookie values with at most one converter per cookie name, passing values
 * through unchanged when no converter is registered for that name.
 */
package com.lanritec.platform.web.internal.header;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.web.request.CookieConverter;
import com.lanritec.platform.web.response.ResponseHeaderProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ResponseHeaderProcessorImpl implements ResponseHeaderProcessor {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Registering a second converter under the same name replaces the first.
   */
  Map<String, CookieConverter> mConverters = new HashMap<>();

  /**
   * {@inheritDoc}
   */
  @Override
  public void addConverter(final String aCookieName, final CookieConverter aConverter) {
    mConverters.put(aCookieName, aConverter);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<String> transformCookie(final String aCookieName, final String aCookieValue) {

    CookieConverter converter = mConverters.get(aCookieName);

    if (converter == null) {
      return Optional.of(aCookieValue);
    } else {
      // An empty result from the converter becomes an empty result for the caller; there is no
      // fallback to the raw value.
      Optional<String> cookieValue = converter.transform(aCookieValue);
      if (cookieValue.isPresent()) {
        return cookieValue;
      }
    }

    return Optional.empty();
  }
}
