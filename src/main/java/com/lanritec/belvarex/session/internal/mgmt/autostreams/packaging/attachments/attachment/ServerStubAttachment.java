/*
 * Wraps a server stub page and takes its pzStubInsKey as the handle.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A stub on the server for an attachment whose content has not arrived yet, known by its stub key
 * (pzStubInsKey).
 */
public class ServerStubAttachment extends OfflineAttachment
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Public so that LinkAttachmentStub can copy the same property into a link's pxLinkedRefTo,
   * which keeps the stub handle and the link target the same value.
   */
  public static final String PZ_STUB_INS_KEY = "pzStubInsKey";

  public ServerStubAttachment(ClipboardPage stub)
  {
    super(stub);
  }

  @Override
  public String getHandle()
  {
    return getPage().getString(PZ_STUB_INS_KEY);
  }
}
