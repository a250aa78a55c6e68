package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConfigSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 *
 * Utility class for keeping a memory cache of pre-calculated uppercase string data. 
 * Strings are only placed in the cache after a number of usages.
 * Whether the cache is used is controlled by external configuration settings.
 * UCharacter.toUpperCase syntax is used (not String.toUpperCase) since it handles foreign language characters better.
 * 
 */
public class UpperCasedCache
{
	// Revision history
	public static final String VERSION = ModuleVersion.register("$Id: UpperCasedCache.java 0 2019-10-10 14:59:52Z - $");

	// Logging
	private static final LogHelper oLog = new LogHelper(UpperCasedCache.class);
    
	// Ensure initialization on first use
	private static boolean wasInitialized = false;

	// Default cache settings
	private static final int DEFAULT_CACHE_SIZE = 20000;
	/**
	 * Once the candidate map exceeds this many entries, all candidates are discarded together.
	 */
	private static final int DEFAULT_CANDIDATES = 3000;
	/**
	 * A candidate is promoted to the main cache only after its counter passes this many hits.
	 */
	private static final int DEFAULT_CANDIDATE_PROMOTION = 50;

	// Static constant.
	// There's a performance cost if a string is very long. Don't keep cache entries that are very long.
	private static final int MAX_CANDIDATE_LENGTH = 1000;
	
	// Actual settings
	private static final int CACHE_SIZE = DEFAULT_CACHE_SIZE;
	private static final int CANDIDATES = DEFAULT_CANDIDATES;
	private static final int CANDIDATE_PROMOTION = DEFAULT_CANDIDATE_PROMOTION;

	// Primary cache
	private static final ConcurrentHashMap mCache = new ConcurrentHashMap(CACHE_SIZE);

	// Holding zone for new items
	private static final ConcurrentHashMap mCandidates = new ConcurrentHashMap(CANDIDATES);
	
	// Stats
	private static final AtomicLong cachePurgeCount = new AtomicLong(0);
	private static final AtomicLong candidatePurgeCount = new AtomicLong(0);   	  
    
	// Derived from config. 
	private static boolean enableCache = true;
	
    /**
     * Load configuration parameter.
     */
    private static void checkInitialized()
    {
        // Initialization is retried on every call until a config is available; until then the
        // cache stays enabled by default.
        if (wasInitialized == false)
        {
            ConfigSettings config = StringBuilderFactory.getConfig();
            if (config != null)
            {
                enableCache = config.enableCasedCache();
                // Only marked done once a config was read, so a null config at startup does not
                // lock in the default.
                wasInitialized = true;
            }
        }
    }

    public static int getCandidateMapSize()
    {
        return mCandidates.size();
    }
    
    public static int getCacheMapSize()
    {
        return mCache.size();
    }

    public static long getCandidatePurgeCount()
    {
        return candidatePurgeCount.get();
    }
    
    public static long getCachePurgeCount()
    {
        return cachePurgeCount.get();
    }    
    
    public static void clear()
    {
        mCache.clear();
    }
    
    /**
     * Update internal caches (if applicable) and return upper-cased string.
     *
     * @param src                         Value to be upper-cased.
     * @return                            Upper-cased value.
     */    
    public static String get(String src)
    {
        checkInitialized();
        if (enableCache == false)
        {
            // With the cache disabled nothing is stored; every call upper-cases afresh with the
            // root locale.
            return UCharacter.toUpperCase((Locale) null, src);        	
        }
        else
        {
            // A null src fails here with an exception, because ConcurrentHashMap rejects null
            // keys.
            String result = (String) mCache.get(src);
            
            if (result == null)
            {
                // Not yet in primary cache.
                ChangedCasedItem candidate = (ChangedCasedItem) mCandidates.get(src);
                
                if (candidate == null)
                {
                    // Not in candidate list either.
                    result = UCharacter.toUpperCase((Locale) null, src);
                    
                    // Keep short strings only
                    if (src.length() >= MAX_CANDIDATE_LENGTH) return result;
                    
                    // Prevent from growing beyond max
                    if (mCandidates.size() > CANDIDATES)
                    {
                        // The size check and clear are not atomic, so concurrent callers may each
                        // purge or overshoot the limit slightly.
                        candidatePurgeCount.incrementAndGet();
                        
                        // Purge all of them.
                        mCandidates.clear();
                    }
                    
                    // Now add the candidate
                    candidate = new ChangedCasedItem(result);
                    // A candidate is stored with its upper-cased value, so later hits reuse it
                    // even before promotion.
                    mCandidates.put(src, candidate);
                }                
                else
                {
                    // Present in potential candidate list
                    result = candidate.getValue();
                    
                    // Promote once the usage count exceeds the threshold
                    if (candidate.inc() > CANDIDATE_PROMOTION)
                    {
                        // Add to primary hit cache and clear potential candidate list
                        if (mCache.size() > CACHE_SIZE)
                        {
                            // The size check races with other threads, so the main cache can
                            // briefly exceed CACHE_SIZE.
                            long countPurge = cachePurgeCount.incrementAndGet();
                            if (oLog.isDebugEnabled()) oLog.debug("UpperCasedCache: Main cache over threshold. Purge 5% Count: " + countPurge);
                            
                            // Remove 5%
                            int removeLimit = CACHE_SIZE / 20;
                            // With CACHE_SIZE 20000 this removes 1000 entries in map iteration
                            // order, not by age or use.
                            int removeCount = 0;
                            Iterator it = mCache.keySet().iterator();
                            while (removeCount < removeLimit && it.hasNext())
                            {
                                // Other threads may shrink the cache meanwhile, so the loop also
                                // stops when no keys are left.
                                String key = (String) it.next();
                                mCache.remove(key);
                                removeCount++;
                            }
                        }
                            
                        // Put promoted item into cache
                        mCache.put(src, result);

                        // Remove promoted item from candidates
                        mCandidates.remove(src);
                    }
                }
            }

            // The same value is returned whether it came from the cache, a candidate or a fresh
            // conversion.
            return result;        	
        }
    }    
}
