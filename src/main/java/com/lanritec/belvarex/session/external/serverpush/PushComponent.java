/*
 * Declares the entry point to server push, which hands out the service, the lifecycle, the engine
 * settings and the monitor statistics; every getter but the settings one may throw PushException.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.serverpush.monitor.PushServerMonitorStatistics;

public interface PushComponent {
  public static final String VERSION = ModuleVersion.register("$Id: PushComponent.java 199694 2016-06-22 10:57:10Z IvanReed $");

  PushService getPushService() throws PushException;

  PushLifecycle getPushLifecycle() throws PushException;

  PushEngineSettings getPushSettings();

  PushServerMonitorStatistics getMonitorStatistics() throws PushException;
}
