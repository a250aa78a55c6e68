/*
 * Each request's configure call registers the profile's user name and password with
 * ComponentsHttpClient for an AuthScope made of the target host, the domain as realm and the
 * lower-cased scheme name. For a preemptive profile it also puts a new BasicScheme into the
 * client's auth cache for that host. configure is the only entry point and must run before the
 * request is executed. convert is static and package-visible.
 */
package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpAuthScheme;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpRequest;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;
import com.lanritec.platform.integrationcore.config.BasicAuthConfiguration;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Basic authentication for a request sent by {@link ComponentsHttpClient}: sets the profile's
 * credentials for the request's host and, for a preemptive profile, caches the Basic scheme so the
 * first request already carries the Authorization header.
 */
class ComponentsBasicHttpAuthScheme implements HttpAuthScheme {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final BasicAuthConfiguration mConfig;

  ComponentsBasicHttpAuthScheme(BasicAuthConfiguration aConfig) {
    mConfig = aConfig;
  }

  static Credentials convert(BasicAuthConfiguration aBasic) {
    return new UsernamePasswordCredentials(aBasic.getUserName(), aBasic.getPassword());
  }

  @Override
  public String getSchemeName() {
    return mConfig.getScheme();
  }

  @Override
  public void configure(HttpClient aRequesterClient, HttpRequest aRequest) {
    // Credentials and the auth cache are held by ComponentsHttpClient, so any other client is
    // refused.
    if (!(aRequesterClient instanceof ComponentsHttpClient)) {
      throw new IllegalArgumentException("Basic authentication scheme needs a ComponentsHttpClient.");
    }
    ComponentsHttpClient client = (ComponentsHttpClient) aRequesterClient;
    HttpHost target = ComponentsHttpClient.getTarget(aRequest);
    // The scope matches only this target host and port, the configured domain as realm (a null
    // domain matches any realm) and the scheme name lower-cased, "Basic" becoming "basic".
    client.setCredentials(new AuthScope(target, mConfig.getDomain(), getSchemeName().toLowerCase()), convert(mConfig));
    // Without a cached scheme the client sends credentials only after the server answers with a
    // 401 challenge.
    if (mConfig.getPreemptive()) {
      // A new BasicScheme is created on every call and stored under the target host.
      client.cacheScheme(target, new BasicScheme());
    }
  }

  @Override
  public AuthConfiguration getAuthConfiguration() {
    return mConfig;
  }
}
