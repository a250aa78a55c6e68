/*
 * Declares the operations on a single email message: the sender, the reply-to address and one
 * address list per RecipientType, the subject, the dates, the headers, the body content with an
 * optional charset, the attachments, and flags for seen, deleted, auto-reply, DSN and encryption.
 * Only setAsSeen and setAsDeleted declare EmailClientException. getAsMIMEMEssage returns the
 * message as a MIMEMessage, and getReplyMessage returns another PegaEmailMessage.
 */
package com.lanritec.platform.integrationcore.client.email;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PegaEmailMessage {
  String VERSION = "$Id:$";

  /**
   * The address lists of a message.
   */
  enum RecipientType {
    TO, CC, BCC
  }

  long getValidity();

  void saveChanges();

  boolean isAutoReply();

  boolean isDSN();

  void setFrom(String fromAddress);

  void setFrom(String personName, String fromAddress);

  String getFrom();

  void setReplyTo(String replyToAddress);

  String getReplyTo();

  /**
   * Replaces or sets the whole list for one RecipientType at a time, so TO, CC and BCC each need
   * their own call.
   */
  void setRecipient(RecipientType type, List<String> recipients);

  List<String> getRecipients(RecipientType type);

  List<String> getAllRecipients();

  void setSubject(String subject);

  String getSubject();

  /**
   * This and setAsDeleted are the only members here that can fail with a checked
   * EmailClientException.
   */
  void setAsSeen() throws EmailClientException;

  boolean isSeen();

  void setAsDeleted() throws EmailClientException;

  boolean isDeleted();

  PegaEmailMessage getReplyMessage(boolean replyToAll);

  void setSentDate(Date sentDate);

  Date getSentDate();

  Date getReceivedDate();

  void setHeader(String headerName, String header);

  void addHeader(String headerName, String header);

  String[] getHeader(String headerName);

  String getCharset();

  boolean isEncrypted();

  int getSize();

  void setContent(String content);

  void setContent(String content, String charsetName);

  String getContentAsString();

  String getUniqueID();

  String getMessageID();

  PegaEmailAttachment createAttachment(String attachmentName);

  List<PegaEmailAttachment> getAttachments();

  MIMEMessage getAsMIMEMEssage();

  Map<String, String> getAllHeaders(boolean includeReservedHeaders);

  String getContentTypeOfMessageBody();
}
