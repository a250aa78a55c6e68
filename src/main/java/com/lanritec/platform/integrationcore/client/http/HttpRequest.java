package com.lanritec.platform.integrationcore.client.http;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Simple representation of an HTTP request.
 *
 */
public class HttpRequest extends HttpMessage
{
  private static final String VERSION = ModuleVersion.register("$Id: PegaRESTRequest.java 207235 2016-08-05 23:37:12Z AlexMorgan $");

  /**
   * Convenience definition for known methods.
   */
  public static enum Method
  {
    GET,
    HEAD,
    POST,
    PUT,
    DELETE,
    TRACE,
    OPTIONS,
    CONNECT,
    PATCH;
  }

  HttpAuthScheme mAuthScheme = null;
  LinkedHashMap<String, AuthConfiguration> mAuthConfigurations = new LinkedHashMap<>();
  /**
   * GET is only the field default. Every constructor overwrites it with its argument.
   */
  Method mMethod = Method.GET;
  URL mRequestURL;
  /**
   * The offset at which the content of the response should start.
   */
  Long mOffset = null;
  Long mMaxBytes = null;

  public HttpRequest(String aMethod, URL aURL)
  {
    // The method name is matched ignoring case and spaces. Unknown or blank names throw
    // IllegalArgumentException.
    this(toMethod(aMethod), aURL);
  }

  public HttpRequest(HttpRequest.Method aMethod, String aURL) throws MalformedURLException
  {
    this(aMethod, new URL(aURL));
  }

  public HttpRequest(String aMethod, String aURL) throws MalformedURLException
  {
    this(toMethod(aMethod), toURL(aURL));
  }

  public HttpRequest(HttpRequest.Method aMethod, URL aURL)
  {
    mMethod = aMethod;
    mRequestURL = aURL;
  }

  /**
   * The request URL object. Note that {@link URL#getFile()} does not include the fragment
   * (e.g., "/RESTService#Blue" gives "/RESTService").
   *
   * @return The full outgoing URL in its object form.
   */
  public URL getRequestURL()
  {
    return mRequestURL;
  }

  /**
   * Set new URL. If the URL (and thus its file and fragment) are changed after the request,
   * then this method should be used to keep the request line in sync.
   *
   * @param aURL
   */
  public void setRequestURL(URL aURL)
  {
    mRequestURL = aURL;
  }

  /**
   * Set the entire URL as a String. The new URL must be a valid URL.
   *
   * @param aURL The new valid URL to be used for the request
   * @throws MalformedURLException
   * @throws IllegalArgumentException
   */
  public void setRequestURL(String aURL) throws MalformedURLException, IllegalArgumentException
  {
    this.setRequestURL(toURL(aURL));
  }

  public void setMethod(String aMethod)
  {
    mMethod = toMethod(aMethod);
  }

  public Method getMethod()
  {
    return mMethod;
  }

  public String getMethodString()
  {
    if (mMethod == null)
    {
      return "";
    }
    return mMethod.toString();
  }

  public HttpAuthScheme getAuthScheme()
  {
    return mAuthScheme;
  }

  /**
   * Used to set the authentication scheme for this request.
   *
   * @param aAuthScheme
   */
  public void setAuthScheme(HttpAuthScheme aAuthScheme)
  {
    mAuthScheme = aAuthScheme;
  }

  /**
   * Add the given AuthConfiguration to this request. If the same provider (from {@link AuthConfiguration#getScheme()}
   * has already been defined, then this new configuration replaces it.
   *
   * @param aAuthConfig
   */
  public void addAuthConfiguration(AuthConfiguration aAuthConfig)
  {
    // The map is keyed by scheme name, so a second config with the same scheme replaces the first
    // and keeps its original position.
    mAuthConfigurations.put(aAuthConfig.getScheme(), aAuthConfig);
  }

  /**
   * Replace all existing AuthConfigurations with the given list. All providers should be unique so as not
   * to replace previously supplied configurations.
   *
   * @param aAuthList
   */
  public void setAuthConfigurations(List<AuthConfiguration> aAuthList)
  {
    // Clearing first means a null or empty list leaves no configurations.
    this.mAuthConfigurations.clear();
    this.addAuthConfigurations(aAuthList);
  }

  protected void addAuthConfigurations(Collection<AuthConfiguration> aAuthList)
  {
    if (hasData(aAuthList))
    {
      for (AuthConfiguration authConfig : aAuthList)
      {
        addAuthConfiguration(authConfig);
      }
    }
  }

  /**
   * This method indicates which authentication configuration should be applied first if
   * more than one exists.
   *
   * If there are previously defined configurations, then their original order is retained
   * behind the provided configuration as fallbacks.
   *
   * If there is already a configuration by the provider (see {@link AuthConfiguration#getScheme()}),
   * then it is removed and returned.
   *
   * @param aAuthConfig Configuration to be used a the primary
   * @return The replaced configuration of the same scheme or null if there was none.
   */
  public AuthConfiguration setPrimaryAuthContext(AuthConfiguration aAuthConfig)
  {
    LinkedHashMap<String, AuthConfiguration> existing = mAuthConfigurations;
    mAuthConfigurations = new LinkedHashMap<>();
    // The new config is inserted first into a fresh map, so it becomes the first entry in
    // iteration order.
    addAuthConfiguration(aAuthConfig);
    // The old config for the same scheme is removed from the old map before the rest is copied.
    // Otherwise re-adding it would overwrite the new primary.
    AuthConfiguration oldPrimary = existing.remove(aAuthConfig.getScheme());
    addAuthConfigurations(existing.values());
    return oldPrimary;
  }

