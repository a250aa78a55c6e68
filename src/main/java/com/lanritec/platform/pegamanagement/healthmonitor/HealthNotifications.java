/*
 * Defines a publish/subscribe contract for health notifications: listeners are subscribed or
 * unsubscribed per notification class, and publish accepts any HealthNotification subtype.
 */
package com.lanritec.platform.pegamanagement.healthmonitor;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotification;
import com.lanritec.platform.pegamanagement.healthmonitor.notifications.HealthNotificationListener;

/**
 * Each method's type parameter ties the listener to its class token, so a listener registered for
 * a subtype compiles only with that subtype.
 */
public interface HealthNotifications {

    String VERSION = ModuleVersion.register("$Id: HealthNotifications.java$");

    <T extends HealthNotification> boolean subscribe(Class<T> aClass, HealthNotificationListener<T> aListener);

    <T extends HealthNotification> boolean unsubscribe(Class<T> aClass, HealthNotificationListener<T> aListener);

    <T extends HealthNotification> void publish(T aArg);

}
