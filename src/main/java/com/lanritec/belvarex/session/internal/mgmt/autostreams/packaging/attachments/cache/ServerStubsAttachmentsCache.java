/*
 * For each work object the client will hold, opens the Data-WorkAttach-Stub instances whose
 * pxLinkedRefFrom is that work key, keyed by pzStubInsKey. A DatabaseException from any query ends
 * construction.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.cache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment.ServerStubAttachment;

/**
 * The attachment stubs on the server for the work objects the client holds: attachments whose
 * content is still to come (Data-WorkAttach-Stub instances linked to the work object).
 */
public class ServerStubsAttachmentsCache extends AttachmentsCache<ServerStubAttachment>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  static final String STUB_CLASS = "Data-WorkAttach-Stub";

  public ServerStubsAttachmentsCache() throws DatabaseException
  {
    for (String workKey : clientWorkObjects())
    {
      // Unlike the committed cache, nothing is filtered here: every stub of the work object is
      // offered to add, which drops only stubs without pzStubInsKey.
      for (ClipboardPage stub : openWhere(STUB_CLASS, "pxLinkedRefFrom", workKey))
      {
        add(new ServerStubAttachment(stub));
      }
    }
  }
}
