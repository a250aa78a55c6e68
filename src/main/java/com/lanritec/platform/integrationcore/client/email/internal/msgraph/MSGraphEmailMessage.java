/*
 * Adapts a Graph SDK Message to the web email message interface by reading and writing the
 * message's public fields, converting Recipient objects to and from plain address strings. Only
 * setAsSeen and setAsDeleted call Graph, through the folder request builder given at construction,
 * so both throw on a message built without one or without an id. Attachments live in a list kept
 * apart from the Message object: createAttachment adds to it, getSize sums it and
 * getAttachmentbyID searches it. Headers come from internetMessageHeaders, which setHeader and
 * addHeader create on first use and which isAutoReply, isDSN, getCharset and isEncrypted read.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.EmailAddress;
import com.microsoft.graph.models.extensions.InternetMessageHeader;
import com.microsoft.graph.models.extensions.ItemBody;
import com.microsoft.graph.models.extensions.Message;
import com.microsoft.graph.models.generated.BodyType;
import com.microsoft.graph.models.extensions.Recipient;
import com.microsoft.graph.requests.extensions.IMailFolderRequestBuilder;
import com.lanritec.platform.integrationcore.client.email.EmailClientException;
import com.lanritec.platform.integrationcore.client.email.MIMEMessage;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;
import com.lanritec.platform.integrationcore.client.email.PegaEmailMessage;
import com.lanritec.platform.integrationcore.client.email.WebEmailMessage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A Microsoft Graph message seen as an email message. A message read from a mailbox folder keeps
 * that folder's request builder, through which it is marked as read or deleted; a new one (from
 * createMessage) has none and is posted as a draft when sent. Graph has no UID validity, so the
 * validity is -1 and the unique id is the Graph message id.
 */
public class MSGraphEmailMessage implements WebEmailMessage {

    private static final String VERSION = "$Id:$";

    /** Headers that Graph sets itself; getAllHeaders leaves them out unless asked. */
    private static final List<String> RESERVED_HEADERS = Arrays.asList("Message-ID", "Date", "From", "To", "Cc", "Bcc",
            "Reply-To", "Subject", "MIME-Version", "Content-Type", "Content-Transfer-Encoding", "Return-Path", "Received");

    /**
     * Message of the UnsupportedOperationException thrown by the MIME and decryption methods.
     */
    private static final String NO_IMPLEMENTATION = "operation is not supported for Microsoft Graph messages.";

    private final Message message;

    /**
     * Null for messages built with the one-argument constructor, such as replies from
     * getReplyMessage, so patch and setAsDeleted refuse them.
     */
    private final IMailFolderRequestBuilder folderHandle;

    /**
     * Starts empty for every message, including ones read from a folder; setAttachments swaps in
     * the caller's list itself, so later createAttachment calls add to that list.
     */
    private List<PegaEmailAttachment> attachments = new ArrayList<>();

    public MSGraphEmailMessage(Message message) {
        this(message, null);
    }

    public MSGraphEmailMessage(Message message, IMailFolderRequestBuilder folderHandle) {
        this.message = message;
        this.folderHandle = folderHandle;
    }

    public Object getWrappedObject() {
        return message;
    }

    @Override
    public long getValidity() {
        return -1;
    }

    @Override
    public void saveChanges() {
        // The Graph message object holds every change itself; it is posted when it is sent.
    }

    @Override
    public boolean isAutoReply() {
        // RFC 3834: any Auto-Submitted value other than "no" marks a message sent automatically.
        String[] autoSubmitted = getHeader("Auto-Submitted");
        // Only the first Auto-Submitted value is checked, trimmed and compared without case, so "
        // No " means not automatic while "auto-replied" means automatic.
        if (autoSubmitted != null && !"no".equalsIgnoreCase(autoSubmitted[0].trim())) {
            return true;
        }
        // Either of these headers marks an automatic reply whatever its value.
        return getHeader("X-Autoreply") != null || getHeader("X-Autorespond") != null;
    }

    @Override
    public boolean isDSN() {
        // RFC 3464: a delivery status notification is a multipart/report of report-type delivery-status.
        String contentType = headerValue("Content-Type");
        // Both tests use the lower-cased header, so "Multipart/Report;
        // report-type=Delivery-Status" matches.
        return contentType != null && contentType.toLowerCase().startsWith("multipart/report")
                && contentType.toLowerCase().contains("delivery-status");
    }

