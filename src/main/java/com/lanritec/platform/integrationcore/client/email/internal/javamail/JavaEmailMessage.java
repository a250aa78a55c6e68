/*
 * Wraps a JavaMail MimeMessage behind the mail client's message interface and turns
 * MessagingException into the client's runtime exception; only the flag setters throw the checked
 * EmailClientException. Body text from setContent and attachments from createAttachment are held
 * in fields, and the MimeMessage sees neither until saveChanges writes them. Until then,
 * getContentAsString returns the pending text and getAttachments lists the pending attachments.
 * Body reading walks the MIME tree recursively, and bodyText and bodyContentType apply the same
 * alternative-choosing rule, steered by preferTextBody. getUniqueID gives the folder UID when one
 * is known and falls back to the Message-ID.
 */
package com.lanritec.platform.integrationcore.client.email.internal.javamail;

import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException;
import com.lanritec.platform.integrationcore.client.email.MIMEMessage;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A JavaMail message seen as a {@link PegaEmailMessage}. A message read from a folder keeps the
 * folder's UID validity; a new one has none (-1). Attachments created here are added as parts of
 * a mixed multipart when the changes are saved.
 */
public class JavaEmailMessage implements PegaEmailMessage, MIMEMessage {
  private static final String VERSION = "$Id:$";

  /** Headers that the transport sets itself; getAllHeaders leaves them out unless asked. */
  private static final List<String> RESERVED_HEADERS = Arrays.asList("Message-ID", "Date", "From", "To", "Cc", "Bcc",
      "Reply-To", "Subject", "MIME-Version", "Content-Type", "Content-Transfer-Encoding", "Return-Path", "Received");

  /**
   * The same reference that getMimeMessage hands out, so changes made through either are seen by
   * both.
   */
  private final MimeMessage message;

  /**
   * Stored and returned unchanged and never checked here; replies made by getReplyMessage get -1.
   */
  private final long validity;

  /**
   * Chooses the part read from a multipart/alternative body: true picks text/plain, false picks
   * text/html; replies inherit it.
   */
  private final boolean preferTextBody;

  /**
   * Body text waiting for saveChanges; while it is non-null, getContentAsString returns it instead
   * of the message's own body.
   */
  private String textContent;

  /**
   * Charset passed with textContent to setText; it stays null until the two-argument setContent
   * sets it.
   */
  private String charsetName;

  /**
   * Attachments kept in creation order; the list is kept after saving, so each saveChanges builds
   * the multipart again from it.
   */
  private final List<PegaEmailAttachment> newAttachments = new ArrayList<>();

  /** The message's UID in its folder, or -1 for a message not read from a UID folder. */
  private final long uid;

  /**
   * For a message without a folder UID; uid becomes -1, so getUniqueID falls back to the
   * Message-ID.
   */
  public JavaEmailMessage(MimeMessage message, long validity, boolean preferTextBody) {
    this(message, validity, -1, preferTextBody);
  }

  public JavaEmailMessage(MimeMessage message, long validity, long uid, boolean preferTextBody) {
    this.message = message;
    this.validity = validity;
    this.uid = uid;
    this.preferTextBody = preferTextBody;
  }

  /**
   * Package-level access to the wrapped message for other classes in this package.
   */
  MimeMessage getMimeMessage() {
    return message;
  }

  @Override
  public long getValidity() {
    return validity;
  }

  @Override
  public void saveChanges() {
    try {
      // With new attachments the whole content is replaced by a fresh multipart/mixed: the pending
      // text, if any, goes first as its own part, then each attachment's part in creation order.
      if (!newAttachments.isEmpty()) {
        MimeMultipart mixed = new MimeMultipart("mixed");
        if (textContent != null) {
          MimeBodyPart body = new MimeBodyPart();
          body.setText(textContent, charsetName);
          mixed.addBodyPart(body);
        }
        for (PegaEmailAttachment attachment : newAttachments) {
          // The cast holds because createAttachment only ever adds JavaEmailAttachment instances.
          mixed.addBodyPart(((JavaEmailAttachment) attachment).getPart());
        }
        message.setContent(mixed);
      } else if (textContent != null) {
        // Without attachments only pending text is written, as a single text body; with neither,
        // the existing content is left untouched.
        message.setText(textContent, charsetName);
      }
      // Runs in every case so JavaMail updates headers such as MIME-Version and Content-Type to
      // match the content just set.
      message.saveChanges();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to save the message changes", e);
    }
  }

