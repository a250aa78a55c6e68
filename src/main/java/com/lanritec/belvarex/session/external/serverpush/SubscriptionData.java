/*
 * Ties a Subscriber to a class name and settings, which never change, and carries two ids and a
 * timestamp that do change. setSubscriptionId replaces the random UUID made in the constructor,
 * setNotificationSubscriptionId stores the notification service's id, and touchUpdateTime moves
 * the timestamp to now.
 */
package com.lanritec.belvarex.session.external.serverpush;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.util.UUID;

/**
 * One push subscription: who made it, the class whose messages it wants and on what condition.
 * Its id is fixed at creation, so a subscription kept with a passivated requestor is registered
 * again under the same id on activation; the id the notification service gave it changes with each
 * registration. The update time, set at creation and on each touch, lets the cleaner find idle
 * subscriptions.
 */
public class SubscriptionData implements Serializable
{
  private static final long serialVersionUID = 1L;

  public static final String VERSION = ModuleVersion.register("$Id: SubscriptionData.java 0 2016-07-07 09:53:08Z - $");

  /**
   * Not final, so that a restored subscription can take back the id it had before.
   */
  private String mSubscriptionId;
  private final Subscriber mSubscriber;
  private final String mClassName;
  private final SubscriptionSettings mSettings;
  /**
   * Null until setNotificationSubscriptionId is first called.
   */
  private String mNotificationSubscriptionId;
  /**
   * Volatile, so a touch on one thread is seen by a reader on another thread.
   */
  private volatile long mLastUpdateTimeInMillis;

  public SubscriptionData(Subscriber aSubscriber, String aClassName, SubscriptionSettings aSettings)
  {
    // This runs only in the constructor, and Java deserialization skips it, so a restored object
    // keeps its stored id.
    mSubscriptionId = UUID.randomUUID().toString();
    mSubscriber = aSubscriber;
    mClassName = aClassName;
    mSettings = aSettings;
    mLastUpdateTimeInMillis = System.currentTimeMillis();
  }

  public String getSubscriptionId()
  {
    return mSubscriptionId;
  }

  /**
   * Gives the subscription the id it is registered under, in place of the one it was made with.
   */
  public void setSubscriptionId(String aSubscriptionId)
  {
    mSubscriptionId = aSubscriptionId;
  }

  public Subscriber getSubscriber()
  {
    return mSubscriber;
  }

  public String getClassName()
  {
    return mClassName;
  }

  public SubscriptionSettings getSettings()
  {
    return mSettings;
  }

  public String getNotificationSubscriptionId()
  {
    return mNotificationSubscriptionId;
  }

  public void setNotificationSubscriptionId(String aNotificationSubscriptionId)
  {
    mNotificationSubscriptionId = aNotificationSubscriptionId;
  }

  /**
   * Marks the subscription as used now.
   */
  public void touchUpdateTime()
  {
    // An idle check measures from this time: a subscription touched at 1000 and checked at 61000
    // has been idle 60000 ms.
    mLastUpdateTimeInMillis = System.currentTimeMillis();
  }

  public long getLastUpdateTimeInMillis()
  {
    return mLastUpdateTimeInMillis;
  }

  @Override
  public String toString()
  {
    return "SubscriptionData[id=" + mSubscriptionId + ", class=" + mClassName + ", settings="
        + mSettings + ", notificationId=" + mNotificationSubscriptionId + ", " + mSubscriber + "]";
  }
}
