/*
 * Caches locale-aware lowercase forms of strings in pools chosen by each string's first character.
 * get() asks getPool() for a pool, returns a cached form on a hit, and otherwise lowercases with
 * ICU and stores the result. Letters map to slots 0–25 and digits to slots 26–35, each created on
 * first use. Any other first character uses the shared fallback pool in slot 36.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SimplePoolWithPruning;

import java.util.Locale;

/**
 * A cache of lowercase representations of strings, split into pools
 * by the first character of the string.
 */
public class LowerCasePool extends com.lanritec.belvarex.priv.factory.SimplePoolWithPruning {
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: LowerCasePool.java,v 1.5 2006/06/13 15:15:35 asmith Exp $");

  private static final LogHelper oLog = new LogHelper(LowerCasePool.class);

  /**
   * Longer strings are still lowercased but never stored.
   */
  private static final int MAXLEN_TO_CACHE = 256;
  private static final int DEFAULT_INDIVIDUAL_SIZE = 2000;
  private static final int FALLBACK_SIZE = 5000;
  /**
   * 26 letter slots, 10 digit slots and one slot for the fallback pool make 37.
   */
  private static final int SUBPOOL_SIZE = 37;
  private static final int ASCII_START = 0;
  private static final int NUM_START = ASCII_START + 26;
  private static final int EVERYTHING_ELSE = NUM_START + 10;


  private static final Locale gDefaultLocale = Locale.getDefault();
  private static boolean gInitialized = false;

  private static final LowerCasePool[] gLowerCasePools = new LowerCasePool[SUBPOOL_SIZE];
  /**
   * Building the fallback during class initialization runs the constructor, which sets
   * gInitialized to true, so caching is active as soon as the class is loaded.
   */
  private static final LowerCasePool gFallback = new LowerCasePool("fallback", FALLBACK_SIZE);
  static {
    gLowerCasePools[EVERYTHING_ELSE] = gFallback;
  }

  private LowerCasePool(String aPoolNameSuffix, int aTargetSize) {
    super(aTargetSize, -1, "LowerCase_" + aPoolNameSuffix + "_", oLog);
    gInitialized = true; // caching is used once the first pool exists
  }

  /**
   * Get a lowercase representation of the given aReference.
   */
  public static String get(Locale aLocale, String aReference) {
    String result;

    if (gInitialized) {
      // An empty string skips getPool() because charAt(0) would throw there. A null pool, meaning
      // an empty string or a slot still being built, means no caching for this call.
      LowerCasePool lcpRef = aReference.length() == 0 ? null : getPool(aReference);
      if (lcpRef != null) {
        CaseCacheItem ref = (CaseCacheItem) lcpRef.getObject(aReference);
        if (ref != null) {
          return ref.mAlt;
        }
        if (aLocale == null) {
          aLocale = gDefaultLocale;
        }
        result = UCharacter.toLowerCase(aLocale, aReference);
        // The result is returned whether or not it was cached.
        if (aReference.length() <= MAXLEN_TO_CACHE) {
          CaseCacheItem item = new CaseCacheItem('L', aReference, result);
          lcpRef.putObject(aReference, item);
        }
      } else { //don't handle caching
        if (aLocale == null) {
          aLocale = gDefaultLocale;
        }
        result = UCharacter.toLowerCase(aLocale, aReference);
      }
    } else {
      if (aLocale == null) {
        aLocale = gDefaultLocale;
      }
      result = UCharacter.toLowerCase(aLocale, aReference);
    }

    return result;
  }

  static boolean remove(String aReference) {
    return getPool(aReference).pruneObject(aReference);
  }

  /**
   * Empties the cache.
   */
  public static synchronized void clear() {
    // gFallback also sits in slot 36, so the loop clears it a second time.
    gFallback.clearAll();
    for (int i = 0; i < gLowerCasePools.length; i++) {
      LowerCasePool lcpRef = gLowerCasePools[i];
      if (lcpRef != null) {
        lcpRef.clearAll();
      }
    }
  }

  private static synchronized LowerCasePool getPool(String aReference) {
    // An empty aReference throws here, so get() does not pass "" to this method.
    char cFirstChar = Character.toUpperCase(aReference.charAt(0));
    // Examples: 'b' uppercases to 'B', giving 1 and slot 1; '7' gives 7 and slot 26+7=33; '_'
    // matches neither range and goes to the fallback.
    int nTryAlpha = cFirstChar - 'A';
    int nTryInt = cFirstChar - '0';
    int nSubpoolIndex = ASCII_START;

    if ((nTryAlpha >= 0) && (nTryAlpha < 26)) {
      nSubpoolIndex += nTryAlpha;
    } else if ((nTryInt >= 0) && (nTryInt <= 9)) {
      nSubpoolIndex = NUM_START + nTryInt;
    } else {
      nSubpoolIndex = EVERYTHING_ELSE;
    }

    if (nSubpoolIndex == EVERYTHING_ELSE) {
      return gFallback;
    } else {
      LowerCasePool lcpRef = gLowerCasePools[nSubpoolIndex];
      if (lcpRef == null) {
        // While the new pool is built, the slot holds gFallback as a marker, and a lookup that
        // meets the marker gets null back.
        gLowerCasePools[nSubpoolIndex] = gFallback; //placeholder while the pool is being created
        lcpRef = new LowerCasePool(Character.toString(cFirstChar), getIndividualSize(cFirstChar));
        gLowerCasePools[nSubpoolIndex] = lcpRef;
      } else if (lcpRef == gFallback) {
        if (nSubpoolIndex != EVERYTHING_ELSE) {
          lcpRef = null;
        }
      }
      return lcpRef;
    }

  }

  /**
   * The 'P' pool targets 4000 entries, and every other letter or digit pool targets 2000.
   */
  private static int getIndividualSize(char aPool) {
    if (aPool == 'P') {
      return DEFAULT_INDIVIDUAL_SIZE * 2;
    } else {
      return DEFAULT_INDIVIDUAL_SIZE;
    }
  }

}
