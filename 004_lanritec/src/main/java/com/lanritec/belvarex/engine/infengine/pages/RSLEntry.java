package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry;
import com.lanritec.belvarex.util.collections.StringPool;

/** This class represents the entry in the ruleset list cache.
 */

class RSLEntry implements MostRecentlyUsedEntry
{
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String VERSION   = ModuleVersion.register("$Id: RSLEntry.java,v 1.3 2007/03/19 21:01:10 devuser_a Exp $");

  /** cache key   */
  private String mCacheKey;
  /** actual ruleset list as defined  */
  private String mDefinition;
  /** date time last touched  */
  private long mLastAccessTime;
  
  /** Create new RSLEntry 
   */ 
  public RSLEntry(String aCacheKey,String aDefinition)
  {
    super();
    // The key goes through the shared string pool, so equal keys from many entries can share one
    // string.
    mCacheKey=StringPool.add(aCacheKey);
    mDefinition=aDefinition;
    mLastAccessTime=System.currentTimeMillis(); 
  } 
  
  /** touch last access date */
  public void touch()
  {
    mLastAccessTime=System.currentTimeMillis();
  } 

  /** Get last access date time 
   * @return long last access date time  
   */ 
  public long getAccessedTime() 
  {
    return mLastAccessTime;
  } 
  
  /** Get the actual ruleset list as defined with abbrevations etc 
   * @return String  
   */ 
  public String getDefinition()
  {
    return mDefinition;
  } 
  
  
  /** Implementation of dropEntry 
   * @see com.lanritec.belvarex.priv.factory.MostRecentlyUsedEntry#dropEntry()
   */
  public boolean dropEntry()
  {
      // Removes its own key from the ruleset-list map under the same cache lock the other cache
      // changes use.
      synchronized (DeclarativePageDefinitionCache.gCache)
      {    
        DeclarativePageDefinitionCache.gCache.mRSLEntries.remove(mCacheKey);
      } 
      
      // The fields are emptied after removal, so a dropped entry's definition reads null and its
      // access time reads 0.
      mCacheKey=null; 
      mDefinition=null; 
      mLastAccessTime=0; 
      // Always reports the drop as done.
      return true; 
  } 
  
}
