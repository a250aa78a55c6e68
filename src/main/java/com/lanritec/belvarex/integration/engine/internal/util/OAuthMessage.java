/*
 * Holds one OAuth 1.0 request as OAuth.getMessage builds it: the HTTP method, the URL without its
 * query, and an ordered list of parameter entries with header ones ahead of request ones. The list
 * is copied on construction and handed out read-only. Lookups such as the consumer key and the
 * token scan it front to back, so the first entry of a name wins.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An OAuth 1.0 request message: HTTP method, request URL and the parameters it carries (those of
 * the Authorization header and the request's own parameters), in the order they came.
 */
public class OAuthMessage
{
  private final String mMethod;
  private final String mURL;
  private final List<Map.Entry<String, String>> mParameters;

  public OAuthMessage(String aMethod, String aURL, List<Map.Entry<String, String>> aParameters)
  {
    mMethod = aMethod;
    mURL = aURL;
    // The shallow copy keeps later changes to the caller's list out of this message.
    mParameters = new ArrayList<Map.Entry<String, String>>(aParameters);
  }

  public String getMethod()
  {
    return mMethod;
  }

  public String getURL()
  {
    return mURL;
  }

  public List<Map.Entry<String, String>> getParameters()
  {
    return Collections.unmodifiableList(mParameters);
  }

  /** The first value of the named parameter, or null. */
  public String getParameter(String aName)
  {
    for (Map.Entry<String, String> parameter : mParameters) {
      // Names compare case-sensitively. Because header entries come first, a header value wins
      // over a request parameter of the same name.
      if (parameter.getKey().equals(aName)) {
        return parameter.getValue();
      }
    }
    return null;
  }

  public String getConsumerKey()
  {
    return getParameter(OAuth.OAUTH_CONSUMER_KEY);
  }

  public String getToken()
  {
    return getParameter(OAuth.OAUTH_TOKEN);
  }
}
