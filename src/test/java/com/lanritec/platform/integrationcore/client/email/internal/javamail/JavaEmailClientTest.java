/*
 * Runs the JavaMail client against an in-process GreenMail server on local SMTP and IMAP ports,
 * with a fresh server and client for each test. Setup registers a mailbox user and gives the
 * client both a receiver and a sender profile with STARTTLS turned off, since the server setups
 * use the plain smtp and imap protocols. The tests send and read back a message, mark it seen by
 * UID, refuse a stale UID validity, report a failed receiver login in the response instead of
 * throwing, and count a send as successful for a client built with no receiver profile.
 */
package com.lanritec.platform.integrationcore.client.email.internal.javamail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.EmailClientConfiguration;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailReceiverProfile;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailSenderProfile;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JavaMail client against a local SMTP/IMAP server.
 */
public class JavaEmailClientTest {

  private GreenMail server;

  private JavaEmailClient client;

  @Before
  public void setUp() throws Exception {
    server = new GreenMail(new ServerSetup[] { new ServerSetup(3025, "localhost", "smtp"),
        new ServerSetup(3143, "localhost", "imap") });
    server.start();
    // The user is registered with an address, a login and a password; the profiles log in with the
    // login.
    server.setUser("operator@localhost", "operator", "secret");

    JavaEmailReceiverProfile receiver = new JavaEmailReceiverProfile(EmailProtocol.IMAP);
    receiver.setHost("localhost");
    receiver.setPort(3143);
    receiver.setUserId("operator");
    receiver.setUserPassword("secret");
    receiver.setDisableStartTLS(true);
    JavaEmailSenderProfile sender = new JavaEmailSenderProfile(EmailProtocol.SMTP);
    sender.setHost("localhost");
    sender.setPort(3025);
    sender.setDisableStartTLS(true);

    // The receiver profile is given to the constructor and again through the configuration passed
    // to initialize.
    client = new JavaEmailClient(receiver);
    EmailClientConfiguration configuration = new EmailClientConfiguration();
    configuration.setReceiverProfile(receiver);
    configuration.setSenderProfile(sender);
    client.initialize(configuration);
  }

  @After
  public void tearDown() {
    // The client disconnects while the server is still running, then the server stops, so each
    // test starts on a fresh server.
    client.disconnect();
    server.stop();
  }

  @Test
  public void sentMailIsReadUnseenUntilMarkedSeen() throws Exception {
    // A null stream yields an empty message to fill in, unlike the parsing form that takes MIME
    // text.
    PegaEmailMessage message = client.createMessage(null);
    message.setFrom("sender@localhost");
    message.setRecipient(PegaEmailMessage.RecipientType.TO, Collections.singletonList("operator@localhost"));
    message.setSubject("Invoice");
    message.setContent("please pay");
    message.createAttachment("invoice.txt").setContent("42", "text/plain");
    // The message goes out over SMTP to the same user the receiver profile reads as.
    client.sendEmail(message, false);

    MessageFilteringOption unread = new MessageFilteringOption();
    unread.setOnlyUnread(true);
    EmailClientResponse response = client.retrieveEmails(unread);
    // The unread count must be exactly one: the message just sent.
    assertEquals(1, response.getTotalUnReadMessagesCount());
    PegaEmailMessage received = response.getEmailMessageStubs().get(0);
    assertEquals("Invoice", received.getSubject());
    assertEquals("please pay", received.getContentAsString().trim());
    // The attachment created on the outgoing message comes back with its file name.
    assertEquals("invoice.txt", received.getAttachments().get(0).getFileName());

    // The message is fetched again by its folder's UID validity and its UID, which getUniqueID
    // gives as a decimal string.
    PegaEmailMessage byUid = client.getMessagebyUID(received.getValidity(), Long.parseLong(received.getUniqueID()));
    // Marks the message seen on the server.
    client.setFlag(byUid, EmailClient.FlagType.SEEN, true);
    // After the SEEN flag is set, the unread filter returns no stubs.
    assertTrue(client.retrieveEmails(unread).getEmailMessageStubs().isEmpty());
  }

  @Test(expected = EmailClientException.class)
  public void aStaleUidValidityIsRefused() throws Exception {
    client.connect(false, null);
    // -2 does not match the validity of the connected folder, so the lookup throws
    // EmailClientException.
    client.getMessagebyUID(-2, 1);
  }

  @Test
  public void aWrongPasswordFailsTheReceiverTest() {
    // A second user exists, so the failed login comes from the password and not from an unknown
    // user.
    server.setUser("other@localhost", "other", "right");
    JavaEmailReceiverProfile wrong = new JavaEmailReceiverProfile(EmailProtocol.IMAP);
    wrong.setHost("localhost");
    wrong.setPort(3143);
    wrong.setUserId("other");
    wrong.setUserPassword("wrong");
    wrong.setDisableStartTLS(true);
    // testConnection reports the failure in its response, not connected and with an error message,
    // instead of throwing.
    EmailClientResponse response = new JavaEmailClient(wrong).testConnection(EmailClient.ProfileType.RECEIVER);
    assertTrue(!response.isConnected() && response.getErrorMessage() != null);
  }

  @Test
  public void aSendThatCannotBeSavedInTheSentFolderIsStillASuccess() throws Exception {
    JavaEmailSenderProfile sender = new JavaEmailSenderProfile(EmailProtocol.SMTP);
    sender.setHost("localhost");
    sender.setPort(3025);
    sender.setDisableStartTLS(true);
    // No receiver profile is passed, so the client has no mailbox to keep a sent copy in.
    JavaEmailClient senderOnly = new JavaEmailClient(null);
    EmailClientConfiguration configuration = new EmailClientConfiguration();
    configuration.setSenderProfile(sender);
    senderOnly.initialize(configuration);
    PegaEmailMessage message = senderOnly.createMessage(null);
    message.setFrom("sender@localhost");
    message.setRecipient(PegaEmailMessage.RecipientType.TO, Collections.singletonList("operator@localhost"));
    message.setSubject("Invoice");
    message.setContent("please pay");

    EmailClientResponse response = senderOnly.sendEmail(message, true);

    // A message ID proves the send counted as a success.
    assertTrue(response.getMessageId() != null);
    // The server received the message, even though no sent copy could be kept.
    assertEquals(1, server.getReceivedMessages().length);
  }
}