    private static Recipient recipient(String personName, String address) {
        Recipient recipient = new Recipient();
        recipient.emailAddress = new EmailAddress();
        recipient.emailAddress.name = personName;
        recipient.emailAddress.address = address;
        return recipient;
    }

    /**
     * A missing recipient or email address yields a null entry instead of an exception.
     */
    private static String address(Recipient recipient) {
        return recipient == null || recipient.emailAddress == null ? null : recipient.emailAddress.address;
    }

    private static List<String> addresses(List<Recipient> recipients) {
        // A null list yields a new empty list, so getAllRecipients can append to the result.
        return recipients == null ? new ArrayList<>()
                : recipients.stream().map(MSGraphEmailMessage::address).collect(Collectors.toList());
    }

    private static List<Recipient> recipients(List<String> addresses) {
        // Each address becomes a recipient without a display name; a null list throws
        // NullPointerException.
        return addresses.stream().map(address -> recipient(null, address)).collect(Collectors.toList());
    }

    @Override
    public void setFrom(String fromAddress) {
        message.from = recipient(null, fromAddress);
    }

    @Override
    public void setFrom(String personName, String fromAddress) {
        message.from = recipient(personName, fromAddress);
    }

    @Override
    public String getFrom() {
        // Falls back to sender only when from is null.
        return address(message.from != null ? message.from : message.sender);
    }

    @Override
    public void setReplyTo(String replyToAddress) {
        // Replaces any earlier reply-to list with a mutable list of one entry.
        message.replyTo = new ArrayList<>(Collections.singletonList(recipient(null, replyToAddress)));
    }

    @Override
    public String getReplyTo() {
        return message.replyTo == null || message.replyTo.isEmpty() ? null : String.join(", ", addresses(message.replyTo));
    }

    @Override
    public void setRecipient(RecipientType type, List<String> recipients) {
        // Any type other than CC and BCC, TO included, sets the To list.
        switch (type) {
            case CC:
                message.ccRecipients = recipients(recipients);
                break;
            case BCC:
                message.bccRecipients = recipients(recipients);
                break;
            default:
                message.toRecipients = recipients(recipients);
        }
    }

    @Override
    public List<String> getRecipients(RecipientType type) {
        switch (type) {
            case CC:
                return addresses(message.ccRecipients);
            case BCC:
                return addresses(message.bccRecipients);
            default:
                return addresses(message.toRecipients);
        }
    }

    @Override
    public List<String> getAllRecipients() {
        // Order is To, then Cc, then Bcc; duplicates and null entries are kept.
        List<String> all = new ArrayList<>(addresses(message.toRecipients));
        all.addAll(addresses(message.ccRecipients));
        all.addAll(addresses(message.bccRecipients));
        return all;
    }

    @Override
    public void setSubject(String subject) {
        message.subject = subject;
    }

    @Override
    public String getSubject() {
        return message.subject;
    }

    /**
     * Sends change as a PATCH to this message's id in its folder; an SDK ClientException becomes
     * an EmailClientException naming the id.
     */
    private void patch(Message change) throws EmailClientException {
        if (folderHandle == null || message.id == null) {
            throw new EmailClientException("The message is not stored in a mail folder");
        }
        try {
            folderHandle.messages(message.id).buildRequest().patch(change);
        } catch (ClientException e) {
            throw new EmailClientException("Unable to update the message " + message.id, e);
        }
    }

    @Override
    public void setAsSeen() throws EmailClientException {
        Message change = new Message();
        change.isRead = true;
        patch(change);
        // The local flag changes only after the patch succeeds, so a failed call leaves isSeen
        // false.
        message.isRead = true;
    }

    @Override
    public boolean isSeen() {
        return Boolean.TRUE.equals(message.isRead);
    }

    @Override
    public void setAsDeleted() throws EmailClientException {
        // Same precondition as patch: the message must come from a folder and have an id.
        if (folderHandle == null || message.id == null) {
            throw new EmailClientException("The message is not stored in a mail folder");
        }
        try {
            folderHandle.messages(message.id).buildRequest().delete();
        } catch (ClientException e) {
            throw new EmailClientException("Unable to delete the message " + message.id, e);
        }
        // Set only after Graph accepted the delete; the wrapped message itself is not changed.
        deleted = true;
    }

