package com.lanritec.platform.pegamanagement.healthmonitor.notifications;

import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base class for any metadata derived from an event that can be used to prepare a health check
 * response.
 *
 */
public abstract class HealthNotification {

  /**
   * Standard version ID.
   */
  private static final String VERSION =
      ModuleVersion.register("$Id: HealthNotification.java$");


  /**
   * Response object
   */
  private HealthCheckResponse response;

  /**
   * Get the health check response that is derived from the corresponding event.
   *
   * @return health check response if an error occurred while processing an event, otherwise null.
   */
  public final HealthCheckResponse getResponse() {
    return response;
  }

  /**
   * Package-private so that only listeners in this package can set the response.
   */
  final void setResponse(HealthCheckResponse response) {
    this.response = response;
  }

}
