/*
 * Accepts incoming session cookie values in the 33-character form, the same length as VERSION_0 in
 * SessionCookieVersion, and returns them unchanged; any other value gives empty.
 */
package com.lanritec.platform.web.internal.header.cookie;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.web.request.CookieConverter;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class Session74CookieRequestConverter implements CookieConverter {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  @Override public Optional<String> transform(final String aCookieValue) {
    // The empty check also rules out null before length() is called.
    if (StringUtils.isNotEmpty(aCookieValue) && aCookieValue.length() == 33) {
      return Optional.of(aCookieValue);
    }
    return Optional.empty();
  }

  @Override public String cookieName() {
    return "Pega-RULES";
  }
}
