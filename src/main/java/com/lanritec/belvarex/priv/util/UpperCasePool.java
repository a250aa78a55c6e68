package com.lanritec.belvarex.priv.util;

import com.lanritec.ibm.icu.lang.UCharacter;
import com.lanritec.jsr166backport.java.util.concurrent.atomic.AtomicReference;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ConcurrentSimplePoolWithPruning;

import java.util.Locale;

/**
 * A factory for UpperCase String objects. The underlying string space is
 * broken up into subpools based on the 1st character of the String.
 * Each subpool stores CaseCacheItem objects. These objects store a primary and 
 * an alternate String.
 * 
 * 
 * See CaseCacheItem.
 * 
 */

public class UpperCasePool extends ConcurrentSimplePoolWithPruning {

	/**
	 * Retrieves the name, first trying to locate a previous instance.
	 */
	public static String get(Locale aLocale, String aName) {

		String result = null;
		// aName must not be null; passing null throws here.
		int len = aName.length();

		// If a zero-length string, just return the string itself.
		if (len == 0) {
			return aName;
		}

		// Cache only up to MAXLEN_TO_CACHE, and certain other characters as listed below.
		// Everything else, create minimul objects.
		if (len > MAXLEN_TO_CACHE) {
			// Strings wrapped in [ ] are cached regardless of MAXLEN_TO_CACHE
			boolean bHandled = false;
			// Bracket-wrapped names longer than the limit still go through pooling. Any other name
			// over 60 characters is uppercased each time and never cached.
			if (aName.charAt(0) == '[' && aName.charAt(len - 1) == ']') {
				bHandled = true;
			}
			if (!bHandled) {

				if (aLocale == null) {
					aLocale = gDefaultLocale;
				}
				String alt = UCharacter.toUpperCase(aLocale, aName);

				return alt;
			}
		}

		char cFirstChar = aName.charAt(0);

		switch (cFirstChar) {
		case '@':

			// Fixed uppercase forms for a few well-known names are returned without touching a
			// pool.
			if ("@BASECLASS".equals(aName) || "@baseclass".equals(aName)) {
				result = "@BASECLASS";
			}

			break;

		case 'E':

			if ("Embed-Java-".equals(aName)) {
				result = "EMBED-JAVA-";
			} else {

				if ("Embed-Java".equals(aName)) {
					result = "EMBED-JAVA";
				}
			}

			break;

		case 'S':

			// System-CachedConclusion names with a suffix are fairly unique, so they are not cached to avoid cache bloat
			if (aName.startsWith("System-CachedConclusion")) {

				// The exact base name is returned in constant form. Names with a suffix are
				// uppercased but not cached, so they do not fill the pool.
				if (aName.length() == 23) { // length of "System-CachedConclusion"
					result = "SYSTEM-CACHEDCONCLUSION";
				} else {

					if (aLocale == null) {
						aLocale = gDefaultLocale;
					}
					result = UCharacter.toUpperCase(aLocale, aName);
				}
			}

			break;

		}

		// locate a pool to work on, it could be the fallback if none exists...
		if (result == null) {

			// Until the first pool is constructed, names are uppercased without caching.
			if (gInitialized) { // High level flag to see if static elements are initialized.

				//
				// Pool it, based on case insensitive reference.
				// Pool array itself is merely cheap references to a pool, which are only initialized on demand...
				//
				UpperCasePool ucpRef = getPool(aName);

				//
				// Failsafe here, if no pool found, just return the uppercased version of the string.
				//
				if (ucpRef != null) {
					//
					// Now, try and obtain the String Reference in the acquired pool...
					//
					CaseCacheItem ref = (CaseCacheItem) ucpRef.getObject(aName);

					// On a cache hit the stored uppercase form is returned, so equal names share
					// one String instance.
					if (ref != null) {
						return ref.mAlt;
					}

					//
					// Create an upper case version of the string, and a Cache Item that stores both case forms.
					//
					if (aLocale == null) {
						aLocale = gDefaultLocale;
					}
					result = UCharacter.toUpperCase(aLocale, aName);

					CaseCacheItem item = new CaseCacheItem('U', aName, result);

					// The cache is keyed on the original-case name, so "abc" and "ABC" are cached
					// as separate entries.
					ucpRef.putObject(aName, item);
				} else {
					if (aLocale == null) {
						aLocale = gDefaultLocale;
					}
					result = UCharacter.toUpperCase(aLocale, aName);

				}
			} else {

				//
				// This block of code will execute in a thin corner case when the static factory is being
				// initialized.
				// It simply obtains an uppercase string for the reference.
				//

				if (aLocale == null) {
					aLocale = gDefaultLocale;
				}
				result = UCharacter.toUpperCase(aLocale, aName);

			}

		}

		return result;
	}

