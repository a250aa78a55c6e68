package com.lanritec.platform.executor.asyncprocessor;

import com.lanritec.belvarex.pub.context.AlertConfig;

/**
 * This class centralizes all Alert related configs for alerts raised by the
 * Async processor.
 * <br/>
 * All Alert related Configs such as Alert State, it's default configs etc
 * should be used via this component.
 */
public interface AsyncProcessorAlertService {

  /**
   * Get the default config associated with the alert.
   * @param alertId The Alert ID.
   * @return the alert configuration.
   */
  AlertConfig getAlertDefaultConfig(String alertId);

    /**
     * Status representing either the alert is globally enabled or disabled
     * from triggering.
     *
     * @param alertId Identity of the alert
     * @return true if the alert is globally enabled. false otherwise
     */
    boolean isAlertGloballyEnabled(String alertId);
}
