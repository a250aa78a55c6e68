package com.lanritec.platform.integrationcore.client.http;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.ResourceClientFactory;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;

import java.util.Map;

/**
 * Provides a means for getting a {@link HttpClient}. The method {@link #getClient()} uses
 * the default or previously provided options that establish the client.
 *
 */
public interface HttpClientFactory extends ResourceClientFactory<HttpClient>
{
  /**
   * getClient() builds the client from options already given through setOption, which resetOption
   * can undo.
   */
  public static final String VERSION = ModuleVersion.register("$Id: RESTClientFactory.java 205351 2016-07-26 16:32:21Z SamTaylor $");

  /**
   * Obtain a client.
   * @return A client instance.
   */
  @Override
  public HttpClient getClient(Map aParameters) throws Exception;

  /**
   * Options set here affect later getClient() calls.
   */
  @Override
  public void setOption(String aName, Object aValue);

  @Override
  public void resetOption(String aName);

  @Override
  public HttpClient getClient();

  /**
   * Conveniently provide the proper system proxy to the client (if required).
   *
   * @param aClient
   */
  public void applySystemProxy(HttpClient aClient);

  /**
   * Returns an instance of {@link HttpAuthScheme} for use in providing authentication headers. This does NOT
   * configure the request; use {@link HttpAuthScheme#configure(HttpClient, HttpRequest)} to provide the
   * appropriate header(s).
   *
   * @param aScheme The scheme to be used.
   * @return The authentication scheme implementation useful for configuring the request
   */
  public HttpAuthScheme getAuthScheme(AuthConfiguration aScheme);
}
