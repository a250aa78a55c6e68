/*
 * Supplies the one shared PushNotificationEvent instance. The private constructor blocks any other
 * instance, and getInstance() always returns the object built when the class is loaded.
 */
package com.lanritec.belvarex.monitor.internal.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.events.PushNotificationEvent;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The shared PushNotificationEvent of the monitor provider. The interface declares no logging method, so the
 * instance carries only the common tracer event fields of its base.
 */
public class PushNotificationEventImpl extends TraceEventBaseImpl implements PushNotificationEvent
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id: PushNotificationEventImpl.java $");

  /**
   * Uses the base constructor without session settings, since the instance belongs to no session.
   */
  private PushNotificationEventImpl()
  {
    super();
  }

  /**
   * Built eagerly when the class is loaded, so getInstance() needs no lock and never returns null.
   */
  private final static PushNotificationEvent gInstance = new PushNotificationEventImpl();

  public final static PushNotificationEvent getInstance()
  {
    return gInstance;
  }
}
