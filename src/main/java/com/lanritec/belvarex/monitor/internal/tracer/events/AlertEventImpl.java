/*
 * Turns a performance alert into a tracer event and queues it on a tracer session, but only when
 * that session traces the "Alert" event type. The shared instance from getInstance() is only the
 * entry point. Each logged alert gets a fresh event built against the session's settings, so the
 * shared instance never carries alert data.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.events.AlertEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Tracer event of a performance alert: the alert's id, label, type, KPI value and threshold,
 * timestamp and alert log line go into the event's alert fields, when the session traces alerts.
 */
public class AlertEventImpl extends TraceEventBaseImpl implements AlertEvent
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: AlertEventImpl.java $");

  private static final String EVENT_TYPE = "Alert";

  /**
   * Builds the shared entry-point instance, which has no session settings and is never logged.
   */
  private AlertEventImpl()
  {
    super();
  }

  /**
   * Builds an event tied to the settings of the session it will be logged to.
   */
  private AlertEventImpl(TracerSession aSession)
  {
    super(aSession.getSettings());
  }

  private final static AlertEvent gInstance = new AlertEventImpl();

  public final static AlertEvent getInstance()
  {
    return gInstance;
  }

  /**
   * Logs nothing when the session is null or does not trace alerts. Otherwise one new event is
   * filled and handed to the session for each call.
   */
  public void logEvent(TracerSession aSession, String aID, String aIDLabel, String aType, long aKPIValue, long aKPIThreshold,
      int aUniqueInteger, String aTimestamp, String aLine)
  {
    // Checks against the fixed "Alert" type, with no second argument, before anything is built.
    if (aSession != null && aSession.isEventTraceable(EVENT_TYPE, null))
    {
      AlertEventImpl event = new AlertEventImpl(aSession);
      event.setEventType(EVENT_TYPE);
      // The alert id is used as both the event name and the event key.
      event.setEventName(aID);
      event.setEventKey(aID);
      event.setAlertLabel(aIDLabel);
      event.setAlertType(aType);
      event.setAlertKPIValue(aKPIValue);
      event.setAlertKPIThreshold(aKPIThreshold);
      event.setAlertUniqueInt(aUniqueInteger);
      event.setAlertTimestamp(aTimestamp);
      event.setAlertLine(aLine);
      aSession.logTraceEvent(event);
    }
  }
}
