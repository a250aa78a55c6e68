/*
 * Builds a DsmHealthCheck over a GenericHealthCheckEndpoint for the same service. The check is
 * named from the service and instance names, for example "DSMService:Cache.main-Check".
 */
package com.lanritec.dsm.dnode.impl.prpc.service.health;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.belvarex.management.healthmonitor.HealthCheck;

public class GenericHealthCheckFactory {

  public HealthCheck create(DsmService dsmService) {
    return new DsmHealthCheck(createName(dsmService), new GenericHealthCheckEndpoint(dsmService));
  }

  private String createName(DsmService dsmService) {
    return String.format("DSMService:%s.%s-Check", dsmService.getServiceName(), dsmService.getInstanceName());
  }
}
