/*
 * Routes health notifications through the static EventBus, where listeners register for one exact
 * event class and published events go to them. After an event is published, any failed response it
 * carries is recorded with the status aggregator. Subscribe and unsubscribe both check their
 * arguments first and return the bus's own result.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.notifications.internal;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthNotifications;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

/**
 * HealthNotifications implementation based on {@link EventBus}
 */

public class HealthNotificationsImpl implements HealthNotifications
{

  private static final String VERSION = ModuleVersion.register("$Id: HealthNotificationsImpl.java$");

  private static final LogHelper oLog = new LogHelper(HealthNotificationsImpl.class);
  private HealthStatusAggregator mStatusService;

  @Inject
  public HealthNotificationsImpl(HealthStatusAggregator aStatusService)
  {
    mStatusService = aStatusService;
  }

  @Override
  public <T extends HealthNotification> boolean subscribe(Class<T> eventType, HealthNotificationListener<T> aHandler)
  {
    handleNulls(eventType, aHandler);

    boolean status = false;
    // Exact subscription ignores subclasses of eventType, and the strong reference keeps the
    // handler registered until it is unsubscribed with the same class and handler.
    status = EventBus.subscribeExactlyStrongly(eventType, aHandler);
    oLog.debug("Subscribe status %b for eventtype %s and handler %s ", status, eventType, aHandler);

    return status;
  }

  @Override
  public <T extends HealthNotification> boolean unsubscribe(Class<T> eventType, HealthNotificationListener<T> aHandler)
  {
    handleNulls(eventType, aHandler);

    boolean status = false;
    status = EventBus.unsubscribeExactly(eventType, aHandler);
    oLog.debug("Subscribe status %b for eventtype %s and handler %s ", status, eventType, aHandler);

    return status;
  }

  private <T extends HealthNotification> void handleNulls(Class<T> eventType, HealthNotificationListener<T> aHandler)
  {
    // A null type or handler fails here with IllegalArgumentException, before anything reaches the
    // bus.
    Preconditions.checkArgument(eventType != null, "EventType for Handler %s is null", aHandler);
    Preconditions.checkArgument(aHandler != null, "Handler for EventType %s is null", eventType);
  }

  @Override
  public <T extends HealthNotification> void publish(T event)
  {

    Preconditions.checkArgument(event != null, "Event is null");

    EventBus.publish(event);
    oLog.debug("Received event %s", event.getClass().getCanonicalName());

    // The event is published in every case, but only a non-null, unsuccessful response is
    // recorded; a null or successful one leaves the aggregator untouched.
    HealthCheckResponse response = event.getResponse();
    if (response != null && !response.isSuccess())
    {
      oLog.warn("Received failed response for %s.Response: %s", event.getClass().getCanonicalName(), response);
      mStatusService.recordStatus(response, false);
    }
  }
}
