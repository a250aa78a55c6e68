/*
 * Declares the provider-neutral operations that the integration engine performs against one email
 * account. The operations cover reading, fetching, marking, deleting and sending messages,
 * building reply and admin messages, and signing, encrypting and decrypting content. They also
 * copy results, headers and content between messages and clipboard pages. Every operation that
 * talks to the mail server declares EmailClientException, while the clipboard and message-building
 * operations declare no checked exception. Instances come from EmailClientProxyFactory, and
 * getEmailClient exposes the underlying EmailClient.
 */
package com.lanritec.platform.integrationengine.client.email;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * Provider specific email client proxy interface
 */
public interface EmailClientProxy {
  String VERSION = ModuleVersion.register("$Id:$");
  public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";

  void populateResponsePage(ClipboardPage responsePage, EmailClientResponse response, EmailClient.ProfileType profileType);
 
  PegaEmailMessage createAdminMessage(PegaEmailMessage message, String from, String to, String subject, String body,
      List removeAttachments);

  void prepareResponseMessage(PegaEmailMessage pegaMessage, String outBody, String replyMessageFormat,
      Map<String, byte[]> messageAttachments);

  /**
   * Each of the three cryptographic operations takes the message plus the certificate material it
   * needs and returns a PegaEmailMessage. Signing and decryption also need a private key, while
   * encryption needs only the recipient certificate chain.
   */
  PegaEmailMessage encryptMessage(PegaEmailMessage pegaMessage, List<X509Certificate> certChain);

  PegaEmailMessage decryptMessage(PegaEmailMessage pegaMessage, List<X509Certificate> trustCertChain, PrivateKey contentDecryptionKey);

  PegaEmailMessage signMessage(PegaEmailMessage pegaMessage, List<X509Certificate> signingCertChain, PrivateKey key);

  void setMessageContent(PegaEmailMessage message, ClipboardPage clipboardRoot);
  
  PegaMessageParser getMessageParser(IPropertiesEmailListener propPage, ISettingsEmailListener accountKey);
  
  EmailClientResponse readMessages(MessageFilteringOption option) throws EmailClientException;

  void markMessageAsSeen(PegaEmailMessage message) throws EmailClientException;

  /**
   * Looks a message up by a folder id and a uid within that folder, both as long values.
   */
  PegaEmailMessage getMessagebyUID(long folderId, long uid) throws EmailClientException;

  /**
   * Takes an array of message ids; includeHeaders tells the proxy whether to include headers on
   * the returned message.
   */
  PegaEmailMessage getMessagebyMessageId(String[] uniqueMessageIds, boolean includeHeaders) throws EmailClientException;

  void sendEmail(PegaEmailMessage outgoingMessage, boolean pAddSent) throws EmailClientException;

  EmailClient getEmailClient();

  void setAsDeleted(PegaEmailMessage message) throws EmailClientException;

  void setHeaders(PegaEmailMessage m, ClipboardPage headerPage);

  EmailMessageExtractor getEmailMessageExtractor(PegaAPI pegaAPI, PegaEmailMessage message);
  PegaEmailMessage getReplyMessage(PegaEmailMessage incomingMsg, boolean replyAll) throws EmailClientException;
}
