/*
 * Encrypts an outgoing session cookie value, URL-encodes it as UTF-8 and appends the VERSION_1
 * identifier, the form SessionCookieRequestConverter later recognises and reverses. With the
 * advanced session setting off, the value passes through unchanged; otherwise transform always
 * returns a value or throws.
 */
package com.lanritec.platform.web.internal.header.cookie;

import com.google.inject.Inject;
import com.lanritec.belvarex.exec.external.basic.config.Settings;
import com.lanritec.belvarex.exec.external.util.crypto.PegaCrypto;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.web.HTTPOperationException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.platform.web.internal.header.SessionCookieVersion;
import com.lanritec.platform.web.request.CookieConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Encrypts the Pega-RULES cookie value to an opaque string.
 *
 */
public class SessionCookieResponseConverter implements CookieConverter {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Log entries from this class go out under SessionCookieRequestConverter's logger name.
   */
  private static final LogHelper oLog = new LogHelper(SessionCookieRequestConverter.class);

  PegaCrypto mCrypto;
  Settings mSettings;

  /**
   * Must run before transform; the cast needs the injected crypto to be the concrete crypto class.
   */
  @Inject
  public void set(IPRCrypto aCrypto, final Settings aSettings)
  {
    mCrypto = (PegaCrypto)aCrypto;
    mSettings = aSettings;
  }

  @Override
  public String cookieName() {
    return "Pega-RULES";
  }

  @Override
  public Optional<String> transform(String aCookieValue) {

    // A missing setting counts as true, so encryption is on by default.
    boolean settingValue = mSettings.getAsBoolean("initialization/advancedSession", true);

    // With advanced session turned off the cookie value is passed through unchanged.
    if (!settingValue) {
      return Optional.of(aCookieValue);
    }

    String encryptedCookie = encryptCookie(aCookieValue);

    // The identifier is added after URL encoding, so an encoded value X is sent as XA and the
    // request side strips that last character before decoding.
    return Optional.of(encryptedCookie + SessionCookieVersion.VERSION_1.getVersion());
  }

  /**
   * Encrypts the session cookie and URL-encodes the result.
   *
   * @param aCookieValue session cookie.
   * @return converted session cookie.
   */
  private String encryptCookie(String aCookieValue) {
    String encryptedCookieValue = mCrypto.encryptSystemData(aCookieValue);
    try {
      // Encoding follows encryption so the encrypted text can travel in a cookie header; the
      // request side decodes before decrypting, in the reverse order.
      encryptedCookieValue = URLEncoder.encode(encryptedCookieValue, StandardCharsets.UTF_8.name());
    }
    catch (UnsupportedEncodingException e) {
      oLog.debug("Failed to encode the cookie value", e);
      // An encoding failure stops the response with a 403 instead of sending an unencoded cookie.
      throw new HTTPOperationException(403, "Could not URL decode cookie value", e);
    }
    return encryptedCookieValue;
  }

}
