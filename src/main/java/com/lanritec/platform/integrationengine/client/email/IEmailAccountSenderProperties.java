package com.lanritec.platform.integrationengine.client.email;

import java.util.Map;

public interface IEmailAccountSenderProperties
  extends IEmailProperties
{
  /**
   * Returns user id of the email account sender
   */
  String getSenderUserID();

  /**
   * Returns email address of the email account sender
   */
  String getSenderAddress();

  /**
   * Returns reply to address of the email account sender
   */
  String getReplyTo();
  
  /**
   * Sender protocol, the counterpart of the receiver protocol in IEmailAccountProperties.
   */
  String getSenderProtocol();

  /**
   * Returns advanced properties for configuring email sender
   */
  Map getSenderAdvancedProps();

  /**
   * Returns certificate used for signing
   */
  String getKeystoreName();

  /**
   * Returns certificate alias to use for message signing
   */
  String getKeystoreAlias();
}