	/**
	 * Attempts to remove the string object from its respective pool. 
	 * The same subpool logic is used to determine what pool to hunt for the String.
	 * {@link UpperCasePool#get( Locale, String)} for additional information on the 
	 * pool structure. 
	 * 
	 * **** WARNING, UNSAFE, SHOULD ONLY BE USED AFTER A LAZY EVALUATION HAS TIMESLICED *****
	 * DO NOT USE UNLESS ACCOMPANIED BY NECESSARY CHECKING AS DEFINED IN ConcurrentSimplePool::pruneObject().
     * @see ConcurrentSimplePoolWithPruning#pruneObject(String)
	 * @param aName String to remove, if found
	 * @return boolean result of pruning the object from its pool
	 */
	static boolean remove(String aName) {

		// getPool always returns a pool, creating it if needed, so ucpRef is never null here.
		UpperCasePool ucpRef = getPool(aName);

		return ucpRef.pruneObject(aName);
	}

	/**
	 * Clears all the different pools to allow for garbage collection.
	 * 
	 * **** WARNING *****
	 * DO NOT USE UNLESS ACCOMPANIED BY NECESSARY CHECKING AS DEFINED IN ConcurrentSimplePool::clearAll().
     * @see ConcurrentSimplePoolWithPruning#clearAll()
	 * 
	 *
	 */
	public static void clear() {

		// The fallback pool is cleared as well, even though it is also stored in the last array
		// slot.
		gFallback.clearAll();

		for (int i = 0; i < gUpperCasePools.length; i++) {

			UpperCasePool ucpRef = (UpperCasePool) gUpperCasePools[i].get();

			if (ucpRef != null) {
				ucpRef.clearAll();
			}

		}

	}
	
	/**
	 * This controls the pool division, somewhat arbitrary but is broken up using 
	 * alpha numerics and a few additional items:
	 *  -  62 alphanumerics
	 *  -  one pool for dot
	 *  -  one pool for [ 
	 *  -  fallback is used for everything else.
	 * It is private as its sole utility, for now, is within get.
	 *   
	 * Allocates a UpperCasePool based on the following logic. The first
	 *  character of the string is used. Strings that are based on exotic characters 
	 *  are all allocated the same "fallback" pool.
	 * 
	 * @param aReference String reference, unwrapped
	 * @return UpperCasePool retrieved
	 */
	private static UpperCasePool getPool(String aReference) {

		// First, derive a subpool index.
		char cFirstChar = Character.toUpperCase(aReference.charAt(0));

		int nTryUCAlpha = cFirstChar - 'A';
		int nTryLCAlpha = cFirstChar - 'a';

		int nTryInt = cFirstChar - '0';

		int nSubpoolIndex = UC_ASCII_START;

		// Compute and assign index.
		if (nTryUCAlpha >= 0 && nTryUCAlpha < 26) {
			nSubpoolIndex = UC_ASCII_START + nTryUCAlpha;
		} else if (nTryLCAlpha >= 0 && nTryLCAlpha < 26) {
			nSubpoolIndex = LC_ASCII_START + nTryLCAlpha;
		} else if (nTryInt >= 0 && nTryInt <= 9) {
			nSubpoolIndex = NUM_START + nTryInt;
		} else if (cFirstChar == '.') {
			nSubpoolIndex = DOT_START;
		} else if (cFirstChar == '[') {
			nSubpoolIndex = RSL_START;
		} else {
			nSubpoolIndex = EVERYTHING_ELSE;
		}

		// Now, determine which component pool array entry.
		// Note that this block may create the subpool if it has not been
		// created yet.
		UpperCasePool ucpRef = (UpperCasePool) gUpperCasePools[nSubpoolIndex].get();

		if (ucpRef == null) {
			// Two threads may both create a pool here; compareAndSet keeps only one, and the other
			// is discarded.
			ucpRef = new UpperCasePool(Character.toString(cFirstChar), getIndividualSize(cFirstChar));

			// Okay, we have created a SimplePool reference, it is safe to add
			// to subpool. This ensures that only one component pool is ever set
			// in the reference array.
			if (!gUpperCasePools[nSubpoolIndex].compareAndSet(null, ucpRef)) {

				// Swap was not completed, because someone else beat us to it.
				// Grab the pool reference set by other thread, and move
				// forward.
				ucpRef = (UpperCasePool) gUpperCasePools[nSubpoolIndex].get();
			}
		}

		return ucpRef;
	}

