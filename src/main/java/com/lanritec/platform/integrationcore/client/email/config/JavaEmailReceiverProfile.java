/*
 * A receiver profile whose folder name counts towards value equality, so it can key the connection
 * manager map in EmailClientCacheImpl.
 */
package com.lanritec.platform.integrationcore.client.email.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;

import java.util.Objects;

/**
 * Profile of a mailbox read over IMAP or POP3: the inherited host and credential settings and the
 * folder the messages are read from. The folder is part of equals and hashCode, so two folders of
 * one mailbox get separate client pools.
 */
public class JavaEmailReceiverProfile extends JavaEmailProfile {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private String folderName;

  public JavaEmailReceiverProfile(EmailProtocol protocol) {
    super(protocol);
  }

  public String getFolderName() {
    return folderName;
  }

  public void setFolderName(String folderName) {
    this.folderName = folderName;
  }

  @Override
  public int hashCode() {
    // Combines the inherited hash with the folder, which keeps hashCode consistent with equals
    // below.
    return Objects.hash(super.hashCode(), folderName);
  }

  @Override
  public boolean equals(Object o) {
    // A null folder equals only another null folder, and names are compared exactly, so "INBOX"
    // and "Inbox" make different keys.
    return super.equals(o) && Objects.equals(folderName, ((JavaEmailReceiverProfile) o).folderName);
  }
}
