/*
 * Turns a reported error into a health check status: the listener answers FAILURE when the error,
 * or any error in its cause chain, is one of the analyzer's critical types, and SUCCESS otherwise.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

/**
 * HealthNotificationListener for Critical Error Events
 */
public class CriticalErrorNotificationListener extends HealthNotificationListener<CriticalErrorNotification>
{
  private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorServiceImpl.java$");

  @Override
  public HealthCheckResponse.Status executeOnEvent(CriticalErrorNotification event)
  {
    Throwable error = event.getReportedError();

    // A new analyzer is built for each event, and a null error is treated as not critical.
    if (new GenericErrorAnalyzer().isCriticalError(error))
    {
      return HealthCheckResponse.Status.FAILURE;
    }

    return HealthCheckResponse.Status.SUCCESS;
  }

  @Override
  public String getTestName()
  {
    return "CriticalErrorNotification";
  }
}
