/*
 * Describes one watch on a rule, keyed by an instance key and tied to the client requestor and
 * operator behind it. It has waiting and activated flags and its own TracerSettings. It groups
 * tracer sessions by the target requestor ID passed to addTracerSession, and it holds breakpoints
 * and property watches by key.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.util.Collection;
import java.util.Set;

public abstract interface TracerRuleWatch
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerRuleWatch.java 116446 2014-12-12 06:36:46Z DevUserC $");

  public abstract boolean isWaiting();

  public abstract boolean isActivated();

  public abstract String getInsKey();

  public abstract String getClientRequestorId();

  public abstract String getClientOperatorId();

  public abstract TracerSettings getSettings();

  public abstract void setSettings(TracerSettings settings);

  public abstract Collection<TracerSession> getAllTracerSessions();

  public abstract void addTracerSession(String aTargetRequestorId, TracerSession aSession);

  public abstract Set<String> getTargetRequestorIds();

  public abstract TracerSession getSession(String aTargetRequestorId);

  public abstract void removeSession(String aTargetReqId);

  public abstract void addBreakPoint(String insKey, String elementId, String eventType);

  /**
   * Each watch carries three tracking flags (max, change and read), and adding one may throw
   * PRException. removeWatch, below, reports its outcome as a boolean, while removeBreakPoint
   * returns nothing.
   */
  public abstract void addWatch(String insKey, boolean trackMax, boolean trackChange, boolean trackRead)
          throws PRException;

  public abstract void removeBreakPoint(String insKey);

  public abstract boolean removeWatch(String insKey);

  public abstract String getWatchKeys();
}
