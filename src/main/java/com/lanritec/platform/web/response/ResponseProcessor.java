package com.lanritec.platform.web.response;

import java.util.Optional;

/**
 * Interface for Response Processor
 *
 */
public interface ResponseProcessor
{
  /**
   * Method to decode the Cookie and get the correct Payload for the given cookie name.
   *
   * @param aEncodedCookie is the String representation for encoded cookie.
   * @return a string containing the decoded cookie, if can be decoded. Otherwise, an empty {@link Optional}.
   */
  Optional<String> transformCookie(String aCookieName, String aEncodedCookie);

  /**
   * Unlike transformCookie, returns the decoded payload directly rather than wrapped in an
   * Optional.
   */
  String transformCookieUnsafe(String aCookieName, String aEncodedCookie);
}
