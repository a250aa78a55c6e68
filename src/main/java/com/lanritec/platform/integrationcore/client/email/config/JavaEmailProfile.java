/*
 * Holds the connection settings shared by email profiles that use a host and a port: the protocol
 * fixed at construction, the SSL and STARTTLS switches, a timeout, the user credentials and a map
 * of advanced properties. Every setting except the protocol is a plain mutable field with a getter
 * and a setter, so an instance is filled in step by step after it is built. equals and hashCode
 * compare the same ten fields, so two separately built profiles with identical settings count as
 * equal and hash alike.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public abstract class JavaEmailProfile implements EmailProfile {
  public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private EmailProtocol protocol;

  private String host;
  private int port;
  private boolean useSSL;
  private long timeout;
  private boolean disableStartTLS;

  private String userId;
  private String userName;
  private String userPassword;

  /**
   * Starts as the immutable Collections.emptyMap(), so a profile that is never given properties
   * returns a non-null map that rejects puts. The setter stores the caller's map itself, not a
   * copy, and can also set it to null.
   */
  private Map<String, String> advancedProperties = Collections.emptyMap();

  /**
   * The protocol has no setter, so it keeps the value given here for the life of the profile;
   * nothing here checks it for null.
   */
  public JavaEmailProfile(EmailProtocol protocol) {
    this.protocol = protocol;
  }

  @Override
  public EmailProtocol getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String aHost) {
    this.host = aHost;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isUseSSL() {
    return useSSL;
  }

  public void setUseSSL(boolean useSSL) {
    this.useSSL = useSSL;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String aUserId) {
    this.userId = aUserId;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String aUserName) {
    this.userName = aUserName;
  }

  public String getUserPassword() {
    return userPassword;
  }

  public void setUserPassword(String aUserPassword) {
    this.userPassword = aUserPassword;
  }

  public Map<String, String> getAdvancedProperties() {
    return advancedProperties;
  }

  public void setAdvancedProperties(Map<String, String> aAdvancedProperties) {
    this.advancedProperties = aAdvancedProperties;
  }

  public long getTimeout() {
    return timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public boolean isDisableStartTLS() {
    return disableStartTLS;
  }

  public void setDisableStartTLS(boolean disableStartTLS) {
    this.disableStartTLS = disableStartTLS;
  }

  @Override
  public int hashCode() {

    // Hashes the same ten fields that equals compares. Changing any of them after a profile is
    // placed in a hash-based collection changes its hash, and the collection can then no longer
    // find it.
    return Objects.hash(userName, userId, host, port, protocol, userPassword, useSSL, disableStartTLS, timeout, advancedProperties);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Because this compares getClass() instead of using instanceof, a JavaEmailSenderProfile never
    // equals an instance of another subclass, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    JavaEmailProfile that = (JavaEmailProfile) o;
    // Objects.equals boxes the primitive port, useSSL, timeout and disableStartTLS values, and
    // handles a null host, credential or map on either side.
    return Objects.equals(protocol, that.protocol)
            && Objects.equals(host, that.host)
            && Objects.equals(port, that.port)
            && Objects.equals(useSSL, that.useSSL)
            && Objects.equals(timeout, that.timeout)
            && Objects.equals(disableStartTLS, that.disableStartTLS)
            && Objects.equals(userId, that.userId)
            && Objects.equals(userName, that.userName)
            && Objects.equals(advancedProperties, that.advancedProperties)
            && Objects.equals(userPassword, that.userPassword);
  }

  @Override
  public String toString() {
    // Shows the protocol, host, port, switches and userId only; userName, userPassword and
    // advancedProperties are left out of the text.
    return "JavaEmailProfile{" +
            "protocol=" + protocol +
            ", host='" + host + '\'' +
            ", port=" + port +
            ", useSSL=" + useSSL +
            ", timeout=" + timeout +
            ", disableStartTLS=" + disableStartTLS +
            ", userId='" + userId + '\'' +
            '}';
  }
}
