/*
 * Passes each remote logging operation unchanged to the same-named class in the parent management
 * package and returns its String answer. Host and port stay text, and the filter is handed on as
 * given. The class keeps no state and adds no checks.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Remote logging operations of the RemoteLogging bean, handed on to the management API that
 * keeps the node's remote log appenders.
 */
public class RemoteLoggingAPI
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  public static String ListRemoteLoggers()
  {
    return com.lanritec.belvarex.management.RemoteLoggingAPI.ListRemoteLoggers();
  }

  public static String RemoveAll()
  {
    return com.lanritec.belvarex.management.RemoteLoggingAPI.RemoveAll();
  }

  public static String Remove(String aHost, String aPort)
  {
    return com.lanritec.belvarex.management.RemoteLoggingAPI.Remove(aHost, aPort);
  }

  public static String Add(String aHost, String aPort, String aFilter)
  {
    return com.lanritec.belvarex.management.RemoteLoggingAPI.Add(aHost, aPort, aFilter);
  }
}
