/*
 * During delta sync only, collects the client store's attachment SIIPs whose pyIsNew is not true,
 * keyed by pzInsKey; in a full sync the set stays empty.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ClientKnownToServerAttachment;

/**
 * The attachments the client holds under a handle the server gave: the attachment SIIPs of the
 * client store not marked new. A full sync replaces the client's store, so there the client is
 * taken to hold none.
 */
public class ClientKnownToServerAttachmentsCache extends AttachmentsCache<ClientKnownToServerAttachment>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ClientKnownToServerAttachmentsCache(boolean inDeltaSync)
  {
    if (!inDeltaSync)
    {
      return;
    }
    for (ClipboardPage siip : clientAttachmentSIIPs())
    {
      // Anything other than "true" in any case, including a missing pyIsNew, counts as known to
      // the server. This is the exact complement of the test in ClientNewAttachmentsCache.
      if (!"true".equalsIgnoreCase(siip.getStringIfPresent("pyIsNew")))
      {
        add(new ClientKnownToServerAttachment(siip));
      }
    }
  }
}
