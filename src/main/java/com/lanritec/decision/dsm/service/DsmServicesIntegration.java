/*
 * Holds one instance, created eagerly, whose stop method logs a forced info message and publishes
 * a ShutdownEvent with the DSM stop signal on the global EventBus.
 */
package com.lanritec.decision.dsm.service;

import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;

/**
 * Publishes the shutdown signal for the DSM services.
 */
public class DsmServicesIntegration {

  // Shutdown signal
  public static final String DSM_SHUTDOWN_SIGNAL = "STOP_DSM";

  private static final LogHelper oLog = new LogHelper(DsmServicesIntegration.class);

  /**
   * The constructor is private, so getInstance is the only way to reach this object.
   */
  private static DsmServicesIntegration instance = new DsmServicesIntegration();

  private DsmServicesIntegration() {
  }

  public void stop() {
    oLog.infoForced("Shutting down DSM services.");
    // Every EventBus subscriber to ShutdownEvent receives this signal string.
    EventBus.publish(new ShutdownEvent(DSM_SHUTDOWN_SIGNAL));
  }

  public static DsmServicesIntegration getInstance() {
    return instance;
  }
}
