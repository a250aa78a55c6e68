/*
 * Defines the common contract of every cache entry: a key, access-time tracking through touch and
 * getAccessedTime, and a Status recording how the cache lookup resolved.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface CachedItem
{
  public static final String VERSION = ModuleVersion.register("$Id: CachedItem.java 28680 2012-06-04 11:39:03Z DanaBrooks $");

  public String getKey();
  public void touch();
  public long getAccessedTime();
  public Status getStatus();
  public boolean isCacheHit();
  public boolean isCachedProbation();

  /**
   * The five states separate a plain miss and hit from hits that recorded not-found or dirty, plus
   * an entry on probation.
   */
  public enum Status
  {
    Miss,
    Hit,
    HitNotFound,
    HitDirty,
    Probation;
  }
}
