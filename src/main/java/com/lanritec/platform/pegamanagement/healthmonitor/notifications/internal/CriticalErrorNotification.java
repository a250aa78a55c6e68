/*
 * Event that carries a reported Throwable to the listeners subscribed for this exact type.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;

public class CriticalErrorNotification extends HealthNotification
{
  private static final String VERSION = ModuleVersion.register("$Id: HealthMonitorServiceImpl.java$");

  Throwable throwable;

  public CriticalErrorNotification(Throwable aThrowable)
  {
    throwable = aThrowable;
  }

  public Throwable getReportedError()
  {
    // May be null, and the listener then answers SUCCESS.
    return throwable;
  }
}
