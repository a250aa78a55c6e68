/*
 * Caches costly formatter objects so each thread gets its own instance, keyed by locale name and
 * then by format type. The first request for a pair asks the subclass's createFormat for a
 * CreateInstanceInfo and wraps it in a ThreadLocal. That ThreadLocal invokes the creating method
 * once per thread. Static helpers resolve locale names, Locale objects and time zones from the
 * current PRThread, falling back to JVM defaults. Their results are kept in static maps shared by
 * every cache and thread.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.ibm.icu.util.TimeZone;
import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

/**
 * This class is a common cache for the expensive formatters. This cache provides a cheap way to have a thread specific
 * instance for the different types of formatters.
 */
public abstract class PerThreadCache
{

  private static final String VERSION =
      ModuleVersion.register("$Id: PerThreadCache.java 69459 2013-09-20 19:15:34Z DevUserD $");

  /**
   * Recipe for a per-thread instance: on each thread's first get, mCreatingMethod is invoked on
   * mInstance with mArgs.
   */
  protected static class CreateInstanceInfo
  {

    Method mCreatingMethod;

    Object mInstance;

    Object[] mArgs;

  }

  protected static final LogHelper oLog = new LogHelper(PerThreadCache.class);

  /**
   * Trimmed locale name to parsed Locale, filled by getLocale. The companion map sends each Locale
   * back to its toString form.
   */
  private static final Map gName2LocaleMap = new ConcurrentHashMap();

  private static final Map gLocale2NameMap = new ConcurrentHashMap();

  /**
   * Static despite the m prefix: one map from time zone name to a ThreadLocal of per-thread
   * clones, shared by all caches.
   */
  private static final Map mZoneMap = new ConcurrentHashMap();

  /** Maps locale name to map of format objects assigned to this cache */
  private final Map mLocaleMap = new ConcurrentHashMap();

  /**
   * Not final: setDefaultTimeZone replaces it. Zones already cached under their own names keep
   * their values.
   */
  private static String gDefaultTimeZoneName = TimeZone.getDefault().getID();

  private static final String gDefaultLocaleName = java.util.Locale.getDefault().toString();

  public static final String USE_DEFAULT_TIMEZONE = '\t' + "defaultzone";

  /**
   * Starts with the same text as USE_DEFAULT_TIMEZONE, so the startsWith test in getTimeZone also
   * treats this value as a request for the thread's zone.
   */
  public static final String USE_DEFAULT_TIMEZONE_PRE42SP6 = '\t' + "defaultzone_pre42sp6";

  /** Return previous or new instance of the requested format */
  protected Object getFormat(Locale aLocale, String aFormatType, Object aCreationInfo)
  {
    // Use default locale if user did not explicitly create a PRPerThreadCache specific to a locale
    if (aLocale == null)
    {
      // Locale type 0 with no name resolves to the current thread's locale, or the JVM default
      // when the thread has none.
      aLocale = getLocale(0, null);
    }

    String theLocaleName = (String) gLocale2NameMap.get(aLocale);

    if (theLocaleName == null)
    {
      theLocaleName = aLocale.toString();
    }

    Map theFormatMap;

    boolean aFormatMapExists = true;

    theFormatMap = (Map) mLocaleMap.get(theLocaleName);

    if (theFormatMap != null)
    {
      // Fast path: a ThreadLocal already registered for this locale and type returns this thread's
      // instance, creating it on first use.
      ThreadLocal theTheadLocalObject = (ThreadLocal) theFormatMap.get(aFormatType);
      if (theTheadLocalObject != null)
      {
        return theTheadLocalObject.get();
      }
    }

    // createFormat is reached only when no ThreadLocal is registered yet for this type under this
    // locale name.
    ThreadLocal theThreadLocalFormat = createThreadLocalFormat(createFormat(aFormatType, aLocale, aCreationInfo));

    if (theFormatMap == null)
    {
      // Re-read before allocating, so a format map published for this locale since the first
      // lookup is reused instead of replaced.
      theFormatMap = (Map) mLocaleMap.get(theLocaleName);
      if (theFormatMap == null)
      {
        theFormatMap = new ConcurrentHashMap();
        aFormatMapExists = false;
      }
    }

    theFormatMap.put(aFormatType, theThreadLocalFormat);

    if (!aFormatMapExists)
    {
      // The new format map is filled before it is published, so readers never see it empty. The
      // key is interned.
      mLocaleMap.put(theLocaleName.intern(), theFormatMap);
    }

    return theThreadLocalFormat.get();
  }

  /** Create or access custom formatters. **/
  protected abstract CreateInstanceInfo createFormat(String aFormatType, Locale aLocale, Object aInfo);

  private static final ThreadLocal createThreadLocalFormat(final CreateInstanceInfo aInfo)
  {
    return (new VicariousThreadLocal() {

      public Object get()
      {
        Object theInstance = super.get();

        if (theInstance == null)
        {
          try
          {
            // A failed invocation is logged and null returned. Nothing is stored, so the next get
            // on this thread tries again.
            theInstance = (aInfo.mCreatingMethod).invoke(aInfo.mInstance, aInfo.mArgs);
            super.set(theInstance);
          }
          catch (Exception e)
          {
            oLog.error("Cannot clone format instance", e);
          }
        }

        return (theInstance);
      }

    });
  }

