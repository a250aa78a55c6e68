/*
 * Wraps one JavaMail body part and exposes it through the attachment interface. Every read and
 * write goes straight to the part, except the name, which is kept on the wrapper. Checked
 * MessagingException and IOException are rethrown as EmailClientRuntimeException with a message
 * naming the step, so callers see no checked exceptions.
 */
package com.lanritec.platform.integrationcore.client.email.internal.javamail;

import com.lanritec.platform.integrationcore.client.email.ContentDisposition;
import com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;

/**
 * An attachment of a JavaMail message: one MIME body part.
 */
public class JavaEmailAttachment implements PegaEmailAttachment {
  private static final String VERSION = "$Id:$";

  private final MimeBodyPart part;

  /**
   * A display name held only here; setting it does not touch the part's file name.
   */
  private String name;

  public JavaEmailAttachment(MimeBodyPart part) {
    this.part = part;
  }

  /**
   * Package-private so that JavaMail code in this package can reach the raw part.
   */
  MimeBodyPart getPart() {
    return part;
  }

  @Override
  public void setDisposition(ContentDisposition disposition) {
    try {
      // Only INLINE maps to the inline disposition; ATTACHMENT and null both write the attachment
      // disposition.
      part.setDisposition(disposition == ContentDisposition.INLINE ? Part.INLINE : Part.ATTACHMENT);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the attachment disposition", e);
    }
  }

  @Override
  public ContentDisposition getDisposition() {
    try {
      // The comparison ignores case and puts the constant first, so a part without a disposition
      // header reads as ATTACHMENT instead of failing.
      return Part.INLINE.equalsIgnoreCase(part.getDisposition()) ? ContentDisposition.INLINE : ContentDisposition.ATTACHMENT;
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the attachment disposition", e);
    }
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    // Falls back to the part's file name when no name was set, so an attachment read from a
    // message still has a name.
    return name != null ? name : getFileName();
  }

  @Override
  public void setContentID(String contentID) {
    try {
      part.setContentID(contentID);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the attachment content id", e);
    }
  }

  @Override
  public String getContentID() {
    try {
      return part.getContentID();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the attachment content id", e);
    }
  }

  @Override
  public int getSize() {
    try {
      // JavaMail reports -1 when the size cannot be determined, and the value is passed on
      // unchanged.
      return part.getSize();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the attachment size", e);
    }
  }

  @Override
  public void setContent(Object content, String contentType) {
    try {
      part.setContent(content, contentType);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the attachment content", e);
    }
  }

  @Override
  public Object getContent() {
    try {
      // Reading content can fail on I/O as well as on message structure, hence the two exceptions.
      return part.getContent();
    } catch (MessagingException | IOException e) {
      throw new EmailClientRuntimeException("Unable to read the attachment content", e);
    }
  }

  @Override
  public void setFileName(String fileName) {
    try {
      part.setFileName(fileName);
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to set the attachment file name", e);
    }
  }

  @Override
  public String getFileName() {
    try {
      return part.getFileName();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the attachment file name", e);
    }
  }

  @Override
  public String getContentType() {
    try {
      return part.getContentType();
    } catch (MessagingException e) {
      throw new EmailClientRuntimeException("Unable to read the attachment content type", e);
    }
  }
}
