/*
 * Loads the requestor trace list limits from the exec settings once, when the class is first
 * initialised, keeping the field values as defaults.
 */
package com.lanritec.belvarex.session.external;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The requestor of one interaction, held per Java thread by InteractionRequestorContainer.
 * Also holds the size limits of the requestor trace lists (trace/requestorlistsize, 0..512,
 * default 128 entries; trace/requestormaxdata, 0..2048, default 256 characters an entry).
 */
public class InteractionRequestor
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * These fields are public, static and not final, so any code can change the limits after
   * loading.
   */
  public static int gTraceListSize = 128;
  public static int gTraceListMaxData = 256;

  static
  {
    // Runs once per class load, so later edits to the settings are not picked up. The exec engine
    // must be reachable when the class first loads.
    gTraceListSize = PREngineProvider.getExec().getSettings().getAsInt("trace/requestorlistsize", gTraceListSize, "Requestor Trace list size", 0, 512);
    gTraceListMaxData = PREngineProvider.getExec().getSettings().getAsInt("trace/requestormaxdata", gTraceListMaxData, "Requestor Trace max data per element", 0, 2048);
  }
}
