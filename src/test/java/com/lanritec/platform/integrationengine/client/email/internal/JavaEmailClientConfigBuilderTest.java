/*
 * Starts an in-process GreenMail SMTP server for each test and feeds the JavaMail config builder
 * mocked clipboard pages shaped like an e-mail account. It sends one message through a
 * JavaEmailClient initialized with the resulting sender configuration, then asserts that the
 * server received exactly that message. The server lives only between setUp and tearDown.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailProviderType;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.internal.javamail.JavaEmailClient;

import java.util.Collections;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An e-mail account's sender settings, through the configuration the client factory builds from
 * them, send with JavaMail to the account's SMTP server.
 */
public class JavaEmailClientConfigBuilderTest {

  private GreenMail server;

  @Before
  public void setUp() {
    // Port 3027 must equal the pySMTPPort value the sender page returns below; the mail reaches
    // this server only if the two agree.
    server = new GreenMail(new ServerSetup(3027, "localhost", "smtp"));
    server.start();
  }

  @After
  public void tearDown() {
    // Stopping releases the port, so the next test's setUp can bind it again.
    server.stop();
  }

  /**
   * Mocks an embedded page and stubs holder.getProperty(embedded).getPageValue() to return it, so
   * code that walks from the account into nested pages finds a page instead of null. The new page
   * is returned so that further stubs can be set on it.
   */
  private static ClipboardPage page(ClipboardPage holder, String embedded) {
    ClipboardPage page = mock(ClipboardPage.class);
    ClipboardProperty property = mock(ClipboardProperty.class);
    when(property.getPageValue()).thenReturn(page);
    when(holder.getProperty(embedded)).thenReturn(property);
    return page;
  }

  @Test
  public void aMessageGoesOutThroughTheAccountsSmtpServer() throws Exception {
    ClipboardPage account = mock(ClipboardPage.class);
    ClipboardPage sender = page(account, "pyEmbedSenderProtocol");
    // The receiver and advanced-property pages are stubbed only to exist; none of their values are
    // set, so getString on them returns Mockito's default of null.
    page(account, "pyEmbedReceiverProtocol");
    page(sender, "pySenderAdvancedProps");
    when(sender.getString("pySenderProtocol")).thenReturn("smtp");
    when(sender.getString("pyHost")).thenReturn("localhost");
    when(sender.getString("pySMTPPort")).thenReturn("3027");

    EmailClientConfiguration configuration = new EmailClientConfigBuilderFactoryImpl()
        .getEmailClientConfigBuilder(EmailProviderType.JAVAMAIL)
        .setEmailAccountProperties(new EmailAccountProperties(account))
        .buildClientConfig(EmailClient.ProfileType.SENDER);

    JavaEmailClient client = new JavaEmailClient(null);
    client.initialize(configuration);
    PegaEmailMessage message = client.createMessage(null);
    message.setFrom("app@localhost");
    message.setRecipient(PegaEmailMessage.RecipientType.TO, Collections.singletonList("customer@localhost"));
    message.setSubject("Claim received");
    message.setContent("We have your claim.");
    client.sendEmail(message, false);

    MimeMessage[] received = server.getReceivedMessages();
    assertEquals(1, received.length);
    assertEquals("Claim received", received[0].getSubject());
  }
}
