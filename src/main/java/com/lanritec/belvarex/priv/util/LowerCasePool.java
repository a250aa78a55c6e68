/*
 * Caches lower-case forms of strings to avoid repeated ICU conversions. The cache is split into 37
 * subpools chosen by the upper-cased first character: 26 for A–Z, 10 for digits and one for
 * everything else. The last slot holds an eagerly built fallback pool. The letter and digit pools
 * are created on first use and installed with compareAndSet, so each slot ends up with one pool
 * even under races. get returns a cached value when there is one; otherwise it converts with the
 * given locale, or the default one, and caches results for strings of up to 256 characters.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.jsr166backport.java.util.concurrent.atomic.AtomicReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConcurrentSimplePoolWithPruning;

import java.util.Locale;

public class LowerCasePool extends ConcurrentSimplePoolWithPruning
{
    public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: LowerCasePool.java 0 2019-10-10 14:59:52Z - $");

    private static final LogHelper oLog = new LogHelper(LowerCasePool.class);

    /**
     * Longer strings are still converted but never stored.
     */
    private static final int MAXLEN_TO_CACHE = 256;

    /**
     * Target size passed to each letter or digit pool; getIndividualSize doubles it for 'P'.
     */
    private static final int DEFAULT_INDIVIDUAL_SIZE = 2000; // target subpool size
    private static final int FALLBACK_SIZE = 5000;
    /**
     * 26 letters + 10 digits + 1 catch-all slot.
     */
    private static final int SUBPOOL_SIZE = 37;

    private static final int ASCII_START = 0;
    private static final int NUM_START = 26;
    /**
     * Index 36, preset with gFallback, so getPool never creates a pool for this slot.
     */
    private static final int EVERYTHING_ELSE = SUBPOOL_SIZE - 1; // everything else lives here which means here for us is not exactly efficient

    /**
     * Captured once at class load; later changes to the JVM default locale are not seen.
     */
    private static final Locale gDefaultLocale = Locale.getDefault();
    /**
     * Set by the constructor, so it becomes true when the static block builds gFallback; before
     * that, get bypasses the pools.
     */
    private static boolean gInitialized = false;

    // one lazily created pool per first character class
    private final static AtomicReference[] gLowerCasePools;
    private static final LowerCasePool gFallback;

    static
    {
        // AtomicReference slots let getPool install a pool with compareAndSet without locking.
        gLowerCasePools = new AtomicReference[SUBPOOL_SIZE];
        for (int iii=0; iii<SUBPOOL_SIZE; iii++)
        {
            gLowerCasePools[iii] = new AtomicReference();
        }

        gFallback = new LowerCasePool("fallback",FALLBACK_SIZE);

        gLowerCasePools[EVERYTHING_ELSE].set(gFallback); // the fallback pool is created eagerly
    }

    private LowerCasePool(String aPoolNameSuffix, int aTargetSize)
    {
        super( aTargetSize,
               -1,
               "LowerCase_"+aPoolNameSuffix+"_",
               oLog );
        gInitialized = true;
    }

    /**
     * Example: "Hello" upper-cases its first character to 'H', index 7; on a miss "hello" is
     * computed, stored under "Hello" and returned.
     */
    public static String get(Locale aLocale, String aReference)
    {
        String result;
        CaseCacheItem ref;

        if (gInitialized)
        {
            LowerCasePool lcpRef = getPool(aReference);

            if (lcpRef!=null)
            {
                ref = (CaseCacheItem) lcpRef.getObject(aReference);

                if (ref!=null)
                {
                    return ref.mAlt;
                }

                if (aLocale == null)
                {
                    aLocale = gDefaultLocale;
                }

                result = UCharacter.toLowerCase (aLocale, aReference);

                // At most MAXLEN_TO_CACHE characters; a 300-character string is converted on every
                // call.
                if (aReference.length()<=MAXLEN_TO_CACHE)
                {
                    ref = new CaseCacheItem('L',aReference,result);
                    lcpRef.putObject(aReference, ref);
                }
            }
            else
            {
                if (aLocale == null)
                {
                    aLocale = gDefaultLocale;
                }

                result = UCharacter.toLowerCase (aLocale, aReference);
            }
        }
        else
        {
            if (aLocale == null)
            {
                aLocale = gDefaultLocale;
            }

            result = UCharacter.toLowerCase (aLocale, aReference);
        }

        return result;
    }

    /**
     * Package-private; removes the cached value for aReference from the subpool chosen by its
     * first character.
     */
    static boolean remove(String aReference)
    {
        return getPool(aReference).pruneObject(aReference);
    }

    /**
     * Empties every pool created so far; slots not yet created stay null and are skipped.
     */
    public static void clear()
    {
        gFallback.clearAll();

        for (int i=0; i<gLowerCasePools.length; i++)
        {
            LowerCasePool lcpRef = (LowerCasePool) gLowerCasePools[i].get();

            if (lcpRef!=null)
            {
                lcpRef.clearAll();
            }
        }
    }

    /**
     * Upper-casing first lets 'a' and 'A' share a pool. For example, "7up" gives '7' - '0' = 7, so
     * index 26 + 7 = 33, and "_id" or a name starting with 'é' falls to index 36.
     */
    private static LowerCasePool getPool(String aReference)
    {
        // an empty string has no first character and goes to the fallback pool
        char cFirstChar = aReference.length() > 0 ? Character.toUpperCase(aReference.charAt(0)) : '\0';
        int nTryAlpha = cFirstChar-'A';
        int nTryInt = cFirstChar-'0';
        int nSubpoolIndex = ASCII_START; // just for compiler warning, don't think this can happen.

        if (nTryAlpha>=0 && nTryAlpha<26)
        {
            nSubpoolIndex = ASCII_START+nTryAlpha;
        }
        else if (nTryInt>=0 && nTryInt<=9)
        {
            nSubpoolIndex = NUM_START+nTryInt;
        }
        else
        {
            nSubpoolIndex = EVERYTHING_ELSE; // composite 'c' and other symbols most likely
        }

        LowerCasePool lcpRef = (LowerCasePool) gLowerCasePools[nSubpoolIndex].get();

        // Two threads may both build a pool here; compareAndSet lets only one install it and the
        // other adopts the installed pool.
        if (lcpRef == null)
        {
            //create a new pool
            lcpRef = new LowerCasePool(Character.toString(cFirstChar), getIndividualSize(cFirstChar));

            //now try to set it into the array.
            if (!gLowerCasePools[nSubpoolIndex].compareAndSet(null,lcpRef))
            {
                lcpRef = (LowerCasePool) gLowerCasePools[nSubpoolIndex].get(); // another thread installed a pool first, use that one
            }
        }
        return lcpRef;
    }

    /**
     * 'P' gets 4000 entries; every other letter or digit gets 2000.
     */
    private static int getIndividualSize(char aPool)
    {
        if (aPool == 'P')
        {
            return (DEFAULT_INDIVIDUAL_SIZE*2); // special case
        }

        return DEFAULT_INDIVIDUAL_SIZE;
    }
}
