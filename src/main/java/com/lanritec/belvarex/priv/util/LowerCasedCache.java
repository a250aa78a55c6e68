package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConfigSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Utility cache of all lower case values for values that are defined to need it.
 */
public class LowerCasedCache
{
/**
 * {@value}
 */
private static final String VERSION = ModuleVersion.register("$Id: LowerCasedCache.java 16561 2011-11-02 14:00:45Z DevAuthorA $");

private static final LogHelper oLog = new LogHelper(LowerCasedCache.class);

private static final int DEFAULT_CACHE_SIZE = 10000;
private static final int DEFAULT_CANDIDATES = 3000;
private static final int DEFAULT_CANDIDATE_PROMOTION = 50;
private static final int MAX_CANDIDATE_LENGTH = 1000;

private static final int CACHE_SIZE;
private static final int CANDIDATES;
private static final int CANDIDATE_PROMOTION;

private static final ConcurrentHashMap mCache;
private static final ConcurrentHashMap mCandidates;

private static final AtomicLong cachePurgeCount;
private static final AtomicLong candidatePurgeCount;

/** if false, values are lower cased without caching */
private static boolean enableCache; 

/** started as false, set to true after first call when config is available */
private static boolean wasInitialized;


static
{
    // The capacity is only an initial sizing hint; the purge logic below, not the map, keeps the
    // size bounded.
    mCache = new ConcurrentHashMap(CACHE_SIZE = DEFAULT_CACHE_SIZE);
    
    mCandidates = new ConcurrentHashMap(CANDIDATES = DEFAULT_CANDIDATES);
    
    CANDIDATE_PROMOTION = DEFAULT_CANDIDATE_PROMOTION;
    
    cachePurgeCount = new AtomicLong(0);
    candidatePurgeCount = new AtomicLong(0);
    
    enableCache = true;  // only used once we've done the below check once
    wasInitialized = false;
}


/**
 * check that we have initialized the static variables - this depends on config
 * being loaded, so we cannot do it in a static initializer.
 */
private static void checkInitialized()
{
  // The flags are plain statics without synchronization, so threads may each read the config
  // before any sees wasInitialized set; until config is available, caching stays on.
  if(!wasInitialized)
  {
    ConfigSettings config = StringBuilderFactory.getConfig();
    if(config != null) {
        enableCache = config.enableCasedCache();
        wasInitialized = true;
    }
  }
}

/**
 * Get the candidate map size.
 * @return The number of entries in the candidates map.
 */
public static int getCandidateMapSize()
{
    return mCandidates.size();
}


/**
 * Get the cache map size.
 * @return The number of entries in the cache map.
 */
public static int getCacheMapSize()
{
    return mCache.size();
}


/**
 * @return the number of times the candidate list was reset to avoid using too much memory.
 */
public static long getCandidatePurgeCount()
{
    return candidatePurgeCount.get();
}


/**
 * @return the number of times entries were purged from the main cache to avoid using too much memory.
 */
public static long getCachePurgeCount()
{
    return cachePurgeCount.get();
}


/**
 * Clear the main cache.
 */
public static void clear()
{
    mCache.clear();
}


/**
 * The cache operates as follows:
 * <ol>
 * <li>Look the value up in the main cache.
 * <li>When an element is not found in the main cache, add it to candidates. If its length is at least MAX_CANDIDATE_LENGTH,
 * skip. If the candidates hold more than CANDIDATES entries, clear the candidates before adding but do not change the main cache. 
 * <li>When an element exists in candidates, increment its times referenced.
 * <li>If an element in candidates has more than CANDIDATE_PROMOTION hits, promote it to the main cache and remove from candidates.
 * <li>If there are more than CACHE_SIZE elements in the main cache at promotion time, remove CACHE_SIZE / 20 elements first.
 * </ol> 
 * 
 * @return the lower cased version of argument.
 */
public static String get(String aValue)
{
    checkInitialized();
    if (!enableCache)
    {
        // A null Locale is passed through to UCharacter unchanged, the same as in the cached path,
        // so both paths give the same result.
        String lowerCased = UCharacter.toLowerCase((Locale) null, aValue);
        return lowerCased;
    }

    
    String lowerCased = (String) mCache.get(aValue);
    if ( lowerCased == null )
    {
        ChangedCasedItem candidate = (ChangedCasedItem) mCandidates.get(aValue);
        if (candidate == null)
        {
            lowerCased = UCharacter.toLowerCase((Locale)null, aValue);
            // Values of 1000 characters or more are lowered on every call and never enter either
            // map.
            if ( aValue.length() >= MAX_CANDIDATE_LENGTH )
            {
                return lowerCased;  // too long to cache
            }
            // The check runs before the put, so the candidates map can reach CANDIDATES + 1
            // entries before it is cleared, and concurrent callers may push it a little further.
            if ( mCandidates.size() > CANDIDATES )
            {
                candidatePurgeCount.incrementAndGet();
                // Clearing drops every pending hit count, so a value must again gather more than
                // CANDIDATE_PROMOTION hits after a purge before it is promoted.
                mCandidates.clear();
            }
            candidate = new ChangedCasedItem(lowerCased);
            mCandidates.put(aValue, candidate);
        }
        else
        {
            lowerCased = candidate.getValue();
            // The first sighting only creates the item, so promotion happens on roughly the 52nd
            // lookup, depending on how ChangedCasedItem counts; the check is "greater than", not
            // "at least".
            if ( candidate.inc() > CANDIDATE_PROMOTION )
            {
                if ( mCache.size() > CACHE_SIZE )
                {
                    long value = cachePurgeCount.incrementAndGet();

                    if (oLog.isDebugEnabled())
                    {
                        oLog.debug("LowerCasedCache: Main cache over threshold. Purge 5% Count: "+value);
                    }
                    // remove 5% of the main cache entries
                    Iterator it  = mCache.keySet().iterator();
                    // With CACHE_SIZE 10000 this removes 500 entries in whatever order the key
                    // iterator yields, not the oldest or least used.
                    int len = CACHE_SIZE / 20;
                    for (int i = 0; i < len && it.hasNext(); i++)
                    {
                        // If other threads shrink the map during this loop, the iterator can run
                        // out of keys before len removals, and the loop then stops early.
                        mCache.remove( it.next());
                    }
                }
                mCache.put(aValue, lowerCased);
                mCandidates.remove(aValue);
            }
        }
    }
    return lowerCased;
}

}
