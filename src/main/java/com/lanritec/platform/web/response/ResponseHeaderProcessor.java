package com.lanritec.platform.web.response;

import com.lanritec.platform.web.request.CookieConverter;

import java.util.Optional;

/**
 * Interface for Response Header Processor
 *
 */
public interface ResponseHeaderProcessor
{
  /**
   * Method to decode the Cookie and get the correct Payload for the given cookie name. If Cookie payload can't be
   * decoded, an empty {@link Optional} will be returned.
   *
   * @param aCookieName is the name of the cookie.
   * @param aEncodedCookie is the String representation for encoded cookie.
   * @return a string containing the decoded cookie, if can be decoded. Otherwise, an empty {@link Optional}.
   */
  Optional<String> transformCookie(String aCookieName, String aEncodedCookie);

  /**
   * Method to add custom converter for a cookie. The converter holds the encryption and decryption logic for that
   * cookie.
   *
   * @param aCookieName is the name of the cookie the converter applies to.
   * @param aCookieConverter is the converter to use for that cookie.
   */
  void addConverter(String aCookieName, CookieConverter aCookieConverter);
}
