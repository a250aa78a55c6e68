package com.lanritec.belvarex.generation.external.cache;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.Set;

/**
 * Adds access tracking and sharing flags to a cache entry.
 */
public interface FUAEntryBase extends RAEntryBase
{
  static final String VERSION = ModuleVersion.register("$Id: FUAEntryBase.java 28682 2012-06-04 11:44:16Z JordanMiller $");
  
  /** Marks this cache entry as accessed. */
  public void touch();

  /**
   * Returns the value of accessedTime.
   *
   * @return Returns the value of accessedTime.
   */
  public long getAccessedTime();

  /**
   * Returns a string representation of this object; this is for debugging only.
   */
  @Override
  public String toString();

  /**
   * @return <code>true</code> if the assembled class may service both the thread variant and
   * the non-thread variant of the thread sensitive rule set. 
   */
  public boolean isShared();

  /**
   * @return <code>true</code> if the entry is marked as unique shared 
   */
  public boolean isMarkedAsUnique();

  /**
   * When this entry expires.
   */
  public Date getExpirationTime();
  
  @Override
  public String getPrimaryPageClassName();

  @Override
  public String getEntryKey();
  
  /**
   * Rule set list handles that reference this entry.
   */
  public Set<String> getReferenceByRSLH();

}
