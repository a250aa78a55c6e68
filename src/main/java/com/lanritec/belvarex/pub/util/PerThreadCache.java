/*
 * Caches per-thread instances of formats and time zones, and parses locale names into shared
 * Locale objects. A subclass supplies createFormat, which says how to build a format. getFormat
 * stores one ThreadLocal per locale name and key, and each thread builds its own copy the first
 * time it asks. getTimeZone does the same with per-thread clones of a zone, keyed by zone name.
 * When no locale or zone is given, the current PRThread's setting is used, or else the JVM
 * default.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.ibm.icu.util.TimeZone;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes", "unused"})
public abstract class PerThreadCache {

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

	public final static String VERSION = ModuleVersion.register("$Id: PerThreadCache.java 0 2019-10-10 14:59:57Z - $");

	// This is what we use if we want to create an instance that is not shared by
	// multiple threads, but that is stored local to each thread

	/**
	 * This inner class is used to hold info needed to create a format instance.
	 */
	protected static class CreateInstanceInfo
	{
	  /**
	   * Invoked reflectively on mInstance with mArgs, once per thread, to produce that thread's
	   * format.
	   */
	  Method        mCreatingMethod;
	  Object        mInstance;
	  Object[]      mArgs;
	};
  
	//
	// oLog
	//
	// The logger object for this class.

	protected static final LogHelper oLog = new LogHelper(PerThreadCache.class);
	// Shared by all instances, and filled only by getLocale, so a name is parsed once.
	private static final Map gName2LocaleMap = new ConcurrentHashMap(); //String name to Locale
	private static final Map gLocale2NameMap = new ConcurrentHashMap(); //Locale to String name

	private static final Map mZoneMap = new ConcurrentHashMap(); //String name to timezone
	// Per instance: locale name to a map of format key to the ThreadLocal that holds the format.
	private final Map mLocaleMap = new ConcurrentHashMap(); //locale name to map of key to format

	// Read once when the class loads and replaced only through setDefaultTimeZone.
	private static String gDefaultTimeZoneName = TimeZone.getDefault().getID();
	private static final String gDefaultLocaleName = Locale.getDefault().toString();
  
	/**
	 * Time zone keys starting with this value select the thread's or the default time zone.
	 */
	public final static String USE_DEFAULT_TIMEZONE            = "\tdefaultzone";
	// Starts with USE_DEFAULT_TIMEZONE, so getTimeZone also treats it as a request for the default
	// zone.
	public final static String USE_DEFAULT_TIMEZONE_PRE42SP6   = "\tdefaultzone_pre42sp6";
  
	protected Object getFormat(Locale aLocale, String aKey, Object aConstructInfo) {
		ThreadLocal tlObject;
		Map formatMap;
		boolean haveFormatMap;
		if (aLocale == null)
			aLocale = getLocale(0, null);
		// Locales that getLocale built map to their toString form, and other locales fall back to
		// that same form, so both yield one cache key.
		String localeName = (String)gLocale2NameMap.get(aLocale);
		if (localeName == null)
			localeName = aLocale.toString();
		formatMap = (Map)mLocaleMap.get(localeName);
		haveFormatMap = formatMap != null;
		if (haveFormatMap) {
			tlObject = (ThreadLocal)formatMap.get(aKey);
			if (tlObject != null)
				return tlObject.get();
		}
		// createFormat runs on every miss, but each thread invokes the creating method only when
		// it first calls get.
		tlObject = createThreadLocalFormat(createFormat(aKey, aLocale, aConstructInfo));
		if (!haveFormatMap) {
			// Looks again because another thread may have added this locale's map since the first
			// lookup, and reuses it if so.
			formatMap = (Map)mLocaleMap.get(localeName);
			if (formatMap == null)
				formatMap = new ConcurrentHashMap();
			else
				haveFormatMap = true;
		}
		formatMap.put(aKey, tlObject);
		if (!haveFormatMap)
			mLocaleMap.put(localeName.intern(), formatMap);
		return tlObject.get();
	}
  
	protected abstract CreateInstanceInfo createFormat(String aFormatType, Locale aLocale, Object aPattern);
  
	private final static ThreadLocal createThreadLocalFormat(final CreateInstanceInfo aInfo) {
		return new VicariousThreadLocal() {
			public Object get() {
				Object theInstance = super.get();
				// When the invocation throws, the error is logged, null is returned and nothing is
				// stored, so the next get tries again.
				if ( theInstance == null ) {
					try {
						theInstance = aInfo.mCreatingMethod.invoke(aInfo.mInstance, aInfo.mArgs);
						super.set(theInstance);
					} catch (Exception ex)
					{
						oLog.error("Cannot clone format instance", ex);
					}
				}
				return theInstance;
			}
		};
	}

	public final static TimeZone getTimeZone(String aKey) {
		PRThread thread = ThreadContainer.get();
		if (thread != null)
		{
			PegaAuthorization auth = ((PegaAuthorization)thread.getAuthorization());
		
			// When the requestor's authorization disables time zone conversion, the key becomes
			// GMT whatever the caller asked for.
			if (auth.isTimezoneConversionDisabled())
			{
				aKey = "GMT";
			}
		}
		
		// A null or empty key, or one with the default prefix, resolves to the thread's zone name,
		// or else to gDefaultTimeZoneName.
		if (aKey == null || aKey.length() == 0 || aKey.startsWith(USE_DEFAULT_TIMEZONE)) {
			aKey = null;
			PRThread theThread = ThreadContainer.get();
			if ( theThread != null )
				aKey = theThread.getTimeZoneName();
			if ( aKey == null || aKey.length() == 0 )
				aKey = gDefaultTimeZoneName;
		}
		ThreadLocal tlObject = (ThreadLocal)mZoneMap.get(aKey);
		if (tlObject != null)
			return (TimeZone)tlObject.get();
		// Each distinct key gets one entry, and each thread clones the zone so that changes it
		// makes stay local to it.
		tlObject = createThreadLocalZone(TimeZone.getTimeZone(aKey));
		mZoneMap.put(aKey.intern(), tlObject);
		return (TimeZone)tlObject.get();
	}
  
	private final static ThreadLocal createThreadLocalZone(final TimeZone aZone) {
		return new VicariousThreadLocal() {
			public Object get() {
				Object theInstance = super.get();
				if ( theInstance == null ) {
					theInstance = (TimeZone)aZone.clone();
					super.set(theInstance);
				}
				return theInstance;
			}
		};
	}

	// The caller's name is trimmed, and a blank name falls back to the thread's locale of the
	// given type, then to the JVM default.
	public final static String getLocaleName(int aLocaleType, String aFullName) {
		String theFullName = aFullName == null ? null : aFullName.trim();
		if (theFullName == null || theFullName.length() == 0) {
			PRThread theThread = ThreadContainer.get();
			if ( theThread != null )
				theFullName = theThread.getLocaleName(aLocaleType);
			if ( theFullName == null || theFullName.length() == 0 )
				theFullName = gDefaultLocaleName;
		}
		return theFullName;
	}

	public final static Locale getLocale(int aLocaleType, String aFullName) {
		Locale theLocale;
		String theFullName = getLocaleName(aLocaleType, aFullName);
		theLocale = (Locale)gName2LocaleMap.get(theFullName);
		if (theLocale == null) {
			String language = "", country = "", variant = "";
			// For example, "en_US_POSIX" splits into "en", "US" and "POSIX", "de_AT" into "de" and
			// "AT", and "fr" gives a language only.
			int idx1 = theFullName.indexOf('_');
			if (idx1 < 0)	// default format is language only
				language = theFullName;
			else {
				language = theFullName.substring(0, idx1++);
				int idx2 = theFullName.indexOf('_', idx1);
				if (idx2 < 0)	// country only specified in format ll_CC
					country = theFullName.substring(idx1);
				else {
					country = theFullName.substring(idx1, idx2);
					variant = theFullName.substring(idx2+1);
				}
			}
			theLocale = new Locale(language, country, variant);
			gName2LocaleMap.put(theFullName.intern(), theLocale);
			// Records the toString form so that getFormat maps this Locale back to a stable cache
			// key.
			gLocale2NameMap.put(theLocale, theLocale.toString());
		}
		return theLocale;
	}

	public final static String getDefaultTimeZone() {
		return gDefaultTimeZoneName;
	}

	// Changes only later default lookups; zones already cached under other names stay as they are.
	public final static void setDefaultTimeZone(String aName) {
		gDefaultTimeZoneName = aName;
  }

}
