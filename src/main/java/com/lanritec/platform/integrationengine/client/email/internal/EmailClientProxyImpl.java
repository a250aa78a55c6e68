/*
 * Wraps one EmailClient and turns clipboard pages into outgoing messages. setMessageContent walks
 * the tree of part pages into a body and attachments, and setHeaders fills From and Reply-To from
 * the account. signMessage and encryptMessage rebuild the message as a JavaMail MimeMessage, wrap
 * its content in CMS structures made with Bouncy Castle, and have the client parse the result back
 * into a message of its own. Reading mail and marking it seen are handed to the client or to the
 * message. The client given at construction is the only state, so each call works only on the
 * message and pages it is given.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.integrationcore.client.email.ContentDisposition;
import com.lanritec.platform.integrationcore.client.email.EmailClient;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.EmailClientResponse;
import com.lanritec.platform.integrationcore.client.email.EmailClientRuntimeException;
import com.lanritec.platform.integrationcore.client.email.IJavaEmailClient;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.config.MessageFilteringOption;
import com.lanritec.platform.integrationengine.client.email.EmailClientProxy;
import com.lanritec.platform.integrationengine.client.email.EmailMessageExtractor;
import com.lanritec.platform.integrationengine.client.email.IPropertiesEmailListener;
import com.lanritec.platform.integrationengine.client.email.ISettingsEmailListener;
import com.lanritec.platform.integrationengine.client.email.PegaMessageParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The email client proxy of one email client: fills an outgoing message from its message part
 * pages (Embed-MessagePart, see EmailMessageUtility), takes the sender address from the account,
 * signs and encrypts it as S/MIME (RFC 8551) when the account and message ask for it, and reads
 * and marks messages of a mailbox for the listeners.
 */
public class EmailClientProxyImpl implements EmailClientProxy {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Used by readMessages and by fromMime to parse rebuilt messages; toMime checks its type
     * before any S/MIME work.
     */
    private final EmailClient emailClient;

    public EmailClientProxyImpl(EmailClient emailClient) {
        this.emailClient = emailClient;
    }

    @Override
    public EmailClient getEmailClient() {
        return emailClient;
    }

    /**
     * Copies the error message and debug information of the response onto the response page; for
     * a sender the debug information is that of the SMTP session as well.
     */
    @Override
    public void populateResponsePage(ClipboardPage responsePage, EmailClientResponse response, EmailClient.ProfileType profileType) {
        // pyErrorMessage and pyDebugInfo are always written; pySmtpDebugInfo gets the same debug
        // text only for a sender and is left untouched for any other profile type.
        responsePage.getProperty("pyErrorMessage").setValue(response.getErrorMessage());
        responsePage.getProperty("pyDebugInfo").setValue(response.getDebugInfo());
        if (profileType == EmailClient.ProfileType.SENDER) {
            responsePage.getProperty("pySmtpDebugInfo").setValue(response.getDebugInfo());
        }
    }

    /**
     * Walks the message part pages below the message: the first text part that is neither an
     * attachment nor inline content becomes the body, in the message's charset (pyCharset); every
     * other part becomes an attachment with its type, content ID, disposition and file name.
     */
    @Override
    public void setMessageContent(PegaEmailMessage message, ClipboardPage clipboardRoot) {
        // A blank or missing pyCharset falls back to UTF-8. The one-element array is a flag shared
        // by every level of the recursion, so once any part has become the body, no later part
        // can.
        String charset = clipboardRoot.getString("pyCharset");
        if (StringUtils.isBlank(charset)) {
            charset = StandardCharsets.UTF_8.name();
        }
        addParts(message, clipboardRoot, charset, new boolean[1]);
    }

