/*
 * Writes the synchronization reply straight onto a Writer the caller supplies, key by key, with no
 * JSON object built in memory first. Only the id and timestamp are escaped. The package page's own
 * JSON is spliced in unchanged. A missing context or page becomes JSON null for those fields, and
 * a write failure becomes an unchecked exception.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.response;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.synchronization.ISynchronizationResponseStreamer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes the response of a synchronization: a JSON object with the synchronization's id and
 * timestamp, the server's protocol version and the package page.
 */
public class SynchronizationResponseStreamer implements ISynchronizationResponseStreamer
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected final PublicAPI tools;

  public SynchronizationResponseStreamer(PublicAPI tools)
  {
    this.tools = tools;
  }

  @Override
  public void stream(IDataSyncContext ctx, ClipboardPage clipboardPage, Writer writer)
  {
    try
    {
      writer.write("{\"synchronizationId\":");
      // A null context writes null for both the id and the timestamp, and the bundle subclass
      // always passes null.
      writer.write(quote(ctx == null ? null : ctx.getSynchronizationId()));
      writer.write(",\"synchronizationTimestamp\":");
      writer.write(quote(ctx == null ? null : ctx.getSynchronizationTimestamp()));
      writer.write(",\"protocolVersion\":");
      writer.write(String.valueOf(IDataSyncContext.SERVER_DATASYNC_PROTOCOL_VERSION));
      writer.write(",\"package\":");
      // getJSON output goes in unescaped, so it must already be one complete JSON value or the
      // reply is malformed.
      writer.write(clipboardPage == null ? "null" : clipboardPage.getJSON(false));
      writer.write("}");
      // The writer is flushed but never closed here, so closing it stays with the caller.
      writer.flush();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Cannot write the synchronization response", e);
    }
  }

  /**
   * For example, a"b becomes "a\"b" with the surrounding quotes, and null becomes the bare literal
   * null, with no quotes.
   */
  private static String quote(String value)
  {
    return value == null ? "null" : "\"" + JSONValue.escape(value) + "\"";
  }
}
