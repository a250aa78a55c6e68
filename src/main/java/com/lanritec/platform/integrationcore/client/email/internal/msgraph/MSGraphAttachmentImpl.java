/*
 * Adapts one Graph SDK attachment object to the email attachment interface by reading and writing
 * its public fields directly, so every setter changes the object that getWrappedObject returns.
 * File attachments carry a content ID and byte content. For other attachment kinds the content ID
 * setter does nothing and getContentID returns null. newFileAttachment builds the file attachment
 * that MSGraphEmailMessage.createAttachment hands out and adds to its list.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.models.extensions.Attachment;
import com.microsoft.graph.models.extensions.FileAttachment;
import com.microsoft.graph.models.extensions.ItemAttachment;
import com.lanritec.platform.integrationcore.client.email.ContentDisposition;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;

import java.nio.charset.StandardCharsets;

/**
 * An attachment of a Graph message: a file attachment with its bytes, or an item attachment (an
 * attached message) whose content is the attached item.
 */
public class MSGraphAttachmentImpl implements PegaEmailAttachment {

    private static final String FILE_ATTACHMENT_TYPE = "#microsoft.graph.fileAttachment";

    private final Attachment attachment;

    public MSGraphAttachmentImpl(Attachment attachment) {
        this.attachment = attachment;
    }

    public Object getWrappedObject() {
        return attachment;
    }

    @Override
    public void setDisposition(ContentDisposition disposition) {
        // Any disposition other than INLINE, null included, stores false.
        attachment.isInline = disposition == ContentDisposition.INLINE;
    }

    @Override
    public ContentDisposition getDisposition() {
        // isInline is a Boolean that may be null; null and false both read as ATTACHMENT.
        return Boolean.TRUE.equals(attachment.isInline) ? ContentDisposition.INLINE : ContentDisposition.ATTACHMENT;
    }

    @Override
    public void setName(String name) {
        attachment.name = name;
    }

    @Override
    public String getName() {
        return attachment.name;
    }

    @Override
    public void setContentID(String contentID) {
        if (attachment instanceof FileAttachment) {
            ((FileAttachment) attachment).contentId = contentID;
        }
    }

    @Override
    public String getContentID() {
        return attachment instanceof FileAttachment ? ((FileAttachment) attachment).contentId : null;
    }

    @Override
    public int getSize() {
        // An unset size reads as 0, never null.
        return attachment.size == null ? 0 : attachment.size;
    }

    @Override
    public void setContent(Object content, String contentType) {
        // The content type is stored for every attachment kind, but the content only for file
        // attachments; an item attachment keeps its item and ignores the content.
        attachment.contentType = contentType;
        if (attachment instanceof FileAttachment) {
            // A byte array is stored as given; anything else goes through String.valueOf and
            // UTF-8, so null becomes the four bytes of "null" and "é" becomes two bytes.
            byte[] bytes = content instanceof byte[] ? (byte[]) content
                    : String.valueOf(content).getBytes(StandardCharsets.UTF_8);
            ((FileAttachment) attachment).contentBytes = bytes;
            // Size follows the stored bytes, so getSize here and MSGraphEmailMessage.getSize count
            // the new content.
            attachment.size = bytes.length;
        }
    }

    @Override
    public Object getContent() {
        if (attachment instanceof FileAttachment) {
            return ((FileAttachment) attachment).contentBytes;
        }
        if (attachment instanceof ItemAttachment) {
            return ((ItemAttachment) attachment).item;
        }
        return null;
    }

    @Override
    public void setFileName(String fileName) {
        // File name and name share the one name field, so setting either changes what both getters
        // return.
        attachment.name = fileName;
    }

    @Override
    public String getFileName() {
        return attachment.name;
    }

    @Override
    public String getContentType() {
        return attachment.contentType;
    }

    /** A new file attachment, as Graph expects it when posted to a draft. */
    static MSGraphAttachmentImpl newFileAttachment(String name) {
        FileAttachment fileAttachment = new FileAttachment();
        // The OData type marks the serialized JSON as a file attachment rather than another
        // attachment kind.
        fileAttachment.oDataType = FILE_ATTACHMENT_TYPE;
        fileAttachment.name = name;
        return new MSGraphAttachmentImpl(fileAttachment);
    }
}
