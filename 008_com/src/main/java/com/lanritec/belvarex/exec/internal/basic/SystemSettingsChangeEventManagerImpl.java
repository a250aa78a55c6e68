/*
 * Keeps at most one listener per ruleset and purpose pair and hands each published settings change
 * to the matching listener on a single daemon worker thread, so callers of publish never run
 * listener code themselves. The listener map is shared by subscribe, publish and destroy. The
 * instance registers itself for shutdown events on construction, and a shutdown with reason
 * "prepare_to_stop" tears it down.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.bushe.event.EventBus;
import com.lanritec.bushe.event.EventSubscriber;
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

/**
 * Maintains listeners keyed by ruleset and purpose and notifies them about changed System Settings.
 */
public class SystemSettingsChangeEventManagerImpl implements SystemSettingsChangeEventManager, EventSubscriber
{

  /** The version string. */
  private final static String VERSION = ModuleVersion.register("$Id: $");

  /**
   * Also serves as the thread name format; it has no placeholders, so the worker thread gets
   * exactly this name.
   */
  private static final String NAME = "SystemSettingsChangeEventManager";
  /**
   * An ExecutorService that calls the listeners in a single thread. Shut down when a ShutdownEvent with reason
   * "prepare_to_stop" is received.
   */
  private ExecutorService executor = Executors.newScheduledThreadPool(1,
    new ThreadFactoryBuilder().setDaemon(true).setNameFormat(NAME).build());
  
  private final static LogHelper oLog = new LogHelper(SystemSettingsChangeEventManagerImpl.class);

  /**
   * Keys are normalised to upper case, so lookups ignore case.
   */
  ConcurrentMap<Key, SystemSettingsChangeEventListener> listeners;


  public SystemSettingsChangeEventManagerImpl()
  {
    EventBus.subscribe(ShutdownEvent.class, this);
    listeners = new ConcurrentHashMap<Key, SystemSettingsChangeEventListener>();
  }


  /**
   * Unsubscribes from shutdown events, shuts down the executor service and clears the listeners.
   */
  public void destroy()
  {
    EventBus.unsubscribe(ShutdownEvent.class, this);
    // Shutdown stops accepting new tasks but lets queued listener calls finish.
    this.executor.shutdown();
    this.listeners.clear();
  }


  public void onEvent(Object aEvent)
  {
    if (aEvent instanceof ShutdownEvent)
    {
      String reason = ((ShutdownEvent)aEvent).getReason();
      if ("prepare_to_stop".equals(reason))
        destroy();
    }
  }


  @Override
  public void publish(SystemSettingsChangeEvent aEvent)
  {
    if (aEvent == null)
    {
      oLog.debug("Event is null. Returning");
      return;
    }
    // Lookup is case-insensitive, so an event for ruleset "Sales" and purpose "email" reaches a
    // listener subscribed with "SALES" and "EMAIL".
    SystemSettingsChangeEventListener listener = listeners.get(new Key(aEvent.getOwningRuleset(), aEvent.getPurpose()));
    if (listener != null)
      executor.execute(new SystemSettingsChangeEventManagerImplClosure(this, listener, aEvent));
  }


  @Override
  public void subscribe(String aRuleSet, String aPurpose, SystemSettingsChangeEventListener aEventListener)
  {
    // A second subscription for the same pair replaces the first listener. A null listener throws
    // NullPointerException, because ConcurrentHashMap rejects null values.
    listeners.put(new Key(aRuleSet, aPurpose), aEventListener);
  }


  /**
   * Returns the shared logger to code outside this class's instance methods.
   */
  static LogHelper access$000()
  {
    return oLog;
  }

  /** Case-insensitive key of ruleset and purpose. */
  private class Key
  {
    String mRuleSet;
    String mPurpose;


    public Key(String aRuleSet, String aPurpose)
    {
      // Upper-casing uses the default locale, and null stays null so that a missing ruleset or
      // purpose is still a valid key.
      mRuleSet = (aRuleSet == null ? null : aRuleSet.toUpperCase());
      mPurpose = (aPurpose == null ? null : aPurpose.toUpperCase());
    }


    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // A null part contributes 0, which matches equals treating two nulls as equal.
      result = prime * result + ((mPurpose == null) ? 0 : mPurpose.hashCode());
      result = prime * result + ((mRuleSet == null) ? 0 : mRuleSet.hashCode());
      return result;
    }


    @Override
    public boolean equals(Object obj)
    {
      if (obj == null)
        return false;
      Key other = (Key)obj;
      if (mPurpose == null)
      {
        if (other.mPurpose != null)
          return false;
      }
      else if (!mPurpose.equals(other.mPurpose))
        return false;
      if (mRuleSet == null)
      {
        if (other.mRuleSet != null)
          return false;
      }
      else if (!mRuleSet.equals(other.mRuleSet))
        return false;
      return true;
    }
  }

}
