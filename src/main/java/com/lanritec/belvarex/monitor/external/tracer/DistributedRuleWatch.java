/*
 * Describes a registry kept per rule instance key. For each key it holds node IDs (one through
 * getDibdNodeID, all through getListOfNodeIDs), a client requestor ID and a paused flag. It also
 * offers a reverse lookup from a source requestor ID to its key.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public abstract interface DistributedRuleWatch
{
  public static final String VERSION = ModuleVersion.register("$Id:$");

  public abstract void removeWatchRule(String pzinskey);

  public abstract void clear();

  public abstract String getDibdNodeID(String pzinskey);

  public abstract void addNodeIDIfNoneArePresent(String pzinskey, String nodeID);

  public abstract String lookupInskeyBySourceRequestor(String sourceRequestorID);
  public abstract String getClientRequestorID(String pzinskey);

  public abstract List<String> getListOfNodeIDs(String pzinskey);

  public abstract DistributedRuleWatch getDistributedRuleWatch();

  public abstract void setPaused(String pzinskey, boolean isPaused);

  public abstract boolean isPaused(String pzinskey);
}
