package com.lanritec.platform.integrationcore.client.http;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.ResourceClient;
import com.lanritec.platform.integrationcore.config.ProxyConfiguration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Interface for any Java client which supports {@link HttpRequest}
 *
 */
public interface HttpClient extends ResourceClient
{
  /**
   * Timeout setters take milliseconds. The SSL context and socket factory must be applied before
   * invokeHttpClient to affect the request.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PegaRESTClient.java 205351 2016-07-26 16:32:21Z SamTaylor $");

  /**
   * The implementation must create a response to the request and return the result.
   *
   * @param aRequest The HttpRequest object that represents the desired HTTP request
   * @return A response object with the response (e.g., status code, headers, etc.) and body.
   */
  public HttpResponse invokeHttpClient(HttpRequest aRequest);

  /**
   * Indicates whether a call can be made against a given URL using the indicated HTTP method
   *
   * @param aMethod The method in question
   * @return True if the operation is supported. false means it cannot be used.
   */
  public boolean supportsMethod(String aMethod);

  /**
   * Sets the timeout (in ms) the client will wait for the connection to be established.
   * @param aTimeout
   */
  public void setConnectionTimeout(int aTimeout);

  /**
   * Sets the timeout (in ms) the client will wait for a connection to become available from the connection manager/pool.
   * @param aTimeout
   */
  public void setConnectionReqTimeout(int aTimeout);

  /**
   * Sets the timeout (in ms) the client will wait for data on an existing connection to be available.
   * @param aTimeout
   */
  public void setSocketTimeout(int aTimeout);

  /**
   * Sets the timeout (in ms) the client will wait for data for the current client instance.
   * @param aTimeout
   */
  public void setClientTimeout(int aTimeout);

  /**
   * Whether certificate checks are skipped.
   * @param aSkipCertCheck
   */
  public void setTrustAllHosts(boolean aSkipCertCheck);

  /**
   * The given SSL context should be applied to the client.
   * It should be noted that each client may support this differently (or not at all). This should be called
   * prior to invoking the {@link #invokeHttpClient(HttpRequest)} method to affect the request.
   *
   * @param aSSLContext
   */
  public void applySSLContext(SSLContext aSSLContext);

  /**
   * The given SSL socket factory should be applied to the client.
   * It should be noted that each client may support this differently (or not at all). This should be called
   * prior to invoking the {@link #invokeHttpClient(HttpRequest)} method to affect the request.
   *
   * @param aSSLSocketFactory
   */
  public void applySSLSocketFactory(SSLSocketFactory aSSLSocketFactory);

  /**
   * Use the provided proxy for all operations for this client.
   * @param aProxy
   */
  public void setProxy(ProxyConfiguration aProxy);

  /**
   * Use the specified proxy for the indicated protocol.
   *
   * @param aProtocol The protocol (e.g., HTTP vs. HTTPS) to apply the proxy.
   * @param aProxy The proxy
   */
  public void setProxy(PROTOCOL aProtocol, ProxyConfiguration aProxy);

  /**
   * Clear any authentication state from previous requests.
   */
  public void clearAuthState();

  /**
   * Call this to allow circular redirects. This should only be called if {@link #setFollowRedirects}
   * has been called with 'true'.
   *
   * @param aEnable Enable/disable redirect circularity.
   */
  public void setCircularRedirects(boolean aEnable);

  /**
   * Call this to enable/disable following redirects
   *
   * @param aEnable Enable/disable redirects
   */
  public void setFollowRedirects(boolean aEnable);

  /**
   * Used to set a proxy for a given protocol. The constants are used in the {@link HttpClient} interface.
   */
  public static enum PROTOCOL
  {
    /**
     * These constants are the only protocols that setProxy(PROTOCOL, ...) can address.
     */
    HTTP, HTTPS;

    /**
     * Infer the proper protocol constant from a string value (e.g. an indicators from a URL).
     *
     * @param aProtocolName Name of the protocol
     * @return A {@link PROTOCOL} instance or null if no name is given
     */
    public static PROTOCOL inferProtocol(String aProtocolName)
    {
      // A null or whitespace-only name means no protocol and returns null instead of failing.
      if (aProtocolName == null || aProtocolName.trim().length() == 0)
      {
        return null;
      }
      // Matching ignores case and surrounding spaces, so " https " gives HTTPS.
      String pn = aProtocolName.trim().toUpperCase();
      try
      {
        return PROTOCOL.valueOf(pn);
      }
      catch (Exception ex)
      {
        // Any name other than HTTP or HTTPS is rejected here, and the message quotes the original
        // untrimmed input.
        throw new IllegalArgumentException("Unknown Protocol specified: \"" + aProtocolName + "\"", ex);
      }
    }
  }
}
