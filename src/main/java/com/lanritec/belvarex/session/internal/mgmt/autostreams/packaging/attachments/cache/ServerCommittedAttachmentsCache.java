/*
 * For each work object the client will hold, opens the Link-Attachment instances whose
 * pxLinkedRefFrom is that work key and keeps those that link to an attachment file. The
 * constructor runs one query per work object and passes on any DatabaseException.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ServerCommittedAttachment;

/**
 * The file attachments stored on the server for the work objects the client holds: their
 * Link-Attachment instances that link to an attachment file.
 */
public class ServerCommittedAttachmentsCache extends AttachmentsCache<ServerCommittedAttachment>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ServerCommittedAttachmentsCache() throws DatabaseException
  {
    for (String workKey : clientWorkObjects())
    {
      for (ClipboardPage link : openWhere("Link-Attachment", "pxLinkedRefFrom", workKey))
      {
        String target = link.getStringIfPresent("pxLinkedRefTo");
        // Only the target is upper-cased before the comparison, so a target beginning
        // "Data-WorkAttach-File" matches, while links to other classes are skipped.
        if (target != null && target.toUpperCase().startsWith(ATTACHMENT_CATEGORY))
        {
          add(new ServerCommittedAttachment(link));
        }
      }
    }
  }
}
