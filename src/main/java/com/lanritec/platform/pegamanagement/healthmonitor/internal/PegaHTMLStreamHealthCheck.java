/*
 * Health check that runs a stream-rendering task and reports SUCCESS when the task returns any
 * non-null result, and FAILURE otherwise.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckWithRequestorContext;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

public class PegaHTMLStreamHealthCheck extends HealthCheckWithRequestorContext
{
  private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorStreamCheck.java$");

  @Inject
  public PegaHTMLStreamHealthCheck(HealthMonitorService aMonitorService)
  {
    super(aMonitorService);
  }

  @Override
  protected EngineRunnable getHealthTask()
  {
    // A new runnable is built for each run and is given the monitor service so it can report
    // critical errors.
    return new PegaHTMLStreamRunnable(getMonitorService());
  }

  @Override
  protected HealthCheckResponse prepareResponseResultOfTask(Object aResult)
  {
    HealthCheckResponse.Status operationStatus = HealthCheckResponse.Status.FAILURE;
    if (null != aResult)
    {
      operationStatus = HealthCheckResponse.Status.SUCCESS;
    }

    // The response carries only the status and the check name; message and corrective action are
    // null.
    return new HealthCheckResponse(operationStatus, getName(), null, null);
  }

  @Override
  public String getName()
  {
    return "HTML-Stream-Check";
  }

}
