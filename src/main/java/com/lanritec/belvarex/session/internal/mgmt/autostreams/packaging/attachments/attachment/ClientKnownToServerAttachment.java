/*
 * Wraps a SIIP page from the client store as an attachment whose handle is its pzInsKey; both
 * client-side attachment caches use this form.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An attachment the client holds (its SIIP in the client store), known by its instance key.
 */
public class ClientKnownToServerAttachment extends OfflineAttachment
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public ClientKnownToServerAttachment(ClipboardPage siip)
  {
    super(siip);
  }

  @Override
  public String getHandle()
  {
    return getPage().getString("pzInsKey");
  }
}
