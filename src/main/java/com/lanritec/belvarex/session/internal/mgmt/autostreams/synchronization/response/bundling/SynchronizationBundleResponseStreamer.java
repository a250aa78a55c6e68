/*
 * Reuses the parent's serialization unchanged and only drops the context the caller hands in.
 * Every bundle reply therefore has null synchronizationId and synchronizationTimestamp, next to
 * the protocol version and the package page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.response.bundling;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.response.SynchronizationResponseStreamer;

import java.io.Writer;

/**
 * Writes a prebuilt synchronization bundle: the same response as a synchronization, but not tied
 * to one: a bundle serves every client of its access group, so it carries no synchronization id
 * or timestamp of its own.
 */
public class SynchronizationBundleResponseStreamer extends SynchronizationResponseStreamer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public SynchronizationBundleResponseStreamer(PublicAPI tools)
  {
    super(tools);
  }

  @Override
  public void stream(IDataSyncContext ctx, ClipboardPage clipboardPage, Writer writer)
  {
    // The given context is discarded, so the parent writes JSON null for both id and timestamp
    // whichever synchronization asked.
    super.stream(null, clipboardPage, writer);
  }
}
