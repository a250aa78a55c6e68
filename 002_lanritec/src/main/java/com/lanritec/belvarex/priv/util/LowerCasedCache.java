/*
 * Returns lowercased strings through a two-tier cache shared by all callers. A string's first
 * lowercasing is stored in a candidate map, and repeat lookups read the candidate and count hits.
 * Once a candidate's count passes the promotion threshold, its value moves into the main cache.
 * Both maps are static, so every thread shares them, and a config flag read at the first
 * successful initialization can bypass caching altogether.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConfigSettings;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
public class LowerCasedCache {

    public static final String VERSION = ModuleVersion.register("$Id: LowerCasedCache.java 0 2019-10-10 14:59:52Z - $");

    private static final LogHelper oLog = new LogHelper(LowerCasedCache.class);

    /**
     * The main cache holds about 10,000 entries before a trim and the candidate map about 3,000
     * before a reset; a candidate is promoted once its hit count exceeds 50.
     */
    private static final int DEFAULT_CACHE_SIZE = 10 * 1000;
    private static final int DEFAULT_CANDIDATES = 3 * 1000;
    private static final int DEFAULT_CANDIDATE_PROMOTION = 50;

    /**
     * Sources of this length or more are lowercased but never stored in either map.
     */
    private static final int MAX_CANDIDATE_LENGTH = 1000;

    private static final int CACHE_SIZE = DEFAULT_CACHE_SIZE;
    private static final int CANDIDATES = DEFAULT_CANDIDATES;
    private static final int CANDIDATE_PROMOTION = DEFAULT_CANDIDATE_PROMOTION;

    private static final ConcurrentHashMap mCache = new ConcurrentHashMap(CACHE_SIZE);
    private static final ConcurrentHashMap mCandidates = new ConcurrentHashMap(CANDIDATES);

    private static final AtomicLong cachePurgeCount = new AtomicLong(0);
    private static final AtomicLong candidatePurgeCount = new AtomicLong(0);

    private static boolean enableCache = true;
    /**
     * This stays false until StringBuilderFactory returns a config, so while none is available
     * checkInitialized retries on every call and caching stays on.
     */
    private static boolean wasInitialized = false;

    /**
     * Checks the cache settings and initializes them.
     */
    private static void checkInitialized() {
        if (!wasInitialized) {
            final ConfigSettings config = StringBuilderFactory.getConfig();
            if (config != null) {
                enableCache = config.enableCasedCache();
                wasInitialized = true;
            }
        }
    }

    public static int getCandidateMapSize() {
        return mCandidates.size();
    }

    public static int getCacheMapSize() {
        return mCache.size();
    }

    public static long getCandidatePurgeCount() {
        return candidatePurgeCount.get();
    }

    public static long getCachePurgeCount() {
        return cachePurgeCount.get();
    }

    public static void clear() {
        mCache.clear();
    }

    public static String get(String src) {
        checkInitialized();

        if (!enableCache) {
            return UCharacter.toLowerCase((Locale) null, src);
        }

        // Lookup order is main cache, then candidates, then a fresh lowercasing; only the last
        // step does any case conversion.
        String result = (String) mCache.get(src);
        if (result == null) {
            ChangedCasedItem candidate = (ChangedCasedItem) mCandidates.get(src);
            if (candidate == null) {
                result = UCharacter.toLowerCase((Locale) null, src);

                // Do not cache requests for long strings
                if (src.length() >= MAX_CANDIDATE_LENGTH) {
                    return result;
                }

                // The candidates in the list are already lowercase, when retrieving the candidate, do not return
                // it to the cache without first lowercasing. If you do not do this, then an entry in the candidate
                // list could look like this... {"WeblockUser", "WEBLOCKUSER"} and at that point the cache and candidate
                // list
                // is blown.
                if (mCandidates.size() > CANDIDATES) {
                    // Once the candidate map grows past 3,000 entries it is emptied outright, so
                    // every pending hit count restarts and the new candidate begins the fresh map.
                    candidatePurgeCount.incrementAndGet();
                    mCandidates.clear();
                }
                candidate = new ChangedCasedItem(result);
                mCandidates.put(src, candidate);
            } else {
                // On a candidate hit the stored lowercase value is returned, whether or not the
                // candidate is promoted on this call.
                result = candidate.getValue();
                if (candidate.inc() > CANDIDATE_PROMOTION) {
                    if (mCache.size() > CACHE_SIZE) {

                        long purgeCount = cachePurgeCount.incrementAndGet();

                        if (oLog.isDebugEnabled()) {
                            oLog.debug("LowerCasedCache: Main cache over threshold. Purge 5% Count: " + purgeCount);
                        }

                        final Iterator it = mCache.keySet().iterator();

                        // Removes CACHE_SIZE / 20 = 500 keys, taken in the map's iteration order
                        // rather than by age or use, before the promoted entry is added.
                        for (int i = 0; i < CACHE_SIZE / 20 && it.hasNext(); i++) {
                            mCache.remove(it.next());
                        }
                    }
                    mCache.put(src, result);
                    // Removing the promoted candidate keeps a string from sitting in both maps at
                    // once.
                    mCandidates.remove(src);
                }
            }
        }
        return result;
    }
}
