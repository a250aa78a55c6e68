package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Tracks rule watches across nodes, mapping a rule key to the node IDs and client requestor
 * watching it.
 */
public abstract interface DistributedRuleWatch
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  public abstract void removeWatchRule(String paramString);

  public abstract void clear();

  public abstract String getDibdNodeID(String paramString);

  /**
   * Adds the node ID only when the key has no node yet, so an existing mapping is never
   * overwritten.
   */
  public abstract void addNodeIDIfNoneArePresent(String paramString1, String paramString2);

  public abstract String lookupInskeyBySourceRequestor(String string);
  public abstract String getClientRequestorID(String paramString);

  public abstract List<String> getListOfNodeIDs(String paramString);

  public abstract DistributedRuleWatch getDistributedRuleWatch();

  /**
   * Pausing is per key; isPaused reports the flag set here.
   */
  public abstract void setPaused(String paramString, boolean paramBoolean);

  public abstract boolean isPaused(String paramString);
}
