/*
 * Routes settings-change events to at most one listener per ruleset and purpose pair, matched
 * without regard to case. The publish method looks up the listener and hands the call to a single
 * daemon worker thread, so listeners run asynchronously, one at a time, in submission order.
 * Exceptions thrown by a listener are logged and not passed back to the publisher. On construction
 * the instance subscribes itself to shutdown events, and a "prepare_to_stop" shutdown triggers
 * destroy, which unsubscribes, stops the executor and empties the listener map.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEvent;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventListener;
import com.lanritec.belvarex.exec.external.basic.SystemSettingsChangeEventManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemSettingsChangeEventManagerImpl implements
    SystemSettingsChangeEventManager, EventSubscriber {
  @SuppressWarnings("unused")
  public static final String VERSION = ModuleVersion
      .register("$Id: SystemSettingsChangeEventManagerImpl.java 0 2019-10-10 14:58:58Z - $");

  private static final String NAME = "SystemSettingsChangeEventManager";
  /**
   * The pool has one thread, so a slow listener delays every later event. Daemon threads do not
   * keep the JVM running.
   */
  private ExecutorService executor = Executors.newScheduledThreadPool(
      1,
      new ThreadFactoryBuilder().setDaemon(true)
          .setNameFormat(NAME).build());

  private static final LogHelper oLog = new LogHelper(
      SystemSettingsChangeEventManagerImpl.class);

  private class Key {
    String mRuleSet;
    String mPurpose;

    public Key(String aRuleSet, String aPurpose) {
      // Upper-casing both parts makes lookups case-insensitive, so subscribe("MyRS", "x") and an
      // event with ruleset "myrs" and purpose "X" both map to MYRS/X. A null part stays null and
      // matches only another null.
      mRuleSet = aRuleSet == null ? null : aRuleSet.toUpperCase();
      mPurpose = aPurpose == null ? null : aPurpose.toUpperCase();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // A null part adds 0, which keeps the hash consistent with equals treating two nulls as
      // equal.
      result = prime * result
          + ((mPurpose == null) ? 0 : mPurpose.hashCode());
      result = prime * result
          + ((mRuleSet == null) ? 0 : mRuleSet.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null)
        return false;
      Key other = (Key) obj;
      if (mPurpose == null) {
        if (other.mPurpose != null)
          return false;
      } else if (!mPurpose.equals(other.mPurpose))
        return false;
      if (mRuleSet == null) {
        if (other.mRuleSet != null)
          return false;
      } else if (!mRuleSet.equals(other.mRuleSet))
        return false;
      return true;
    }

  }

  /**
   * Each key holds a single listener, so subscribing again with an equal key replaces the earlier
   * listener.
   */
  ConcurrentMap<Key, SystemSettingsChangeEventListener> listeners;

  public SystemSettingsChangeEventManagerImpl() {
    EventBus.subscribe(ShutdownEvent.class, this);
    listeners = new ConcurrentHashMap<Key, SystemSettingsChangeEventListener>();
  }

  public void destroy() {
    EventBus.unsubscribe(ShutdownEvent.class, this);
    executor.shutdown();
    listeners.clear();
  }

  @Override
  public void onEvent(Object aEvent) {
    if (aEvent instanceof ShutdownEvent) {
      String reason = ((ShutdownEvent) aEvent).getReason();
      // Shutdown events with any other reason leave the manager running.
      if ("prepare_to_stop".equals(reason)) {
        destroy();
      }
    }

  }

  @Override
  public void publish(final SystemSettingsChangeEvent aEvent) {
    if( aEvent == null ) {
      oLog.debug("Event is null. Returning");
      return;
    }
    // The listener is captured now, so a later subscribe does not change a task already queued.
    final SystemSettingsChangeEventListener listener = listeners.get(new Key(aEvent.getOwningRuleset(), aEvent.getPurpose()));
    if( listener != null ) {
      executor.execute(new Runnable(){
        @Override
        public void run() {
          try {
            listener.onEvent(aEvent);
          } catch( Exception e ) {
            oLog.error(e, "Error while executing System setting change listener. Listener [%s]", listener);
          }
        }});
    }
  }

  @Override
  public void subscribe(String aRuleSet, String aPurpose, SystemSettingsChangeEventListener aEventListener) {
    listeners.put(new Key(aRuleSet, aPurpose), aEventListener);
  }
}