  @Override
  public boolean isAutoReply() {
    // RFC 3834: any Auto-Submitted value other than "no" marks a message sent automatically.
    String[] autoSubmitted = getHeader("Auto-Submitted");
    // Only the first Auto-Submitted value is checked; "auto-replied" returns true, while " No "
    // trims to a case-insensitive match with "no" and falls through to the X- headers.
    if (autoSubmitted != null && !"no".equalsIgnoreCase(autoSubmitted[0].trim())) {
      return true;
    }
    // getHeader gives null for an absent header, so the mere presence of either header, whatever
    // its value, marks an auto-reply.
    return getHeader("X-Autoreply") != null || getHeader("X-Autorespond") != null;
  }

  @Override
  public boolean isDSN() {
    // RFC 3464: a delivery status notification is a multipart/report of report-type delivery-status.
    try {
      ContentType type = new ContentType(message.getContentType());
      // match compares the base type only, so "multipart/report; report-type=delivery-status" is
      // true and a report of any other type is false.
      return type.match("multipart/report") && "delivery-status".equalsIgnoreCase(type.getParameter("report-type"));
    } catch (MessagingException e) {
      // An unparsable Content-Type counts as not a DSN instead of throwing.
      return false;
    }
  }

  @Override
  public void setFrom(String fromAddress) {
    try {
      message.setFrom(new InternetAddress(fromAddress));
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Invalid from address: " + fromAddress, e);
    }
  }

  @Override
  public void setFrom(String personName, String fromAddress) {
    try {
      message.setFrom(new InternetAddress(fromAddress, personName));
    } catch (MessagingException | UnsupportedEncodingException e) {
      throw new EmailClientRuntimeException("Invalid from address: " + fromAddress, e);
    }
  }

  @Override
  public String getFrom() {
    try {
      Address[] from = message.getFrom();
      // Only the first From address is returned, in string form including any personal name; with
      // no From header the result is null.
      return from == null || from.length == 0 ? null : from[0].toString();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the from address", e);
    }
  }

  @Override
  public void setReplyTo(String replyToAddress) {
    try {
      // parse accepts a comma-separated list, so one string can set several Reply-To addresses;
      // getReplyTo joins them back into one string.
      message.setReplyTo(InternetAddress.parse(replyToAddress));
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Invalid reply-to address: " + replyToAddress, e);
    }
  }

  @Override
  public String getReplyTo() {
    try {
      Address[] replyTo = message.getReplyTo();
      return replyTo == null || replyTo.length == 0 ? null : InternetAddress.toString(replyTo);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the reply-to address", e);
    }
  }

  /**
   * Every type other than CC and BCC, TO included, maps to TO.
   */
  private static Message.RecipientType toJavaMail(RecipientType type) {
    switch (type) {
      case CC:
        return Message.RecipientType.CC;
      case BCC:
        return Message.RecipientType.BCC;
      default:
        return Message.RecipientType.TO;
    }
  }

  /**
   * A null array, as JavaMail returns for an absent header, yields an empty list rather than null.
   */
  private static List<String> toStrings(Address[] addresses) {
    List<String> list = new ArrayList<>();
    if (addresses != null) {
      for (Address address : addresses) {
        list.add(address.toString());
      }
    }
    return list;
  }

