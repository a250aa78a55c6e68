/*
 * Collects the client store's attachment SIIPs flagged new, keyed by pzInsKey; unlike
 * ClientKnownToServerAttachmentsCache, it reads the store in every sync mode.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ClientKnownToServerAttachment;

/**
 * The attachments the client created offline and the server has not yet confirmed: the
 * attachment SIIPs of the client store marked new (pyIsNew), by their temporary client handle.
 */
public class ClientNewAttachmentsCache extends AttachmentsCache<ClientKnownToServerAttachment>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ClientNewAttachmentsCache()
  {
    for (ClipboardPage siip : clientAttachmentSIIPs())
    {
      // Only a value equal to "true", ignoring case, counts as new; a missing flag means not new.
      if ("true".equalsIgnoreCase(siip.getStringIfPresent("pyIsNew")))
      {
        add(new ClientKnownToServerAttachment(siip));
      }
    }
  }
}
