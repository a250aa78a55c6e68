/*
 * Cache entry for a name held in one of two case pools; a sequenced cache reads its access time to
 * order entries and calls dropEntry to evict the name from the matching pool.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

public class CaseCacheItem implements SequencedEntry
{
  public static final String  COPYRIGHT =
          "Copyright (c) 2003  Pegasystems Inc.";
  public static final String  VERSION   = 
         ModuleVersion.register ("$Id: CaseCacheItem.java 0 2019-10-10 14:59:52Z - $");
  
  String mName;
  String mAlt;
  private long mLastUse;
  private char mType;
  public static final char UPPERCASE = 'U';
  public static final char LOWERCASE = 'L';
  
  public CaseCacheItem(char aType, String aName, String aAlt)
  {
    mName = aName;
    // A null aName throws NullPointerException here; an aAlt equal to aName is replaced by the
    // aName reference.
    mAlt = aName.equals(aAlt) ? aName : aAlt; 
    mType = aType;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.SequencedEntry#dropEntry()
   */
  public boolean dropEntry()
  {
    // Any type other than UPPERCASE, not just LOWERCASE, removes the name from LowerCasePool.
    if(mType == UPPERCASE){
      return UpperCasePool.remove(mName);
    }
    else{
      return LowerCasePool.remove(mName);
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.SequencedEntry#getAccessedTime()
   */
  public long getAccessedTime()
  {
    // Zero until touch is first called.
    return mLastUse;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.priv.factory.SequencedEntry#touch()
   */
  public synchronized void touch()
  {
    mLastUse = System.currentTimeMillis();
  }
  
}
