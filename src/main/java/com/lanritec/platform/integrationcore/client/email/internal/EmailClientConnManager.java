package com.lanritec.platform.integrationcore.client.email.internal;

import com.google.inject.assistedinject.Assisted;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.platform.integrationcore.Loggable;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.config.EmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.internal.javamail.JavaEmailClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

/**
 * Hands out pooled email clients for one profile; get() is synchronized, so the list is only
 * changed under this instance's lock.
 */
@Loggable
public class EmailClientConnManager {
  private static final String VERSION = "$Id:$";
  private static final LogHelper oLog = new LogHelper(EmailClientConnManager.class);

  private List<EmailClient> list = new ArrayList<>();

  private AtomicInteger nextIndex = new AtomicInteger(0);

  private JavaEmailProfile emailProfile;

  @Inject
  public EmailClientConnManager(@Assisted EmailProfile emailProfile) {
    // The cast fails here, at construction, if the profile is not a JavaEmailProfile; get() then
    // casts again to JavaEmailReceiverProfile.
    this.emailProfile = (JavaEmailProfile) emailProfile;
  }

  //the size of the imap connection pool is configurable through the profile's advanced properties

  /**
   * This method will return a client object from a pool of clients that can connect to the Imap server.
   * if the pool is empty, this method will add a new client to the pool and return it
   */
  public synchronized EmailClient get() throws EmailClientException {
    if (list.isEmpty()) {
      oLog.debug("list is empty, creating a new JavaEmailClient");
      final JavaEmailClient emailClient = new JavaEmailClient((JavaEmailReceiverProfile) emailProfile);
      list.add(emailClient);

      return emailClient;
    }

    // Falls back to one connection when the property is missing or not a number; zero or negative
    // values are raised to one below.
    int configuredPoolSize = 1;
    try {
      // Assumes the property value is a String; any other type throws ClassCastException, which
      // this catch does not handle.
      configuredPoolSize = Integer.parseInt((String) emailProfile.getAdvancedProperties().getOrDefault("imap.connection.pool.size", "1"));
    } catch (NumberFormatException e) {
      oLog.warn("Unparsable imap.connection.pool.size.");
    }

    final int connectionsPerNode = Math.max(1, configuredPoolSize);
    oLog.debug("configuredPoolSize: " + configuredPoolSize + "\tconnectionsPerNode: " + connectionsPerNode + "\tlistSize: " + list.size());

    //create new client if current pool is smaller than configured size
    if (list.size() < connectionsPerNode) {
      oLog.debug("creating new emailClient");
      final JavaEmailClient emailClient = new JavaEmailClient((JavaEmailReceiverProfile) emailProfile);
      list.add(emailClient);

      return emailClient;
    }

    if (list.size() > connectionsPerNode) {
      //shrink the pool down to the configured size
      while (list.size() > connectionsPerNode) {
        // Trims from the front when the configured size was lowered, dropping the oldest clients
        // without closing them here.
        list.remove(0);
      }
    }

    //else just give a round robin of EmailClient from the list.
    final EmailClient emailClient = list.get(nextIndex.getAndIncrement() % list.size());
    oLog.debug("Retrieving existing email client: " + emailClient);

    return emailClient;
  }

  @Override
  public int hashCode() {
    // Managers are equal exactly when their profiles are equal, so the profile decides hashing and
    // equality.
    return Objects.hash(emailProfile);
  }

  @Override
  public boolean equals(Object o) {
    // self check
    if (this == o) {
      return true;
    }
    // null check
    if (o == null) {
      return false;
    }
    // type check and cast
    if (getClass() != o.getClass()) {
      return false;
    }
    EmailClientConnManager that = (EmailClientConnManager) o;

    // field comparison
    return Objects.equals(emailProfile, that.emailProfile);
  }


}
