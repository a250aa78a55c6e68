/*
 * Acts as a facade that hands out four collaborators supplied through an @Inject constructor: the
 * HTTP client factory, an email client factory, an email client cache and a cache of email
 * throttling information. Three getters return the injected instances as they are. Email clients
 * for a given profile are obtained from the cache rather than built through the factory.
 */
package com.lanritec.platform.integrationcore.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.IntegrationCore;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientCache;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientFactory;
import com.lanritec.platform.integrationcore.client.email.EmailClientThrottlingInfoCache;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;
import com.lanritec.platform.integrationcore.client.http.HttpClientFactory;

import javax.inject.Inject;

/**
 * Default implementation IntegrationCore.
 */
public class IntegrationCoreImpl implements IntegrationCore {

  /**
   * Square Peg class version.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private HttpClientFactory httpClientFactory;

  private EmailClientCache emailClientCache;

  private EmailClientFactory emailClientFactory;

  private EmailClientThrottlingInfoCache emailClientThrottlingInfoCache;

  /**
   * Constructor.
   */
  @Inject
  protected IntegrationCoreImpl(HttpClientFactory httpClientFactory, EmailClientCache emailClientCache,
      EmailClientFactory emailClientFactory, EmailClientThrottlingInfoCache emailClientThrottlingInfoCache) {
    // No argument is null-checked. A null cache makes getEmailClient throw NullPointerException,
    // and the other getters simply return null.
    this.httpClientFactory = httpClientFactory;
    this.emailClientCache = emailClientCache;
    this.emailClientFactory = emailClientFactory;
    this.emailClientThrottlingInfoCache = emailClientThrottlingInfoCache;
  }

  @Override
  public HttpClientFactory getHttpClientFactory() {
    return this.httpClientFactory;
  }

  @Override
  public EmailClient getEmailClient(EmailProfile emailProfile) throws EmailClientException {
    // Any EmailClientException from the cache lookup propagates unchanged to the caller.
    return emailClientCache.getEmailClient(emailProfile);
  }

  @Override
  public EmailClientFactory getEmailClientFactory() {
    return emailClientFactory;
  }

  @Override
  public EmailClientThrottlingInfoCache getEmailClientThrottlingInfoCache() {
    return emailClientThrottlingInfoCache;
  }

}
