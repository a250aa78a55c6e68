/*
 * Base of the attachment views: it keeps the page an attachment was built from and leaves each
 * subclass to say which property of that page is its handle.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.attachments.attachment;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * An attachment as one side of the sync sees it: the page describing it and the handle it is
 * known by on that side.
 */
public abstract class OfflineAttachment
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final ClipboardPage page;

  protected OfflineAttachment(ClipboardPage page)
  {
    this.page = page;
  }

  public ClipboardPage getPage()
  {
    return page;
  }

  /**
   * AttachmentsCache uses the result as the map key; a null or empty result keeps the attachment
   * out of the cache altogether.
   */
  public abstract String getHandle();
}
