/*
 * Declares the read-only view of one push connection that monitoring code consumes, exposing only
 * its id and its transport name.
 */
package com.lanritec.belvarex.session.external.serverpush.monitor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * One open connection of the push server as the monitoring reports it: its id and the transport
 * it uses (websocket, long polling, ...).
 */
public interface PushServerConnectionData
{
  public static final String VERSION = ModuleVersion.register("$Id: PushServerConnectionData.java $");

  public String getConnectionId();

  public String getTransport();
}
