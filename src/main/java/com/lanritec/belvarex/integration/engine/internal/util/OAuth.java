/*
 * Reads an incoming servlet request into an OAuthMessage for OAuth 1.0 checks. getMessage strips
 * the query from the URL, gathers the parameters of every Authorization header through
 * decodeAuthorization, then appends the request's query and form parameters, and wraps them with
 * the HTTP method. decodeAuthorization splits one header value into name/value entries, and
 * decodePercent undoes the percent-encoding of each part while keeping plus signs literal. The
 * class keeps no state, so its static methods can be called in any order.
 */
package com.lanritec.belvarex.integration.engine.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * OAuth 1.0 (RFC 5849) request reading for services that authenticate with OAuth.
 */
public final class OAuth
{
  /**
   * These names are the ones that OAuthMessage.getConsumerKey and getToken look up among the
   * gathered parameters.
   */
  public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key";
  public static final String OAUTH_TOKEN = "oauth_token";

  private static final String AUTH_SCHEME = "OAuth";

  private OAuth()
  {
  }

  /**
   * The OAuth message of an HTTP request: its method, the given URL (the request's own URL without
   * query when null), the parameters of an "Authorization: OAuth ..." header (percent-decoded,
   * realm left out, RFC 5849 3.5.1) followed by the request's query and form parameters.
   */
  public static OAuthMessage getMessage(HttpServletRequest aRequest, String aURL)
  {
    // Any query string is cut off, whether the URL was passed in or taken from the request; for
    // example a URL ending in /svc?a=1 becomes one ending in /svc.
    String url = aURL;
    if (url == null) {
      url = aRequest.getRequestURL().toString();
    }
    int q = url.indexOf('?');
    if (q >= 0) {
      url = url.substring(0, q);
    }
    List<Map.Entry<String, String>> parameters = new ArrayList<Map.Entry<String, String>>();
    // The servlet API lets getHeaders return null when a container withholds headers, hence the
    // null check. Header parameters go in first, so OAuthMessage.getParameter finds a header value
    // before a request parameter of the same name.
    for (Enumeration<?> headers = aRequest.getHeaders("Authorization"); headers != null && headers.hasMoreElements();) {
      parameters.addAll(decodeAuthorization((String)headers.nextElement()));
    }
    // Each value of a multi-valued parameter becomes its own entry, so repeated names are kept in
    // request order.
    for (Enumeration<?> names = aRequest.getParameterNames(); names.hasMoreElements();) {
      String name = (String)names.nextElement();
      for (String value : aRequest.getParameterValues(name)) {
        parameters.add(new AbstractMap.SimpleImmutableEntry<String, String>(name, value));
      }
    }
    return new OAuthMessage(aRequest.getMethod(), url, parameters);
  }

  /** The parameters of an OAuth Authorization header value; none for another scheme. */
  static List<Map.Entry<String, String>> decodeAuthorization(String aHeader)
  {
    List<Map.Entry<String, String>> parameters = new ArrayList<Map.Entry<String, String>>();
    if (aHeader == null) {
      return parameters;
    }
    String header = aHeader.trim();
    // The trimmed value must start with the scheme name in any case and then either end or go on
    // with whitespace; "OAuthx ..." or "Basic ..." give an empty list.
    if (!header.regionMatches(true, 0, AUTH_SCHEME, 0, AUTH_SCHEME.length())
        || (header.length() > AUTH_SCHEME.length() && !Character.isWhitespace(header.charAt(AUTH_SCHEME.length())))) {
      return parameters;
    }
    // Items are split on commas after the scheme name, and an item without '=' is skipped. For
    // example, OAuth realm="x", oauth_token="a%20b" yields only the entry oauth_token = "a b".
    for (String item : header.substring(AUTH_SCHEME.length()).split(",")) {
      int eq = item.indexOf('=');
      if (eq < 0) {
        continue;
      }
      String name = decodePercent(item.substring(0, eq).trim());
      String value = item.substring(eq + 1).trim();
      // One pair of surrounding double quotes is removed, and only when both ends carry one;
      // decoding happens after the quotes are stripped.
      if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
        value = value.substring(1, value.length() - 1);
      }
      if (!"realm".equalsIgnoreCase(name)) {
        parameters.add(new AbstractMap.SimpleImmutableEntry<String, String>(name, decodePercent(value)));
      }
    }
    return parameters;
  }

  /** Percent-decoding of RFC 5849 3.6: a plus sign stays a plus sign. */
  static String decodePercent(String aValue)
  {
    try {
      // Plus signs become %2B first because URLDecoder would otherwise read '+' as a space; for
      // example "a+b%21" decodes to "a+b!".
      return URLDecoder.decode(aValue.replace("+", "%2B"), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
