/*
 * Hands out email clients by profile. A Graph profile gets a single client, created on first use
 * and reused afterwards. A JavaMail receiver profile gets a connection manager, created on first
 * use, whose get supplies the client. Any other profile, null included, fails with
 * EmailClientException. Both maps are keyed by profile equality, so a profile must not change
 * after it has been used as a key, or its entry can no longer be found.
 */
package com.lanritec.platform.integrationcore.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientCache;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.MSGraphEmailProfile;
import com.lanritec.platform.integrationcore.client.email.internal.msgraph.MSGraphEmailClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Keeps one connection manager per JavaMail receiver profile (profiles are equal by value), so
 * that repeated calls for one mailbox reuse its pooled JavaMail clients, and one Graph client per
 * Microsoft Graph profile (Graph calls are stateless HTTP requests, so one client serves all).
 */
public class EmailClientCacheImpl implements EmailClientCache {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final Map<EmailProfile, EmailClientConnManager> managers = new ConcurrentHashMap<>();

  private final Map<EmailProfile, EmailClient> graphClients = new ConcurrentHashMap<>();

  private final EmailClientConnManagerFactory managerFactory;

  @Inject
  public EmailClientCacheImpl(EmailClientConnManagerFactory managerFactory) {
    this.managerFactory = managerFactory;
  }

  @Override
  public <T extends EmailProfile> EmailClient getEmailClient(T emailProfile) throws EmailClientException {
    if (emailProfile instanceof MSGraphEmailProfile) {
      // computeIfAbsent creates at most one client per equal profile even when threads race, and
      // the Graph check comes first so a Graph profile never reaches the JavaMail branch.
      return graphClients.computeIfAbsent(emailProfile, profile -> new MSGraphEmailClient((MSGraphEmailProfile) profile));
    }
    if (!(emailProfile instanceof JavaEmailReceiverProfile)) {
      throw new EmailClientException("No pooled email client for profile of protocol "
          + (emailProfile == null ? null : emailProfile.getProtocol()));
    }
    return managers.computeIfAbsent(emailProfile, managerFactory::create).get();
  }
}