  public static final TimeZone getTimeZone(String aTimeZoneName)
  {
    PRThread theThread = ThreadContainer.get();

    if (theThread != null)
    {
      // With timezone conversion disabled for the thread's authorization, the caller's name is
      // ignored and "GMT" is used.
      if (((PegaAuthorization) theThread.getAuthorization()).isTimezoneConversionDisabled())
      {
        aTimeZoneName = "GMT";
      }
    }

    // If timezone name is not provided they take the default from the current thread
    if ((aTimeZoneName == null) || (aTimeZoneName.length() == 0) || (aTimeZoneName.startsWith(USE_DEFAULT_TIMEZONE)))
    {
      // Assign the default if one is not provided
      aTimeZoneName = null;

      PRThread theCurrentThread = ThreadContainer.get();
      if (theCurrentThread != null)
      {
        aTimeZoneName = theCurrentThread.getTimeZoneName();
      }

      if ((aTimeZoneName == null) || (aTimeZoneName.length() == 0))
      {
        // Resolution order: explicit name, then the thread's zone name, then gDefaultTimeZoneName.
        // A tab plus "defaultzone" on a thread with no zone therefore ends at the JVM default ID.
        aTimeZoneName = gDefaultTimeZoneName;
      }
    }

    ThreadLocal theTimeZoneFormat;

    theTimeZoneFormat = (ThreadLocal) mZoneMap.get(aTimeZoneName);

    if (theTimeZoneFormat != null)
    {
      return (TimeZone) theTimeZoneFormat.get();
    }

    theTimeZoneFormat = createThreadLocalZone(TimeZone.getTimeZone(aTimeZoneName));

    mZoneMap.put(aTimeZoneName.intern(), theTimeZoneFormat);

    return (TimeZone) theTimeZoneFormat.get();
  }

  private static final ThreadLocal createThreadLocalZone(final TimeZone aZone)
  {
    return (new VicariousThreadLocal() {

      public Object get()
      {
        Object theInstance = super.get();

        if (theInstance == null)
        {
          // Each thread receives its own clone of the shared zone, so changes made through one
          // thread's copy stay on that thread.
          theInstance = aZone.clone();
          super.set(theInstance);
        }

        return (theInstance);
      }

    });
  }

  public static final String getLocaleName(int aLocaleType, String aLocaleName)
  {
    if (aLocaleName != null)
    {
      aLocaleName = aLocaleName.trim();
    }

    // If locale name is not provided they take the default from the current thread
    if ((aLocaleName == null) || (aLocaleName.length() == 0))
    {
      // Assign the default if one is not provided
      aLocaleName = null;

      PRThread theCurrentThread = ThreadContainer.get();
      if (theCurrentThread != null)
      {
        // A blank or all-space name falls back to the thread's locale for this type, then to the
        // JVM default locale name.
        aLocaleName = theCurrentThread.getLocaleName(aLocaleType);
      }

      if ((aLocaleName == null) || (aLocaleName.length() == 0))
      {
        aLocaleName = gDefaultLocaleName;
      }
    }

    return aLocaleName;
  }

  public static final Locale getLocale(int aLocaleType, String aLocaleName)
  {
    aLocaleName = getLocaleName(aLocaleType, aLocaleName);

    Locale theLocale = (Locale) gName2LocaleMap.get(aLocaleName);

    if (theLocale == null)
    {
      String theLanguage = "";
      String theCountry = "";
      String theVariant = "";

      int theFirstSeperatorIndex = aLocaleName.indexOf('_');

      if (theFirstSeperatorIndex < 0)
      {
        // just a language
        theLanguage = aLocaleName;
      }
      else
      {
        theLanguage = aLocaleName.substring(0, theFirstSeperatorIndex);

        int theSecondSeperatorIndex = aLocaleName.indexOf('_', (theFirstSeperatorIndex + 1));

        if (theSecondSeperatorIndex < 0)
        {
          // language with country
          theCountry = aLocaleName.substring(theFirstSeperatorIndex + 1);
        }
        else
        {
          // language with country and variant
          theCountry = aLocaleName.substring((theFirstSeperatorIndex + 1), theSecondSeperatorIndex);
          // Text after the second underscore is kept whole, so "a_b_c_d" gives language "a",
          // country "b" and variant "c_d".
          theVariant = aLocaleName.substring(theSecondSeperatorIndex + 1);
        }
      }

      theLocale = new Locale(theLanguage, theCountry, theVariant);

      gName2LocaleMap.put(aLocaleName.intern(), theLocale);
      // The Locale constructor lowercases the language and uppercases the country. For example,
      // "EN_us" is cached under "EN_us", while its reverse entry reads "en_US".
      gLocale2NameMap.put(theLocale, theLocale.toString());
    }

    return theLocale;
  }

  public static final String getDefaultTimeZone()
  {
    return gDefaultTimeZoneName;
  }

  public static final void setDefaultTimeZone(String aTimeZoneName)
  {
    // Not validated. It applies only when a requested name is blank or marks the default and the
    // thread supplies no zone.
    gDefaultTimeZoneName = aTimeZoneName;
  }
}
