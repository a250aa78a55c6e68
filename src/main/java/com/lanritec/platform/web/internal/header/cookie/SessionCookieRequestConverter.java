/*
 * Turns an incoming session cookie back into its plain value. With the advanced session setting
 * off, the value passes through as is. Otherwise only a value longer than 33 characters ending in
 * the VERSION_1 identifier is handled: the last character is dropped, the rest is URL-decoded as
 * UTF-8 and then decrypted. Every other value gives empty, which in a converter chain lets the
 * next converter try.
 */
package com.lanritec.platform.web.internal.header.cookie;

import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.crypto.PegaCrypto;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.platform.web.internal.header.SessionCookieVersion;
import com.lanritec.platform.web.request.CookieConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class SessionCookieRequestConverter implements CookieConverter {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private Settings mSettings;

  private static final LogHelper oLog = new LogHelper(SessionCookieRequestConverter.class);

  private PegaCrypto mCrypto;

  /**
   * Must run before transform, as transform reads mSettings straight away; the cast fails with
   * ClassCastException unless the injected crypto is the concrete crypto class.
   */
  @Inject
  public void set(IPRCrypto aCrypto, final Settings aSettings)
  {
    mCrypto = (PegaCrypto)aCrypto;
    mSettings = aSettings;
  }

  @Override
  public Optional<String> transform(final String aCookieValue) {

    // With advanced session turned off the cookie value is passed through unchanged.
    boolean settingValue = mSettings.getAsBoolean("initialization/advancedSession", true);

    if (!settingValue) {
      return Optional.of(aCookieValue);
    }
    // Rejecting blank values first keeps the substring below from failing on an empty string.
    if (StringUtils.isBlank(aCookieValue)) {
      return Optional.empty();
    }

    String versionIdentifier = aCookieValue.substring(aCookieValue.length() - 1);

      // A 33-character value, or one ending in any other character, is left to other converters; a
      // 45-character value ending in A is decrypted.
      if (aCookieValue.length() > 33 && SessionCookieVersion.VERSION_1.getVersion().equals(versionIdentifier)) {
        return decrypt(aCookieValue);
      }

    return Optional.empty();
  }

  private Optional<String> decrypt(String aCookieValue) {

    // drop the trailing version identifier
    String cookieWithoutVersion = aCookieValue.substring(0, aCookieValue.length() - 1);

    // url decode the cookie value
    Optional<String> urlDecodedCookieValue = urlDecode(cookieWithoutVersion);

    if (!urlDecodedCookieValue.isPresent()) {
      return Optional.empty();
    }

    // A null result from decryption is treated as an invalid cookie and logged, not passed on.
    String decryptedValue = mCrypto.decryptSystemData(urlDecodedCookieValue.get());

    if (null == decryptedValue) {
      oLog.error("Invalid Pega-RULES cookie value.");
      return Optional.empty();
    }
    return Optional.of(decryptedValue);
  }

  private Optional<String> urlDecode(String aCookieValue) {
    String decodedValue = "";
    try {
      // Only UnsupportedEncodingException is caught, and the Java platform always supports UTF-8.
      decodedValue = URLDecoder.decode(aCookieValue, StandardCharsets.UTF_8.name());
    }
    catch (UnsupportedEncodingException e) {
      oLog.error(e, "Failed to decode the cookie value with %s", StandardCharsets.UTF_8.name());
      return Optional.empty();
    }
    return Optional.of(decodedValue);
  }

  @Override public String cookieName() {
    return "Pega-RULES";
  }
}