  @Override
  public void setRecipient(RecipientType type, List<String> recipients) {
    try {
      // Each entry is parsed as one address, and setRecipients only runs after all of them parse,
      // so a bad entry throws and leaves the existing recipients unchanged.
      Address[] addresses = new Address[recipients.size()];
      for (int i = 0; i < addresses.length; i++) {
        addresses[i] = new InternetAddress(recipients.get(i));
      }
      message.setRecipients(toJavaMail(type), addresses);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Invalid recipient address in " + recipients, e);
    }
  }

  @Override
  public List<String> getRecipients(RecipientType type) {
    try {
      return toStrings(message.getRecipients(toJavaMail(type)));
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the recipients", e);
    }
  }

  @Override
  public List<String> getAllRecipients() {
    try {
      return toStrings(message.getAllRecipients());
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the recipients", e);
    }
  }

  @Override
  public void setSubject(String subject) {
    try {
      message.setSubject(subject);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the subject", e);
    }
  }

  @Override
  public String getSubject() {
    try {
      return message.getSubject();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the subject", e);
    }
  }

  /**
   * Throws the checked EmailClientException, which setAsSeen and setAsDeleted pass on to their
   * callers.
   */
  private void setFlag(Flags.Flag flag) throws EmailClientException {
    try {
      message.setFlag(flag, true);
    } catch (MessagingException e) {
      throw new EmailClientException("Unable to set the flag " + flag + " on the message", e);
    }
  }

  /**
   * Flag reads, unlike flag writes, report failure as the runtime exception.
   */
  private boolean isSet(Flags.Flag flag) {
    try {
      return message.isSet(flag);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the message flags", e);
    }
  }

  @Override
  public void setAsSeen() throws EmailClientException {
    setFlag(Flags.Flag.SEEN);
  }

  @Override
  public boolean isSeen() {
    return isSet(Flags.Flag.SEEN);
  }

  @Override
  public void setAsDeleted() throws EmailClientException {
    setFlag(Flags.Flag.DELETED);
  }

  @Override
  public boolean isDeleted() {
    return isSet(Flags.Flag.DELETED);
  }

  @Override
  public PegaEmailMessage getReplyMessage(boolean replyToAll) {
    try {
      // The reply is treated as new: validity -1 and no UID, so its unique ID is its Message-ID;
      // it keeps this message's body preference.
      return new JavaEmailMessage((MimeMessage) message.reply(replyToAll), -1, preferTextBody);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to create the reply message", e);
    }
  }

  @Override
  public void setSentDate(Date sentDate) {
    try {
      message.setSentDate(sentDate);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the sent date", e);
    }
  }

  @Override
  public Date getSentDate() {
    try {
      return message.getSentDate();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the sent date", e);
    }
  }

  @Override
  public Date getReceivedDate() {
    try {
      return message.getReceivedDate();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the received date", e);
    }
  }

  @Override
  public void setHeader(String headerName, String header) {
    try {
      message.setHeader(headerName, header);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the header " + headerName, e);
    }
  }

  @Override
  public void addHeader(String headerName, String header) {
    try {
      message.addHeader(headerName, header);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to add the header " + headerName, e);
    }
  }

  @Override
  public String[] getHeader(String headerName) {
    try {
      return message.getHeader(headerName);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the header " + headerName, e);
    }
  }

  @Override
  public String getCharset() {
    try {
      // Reads only the top-level charset parameter, so the result is null when that type has none,
      // as with a multipart.
      return new ContentType(message.getContentType()).getParameter("charset");
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the message charset", e);
    }
  }

  @Override
  public boolean isEncrypted() {
    // S/MIME (RFC 8551) and PGP/MIME (RFC 3156) encrypted bodies.
    try {
      ContentType type = new ContentType(message.getContentType());
      return type.match("multipart/encrypted") || type.match("application/pkcs7-mime")
          || type.match("application/x-pkcs7-mime");
    } catch (MessagingException e) {
      // An unparsable Content-Type counts as not encrypted instead of throwing.
      return false;
    }
  }

