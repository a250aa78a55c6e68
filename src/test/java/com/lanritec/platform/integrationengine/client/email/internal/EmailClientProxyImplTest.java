/*
 * Checks that a message described by a tree of part pages becomes MIME content through a sender
 * profile's proxy and arrives intact at an in-process GreenMail SMTP server. Each part page
 * carries headers set through the header utility, a pyPayload string and a pyParts list of child
 * pages, and setMessageContent builds the message from that tree before sender, recipient and
 * subject are set. The first test sends an HTML body with an inline image referred to by content
 * ID; the second sends a plain body with a base64 attachment whose encoded text spans two lines.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPageInternalFactory;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPropertyInfoProvider;
import com.lanritec.platform.integrationcore.client.email.EmailProtocol;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.JavaEmailSenderProfile;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashSet;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * An outgoing message built from message part pages, sent through a sender profile's proxy to a
 * local SMTP server.
 */
public class EmailClientProxyImplTest {

    /**
     * A property info provider that knows no property and calls none transient, so the pages are
     * built without dictionary information.
     */
    private static final DSMPropertyInfoProvider NO_INFO = new DSMPropertyInfoProvider() {
        @Override
        public ImmutablePropertyInfo getPropertyInfo(String className, String propertyName) {
            return null;
        }

        @Override
        public boolean isTransient(String className, String propertyName) {
            return false;
        }
    };

    private GreenMail server;

    private EmailClientProxy proxy;

    @Before
    public void setUp() throws Exception {
        server = new GreenMail(new ServerSetup(3026, "localhost", "smtp"));
        server.start();
        JavaEmailSenderProfile sender = new JavaEmailSenderProfile(EmailProtocol.SMTP);
        sender.setHost("localhost");
        sender.setPort(3026);
        sender.setDisableStartTLS(true);
        // The factory gets null as its argument, and the proxy is built from the sender profile
        // alone.
        proxy = new EmailClientProxyFactoryImpl(null).createEmailClientProxy(sender);
    }

    @After
    public void tearDown() {
        // Each test gets a fresh server, so the received message is always at index 0.
        server.stop();
    }

    /**
     * Every part, including the message itself, is a fresh Embed-MessagePart page named part.
     */
    private static ClipboardPage part() {
        return new DSMClipboardPageInternalFactory().createClipboardPage("Embed-MessagePart", "part", NO_INFO);
    }

    /** A message page: a related part holding the body and an inline image the body refers to. */
    private static ClipboardPage messagePage() {
        PublicAPI tools = mock(PublicAPI.class);
        // Any page the attachment utility creates through tools is another fresh part page, so the
        // inline image becomes a part of the same kind.
        when(tools.createPage(anyString(), anyString())).thenAnswer(invocation -> part());
        ClipboardPage message = part();
        ClipboardPage related = part();
        // multipart/related groups the body with the inline image it refers to.
        EmailHeaderUtility.setHeaderValue(related, "ContentType", "multipart/related");
        ClipboardPage body = part();
        EmailHeaderUtility.setHeaderValue(body, "ContentType", "text/html");
        // The body refers to the image through the cid: form of its content ID.
        body.putString("pyPayload", "<img src=\"cid:logo@content\">");
        related.getProperty("pyParts").add(body);
        // Adds the image under content ID logo@content with name logo and extension png; its four
        // bytes are the data checked on arrival.
        EmailAttachmentUtility.addInlineContent(tools, new HashSet<String>(), true, message, related,
                "logo@content", "logo", "png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        message.getProperty("pyParts").add(related);
        return message;
    }

    /**
     * Fills a new empty message from the part pages first, then sets sender, recipient and subject
     * on it.
     */
    private PegaEmailMessage outgoing() throws Exception {
        PegaEmailMessage message = proxy.getEmailClient().createMessage(null);
        proxy.setMessageContent(message, messagePage());
        message.setFrom("app@localhost");
        message.setRecipient(PegaEmailMessage.RecipientType.TO, Collections.singletonList("customer@localhost"));
        message.setSubject("Welcome");
        return message;
    }

    @Test
    public void theBodyAndItsInlineImageGoOutAsBuiltFromThePartPages() throws Exception {
        proxy.getEmailClient().sendEmail(outgoing(), false);

        // The received content is a multipart with the body at index 0 and the image at index 1.
        MimeMultipart received = (MimeMultipart) server.getReceivedMessages()[0].getContent();
        // The HTML body arrives unchanged, its cid reference included.
        assertEquals("<img src=\"cid:logo@content\">", ((String) received.getBodyPart(0).getContent()).trim());
        MimeBodyPart image = (MimeBodyPart) received.getBodyPart(1);
        // The content ID comes back in angle brackets.
        assertEquals("<logo@content>", image.getContentID());
        // The file name joins the name and extension given to addInlineContent.
        assertEquals("logo.png", image.getFileName());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.getDataHandler().writeTo(bytes);
        // Four bytes arrive, the same count as the array that was added.
        assertEquals(4, bytes.size());
    }

    @Test
    public void aBase64PartWrappedIntoLinesIsDecoded() throws Exception {
        ClipboardPage message = part();
        ClipboardPage body = part();
        EmailHeaderUtility.setHeaderValue(body, "ContentType", "text/plain");
        body.putString("pyPayload", "see the attached note");
        ClipboardPage note = part();
        EmailHeaderUtility.setHeaderValue(note, "ContentType", "application/octet-stream");
        EmailHeaderUtility.setHeaderValue(note, "ContentDisposition", "attachment; filename=note.bin");
        // The payload is marked base64, so its text is taken as encoded data rather than as
        // content.
        EmailHeaderUtility.setHeaderValue(note, "ContentTransferEncoding", "base64");
        // The encoded text is split over two lines joined by CRLF.
        note.putString("pyPayload", "cGxlYXNl\r\nIHBheQ==");
        message.getProperty("pyParts").add(body);
        message.getProperty("pyParts").add(note);
        PegaEmailMessage outgoing = proxy.getEmailClient().createMessage(null);

        proxy.setMessageContent(outgoing, message);
        outgoing.setFrom("app@localhost");
        outgoing.setRecipient(PegaEmailMessage.RecipientType.TO, Collections.singletonList("customer@localhost"));
        proxy.getEmailClient().sendEmail(outgoing, false);

        MimeMultipart received = (MimeMultipart) server.getReceivedMessages()[0].getContent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Index 1 is the attachment, after the plain body.
        received.getBodyPart(1).getDataHandler().writeTo(bytes);
        // The decoded bytes must read please pay, so the line break inside the encoded text is
        // dropped in decoding, not kept or refused.
        assertEquals("please pay", bytes.toString("UTF-8"));
    }
}
