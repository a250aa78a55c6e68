package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Represents email account properties
 *
 */
public interface IEmailAccountProperties
  extends
    IEmailAccountSenderProperties,
    IEmailAccountReceiverProperties
{
  /**
   * Returns EmailAccount Page
   */
  ClipboardPage getAccountPage();

  /**
   * Returns email account receiver host
   */
  String getReceiverHost();

  /**
   * Returns email account receiver port
   */
  int getReceiverPort();

  /**
   * Returns email account receiver is SSL enabled or not
   */
  boolean isReceiverUseSSL();

  /**
   * Returns email account receiver password
   */
  String getReceiverPassword();
  
  /**
   * Returns the receiver protocol of the email account
   */
  String getReceiverProtocol();

  /**
   * Returns email account sender host
   */
  String getSenderHost();

  /**
   * Returns email account sender port
   */
  int getSenderPort();

  /**
   * Returns email account sender display name
   */
  String getSenderDisplayName();

  /**
   * Returns email account sender password
   */
  String getSenderPassword();

  /**
   * Returns email account sender is SSL enabled or not
   */
  boolean isSenderUseSSL();

  /**
   * Returns the truststore of the email account
   */
  String getTruststore();
  
  /**
   * Returns the SSL Version of the email account
   */
  String getSSLVersion();

  /**
   * Returns the email port
   */
  int getDefaultEmailPort(String protocol, boolean useSSL);
}