  @Override
  public int getSize() {
    try {
      return message.getSize();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the message size", e);
    }
  }

  @Override
  public void setContent(String content) {
    // Only stored; it replaces the body at saveChanges and keeps any charset set by an earlier
    // call.
    this.textContent = content;
  }

  @Override
  public void setContent(String content, String charsetName) {
    this.textContent = content;
    this.charsetName = charsetName;
  }

  @Override
  public String getContentAsString() {
    // Pending text wins even before saveChanges, so a read returns what will be written.
    if (textContent != null) {
      return textContent;
    }
    try {
      return bodyText(message);
    } catch (MessagingException | IOException e) {
      throw new EmailClientRuntimeException("Unable to read the message content", e);
    }
  }

  /** The text of the body: in a multipart/alternative, the plain part if the text body is preferred, else the HTML part. */
  private String bodyText(Part part) throws MessagingException, IOException {
    // Any text subtype, text/html included, is returned as is; the cast relies on JavaMail
    // decoding text parts to String.
    if (part.isMimeType("text/*")) {
      return (String) part.getContent();
    }
    // Example with parts [text/plain, text/html] and preferTextBody false: the plain part is taken
    // first because nothing is chosen yet, then the HTML part is wanted, replaces it and ends the
    // loop.
    if (part.isMimeType("multipart/alternative")) {
      Multipart multipart = (Multipart) part.getContent();
      String chosen = null;
      for (int i = 0; i < multipart.getCount(); i++) {
        BodyPart bodyPart = multipart.getBodyPart(i);
        boolean wanted = bodyPart.isMimeType(preferTextBody ? "text/plain" : "text/html");
        // Once something is chosen, only the wanted type can replace it, so the first readable
        // part is the fallback.
        if (chosen == null || wanted) {
          String text = bodyText(bodyPart);
          if (text != null) {
            chosen = text;
            if (wanted) {
              break;
            }
          }
        }
      }
      return chosen;
    }
    // For other multiparts such as mixed, the first non-attachment part that yields text wins,
    // searched depth-first; parts without text, such as images, give null and the search goes on.
    if (part.isMimeType("multipart/*")) {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++) {
        BodyPart bodyPart = multipart.getBodyPart(i);
        if (!Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
          String text = bodyText(bodyPart);
          if (text != null) {
            return text;
          }
        }
      }
    }
    // Null when no text is found, which getContentAsString passes on to its caller.
    return null;
  }

  @Override
  public String getUniqueID() {
    // UID 0 counts as real; only negative values fall back to the Message-ID, which is null when
    // the header is absent.
    if (uid >= 0) {
      return String.valueOf(uid);
    }
    return getMessageID();
  }

  @Override
  public String getMessageID() {
    try {
      return message.getMessageID();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the message id", e);
    }
  }

  @Override
  public PegaEmailAttachment createAttachment(String attachmentName) {
    // The part starts empty and both name fields get attachmentName; the caller fills it through
    // the returned object, and it reaches the message only at saveChanges.
    JavaEmailAttachment attachment = new JavaEmailAttachment(new MimeBodyPart());
    attachment.setName(attachmentName);
    attachment.setFileName(attachmentName);
    newAttachments.add(attachment);
    return attachment;
  }

  @Override
  public List<PegaEmailAttachment> getAttachments() {
    List<PegaEmailAttachment> attachments = new ArrayList<>();
    try {
      // A non-multipart message yields no attachments from its content, only the pending ones.
      if (message.isMimeType("multipart/*")) {
        collectAttachments((Multipart) message.getContent(), attachments);
      }
    } catch (MessagingException | IOException e) {
      throw new EmailClientRuntimeException("Unable to read the message attachments", e);
    }
    // Attachments created here and not yet saved into the content.
    for (PegaEmailAttachment attachment : newAttachments) {
      // Compared by part identity, so after saveChanges an attachment already found in the content
      // is not listed twice.
      if (attachments.stream().noneMatch(a -> ((JavaEmailAttachment) a).getPart() == ((JavaEmailAttachment) attachment).getPart())) {
        attachments.add(attachment);
      }
    }
    return attachments;
  }

  private void collectAttachments(Multipart multipart, List<PegaEmailAttachment> attachments)
      throws MessagingException, IOException {
    for (int i = 0; i < multipart.getCount(); i++) {
      BodyPart part = multipart.getBodyPart(i);
      // Nested multiparts are searched depth-first. A leaf counts as an attachment when its
      // disposition is attachment, when it has a file name, or when it is inline with a
      // Content-ID, as an embedded image is; each leaf is wrapped in a new object.
      if (part.isMimeType("multipart/*")) {
        collectAttachments((Multipart) part.getContent(), attachments);
      } else if (part instanceof MimeBodyPart
          && (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null
              || (Part.INLINE.equalsIgnoreCase(part.getDisposition()) && ((MimeBodyPart) part).getContentID() != null))) {
        attachments.add(new JavaEmailAttachment((MimeBodyPart) part));
      }
    }
  }

  @Override
  public MIMEMessage getAsMIMEMEssage() {
    return this;
  }

  @Override
  public Map<String, String> getAllHeaders(boolean includeReservedHeaders) {
    Map<String, String> headers = new LinkedHashMap<>();
    try {
      Enumeration<Header> all = message.getAllHeaders();
      while (all.hasMoreElements()) {
        Header header = all.nextElement();
        // Reserved names are matched case-insensitively, so "message-id" is skipped as well.
        boolean reserved = RESERVED_HEADERS.stream().anyMatch(name -> name.equalsIgnoreCase(header.getName()));
        if (includeReservedHeaders || !reserved) {
          // Repeated headers are joined in order, so two Received values a and b give "a, b"; the
          // key keeps the name's spelling, so names differing only in case stay separate.
          headers.merge(header.getName(), header.getValue(), (a, b) -> a + ", " + b);
        }
      }
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the message headers", e);
    }
    // The caller gets a read-only view whose iteration order follows the message's header order.
    return Collections.unmodifiableMap(headers);
  }

  @Override
  public String getContentTypeOfMessageBody() {
    try {
      return bodyContentType(message);
    } catch (MessagingException | IOException e) {
      throw new EmailClientRuntimeException("Unable to read the message body's content type", e);
    }
  }

  private String bodyContentType(Part part) throws MessagingException, IOException {
    // Uses the same choice as bodyText, and a part is taken only if bodyText finds text in it.
    if (part.isMimeType("multipart/alternative")) {
      Multipart multipart = (Multipart) part.getContent();
      String chosen = null;
      for (int i = 0; i < multipart.getCount(); i++) {
        BodyPart bodyPart = multipart.getBodyPart(i);
        boolean wanted = bodyPart.isMimeType(preferTextBody ? "text/plain" : "text/html");
        if ((chosen == null || wanted) && bodyText(bodyPart) != null) {
          chosen = bodyContentType(bodyPart);
          if (wanted) {
            break;
          }
        }
      }
      // With no readable alternative, the preferred type is still reported.
      return chosen != null ? chosen : (preferTextBody ? "text/plain" : "text/html");
    }
    if (part.isMimeType("multipart/*")) {
      Multipart multipart = (Multipart) part.getContent();
      for (int i = 0; i < multipart.getCount(); i++) {
        BodyPart bodyPart = multipart.getBodyPart(i);
        if (!Part.ATTACHMENT.equalsIgnoreCase(bodyPart.getDisposition())) {
          // The first part not marked as an attachment decides whatever it holds; a mixed message
          // that starts with an alternative takes its type from that alternative.
          return bodyContentType(bodyPart);
        }
      }
      // Null when every part is an attachment.
      return null;
    }
    // Returns the base type without parameters, so "text/html; charset=UTF-8" gives "text/html".
    return new ContentType(part.getContentType()).getBaseType();
  }
}
