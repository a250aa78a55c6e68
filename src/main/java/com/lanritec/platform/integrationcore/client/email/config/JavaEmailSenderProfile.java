/*
 * Adds sender-side options to the shared host-and-port profile: whether to disable authentication
 * retry, whether to trust all hosts, and an optional SSLSocketFactory. None of these three fields
 * takes part in the inherited equals or hashCode, so two sender profiles that differ only in them
 * compare equal.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;

public class JavaEmailSenderProfile extends JavaEmailProfile {
  public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private boolean disableAuthRetry;
  private boolean trustAllHosts;
  /**
   * Stays null until setSSLSocketFactory is called; nothing here creates a default factory.
   */
  private javax.net.ssl.SSLSocketFactory sslSocketFactory;

  public JavaEmailSenderProfile(EmailProtocol protocol) {
    super(protocol);
  }

  public void setTrustAllHosts(boolean trustAllHosts) {
    this.trustAllHosts = trustAllHosts;
  }

  public boolean isTrustAllHosts() {
    return trustAllHosts;
  }

  public void setSSLSocketFactory(javax.net.ssl.SSLSocketFactory sslSocketFactory) {
    this.sslSocketFactory = sslSocketFactory;
  }

  public javax.net.ssl.SSLSocketFactory getSSLSocketFactory() {
    return sslSocketFactory;
  }

  public boolean isDisableAuthRetry() {
    return disableAuthRetry;
  }

  public void setDisableAuthRetry(boolean disableAuthRetry) {
    this.disableAuthRetry = disableAuthRetry;
  }
}
