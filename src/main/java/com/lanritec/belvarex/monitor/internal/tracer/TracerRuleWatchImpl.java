/*
 * Holds one rule watch: the client requestor, its operator, the watched rule's ins key, the tracer
 * settings, and the tracer sessions opened for target requestors, keyed by target requestor id.
 * Breakpoints and watches live in two racks created once per rule watch. Each added session that
 * is an IMultiRequestorSessionTracer gets these same racks, so those sessions share them. Whether
 * the watch is waiting or activated depends only on whether any session is stored.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages all data for a rule watch.  This includes the session settings, all
 * set breakpoints and watches, etc.
 */
public class TracerRuleWatchImpl implements TracerRuleWatch
{
  private static final String VERSION = ModuleVersion.register("$Id: TracerRuleWatchImpl.java 116446 2014-12-12 06:36:46Z DevUser $");

  /** User defined breakpoints for this rule watch */
  public final TracerBreakPointRack mBreakPointRack;

  /** User defined watches for this rule watch */
  public final TracerWatchRack mWatchRack;

  private String clientRequestorId;
  private String clientOperatorId;
  private String pzInsKey;
  private TracerSettings settings;

  /** Collection of tracer sessions keyed by target requestor ID. */
  private Map<String, TracerSession> mSessionMap;

  public TracerRuleWatchImpl(String clientRequestor, String clientOperator, String insKey)
  {
    clientRequestorId = clientRequestor;
    clientOperatorId = clientOperator;
    pzInsKey = insKey;

    // State variables
    mSessionMap = new ConcurrentHashMap<>();

    // Both racks are final and created here, so every session later wired in addTracerSession
    // shares these instances.
    mBreakPointRack = new TracerBreakPointRack();
    mWatchRack = new TracerWatchRack();
  }

  @Override
  public boolean isWaiting()
  {
    // Always the opposite of isActivated, since both read the same map.
    return mSessionMap.isEmpty();
  }

  @Override
  public boolean isActivated()
  {
    return !mSessionMap.isEmpty();
  }

  @Override
  public String getInsKey()
  {
    return pzInsKey;
  }

  @Override
  public String getClientRequestorId()
  {
    return clientRequestorId;
  }

  @Override
  public String getClientOperatorId()
  {
    return clientOperatorId;
  }

  @Override
  public TracerSettings getSettings()
  {
    // Null until setSettings is called.
    return settings;
  }

  @Override
  public void setSettings(TracerSettings settings)
  {
    this.settings = settings;
  }

  @Override
  public Collection<TracerSession> getAllTracerSessions()
  {
    // Returns null rather than an empty collection when no session exists, so callers must check
    // for null.
    if (!mSessionMap.isEmpty())
    {
      // A live view of the map's values: later adds and removes show through it.
      return mSessionMap.values();
    }

    return null;
  }

  @Override
  public void addTracerSession(String aTargetRequestorId, TracerSession aSession)
  {
    // Optional.of throws NullPointerException for a null session before anything is stored.
    Optional.of(aSession)
      .filter(IMultiRequestorSessionTracer.class::isInstance)
      .map(IMultiRequestorSessionTracer.class::cast)
      .ifPresent(multiRequestorSessionTracer -> {
        multiRequestorSessionTracer.setBreakPointRack(mBreakPointRack);
        multiRequestorSessionTracer.setWatchRack(mWatchRack);
      });

    // A second session for the same target requestor id replaces the first; ConcurrentHashMap
    // rejects a null key.
    mSessionMap.put(aTargetRequestorId, aSession);
  }

  @Override
  public Set<String> getTargetRequestorIds()
  {
    // A live key view; ConcurrentHashMap lets a caller remove sessions while iterating it.
    return mSessionMap.keySet();
  }

  @Override
  public TracerSession getSession(String aTargetRequestorId)
  {
    return mSessionMap.get(aTargetRequestorId);
  }

  @Override
  public void removeSession(String aTargetReqId)
  {
    mSessionMap.remove(aTargetReqId);
  }

  //================= Breakpoint and Watches ============================

  @Override
  public void addBreakPoint(String aClassName, String aActivityName, String aBreakStep)
  {
    TraceBreakPoint breakPoint = new TraceBreakPoint(aClassName, aActivityName, aBreakStep);
    mBreakPointRack.addBreakPoint(breakPoint);
  }

  public void addBreakPoints(Collection<TraceBreakPoint> breakPoints)
  {
    mBreakPointRack.addBreakPoints(breakPoints);
  }

  @Override
  public void addWatch(String aWatchProperty, boolean aWatchBreak, boolean aWatchJava, boolean aWatchUI)
    throws PRException
  {
    TraceWatch watch = new TraceWatch(aWatchProperty);
    // The three flags are set on the new watch before it enters the rack.
    watch.watchBreak = aWatchBreak;
    watch.watchJava = aWatchJava;
    watch.watchUI = aWatchUI;

    mWatchRack.addWatch(watch);
  }

  public void addWatches(Collection<TraceWatch> watches)
    throws PRException
  {
    mWatchRack.addWatches(watches);
  }

  @Override
  public void removeBreakPoint(String aKey)
  {
    mBreakPointRack.removeBreakPoint(aKey);
  }

  @Override
  public boolean removeWatch(String aWatchProperty)
  {
    // True only when the rack returns the removed watch; a null result means no watch had that
    // property.
    return mWatchRack.removeWatch(aWatchProperty) != null;
  }

  @Override
  public String getWatchKeys()
  {
    return mWatchRack.watchKeys();
  }
}