	private UpperCasePool(String aPoolNameSuffix, int aTargetSize) {
		super(aTargetSize, -1, "UpperCase_" + aPoolNameSuffix + "_", oLog);

		// The first pool built, which is the fallback in the static block, turns on caching for
		// get().
		gInitialized = true; // set to true in constructor
	}

	/**
	 * Based on 1st char of String, provide pool size.
	 * 
	 * @param aPool
	 *            Character at 0th position.
	 * @return Individual pool size.
	 */
	private static int getIndividualSize(char aPool) {
		// Names starting with 'P' get a pool twice as large, 4000 entries.
		if(aPool=='P')
		return DEFAULT_INDIVIDUAL_SIZE * 2;

		return DEFAULT_INDIVIDUAL_SIZE;

	}

	// //
	// Logging //
	// //

	private static final LogHelper oLog = new LogHelper(UpperCasePool.class);

	// //
	// Statics Content //
	// //

	//
	// Last ditch pool for strings not covered by the other pools
	//
	private static final UpperCasePool gFallback;

	//
	// Pool of Pools. Contains 65 Pool references. Those that are defined
	// are actual pool instances.
	//
	private static final AtomicReference[] gUpperCasePools;

	//
	// Check class initialization.
	//
	private static boolean gInitialized = false;

	//
	// Default locale
	//
	private static final Locale gDefaultLocale = Locale.getDefault();

	//
	// Static initializer
	//
	static {
		// 26 uppercase + 26 lowercase + 10 digits = 62 slots, plus dot, '[' and fallback, giving
		// 65, which equals SUBPOOL_SIZE.
		gUpperCasePools = new AtomicReference[62 + 3];

		for (int iii = 0; iii < (62 + 3); iii++) {
			gUpperCasePools[iii] = new AtomicReference();
		}

		// The fallback pool is preset in the last slot.
		gFallback = new UpperCasePool("fallback", UpperCasePool.FALLBACK_SIZE);
		// The fallback pool is set before any lookup, so EVERYTHING_ELSE never needs to be created
		// lazily.
		gUpperCasePools[UpperCasePool.EVERYTHING_ELSE].set(gFallback);
	}

	public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: UpperCasePool.java 0 2019-10-10 14:59:52Z - $");

	// //
	// Constants //
	// //

	/** Maximum size of string to cache, up to 60 characters. */
	private static final int MAXLEN_TO_CACHE = 60;

	/** Size of a single pool. */
	private static final int DEFAULT_INDIVIDUAL_SIZE = 2000;

	/** Size of the pool to manager possibly non-cached reference objects. */
	private static final int FALLBACK_SIZE = 5000;

	//
	// Offsets, indexes, etc.
	//

	private static final int UC_ASCII_START = 0; // 0

	private static final int LC_ASCII_START = UC_ASCII_START + 26; // 26

	private static final int NUM_START = LC_ASCII_START + 26; // 52

	private static final int DOT_START = NUM_START + 10; // 62

	private static final int RSL_START = DOT_START + 1; // 63

	private static final int EVERYTHING_ELSE = RSL_START + 1; // 64

	private static final int SUBPOOL_SIZE = EVERYTHING_ELSE + 1; // 65

}
