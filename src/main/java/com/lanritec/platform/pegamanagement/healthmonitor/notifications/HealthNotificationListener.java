package com.lanritec.platform.pegamanagement.healthmonitor.notifications;

import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class to listen for events related to an arbitrary test and determine the state of that test
 * (HEALTHY/UNHEALTHY). The base class provides the state logic through a common API and each
 * subclass is free to determine that state however it needs to be determined.
 *
 */
public abstract class HealthNotificationListener<T extends HealthNotification>
    implements EventSubscriber {

  /**
   * Standard version ID.
   */
  private static final String VERSION =
      ModuleVersion.register("$Id: HealthMonitorServiceImpl.java$");
  /**
   * Subscribers whose result is written back into the notification, which the publisher then reads
   * through getResponse.
   */
  private static final LogHelper oLog = new LogHelper(HealthNotificationListener.class);

  /**
   * The prefix for all notification responses. This is used so that we don't have conflicts between
   * a regular health check and the same health check that might be reported through a notification.
   */
  public static final String NOTIFICATION_PREFIX = "N_";

  /**
   * Default constructor. If we have an empty test name, then the call to getTestName() cannot
   * execute the setResponse() call in onEvent() appropriately. Hence asserting that test name is
   * not blank.
   */
  public HealthNotificationListener() {
    // This calls an abstract method during construction, before subclass fields are initialised.
    // getTestName must therefore not depend on instance state. The check only runs with assertions
    // enabled.
    assert !StringUtils.isBlank(getTestName());
  }

  @Override
  public final void onEvent(Object event) {
    if (event == null) {
      oLog.warn("Received event is null");
      return;
    }
    // Unchecked cast. An event that is not a T fails here with a ClassCastException.
    HealthCheckResponse.Status status = executeOnEvent((T) event);
    oLog.trace("Event  processing returned  status(%s) for  %s", status,
        event.getClass().getCanonicalName());
    if (HealthCheckResponse.Status.FAILURE.equals(status)) {
      oLog.warnForced("Event processing returned failed status for  %s",
          event.getClass().getCanonicalName());
      HealthCheckResponse response =
          new HealthCheckResponse(status, NOTIFICATION_PREFIX + getTestName(), null, null);
      ((T) event).setResponse(response);
    } else {
      ((T) event).setResponse(null);
    }
  }

  /**
   * Listeners with the same test name are equal, whatever their class. Duplicate subscriptions per
   * test therefore collapse in hashed collections. hashCode follows the same rule.
   */
  @Override
  public boolean equals(Object obj) {

    if (!(obj instanceof HealthNotificationListener<?>)) {
      return false;
    }

    return this.getTestName().equals(((HealthNotificationListener<?>) obj).getTestName());
  }

  /**
   * The execution logic to evaluate incoming event.
   *
   * @param event The event to deal with
   * @return HealthCheckResponse.Status The status of the incoming event evaluation
   */
  public abstract HealthCheckResponse.Status executeOnEvent(T event);

  /**
   * Provides the name of the test.
   *
   * @return The type of the test.
   */
  public abstract String getTestName();

  @Override
  public int hashCode() {
    return getTestName().hashCode();
  }
}
