/*
 * Extends the push settings with a setter for the async servlet name and a client heartbeat
 * interval.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface PushEngineSettings extends PegaPushSettings {
  public static final String VERSION = ModuleVersion.register("$Id: PushEngineSettings.java 202283 2016-07-07 10:02:14Z JuliaStone $");
  
  /**
   * Key string for the setting that turns server push on or off.
   */
  public static final String PUSH_ENABLED = "server-push/enabled";
  
  void setAsyncServletName(String aServletName);
  
  int getClientHeartbeatInterval();
}
