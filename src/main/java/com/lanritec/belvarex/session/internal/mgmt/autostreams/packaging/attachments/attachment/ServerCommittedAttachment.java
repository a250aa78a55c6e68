/*
 * Wraps a server Link-Attachment page and takes its pxLinkedRefTo as the handle, so server-side
 * files are keyed by the key they link to.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An attachment stored on the server: its Link-Attachment page, known by the key of the file it
 * links to (pxLinkedRefTo).
 */
public class ServerCommittedAttachment extends OfflineAttachment
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ServerCommittedAttachment(ClipboardPage linkAttachment)
  {
    super(linkAttachment);
  }

  @Override
  public String getHandle()
  {
    // Unlike the client side, the handle here is the link's target rather than the link's own
    // pzInsKey.
    return getPage().getString("pxLinkedRefTo");
  }
}
