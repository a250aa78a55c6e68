/*
 * Builds message part pages for content that travels beside the body. Each new page gets its MIME
 * headers written through EmailHeaderUtility and its bytes stored as base64 text, and it is then
 * appended to a pyParts list. A collection of content IDs, owned by the caller and passed to every
 * call, carries state between calls so the same inline content lands in a message once. The pages
 * made here are later read by EmailClientProxyImpl.setMessageContent, which uses the same header
 * names and base64-decodes the payload when the transfer-encoding header says so.
 */
package com.lanritec.platform.integrationengine.client.email.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.integrationcore.client.email.ContentDisposition;

import java.net.URLConnection;
import java.util.Base64;
import java.util.Collection;
import java.util.Set;

/**
 * Adds attachments and inline content to an outgoing message built as message part pages
 * (Embed-MessagePart): each part carries its MIME headers in pyHeaders (ContentType, ContentID,
 * ContentDisposition, ContentTransferEncoding) and its content in pyPayload, base64-encoded for
 * binary content. The attachment lists of correspondence and case attachments were not shipped:
 * an empty list adds nothing, a list with entries is refused.
 */
public class EmailAttachmentUtility {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Adds one piece of inline content (an image the HTML body refers to by "cid:") under the
     * given content ID, unless content of that ID is already in the message. In an HTML message
     * it goes into the related part beside the body; a text message cannot show it, so there it
     * goes into the message as an attachment.
     */
    static void addInlineContent(PublicAPI aTools, Collection<String> aContentAlreadyInMessage, boolean aIsHTMLEmail,
                                 ClipboardPage aMessage, ClipboardPage aPartForInline, String aContentID,
                                 String aFileName, String aFileExtension, byte[] aContent) {
        // Checking and recording on the shared collection make a second call with the same content
        // ID a no-op, whatever file name or bytes it carries; the ID is recorded before the part
        // is built, so it stays recorded even if a later step throws.
        if (aContentAlreadyInMessage.contains(aContentID)) {
            return;
        }
        aContentAlreadyInMessage.add(aContentID);

        // An empty extension leaves the name as given; "logo" with "png" becomes "logo.png", which
        // the JDK's file-name table maps to image/png, while a name it does not know falls back to
        // the generic binary type below.
        String fileName = aFileExtension.isEmpty() ? aFileName : aFileName + "." + aFileExtension;
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        ClipboardPage part = aTools.createPage("Embed-MessagePart", "inlinePart");
        EmailHeaderUtility.setHeaderValue(part, "ContentType", contentType);
        // Callers pass the bare ID, which is what the collection holds; the angle brackets are
        // added only in the header.
        EmailHeaderUtility.setHeaderValue(part, "ContentID", "<" + aContentID + ">");
        // The file name is carried in quotes, e.g. inline; filename="logo.png" for an HTML message
        // and attachment; filename="logo.png" otherwise; setMessageContent later reads the name
        // back from this header and takes INLINE only from a leading "inline".
        EmailHeaderUtility.setHeaderValue(part, "ContentDisposition",
                (aIsHTMLEmail ? "inline" : "attachment") + "; filename=\"" + fileName + "\"");
        // This header and the base64 payload belong together: setMessageContent decodes the
        // payload to bytes only when this header says base64, and would otherwise attach the
        // base64 text itself.
        EmailHeaderUtility.setHeaderValue(part, "ContentTransferEncoding", "base64");
        part.putString("pyPayload", Base64.getEncoder().encodeToString(aContent));

        // aPartForInline is used only for HTML messages, so for a text message it is never
        // touched.
        if (aIsHTMLEmail) {
            aPartForInline.getProperty("pyParts").add(part);
        } else {
            aMessage.getProperty("pyParts").add(part);
        }
    }

    static void addAttachmentsFromEmailAttachmentsPage(PublicAPI aTools, Set<Integer> aAttachedContentHashes,
                                                       ClipboardPage aMessage, ClipboardProperty aAttachments,
                                                       ContentDisposition aDisposition, boolean aFromOutputPage) {
        if (aAttachments.size() > 0) {
            throw new UnsupportedOperationException("EmailAttachmentUtility.addAttachmentsFromEmailAttachmentsPage: not shipped");
        }
    }

    static void addAttachmentsFromEmailAttachmentsPage(PublicAPI aTools, Set<Integer> aAttachedContentHashes,
                                                       StringBuilder aAttachNamesCSV, ClipboardPage aMessage,
                                                       ClipboardProperty aAttachments) {
        if (aAttachments.size() > 0) {
            throw new UnsupportedOperationException("EmailAttachmentUtility.addAttachmentsFromEmailAttachmentsPage: not shipped");
        }
    }

    static void handleInlineAttachmentsFromAttachmentsPage(PublicAPI aTools, Set<String> aInlinedContentIDs,
                                                           ClipboardPage aMessage, ClipboardPage aPartForInline,
                                                           ClipboardProperty aInlineAttachments, boolean aIsHTMLEmail,
                                                           StringBuilder aAttachNamesCSV, boolean aFromOutputPage) {
        if (aInlineAttachments.size() > 0) {
            throw new UnsupportedOperationException("EmailAttachmentUtility.handleInlineAttachmentsFromAttachmentsPage: not shipped");
        }
    }

    static void attachWorkAttachments(PublicAPI aTools, Set<Integer> aAttachedContentHashes, StringBuilder aAttachNamesCSV,
                                      ClipboardPage aMessage, String aWorkHandle, boolean aAttachAll,
                                      Set<String> aCategories, Set<String> aFields) {
        throw new UnsupportedOperationException("EmailAttachmentUtility.attachWorkAttachments: not shipped");
    }

    static void attachIndividualAttachments(PublicAPI aTools, Set<Integer> aAttachedContentHashes,
                                            StringBuilder aAttachNamesCSV, ClipboardPage aMessage, Set<String> aKeys) {
        if (!aKeys.isEmpty()) {
            throw new UnsupportedOperationException("EmailAttachmentUtility.attachIndividualAttachments: not shipped");
        }
    }
}
