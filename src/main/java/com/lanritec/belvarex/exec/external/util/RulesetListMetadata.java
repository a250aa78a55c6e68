/*
 * Base for values identified only by a string key. equals and hashCode are final and compare just
 * the key, so objects of different subclasses with the same key are equal. toString returns the
 * key.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract class RulesetListMetadata    
{
  private static final String VERSION = ModuleVersion.register("$Id: RulesetListMetadata.java 84973 2014-03-24 18:41:35Z DevUserSix $");

  private final String mKey;
  
  public RulesetListMetadata(String aKey)
  {
    mKey = aKey;
  }
  
  public final boolean equals(Object obj)
  {
    // instanceof also returns false for null.
    if (!(obj instanceof RulesetListMetadata)) return false;
    
    if (obj == this) return true;
        
    return mKey.equals(((RulesetListMetadata)obj).mKey);
  }
  
  public final String getKey()
  {
    return mKey;
  }
  
  public final int hashCode()
  {
    return mKey.hashCode();
  }

  public String toString()
  {
    return getKey();
  }
}