    private boolean deleted;

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public PegaEmailMessage getReplyMessage(boolean replyToAll) {
        Message reply = new Message();
        // The prefix is always added, so replying to "RE: x" gives "RE: RE: x", and a null subject
        // gives "RE: ".
        reply.subject = message.subject == null ? "RE: " : "RE: " + message.subject;
        List<Recipient> to = new ArrayList<>();
        // The reply goes to the reply-to list when it has entries, else to from; sender is not
        // consulted here, so a message with only a sender yields an empty To list.
        if (message.replyTo != null && !message.replyTo.isEmpty()) {
            to.addAll(message.replyTo);
        } else if (message.from != null) {
            to.add(message.from);
        }
        reply.toRecipients = to;
        // Reply-all puts the original To and Cc recipients into Cc; Bcc is never copied, and the
        // Recipient objects are shared with the original message.
        if (replyToAll) {
            List<Recipient> cc = new ArrayList<>();
            if (message.toRecipients != null) {
                cc.addAll(message.toRecipients);
            }
            if (message.ccRecipients != null) {
                cc.addAll(message.ccRecipients);
            }
            reply.ccRecipients = cc;
        }
        // The reply has no folder handle, body or attachments; only subject and recipients are
        // set.
        return new MSGraphEmailMessage(reply);
    }

