/*
 * Adapts the stream service check to the health monitor: getHealthTask hands back a
 * StreamHealthCheckRunnable bound to the same DsmService, and prepareResponseResultOfTask turns
 * that runnable's return value into a HealthCheckResponse named Streamservice-Check.
 */
package com.lanritec.dsm.dnode.stream.healthmonitor;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckWithRequestorContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;

/**
 * Stream Health Monitoring check class.
 */
public class HealthMonitorStreamServiceCheck extends HealthCheckWithRequestorContext {

  /**
   * the VERSION
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String STREAMSERVICE_CHECK = "Streamservice-Check";

  private DsmService service;

  public HealthMonitorStreamServiceCheck(final DsmService service) {
    this.service = service;
  }

  @Override
  public String getName() {
    return STREAMSERVICE_CHECK;
  }

  @Override
  protected EngineRunnable getHealthTask() {
    return new StreamHealthCheckRunnable(service);
  }

  @Override
  protected HealthCheckResponse prepareResponseResultOfTask(final Object aResult) {
    // The status starts as FAILURE, so a null result or any value other than SUCCESS fails; only a
    // String result also supplies a message, such as "StreamService state is " followed by the
    // state.
    HealthCheckResponse.Status operationStatus = HealthCheckResponse.Status.FAILURE;
    String message = null;
    if (null != aResult) {
      // The identity check works because the runnable returns the SUCCESS enum constant itself.
      if (HealthCheckResponse.Status.SUCCESS == aResult) {
        operationStatus = HealthCheckResponse.Status.SUCCESS;
      } else if (aResult instanceof String) {
        message = aResult.toString();
      }
    }

    return new HealthCheckResponse(operationStatus, getName(), null, message);
  }

}
