package com.lanritec.platform.integrationcore.client.http;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;

/**
 * An HttpAuthScheme provides the service of setting the Authentication header and any other necessary
 * headers and or query-parameters to an {@link HttpRequest} to perform a successful authentication. This interface
 * is intended to provide a simple means for implementing an additional scheme as needed.
 *
 */
public interface HttpAuthScheme
{
  /**
   * Implementations are matched to an AuthConfiguration by the name returned from getSchemeName().
   */
  public static final String VERSION = ModuleVersion.register("$Id: PegaHttpAuthScheme.java 207235 2016-08-05 23:37:12Z AlexMorgan $");

  /**
   * The scheme name is used to match the name of the scheme with the configuration provided to the client
   * (see {@link AuthConfiguration#getScheme()}).
   *
   * @return The scheme name. For most cases it should match standard HTTP authentication scheme names
   *   (e.g. "BASIC", "OAUTH", etc.)
   */
  public String getSchemeName();

  /**
   * Configure the request with the authentication headers and (if necessary) other data.
   *
   * @param aRequesterClient The client making the request
   * @param aRequest The request to be configured
   */
  public void configure(HttpClient aRequesterClient, HttpRequest aRequest);

  /**
   * @return The configuration provided for this scheme
   */
  public AuthConfiguration getAuthConfiguration();
}
