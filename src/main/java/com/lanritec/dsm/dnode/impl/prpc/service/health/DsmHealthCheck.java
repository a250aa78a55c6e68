/*
 * Turns the status read from a DsmHealthCheckEndpoint into a health-monitor response each time
 * execute runs. HEALTHY, STARTING, STOPPING and STOPPED report SUCCESS. A null status or any other
 * status reports FAILURE. The endpoint's message is passed through unchanged.
 */
package com.lanritec.dsm.dnode.impl.prpc.service.health;

import com.lanritec.belvarex.management.healthmonitor.HealthCheck;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;

/**
 * Pega health check for DSM services and DSM cluster
 */
public class DsmHealthCheck implements HealthCheck {

  private final String name;
  private final DsmHealthCheckEndpoint dsmHealthCheckEndpoint;

  public DsmHealthCheck(String name, DsmHealthCheckEndpoint dsmHealthCheckEndpoint) {
    this.name = name;
    this.dsmHealthCheckEndpoint = dsmHealthCheckEndpoint;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public HealthCheckResponse execute() {
    // The status is read fresh on every execution; nothing is cached between runs.
    DsmHealthStatus ddsHealthState = dsmHealthCheckEndpoint.readStatus();
    return new HealthCheckResponse(computeStatus(ddsHealthState), getName(), null,
        getMessage(ddsHealthState));
  }

  /**
   * Example: a member in LEAVING state arrives here as STOPPING and yields SUCCESS, so a node that
   * is starting or shutting down does not fail the check.
   */
  private HealthCheckResponse.Status computeStatus(DsmHealthStatus dsmHealthStatus) {
    if (dsmHealthStatus.getStatus() == null) {
      return HealthCheckResponse.Status.FAILURE;
    } else {
      DsmHealthStatus.Status status = dsmHealthStatus.getStatus();
      switch (status) {
        case HEALTHY:
        case STARTING:
        case STOPPING:
        case STOPPED:
          return HealthCheckResponse.Status.SUCCESS;
        default:
          return HealthCheckResponse.Status.FAILURE;
      }
    }
  }

  private String getMessage(DsmHealthStatus dsmHealthStatus) {
    return dsmHealthStatus.getMessage();
  }
}
