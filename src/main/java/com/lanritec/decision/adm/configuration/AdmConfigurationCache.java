package com.lanritec.decision.adm.configuration;

/**
 * Read-side access to the ADM service configuration.
 */
public interface AdmConfigurationCache {
  /**
   * @return the ADM service configuration.
   */
  AdmServiceConfiguration getServiceConfiguration();
}
