/*
 * Carries the options for filtering fetched messages: unread only, auto-reply, encrypted,
 * preferring a text body, stub-only and auto-disconnect, plus a count of messages to fetch. It is
 * a plain mutable holder with no validation, and a new instance has every flag false and the count
 * at 0.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MessageFilteringOption {
  
  public static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id:$");

  private boolean onlyUnread;
  private boolean autoReply;
  private boolean encrypted;
  /**
   * Starts at 0 and is stored as given by the setter, so zero or negative counts pass through
   * unchanged to whatever reads them.
   */
  private int totalMessagesToFetch;
  private boolean preferTextBody;
  private boolean stubOnly;
  private boolean autoDisconnect;

  public boolean isStubOnly() {
    return stubOnly;
  }

  public void setStubOnly(boolean stubOnly) {
    this.stubOnly = stubOnly;
  }

  public boolean isAutoDisconnect() {
    return autoDisconnect;
  }

  public void setAutoDisconnect(boolean autoDisconnect) {
    this.autoDisconnect = autoDisconnect;
  }

  public void setOnlyUnread(boolean onlyUnread) {
    this.onlyUnread = onlyUnread;
  }

  public void setAutoReply(boolean autoReply) {
    this.autoReply = autoReply;
  }

  public void setEncrypted(boolean encrypted) {
    this.encrypted = encrypted;
  }

  public boolean isOnlyUnread() {
    return onlyUnread;
  }

  public boolean isAutoReply() {
    return autoReply;
  }

  public boolean isEncrypted() {
    return encrypted;
  }

  public int getTotalMessagesToFetch() {
    return totalMessagesToFetch;
  }

  public void setTotalMessagesToFetch(int totalMessagesToFetch) {
    this.totalMessagesToFetch = totalMessagesToFetch;
  }

  public void setPreferTextBody(boolean preferTextBody) {
    this.preferTextBody = preferTextBody;
  }

  public boolean isPreferTextBody() {
    return preferTextBody;
  }
}
