package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache for storing CSS digests.
 * 
 * The key is built from the pzInsKey and pxUpdateDateTime of each css file rule
 * resolved through the conclusion cache for the given ruleset list; the value holds
 * the digest computed from that information. The key under construction is kept in
 * a thread local, and the digests are held in a bounded map of 64 entries.
 *
 */
public class CssDigestCache
{
  /** The log helper instance */
  private static final LogHelper oLog = new LogHelper(CssDigestCache.class);
  
  /** Module version registration */
  private static final String VERSION = ModuleVersion.register("$Id: CssDigestCache.java 113819 2014-11-21 18:46:16Z bjones $");

  /**
   * An internal key class
   *
   */
  private static class Key
  {
    //Stores pzInsKey
    private ArrayList<String> mHandles = new ArrayList<String>();
    
    //Stores last updated time stamp.
    private ArrayList<String> mTimes = new ArrayList<String>();
    
    //The calculated hashcode of the key.
    private int mHashCode = -1;
    
    /**
     * Including the flagged entries.
     * No optimization for duplicates is done.
     * 
     * @param aInstanceInfo the info map containing entry information
     * for a cssfile to be used for this key. tracks the entry 
     * using pzInsKey and pxUpdateDateTime.
     */
    void add(
      final StringMap aInstanceInfo)
    {
      mTimes.add(aInstanceInfo.getString("pxUpdateDateTime"));
      mHandles.add(aInstanceInfo.getString("pzInsKey"));
    }
    
    /**
     * Signal a stop to adding elements.
     */
    void close()
    {
      // Must be called after the last add and before lookup, since hashCode returns this cached
      // sum and -1 until then.
      mHashCode = mTimes.hashCode() + mHandles.hashCode();
    }
    
    /**
     * Clear this list.
     */
    void clear()
    {
      mHandles.clear();
      mTimes.clear();
      mHashCode = -1;
    }
    
    /**
     * Trims the internal lists size to right one. 
     * 
     * @return this key (onto which the trim occurred)
     */
    Key trim()
    {
      mHandles.trimToSize();
      mTimes.trimToSize();
      
      return this;
    }
    
    @Override
    public int hashCode()
    {
      return mHashCode;
    }
    
    @Override
    public boolean equals(
      final Object aObj)
    {
      // Casts without a type check, so comparing with a non-Key throws ClassCastException.
      final Key incoming = (Key)aObj;
      
      // Order matters: the same files in a different order give a different key.
      return mHandles.equals(incoming.mHandles) && 
        mTimes.equals(incoming.mTimes);
    }

    /**
     * Uses PRCryptoUtils to digest
     * 
     * @return the digest calculated
     */
    String calculateDigest()
    {
      final StringBuffer digester = StringBufferFactory.acquire(1024);
      for (int i = 0; i < mHandles.size(); i++)
      {
        // Each handle is followed by its time, e.g. handle A, time T1, handle B, time T2 gives
        // "AT1BT2".
        digester.append(mHandles.get(i));
        digester.append(mTimes.get(i));
      }
      
      return PREngineProvider.getExec().getPRCryptoUtils().digestString(
        StringBufferFactory.exchangeForString(digester));
    }
  }
  
  /**
   * Contains the actual digest value, and its age for a key being
   * cached.
   *
   */
  private static class Value implements SequencedEntry
  {
    /** The time when this was recently used */
    volatile long mLastAccessed;
    
    /** The digest - final - never set after creation */
    final String mDigest;
    
    
    /**
     * Construct the digest.
     * 
     * @param aDigest the digested string.
     */
    public Value(
      final String aDigest)
    {
      mDigest = aDigest;
    }

    @Override
    public void touch()
    {
      mLastAccessed = System.currentTimeMillis();
    }

    @Override
    public long getAccessedTime()
    {
      return mLastAccessed;
    }

    @Override
    public boolean dropEntry()
    {
      // Entries may always be evicted once the map exceeds its bound.
      return true;
    }
  }
   
  /**
   * Key under construction, local to a thread
   */
  private VicariousThreadLocal<Key> mKeyCache = new VicariousThreadLocal<Key>()
  {
    @Override
    protected Key initialValue()
    {
      return new Key();
    }
  };
  /**
   * The bounded cache which actually holds the CSS digest information.
   * This map is bounded to 64 entries.
   */
  private final ConcurrentMostRecentlyUsedMap<Key, Value> mDigestCache = 
    new ConcurrentMostRecentlyUsedMap<Key, Value>("CssDigestCache", 64, oLog);
  
  /**
   * Looks up the digest for the given css files, computing and caching it
   * when not yet present.
   * 
   * @param aRulesetList the ruleset list in context
   * @param aCssFiles list of default stylesheets
   * @param aPostCssFiles list of custom stylesheets
   * 
   * @return the calculated digest for the given cssfiles using the ruleset list,
   * or null if no files are given.
   */
  public String generateSkinCssFileKey (
    final RulesetList aRulesetList, 
    final List<String> aCssFiles, 
    final List<String> aPostCssFiles)
  {
    // Null is returned only when both lists are null or empty.
    if (
      (aCssFiles == null || aCssFiles.size() == 0) &&
      (aPostCssFiles == null || aPostCssFiles.size() == 0))
    {
      return null;
    }
    
    final Map aInfo = new HashMap();
    // Reuses this thread's key to avoid allocating one per lookup; it must be cleared or detached
    // before returning.
    final Key key = mKeyCache.get();
    
    this.addFilesToKey(aRulesetList, key, aCssFiles, aInfo);
    this.addFilesToKey(aRulesetList, key, aPostCssFiles, aInfo);
    
    /* close the key and get the value from cache */
    key.close();
    Value digest = mDigestCache.get(key);
    if (digest == null)
    {
      digest = new Value(key.calculateDigest());
      
      /* put the new item in cache and detach the key from this thread */
      mKeyCache.remove();
      // Trimming drops spare list capacity, since the key now lives for as long as the cache
      // entry.
      mDigestCache.put(key.trim(), digest);
    }
    else
    {
      /* let the cache be, and release the key */
      key.clear();
    }
    
    return digest.mDigest;
  }
  
  /**
   * Computes the key for CSS file digest.
   * 
   * @param aRulesetList the ruleset list used to resolve each css file.
   * @param aKey the key being built upon for each cssfile
   * @param aFiles the list of cssfiles
   * @param aInfo the info map, sent back from content providers
   */
  private void addFilesToKey(
    final RulesetList aRulesetList, final Key aKey, final List<String> aFiles, final Map aInfo)
  {
    if (aFiles != null)
    {
      for (int i = 0; i < aFiles.size(); i++)
      {
        String fileName = aFiles.get(i);
        if (!fileName.endsWith(".css"))
        {
          fileName += ".css";
        }
        
        // The one map is reused for each file; clearing it stops one file's result from carrying
        // into the next.
        aInfo.clear();
        // The placeholder marks which result the lookup should fill; if it stays a non-StringMap
        // string, the cast below fails.
        aInfo.put("action_return_instance_properties", "");
        PREngineProvider.getExec().getConclusionCache().getRuleFileInfo(
          "Rule-File-Text", fileName, "webwb", aRulesetList, aInfo, false);
        
        StringMap instanceInfo = (StringMap)aInfo.get("action_return_instance_properties");
        // Files that do not resolve add nothing, so a list of only unknown files gives the digest
        // of an empty key.
        if (instanceInfo != null)
        {
          aKey.add(instanceInfo);
        }
      }
    }
  }
}
