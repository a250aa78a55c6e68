/*
 * Checks, through the integration core that its Guice module builds, how e-mail clients are handed
 * out per receiver profile. Profiles with equal mailbox settings share a pool whose size is read
 * from an advanced property, while a different folder name gets its own pool and a sender profile
 * gets no client at all. The last test parses a raw MIME message with a pooled client and reads
 * back its subject, recipients, body and attachment.
 */
package com.lanritec.platform.integrationcore.client.email.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.lanritec.platform.integrationcore.IntegrationCore;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailSenderProfile;
import com.lanritec.platform.integrationcore.internal.guice.IntegrationCoreModule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class EmailClientCacheTest {

  private IntegrationCore core;

  @Before
  public void setUp() {
    // A new core is built before each test, so pools never carry over between tests.
    core = Guice.createInjector(new IntegrationCoreModule()).getInstance(IntegrationCore.class);
  }

  /**
   * Builds an IMAP profile with a fixed host and user; each call makes a new instance, so matching
   * clients to a pool must go by the profile's settings, not by its identity.
   */
  private static JavaEmailReceiverProfile mailbox(String poolSize) {
    JavaEmailReceiverProfile profile = new JavaEmailReceiverProfile(EmailProtocol.IMAP);
    profile.setHost("localhost");
    profile.setUserId("operator");
    // The pool size is given as a string under the advanced properties.
    profile.setAdvancedProperties(Collections.singletonMap("imap.connection.pool.size", poolSize));
    return profile;
  }

  @Test
  public void clientsArePooledPerMailboxUpToTheConfiguredSize() throws Exception {
    // With a size of two, the first two requests each create a new client.
    EmailClient first = core.getEmailClient(mailbox("2"));
    EmailClient second = core.getEmailClient(mailbox("2"));
    assertNotSame(first, second);
    // The pool is full: the clients are handed out in turn.
    assertSame(first, core.getEmailClient(mailbox("2")));
    assertSame(second, core.getEmailClient(mailbox("2")));
    // Another folder of the same mailbox has its own pool.
    JavaEmailReceiverProfile other = mailbox("2");
    other.setFolderName("Archive");
    assertNotSame(first, core.getEmailClient(other));
  }

  /**
   * Asking for a client with a sender profile throws EmailClientException.
   */
  @Test(expected = EmailClientException.class)
  public void aSenderProfileHasNoPooledClient() throws Exception {
    core.getEmailClient(new JavaEmailSenderProfile(EmailProtocol.SMTP));
  }

  @Test
  public void messageReadFromMimeKeepsBodyAndAttachment() throws Exception {
    // The outer multipart/mixed body holds a multipart/alternative with plain and HTML versions,
    // followed by a CSV part marked as an attachment with a file name.
    String eml = "From: a@example.com\r\nTo: b@example.com\r\nSubject: Report\r\nMIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed; boundary=\"b1\"\r\n\r\n"
        + "--b1\r\nContent-Type: multipart/alternative; boundary=\"b2\"\r\n\r\n"
        + "--b2\r\nContent-Type: text/plain\r\n\r\nplain body\r\n"
        + "--b2\r\nContent-Type: text/html\r\n\r\n<p>html body</p>\r\n--b2--\r\n"
        + "--b1\r\nContent-Type: text/csv\r\nContent-Disposition: attachment; filename=\"data.csv\"\r\n\r\na,b\r\n--b1--\r\n";
    // The stream form of createMessage parses existing MIME text instead of starting an empty
    // message.
    PegaEmailMessage message = core.getEmailClient(mailbox("1"))
        .createMessage(new ByteArrayInputStream(eml.getBytes(StandardCharsets.US_ASCII)));

    assertEquals("Report", message.getSubject());
    assertEquals(Collections.singletonList("b@example.com"), message.getRecipients(PegaEmailMessage.RecipientType.TO));
    // Of the two alternatives the HTML one becomes the body; trim drops the line break before the
    // boundary.
    assertEquals("<p>html body</p>", message.getContentAsString().trim());
    assertEquals("text/html", message.getContentTypeOfMessageBody());
    // Only the part marked as an attachment is listed; the two body alternatives are not.
    assertEquals(1, message.getAttachments().size());
    PegaEmailAttachment attachment = message.getAttachments().get(0);
    assertEquals("data.csv", attachment.getFileName());
    // startsWith lets parameters follow the media type.
    assertTrue(attachment.getContentType().startsWith("text/csv"));
  }
}