    /**
     * Depth-first walk: a page with a non-empty pyParts list is a container, and only its children
     * are visited, in list order, while its own headers and payload are ignored; a page with no
     * list or an empty one is a leaf and becomes either the body or one attachment.
     */
    private void addParts(PegaEmailMessage message, ClipboardPage part, String charset, boolean[] bodySet) {
        ClipboardProperty parts = part.getIfPresent("pyParts");
        if (parts != null && parts.size() > 0) {
            for (Iterator it = parts.iterator(); it.hasNext();) {
                addParts(message, ((ClipboardProperty) it.next()).getPageValue(), charset, bodySet);
            }
            return;
        }
        // Only the first value of each header is used; a header that is absent or has no values
        // reads as null.
        Map<String, Collection<String>> headers = EmailHeaderUtility.getHeadersFromProp(part.getIfPresent("pyHeaders"));
        String contentType = header(headers, "ContentType");
        String disposition = header(headers, "ContentDisposition");
        String contentID = header(headers, "ContentID");
        String payload = part.getString("pyPayload");
        // A leaf without ContentType counts as plain text, so a bare page holding only pyPayload
        // can become the body.
        if (contentType == null) {
            contentType = "text/plain";
        }
        // The body is the first text leaf that has neither a disposition nor a content ID. For a
        // related part holding an HTML body and an image made by
        // EmailAttachmentUtility.addInlineContent, the HTML becomes the body and the image, which
        // carries both headers, becomes an attachment. A second header-less text leaf fails the
        // flag test and becomes an attachment with no file name.
        if (!bodySet[0] && contentType.startsWith("text/") && disposition == null && contentID == null) {
            message.setContent(payload, charset);
            bodySet[0] = true;
            return;
        }
        try {
            // The file name is the filename parameter of the disposition, e.g. logo.png from
            // inline; filename="logo.png"; no disposition, or one without that parameter, gives a
            // null name. A disposition that cannot be parsed throws MessagingException, which is
            // rethrown below as a runtime exception.
            String fileName = disposition == null ? null
                    : new javax.mail.internet.ContentDisposition(disposition).getParameter("filename");
            PegaEmailAttachment attachment = message.createAttachment(fileName);
            // A base64 payload is decoded to bytes with the MIME decoder, which skips line breaks
            // in the text; with any other encoding the payload is kept as text content of the
            // given type.
            if ("base64".equalsIgnoreCase(header(headers, "ContentTransferEncoding"))) {
                attachment.setContent(Base64.getMimeDecoder().decode(payload), contentType);
            } else {
                attachment.setContent(payload, contentType);
            }
            // Only a disposition starting with "inline", in any letter case, gives INLINE; a
            // missing or any other disposition gives ATTACHMENT.
            attachment.setDisposition(disposition != null && disposition.toLowerCase().startsWith(Part.INLINE)
                    ? ContentDisposition.INLINE : ContentDisposition.ATTACHMENT);
            if (contentID != null) {
                attachment.setContentID(contentID);
            }
        } catch (MessagingException e) {
            throw new EmailClientRuntimeException("Unable to add the message part", e);
        }
    }

