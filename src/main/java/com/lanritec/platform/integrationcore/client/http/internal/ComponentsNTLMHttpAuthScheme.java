/*
 * Follows the same flow as the Basic scheme: configure rejects any client other than
 * ComponentsHttpClient, then registers NT credentials for the target's AuthScope. It then
 * registers an auth scheme provider under the profile's scheme name, choosing the JCIFS factory
 * when ComponentsHttpClient.useJCIFS accepts the profile and HttpComponents' NTLM factory
 * otherwise. Nothing is cached, so each NTLM exchange starts from the server's challenge.
 */
package com.lanritec.platform.integrationcore.client.http.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.http.HttpAuthScheme;
import com.lanritec.platform.integrationcore.client.http.HttpClient;
import com.lanritec.platform.integrationcore.client.http.HttpRequest;
import com.lanritec.platform.integrationcore.config.AuthConfiguration;
import com.lanritec.platform.integrationcore.config.NTLMAuthConfiguration;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMSchemeFactory;

/**
 * NTLM authentication for a request sent by {@link ComponentsHttpClient}: the profile's host name
 * is the workstation, its domain the NT domain; the NTLM messages come from JCIFS when the profile
 * enables it and the library is present, else from HttpComponents.
 */
class ComponentsNTLMHttpAuthScheme implements HttpAuthScheme {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final NTLMAuthConfiguration mConfig;

  ComponentsNTLMHttpAuthScheme(NTLMAuthConfiguration aConfig) {
    mConfig = aConfig;
  }

  static Credentials convert(NTLMAuthConfiguration aNTLM) {
    // NTCredentials takes user, password, workstation and domain in that order, so the profile's
    // host name becomes the workstation.
    return new NTCredentials(aNTLM.getUserName(), aNTLM.getPassword(), aNTLM.getHostName(), aNTLM.getDomain());
  }

  @Override
  public String getSchemeName() {
    return mConfig.getScheme();
  }

  @Override
  public void configure(HttpClient aRequesterClient, HttpRequest aRequest) {
    if (!(aRequesterClient instanceof ComponentsHttpClient)) {
      throw new IllegalArgumentException("NTLM authentication scheme needs a ComponentsHttpClient.");
    }
    ComponentsHttpClient client = (ComponentsHttpClient) aRequesterClient;
    HttpHost target = ComponentsHttpClient.getTarget(aRequest);
    // The realm is the NT domain and the scheme name is lower-cased, so "NTLM" becomes "ntlm".
    client.setCredentials(new AuthScope(target, mConfig.getDomain(), getSchemeName().toLowerCase()), convert(mConfig));
    // The provider is registered under the scheme name exactly as configured, on every configure
    // call.
    client.registerAuthSchemeProvider(getSchemeName(),
        ComponentsHttpClient.useJCIFS(mConfig) ? new JCIFSSchemeFactory() : new NTLMSchemeFactory());
  }

  @Override
  public AuthConfiguration getAuthConfiguration() {
    return mConfig;
  }
}
