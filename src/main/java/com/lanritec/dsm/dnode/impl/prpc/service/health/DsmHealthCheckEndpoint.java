package com.lanritec.dsm.dnode.impl.prpc.service.health;

/**
 * Interface to read health state
 */
public interface DsmHealthCheckEndpoint {

  /**
   * Implementations return a status whose getStatus may be null; DsmHealthCheck treats that as
   * failure.
   */
  DsmHealthStatus readStatus();

}