    private static String header(Map<String, Collection<String>> headers, String name) {
        Collection<String> values = headers.get(name);
        // Returns null for a missing header or an empty list of values, otherwise the first value
        // the collection yields.
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    /**
     * The sender of the account (pyEmbedSenderProtocol: pyEmailAddress with pyFromFullName, and
     * pyReplyTo) where the message names none of its own.
     */
    @Override
    public void setHeaders(PegaEmailMessage m, ClipboardPage headerPage) {
        // headerPage has to hold the embedded sender page; the message's own values are read
        // through m.
        ClipboardPage sender = headerPage.getProperty("pyEmbedSenderProtocol").getPageValue();
        String address = sender.getString("pyEmailAddress");
        // The account only fills gaps: a From already on the message wins, and a blank account
        // address sets nothing. With a display name the From carries name and address, otherwise
        // the address alone.
        if (StringUtils.isBlank(m.getFrom()) && StringUtils.isNotBlank(address)) {
            String fullName = sender.getString("pyFromFullName");
            if (StringUtils.isNotBlank(fullName)) {
                m.setFrom(fullName, address);
            } else {
                m.setFrom(address);
            }
        }
        String replyTo = sender.getString("pyReplyTo");
        // Reply-To follows the same rule on its own, whether or not From was set above.
        if (StringUtils.isBlank(m.getReplyTo()) && StringUtils.isNotBlank(replyTo)) {
            m.setReplyTo(replyTo);
        }
    }

    /**
     * S/MIME signed message (multipart/signed): the content, and a detached CMS signature over it
     * made with the key and carrying the certificate chain.
     */
    @Override
    public PegaEmailMessage signMessage(PegaEmailMessage pegaMessage, List<X509Certificate> signingCertChain, PrivateKey key) {
        // The steps run in this order: rebuild the message as MIME, take its content as one body
        // part with its final headers, sign the exact bytes of that part, then build a
        // multipart/signed from that same part and the signature, so the bytes a verifier hashes
        // are the bytes that were signed.
        try {
            MimeMessage mime = toMime(pegaMessage);
            MimeBodyPart content = contentOf(mime);
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The signer is the first certificate of the chain, so the chain must not be empty.
            // The JCA algorithm name is built from the key type: an RSA key gives SHA256withRSA
            // and an EC key gives SHA256withECDSA, both matching the sha-256 micalg set below.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm())).build(key), signingCertChain.get(0)));
            // Every certificate of the chain is embedded in the signature, not only the signer's.
            generator.addCertificates(new JcaCertStore(signingCertChain));
            // false makes the signature detached: the CMS structure holds no copy of the content,
            // which travels instead as the first part of the multipart.
            byte[] signature = generator.generate(new CMSProcessableByteArray(bytesOf(content)), false).getEncoded();

            MimeBodyPart signaturePart = new MimeBodyPart();
            // The signature part holds the DER bytes under the S/MIME signature type and the name
            // smime.p7s, sent base64-encoded as an attachment.
            signaturePart.setDataHandler(new DataHandler(new ByteArrayDataSource(signature, "application/pkcs7-signature; name=smime.p7s")));
            signaturePart.setHeader("Content-Transfer-Encoding", "base64");
            signaturePart.setDisposition(Part.ATTACHMENT);
            signaturePart.setFileName("smime.p7s");

            // The content goes in first and the signature second, the order multipart/signed uses;
            // the content part added is the very object whose bytes were signed.
            MimeMultipart signed = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256");
            signed.addBodyPart(content);
            signed.addBodyPart(signaturePart);
            mime.setContent(signed);
            // The result is a new message parsed by the client; callers have to use it in place of
            // the message they passed in.
            return fromMime(mime);
        } catch (MessagingException | IOException | CMSException | OperatorCreationException | java.security.cert.CertificateEncodingException e) {
            throw new EmailClientRuntimeException("Unable to sign the email message", e);
        }
    }

    /**
     * S/MIME enveloped message (application/pkcs7-mime; smime-type=enveloped-data): the content
     * encrypted with AES-128 for each certificate of the chain.
     */
    @Override
    public PegaEmailMessage encryptMessage(PegaEmailMessage pegaMessage, List<X509Certificate> certChain) {
        try {
            MimeMessage mime = toMime(pegaMessage);
            MimeBodyPart content = contentOf(mime);
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            // One recipient entry per certificate: each certificate's public key wraps the same
            // content key, so a holder of any matching private key can decrypt.
            for (X509Certificate certificate : certChain) {
                generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
            }
            // The whole content part, headers included, is encrypted under a freshly generated
            // AES-128-CBC key; for a message that came out of signMessage this is the
            // multipart/signed content, so the signature ends up inside the envelope.
            byte[] enveloped = generator.generate(new CMSProcessableByteArray(bytesOf(content)),
                    new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
            String type = "application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m";
            // The message's content is replaced by the enveloped bytes, and the content headers
            // are then set explicitly so the top level is the application/pkcs7-mime attachment
            // rather than the former body type.
            mime.setDataHandler(new DataHandler(new ByteArrayDataSource(enveloped, type)));
            mime.setHeader("Content-Type", type);
            mime.setHeader("Content-Transfer-Encoding", "base64");
            mime.setHeader("Content-Disposition", "attachment; filename=smime.p7m");
            return fromMime(mime);
        } catch (MessagingException | IOException | CMSException | java.security.cert.CertificateEncodingException e) {
            throw new EmailClientRuntimeException("Unable to encrypt the email message", e);
        }
    }

    /**
     * The message in MIME form, read back from what the JavaMail client writes of it; S/MIME needs
     * the message's MIME form, which only the JavaMail client gives.
     */
    private MimeMessage toMime(PegaEmailMessage message) throws MessagingException, IOException {
        // Only clients that implement IJavaEmailClient are accepted; any other client stops
        // signing or encryption with a runtime exception before the message is touched.
        if (!(emailClient instanceof IJavaEmailClient)) {
            throw new EmailClientRuntimeException("S/MIME needs a JavaMail (SMTP) email account");
        }
        // Saving first makes the headers read next reflect the message's current state.
        message.saveChanges();
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        for (Map.Entry<String, String> header : message.getAllHeaders(true).entrySet()) {
            // Content headers are skipped because the body and parts built below get their own; an
            // old Content-Type or transfer encoding would clash with the new structure. Every
            // other header, such as From, To and Subject, is carried over.
            if (!header.getKey().toLowerCase().startsWith("content-")) {
                mime.setHeader(header.getKey(), header.getValue());
            }
        }
        List<PegaEmailAttachment> attachments = message.getAttachments();
        String body = message.getContentAsString();
        String bodyType = message.getContentTypeOfMessageBody();
        // Only a body type starting with text/html gives an HTML body; any other type, or none,
        // gives plain text. The charset falls back to UTF-8 when the message has none.
        String subtype = bodyType != null && bodyType.toLowerCase().startsWith("text/html") ? "html" : "plain";
        String charset = message.getCharset() != null ? message.getCharset() : StandardCharsets.UTF_8.name();
        // Without attachments the message is a single text body; with any, it becomes
        // multipart/mixed with the body first and the attachments after it in list order.
        if (attachments.isEmpty()) {
            mime.setText(body == null ? "" : body, charset, subtype);
        } else {
            MimeMultipart mixed = new MimeMultipart("mixed");
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(body == null ? "" : body, charset, subtype);
            mixed.addBodyPart(bodyPart);
            for (PegaEmailAttachment attachment : attachments) {
                MimeBodyPart part = new MimeBodyPart();
                Object data = attachment.getContent();
                // Stream content is read fully into memory through ByteArrayDataSource; any other
                // content object is set directly with the attachment's content type.
                if (data instanceof InputStream) {
                    part.setDataHandler(new DataHandler(new ByteArrayDataSource((InputStream) data, attachment.getContentType())));
                } else {
                    part.setContent(data, attachment.getContentType());
                }
                if (attachment.getFileName() != null) {
                    part.setFileName(attachment.getFileName());
                }
                if (attachment.getContentID() != null) {
                    part.setContentID(attachment.getContentID());
                }
                // Only INLINE keeps an inline disposition; every other value becomes attachment.
                part.setDisposition(attachment.getDisposition() == ContentDisposition.INLINE ? Part.INLINE : Part.ATTACHMENT);
                mixed.addBodyPart(part);
            }
            mime.setContent(mixed);
        }
        // Saving lets JavaMail compute Content-Type and transfer-encoding headers for the new
        // structure before contentOf reads the content.
        mime.saveChanges();
        return mime;
    }

    /** The content of the message as one body part, its headers set as they are sent. */
    private static MimeBodyPart contentOf(MimeMessage mime) throws MessagingException, IOException {
        MimeBodyPart content = new MimeBodyPart();
        Object data = mime.getContent();
        // A multipart body is moved into the part as it is. A single text body keeps the message's
        // content type, and its transfer encoding is fixed to quoted-printable, so the text is
        // written in 7-bit form in the bytes that are signed or encrypted.
        if (data instanceof MimeMultipart) {
            content.setContent((MimeMultipart) data);
        } else {
            content.setContent(data, mime.getContentType());
            content.setHeader("Content-Transfer-Encoding", "quoted-printable");
        }
        // The throwaway holder exists only for its saveChanges call, which makes JavaMail write
        // the part's Content-Type and transfer-encoding headers, so those headers are among the
        // bytes bytesOf takes.
        MimeMessage holder = new MimeMessage(Session.getInstance(new Properties()));
        MimeMultipart wrapper = new MimeMultipart();
        wrapper.addBodyPart(content);
        holder.setContent(wrapper);
        holder.saveChanges();
        return content;
    }

    /**
     * The exact bytes of the part, headers and body, as JavaMail writes them; these are what gets
     * signed or encrypted.
     */
    private static byte[] bytesOf(MimeBodyPart part) throws MessagingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.writeTo(out);
        return out.toByteArray();
    }

    /** A message of the email client holding the MIME message as written. */
    private PegaEmailMessage fromMime(MimeMessage mime) throws MessagingException, IOException {
        // Saved again because the content was replaced after toMime's save; the message is then
        // written out and handed to the client as a stream, so the result is the client's own
        // message type, and a parse failure in the client becomes a runtime exception.
        mime.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mime.writeTo(out);
        try {
            return emailClient.createMessage(new ByteArrayInputStream(out.toByteArray()));
        } catch (EmailClientException e) {
            throw new EmailClientRuntimeException("Unable to create the email message", e);
        }
    }

    @Override
    public EmailClientResponse readMessages(MessageFilteringOption option) throws EmailClientException {
        // Handed unchanged to the client with the given filter.
        return emailClient.retrieveEmails(option);
    }

    @Override
    public void markMessageAsSeen(PegaEmailMessage message) throws EmailClientException {
        // Marked through the message itself; the wrapped client takes no part.
        message.setAsSeen();
    }

    @Override
    public PegaEmailMessage createAdminMessage(PegaEmailMessage message, String from, String to, String subject, String body,
            List removeAttachments) {
        throw new UnsupportedOperationException("EmailClientProxyImpl.createAdminMessage: not shipped");
    }

    @Override
    public void prepareResponseMessage(PegaEmailMessage pegaMessage, String outBody, String replyMessageFormat,
            Map<String, byte[]> messageAttachments) {
        throw new UnsupportedOperationException("EmailClientProxyImpl.prepareResponseMessage: not shipped");
    }

    @Override
    public PegaEmailMessage decryptMessage(PegaEmailMessage pegaMessage, List<X509Certificate> trustCertChain, PrivateKey contentDecryptionKey) {
        throw new UnsupportedOperationException("EmailClientProxyImpl.decryptMessage: not shipped");
    }

    @Override
    public PegaMessageParser getMessageParser(IPropertiesEmailListener propPage, ISettingsEmailListener accountKey) {
        throw new UnsupportedOperationException("EmailClientProxyImpl.getMessageParser: not shipped");
    }

    @Override
    public PegaEmailMessage getMessagebyUID(long folderId, long uid) throws EmailClientException {
        throw new UnsupportedOperationException("EmailClientProxyImpl.getMessagebyUID: not shipped");
    }

    @Override
    public PegaEmailMessage getMessagebyMessageId(String[] uniqueMessageIds, boolean includeHeaders) throws EmailClientException {
        throw new UnsupportedOperationException("EmailClientProxyImpl.getMessagebyMessageId: not shipped");
    }

    @Override
    public void sendEmail(PegaEmailMessage outgoingMessage, boolean pAddSent) throws EmailClientException {
        throw new UnsupportedOperationException("EmailClientProxyImpl.sendEmail: not shipped");
    }

    @Override
    public void setAsDeleted(PegaEmailMessage message) throws EmailClientException {
        throw new UnsupportedOperationException("EmailClientProxyImpl.setAsDeleted: not shipped");
    }

    @Override
    public EmailMessageExtractor getEmailMessageExtractor(PegaAPI pegaAPI, PegaEmailMessage message) {
        throw new UnsupportedOperationException("EmailClientProxyImpl.getEmailMessageExtractor: not shipped");
    }

    @Override
    public PegaEmailMessage getReplyMessage(PegaEmailMessage incomingMsg, boolean replyAll) throws EmailClientException {
        throw new UnsupportedOperationException("EmailClientProxyImpl.getReplyMessage: not shipped");
    }
}
