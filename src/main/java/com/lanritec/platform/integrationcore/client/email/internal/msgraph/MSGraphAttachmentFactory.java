/*
 * Wraps a Graph SDK attachment in an MSGraphAttachmentImpl, so callers see it through the email
 * attachment interface; the factory holds no state and cannot be instantiated.
 */
package com.lanritec.platform.integrationcore.client.email.internal.msgraph;

import com.microsoft.graph.models.extensions.Attachment;
import com.lanritec.platform.integrationcore.client.email.PegaEmailAttachment;

/**
 * Wraps the attachments read from Graph as email attachments.
 */
final class MSGraphAttachmentFactory {

    private MSGraphAttachmentFactory() {
    }

    static PegaEmailAttachment createMSGraphAttachment(Attachment attachment) {
        return new MSGraphAttachmentImpl(attachment);
    }
}