  /**
   * Get the first/primary AuthConfiguration. As with any instance of {@link java.util.LinkedHashMap},
   * the order of the items in the 'Map' is the insertion order.
   *
   * Insure that this method is called after all relevant {@link AuthConfiguration}s have been added.
   *
   * @return The primary AuthConfiguration
   */
  public AuthConfiguration getPrimaryAuthConfiguration()
  {
    if (null != mAuthConfigurations && mAuthConfigurations.size() > 0)
    {
      // The first entry in insertion order is the primary.
      return mAuthConfigurations.entrySet().iterator().next().getValue();
    }

    return null;
  }

  /**
   * Get a single AuthConfiguration for the given scheme name.
   *
   * @param aScheme The scheme name
   * @return The associated AuthConfiguration or null.
   */
  public AuthConfiguration getAuthConfiguration(String aScheme)
  {
    return mAuthConfigurations.get(aScheme);
  }

  /**
   * Get all configurations in their order of precedence.
   *
   * @return The configurations
   */
  public Collection<AuthConfiguration> getAllAuthContexts()
  {
    // This is a live view of the map, so removing items through it changes the request.
    return mAuthConfigurations.values();
  }

  /**
   * Remove the authentication context (see {@link AuthConfiguration}) for the given scheme.
   *
   * @param aScheme
   * @return The removed configuration or null
   */
  public AuthConfiguration removeAuthConfiguration(String aScheme)
  {
    return mAuthConfigurations.remove(aScheme);
  }

  /**
   * This value indicates the limit of bytes to be received for the response. The target HTTP service implementation
   * could ignore the request limit entirely, decide to give a sub-set or all the content. Thus, it cannot be relied upon.
   *
   * @param aMaxBytes The limit to be used. Null is equivalent to no limit.
   */
  public void setResponseLimit(Long aMaxBytes)
  {
    mMaxBytes = aMaxBytes;
  }

  /**
   * The content of the response should be started at the given offset.
   *
   * @param aOffset The point where content should start at offset 0 (minimum) through the end of the content
   */
  public void setResponseOffset(Long aOffset)
  {
    mOffset = aOffset;
  }

  /**
   * This response limit indicates the number of bytes starting at the offset for the response to be limited.
   * The limit is not a guarantee of the entire response length.
   *
   * @return The requested maximum number of bytes to receive for the response content, no matter the offset.
   */
  public Long getResponseLimit()
  {
    return mMaxBytes;
  }

  /**
   * The offset at which the content of the response should start.
   *
   * @return The offset providing the offset for the beginning of the response.
   */
  public Long getResponseOffset()
  {
    return mOffset;
  }

  /**
   * Returns the simple HTTP request into a string.
   *
   * @return The request line as it would be written on the outbound stream
   */
  @Override
  public String toString()
  {
    return this.getRequestLine();
  }

  /**
   * The HTTP request line. This might have more usefulness than the simple
   * use for the toString() method.
   *
   * @return The request line as it would be written on the outbound stream
   */
  public String getRequestLine()
  {
    StringBuilder sb = new StringBuilder(256);
    // A null URL causes a NullPointerException here. getFile covers the path plus the query
    // string.
    sb.append(mMethod).append(' ').append(mRequestURL.getFile());
    final String fragment = mRequestURL.getRef();
    if (hasValue(fragment))
    {
      // The fragment is added back because getFile leaves it out. For example, "/RESTService#Blue"
      // gives "GET /RESTService#Blue HTTP/1.1".
      sb.append('#').append(fragment);
    }
    sb.append(' ').append(mProtocolVerson);
    return sb.toString();
  }

  /**
   * Determines if this request is capable of having {@link #setBody(Object)} used.
   *
   * @return True for DELETE, POST, PUT and PATCH
   */
  public boolean canHaveBody()
  {
    boolean body = false;
    // A null method causes a NullPointerException in this switch. GET, HEAD, TRACE, OPTIONS and
    // CONNECT return false.
    switch (mMethod)
    {
      case DELETE:
      case POST:
      case PUT:
      case PATCH:
        body = true;
    }
    return body;
  }

  /*
   * =============================================================
   * Utilities for quick construction or other use
   */
  /**
   * @param aMethod The HTTP Method (e.g., GET).
   *
   * @return A Method value
   * @throws IllegalArgumentException if "aMethod" is null, empty or does not match
   */
  public static HttpRequest.Method toMethod(String aMethod)
  {
    if (!hasValue(aMethod))
    {
      throw new IllegalArgumentException("A valid HTTP method is required");
    }

    try
    {
      // Matching ignores case and surrounding spaces, so " post " gives POST.
      return HttpRequest.Method.valueOf(aMethod.trim().toUpperCase());
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Invalid method: " + aMethod, ex);
    }
  }

  /**
   * Provides a URL object from a valid string.
   *
   * @param aURL
   * @return The URL
   * @throws MalformedURLException
   * @throws IllegalArgumentException
   */
  public static URL toURL(String aURL) throws MalformedURLException, IllegalArgumentException
  {
    if (isBlank(aURL))
    {
      throw new IllegalArgumentException("Empty string provided for URL");
    }
    return new URL(aURL);
  }
}
