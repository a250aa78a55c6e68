/*
 * Static factory that turns a server stub page into a new Link-Attachment page marked as a stub.
 * It copies the work object reference, the creation time and the attachment name, and sets the
 * creator to the given user.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 * Builds, for the offline attachment list, a Link-Attachment row standing for an attachment
 * known only by its stub: it links the stub's work object to the stub key, under the stub's
 * attachment name, as created by the given user.
 */
public final class LinkAttachmentStub
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private LinkAttachmentStub()
  {
  }

  public static ClipboardPage create(ClipboardPage stub, String userName)
  {
    ClipboardPage link = ThreadContainer.get().getPublicAPI().createPage("Link-Attachment", "");
    link.putString("pxLinkedRefFrom", stub.getString("pxLinkedRefFrom"));
    // The link's target is the stub's own key, the same value ServerStubAttachment uses as its
    // handle, so the row can be matched back to its stub by handle.
    link.putString("pxLinkedRefTo", stub.getString(ServerStubAttachment.PZ_STUB_INS_KEY));
    link.putString("pxCreateDateTime", stub.getString("pxCreateDateTime"));
    link.putString("pxCreateOperator", userName);
    link.putString("pyMemo", stub.getString("pxAttachName"));
    link.putString("pyIsStub", "true");
    return link;
  }
}
