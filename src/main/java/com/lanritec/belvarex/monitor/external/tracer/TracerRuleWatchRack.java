/*
 * Describes the table of rule watches. watchRule yields a TracerRuleWatch for a rule key,
 * requestor and operator; checkRuleWatch and endRuleWatch work with a TracerSession; and lookups
 * go by rule key or by the watching requestor.
 */
package com.lanritec.belvarex.monitor.external.tracer;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public abstract interface TracerRuleWatchRack
{
  public static final String VERSION = ModuleVersion.register("$Id: TracerRuleWatchRack.java 116446 2014-12-12 06:36:46Z DevUserC $");

  public abstract TracerRuleWatch watchRule(String insKey, String requestorId, String operatorId);

  public abstract void endRuleWatch(TracerSession tracerSession, String insKey);

  public abstract TracerSession checkRuleWatch(String string, String insKey);

  public abstract boolean removeWatchByClient(String requestorId);

  public abstract void removeAllWatches();

  public abstract TracerRuleWatch requestorIsWatching(String requestorId);

  /**
   * The rack is returned as a raw Map, so a caller sees keys and values as Object and must cast
   * them.
   */
  public abstract Map getRuleWatchRack();

  public abstract TracerRuleWatch getRuleWatchForRule(String insKey);
}