    private static Calendar calendar(Date date) {
        if (date == null) {
            return null;
        }
        // The Calendar uses the default time zone, but getSentDate reads back only the instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    @Override
    public void setSentDate(Date sentDate) {
        message.sentDateTime = calendar(sentDate);
    }

    @Override
    public Date getSentDate() {
        return message.sentDateTime == null ? null : message.sentDateTime.getTime();
    }

    @Override
    public Date getReceivedDate() {
        return message.receivedDateTime == null ? null : message.receivedDateTime.getTime();
    }

    private List<InternetMessageHeader> headers() {
        // Created on demand so setHeader and addHeader work on messages that arrived without
        // headers.
        if (message.internetMessageHeaders == null) {
            message.internetMessageHeaders = new ArrayList<>();
        }
        return message.internetMessageHeaders;
    }

    @Override
    public void setHeader(String headerName, String header) {
        // The name match ignores case, so setHeader("subject", v) removes a "Subject" header too;
        // the new header goes to the end.
        headers().removeIf(h -> headerName.equalsIgnoreCase(h.name));
        addHeader(headerName, header);
    }

    @Override
    public void addHeader(String headerName, String header) {
        InternetMessageHeader messageHeader = new InternetMessageHeader();
        messageHeader.name = headerName;
        messageHeader.value = header;
        headers().add(messageHeader);
    }

    @Override
    public String[] getHeader(String headerName) {
        // Reading does not call headers(), so a lookup never creates the list.
        if (message.internetMessageHeaders == null) {
            return null;
        }
        String[] values = message.internetMessageHeaders.stream().filter(h -> headerName.equalsIgnoreCase(h.name))
                .map(h -> h.value).toArray(String[]::new);
        // Null rather than an empty array when nothing matches; isAutoReply and headerValue rely
        // on that.
        return values.length == 0 ? null : values;
    }

    private String headerValue(String headerName) {
        String[] values = getHeader(headerName);
        return values == null ? null : values[0];
    }

    @Override
    public String getCharset() {
        String contentType = headerValue("Content-Type");
        if (contentType != null) {
            // For 'text/plain; charset="UTF-8"' the first part has no "=" and is skipped, the
            // second splits into "charset" and "\"UTF-8\"", and UTF-8 is returned without quotes.
            for (String parameter : contentType.split(";")) {
                String[] pair = parameter.trim().split("=", 2);
                if (pair.length == 2 && "charset".equalsIgnoreCase(pair[0].trim())) {
                    return pair[1].trim().replace("\"", "");
                }
            }
        }
        return null;
    }

    @Override
    public boolean isEncrypted() {
        // S/MIME (RFC 8551) and PGP/MIME (RFC 3156) encrypted bodies.
        String contentType = headerValue("Content-Type");
        if (contentType == null) {
            return false;
        }
        String type = contentType.toLowerCase();
        return type.startsWith("multipart/encrypted") || type.startsWith("application/pkcs7-mime")
                || type.startsWith("application/x-pkcs7-mime");
    }

    @Override
    public int getSize() {
        // The body counts as its UTF-8 bytes plus each attachment's size, so a body "héllo" (6
        // bytes) with one 100-byte file gives 106.
        int size = getContent() == null ? 0 : getContent().getBytes(StandardCharsets.UTF_8).length;
        for (PegaEmailAttachment attachment : attachments) {
            size += attachment.getSize();
        }
        return size;
    }

    @Override
    public void setContent(String content) {
        // The one-argument form always stores an HTML body.
        setBody(content, BodyType.HTML);
    }

    @Override
    public void setContent(String htmlContent, String textContent) {
        // HTML wins when both are given; the text body is used only when the HTML is null, even if
        // the text is null too.
        if (htmlContent != null) {
            setBody(htmlContent, BodyType.HTML);
        } else {
            setBody(textContent, BodyType.TEXT);
        }
    }

    private void setBody(String content, BodyType type) {
        // A new ItemBody replaces the whole body, so no earlier content or content type survives.
        ItemBody body = new ItemBody();
        body.content = content;
        body.contentType = type;
        message.body = body;
    }

    @Override
    public String getContent() {
        return message.body == null ? null : message.body.content;
    }

    @Override
    public String getContentAsString() {
        return getContent();
    }

    @Override
    public boolean isTextContent() {
        return message.body != null && message.body.contentType == BodyType.TEXT;
    }

    @Override
    public boolean isHTMLContent() {
        return message.body != null && message.body.contentType == BodyType.HTML;
    }

    @Override
    public String getUniqueID() {
        return message.id;
    }

    @Override
    public String getMessageID() {
        return message.internetMessageId;
    }

    @Override
    public PegaEmailAttachment createAttachment(String attachmentName) {
        MSGraphAttachmentImpl attachment = MSGraphAttachmentImpl.newFileAttachment(attachmentName);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public List<PegaEmailAttachment> getAttachments() {
        return attachments;
    }

    @Override
    public void setAttachments(List<PegaEmailAttachment> attachments) {
        this.attachments = attachments;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends PegaEmailAttachment> T getAttachmentbyID(String attachmentId) {
        for (PegaEmailAttachment attachment : attachments) {
            // Every list entry is cast to MSGraphAttachmentImpl, so another implementation in a
            // list passed to setAttachments throws ClassCastException; attachments from
            // createAttachment have a null id and never match.
            Object wrapped = ((MSGraphAttachmentImpl) attachment).getWrappedObject();
            if (attachmentId != null && attachmentId.equals(((com.microsoft.graph.models.extensions.Attachment) wrapped).id)) {
                return (T) attachment;
            }
        }
        return null;
    }

    @Override
    public MIMEMessage getAsMIMEMEssage() {
        // A Graph message is JSON, not MIME.
        throw new UnsupportedOperationException(NO_IMPLEMENTATION);
    }

    @Override
    public InputStream getAsDecryptedStream(X509Certificate decryptCert, PrivateKey decryptPvtKey) {
        // A Graph message is JSON, not MIME, so there is no S/MIME body to decrypt here.
        throw new UnsupportedOperationException(NO_IMPLEMENTATION);
    }

    @Override
    public Map<String, String> getAllHeaders(boolean includeReservedHeaders) {
        Map<String, String> all = new LinkedHashMap<>();
        if (message.internetMessageHeaders != null) {
            for (InternetMessageHeader header : message.internetMessageHeaders) {
                // The reserved check ignores case, but merge keys do not, so "x-tag" and "X-Tag"
                // stay separate while two "X-Tag" values "a" and "b" become "a, b".
                boolean reserved = RESERVED_HEADERS.stream().anyMatch(name -> name.equalsIgnoreCase(header.name));
                if (includeReservedHeaders || !reserved) {
                    all.merge(header.name, header.value, (a, b) -> a + ", " + b);
                }
            }
        }
        // Entries keep the order in which each name first appeared, and the returned map cannot be
        // changed.
        return Collections.unmodifiableMap(all);
    }

    @Override
    public String getContentTypeOfMessageBody() {
        if (message.body == null) {
            return null;
        }
        // Any body type other than TEXT, a null type included, reports text/html.
        return message.body.contentType == BodyType.TEXT ? "text/plain" : "text/html";
    }
}
