package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.util.Hashtable;

/**
 * A replacement for java.util.Locale which makes language, country, and
 * variant codes case-insensitive. This class is intended for internal
 * BelvaRex use only.</p>
 * <p><b>Warning</b>: The locales returned by BasicLocale.createLocale
 * are singletons. They should <b>not</b> be modified for any reason. For
 * convenience of internal locale usage, the language component is kept as
 * given even if it does not conform to the official specification
 * (e.g, "EN" makes it through untouched). The rest of BelvaRex
 * should be aware of this possibility.
 */
public class BasicLocale
  {
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register(
      "$Id: BasicLocale.java,v 1.12 2006/04/26 21:10:16 devuser Exp $");

  /**
   * Hashtable of existing locales, keyed by the generated string representation
   * of the locale (language_country_variant).
   */
  private static Hashtable gLocaleMap = new Hashtable();

  /**
   * The language component of this locale. The set of valid two-letter language
   * codes is defined by ISO-639.
   */
  private String mLanguage = null;

  /**
   * The country component of this locale. The set of valid two-letter country
   * codes is defined by ISO-3166.
   */
  private String mCountry = null;

  /** The variant component of this locale. There are no declared rules for it. */
  private String mVariant = null;

  /**
   * The String constructed for this object, which is expected to be unique
   * relative to other existing locales.
   */
  private String mKey = null;

  /**
   * The number of valid pieces for this locale. Valid pieces are things that
   * are non-null.
   */
  private int mValidPartCount = 0;

  /**
   * Constructor private; only meant to be called when a creation method is used
   * to generate a new locale.
   */
  private BasicLocale()
    {
    }

  /**
   * Constructor private; only meant to be called when a creation method is used
   * to generate a new locale.
   * @param aLanguage Language to use for the locale object.
   * @param aCountry Country to use for the locale object.
   * @param aVariant Variant to use for the locale object.
   * @param aKey Unique string representation of the locale object.
   */
  private BasicLocale(String aLanguage, String aCountry, String aVariant,
                      String aKey)
    {
    mLanguage = aLanguage;
    mCountry = aCountry;
    mVariant = aVariant;
    mKey = aKey;

    // Figure out how many valid fields this locale has.
    mValidPartCount = 1;
    if (mCountry != null)
      {
      mValidPartCount++;
      if (mVariant != null)
        {
        mValidPartCount++;
        }
      }
    }

  /**
   * Returns an internal locale object. If a defective locale is provided (e.g,
   * a variant without a country and/or language), an InvalidLocaleException
   * is thrown.
   * @param aLanguage Language to use for the locale object.
   * @param aCountry Country to use for the locale object.
   * @param aVariant Variant to use for the locale object.
   * @return An internal locale object which matches the arguments.
   * @throws InvalidLocaleException If the specified information would result
   * in a defective locale (e.g, a variant without a country and/or language)
   */
  public static BasicLocale createLocale(String aLanguage, String aCountry,
                                         String aVariant)
    throws InvalidLocaleException
    {
    // Create a locale from the arguments, and package it as an internal
    // locale object.
    String theLanguage = aLanguage;
    String theCountry = aCountry;
    String theVariant = aVariant;

    // Basic checking on legality.
    // Capitalizing is illegal, but we still handle it convenience.
    if (theLanguage != null)
      {
      theLanguage = StringUtils.toLowerCase(
        null, StringPool.add(aLanguage.trim()));
      // Only a two-letter code or the empty string is kept. Any other length turns the language to
      // null, and the check below rejects it.
      if (!((theLanguage.length() == 2) || theLanguage.length() == 0))
        {
        theLanguage = null;
        }
      }

    // A null language and a language of the wrong length both end up here, so either one throws.
    if (theLanguage == null)
      {
      throw new InvalidLocaleException(
        "Invalid language specified: " + aLanguage);
      }

    // Capitalizing is illegal, but we still handle it convenience.
    if (theCountry != null)
      {
      theCountry = StringUtils.toUpperCase(
          null, StringPool.add(aCountry.trim()));
      // The country must be two letters or empty after trimming. Anything else throws at once
      // instead of falling back to null.
      if (!((theCountry.length() == 2) || theCountry.length() == 0))
        {
        throw new InvalidLocaleException(
          "Invalid country specified: " + aCountry);
        }
      }

    // Variant is completely non-dictated and free, but it can't be empty.
    theVariant = (aVariant == null)
                 || (aVariant.trim().length() == 0)
                 ? null
                 : StringPool.add(aVariant.trim());

    // Cannot have a variant w/o a language or country.
    if (((theLanguage == null) || (theLanguage.length() == 0))
        && ((theCountry == null) || (theCountry.length() == 0))
        && (theVariant != null))
      {
      throw new InvalidLocaleException("A variant requires a country "
                                       + "and/or a language "
                                       + "(language = " + theLanguage + ", "
                                       + "country = " + theCountry + ", "
                                       + "variant = " + theVariant + ")");
      }

    // If we reach this point, then we have a legal or semi-legal locale. Hash it
    // and return.
    StringBuffer sbValue = StringBufferFactory.acquire(256);
    sbValue.append(theLanguage);
    if (theCountry != null)
      {
      sbValue.append('_').append(theCountry);
      }
    if (theVariant != null)
      {
      // With no country, a second underscore keeps the variant in the third slot. For example,
      // language "en" with variant "X" gives the key "en__X", not "en_X".
      if (theCountry == null)
        {
        sbValue.append('_');
        }
      sbValue.append('_').append(theVariant);
      }
    String theKey = StringPool.add(sbValue);
    StringBufferFactory.release(sbValue);

    // Put it in cache.
    BasicLocale theLocale = (BasicLocale)gLocaleMap.get(theKey);
    // The get and put are not one atomic step, so two threads can each create an instance for the
    // same key. The later put replaces the earlier one in the map, but a caller may still hold the
    // first instance.
    if (theLocale == null)
      {
      // The cached object keeps aLanguage exactly as passed, untrimmed and in its original case,
      // while the key uses the lowercased form. So "EN" and "en" share one key, and whichever call
      // arrives first decides what getLanguage returns for both.
      theLocale = new BasicLocale(aLanguage, theCountry, theVariant, theKey);
      gLocaleMap.put(theKey, theLocale);
      }
    return theLocale;
    }

  /**
   * Creates a locale based on the specified locale string. The proper format
   * for the string is {@literal <}language{@literal >}_{@literal <}country{@literal >}
   * _{@literal <}variant{@literal >}.&nbsp;{@literal <}language{@literal >} should be the
   * two-letter language code, with {@literal <}country{@literal >} being the two-letter
   * country code.
   * Everything after the second underscore is a variant.
   * @param aLocaleString Locale string, which is in the format of
   * {@literal <}language{@literal >}_{@literal <}country{@literal >}_{@literal <}variant{@literal >}
   * @return A locale object which is best equivalent to the specified string.
   * @throws InvalidLocaleException If the resulting locale string is illegal.
   */
  public static BasicLocale createLocale(String aLocaleString)
    throws InvalidLocaleException
    {
    if (aLocaleString == null)
      {
      throw new InvalidLocaleException("Locales cannot be formed from null "
                                       + "values");
      }

    int nFirstUnderscore = -1;
    int nSecondUnderscore = -1;

    // At a minimum, language will exist. Find the first underscore; if it
    // does not exist, then the string consists of only a language string.
    nFirstUnderscore = aLocaleString.indexOf('_');
    // With no underscore, the whole string is the language, so "en" passes straight through as the
    // language argument.
    if (nFirstUnderscore == -1)
      {
      return createLocale(aLocaleString, null, null);
      }

    // Try to find the second underscore. If it does not exist, then
    // we consider it to be a two-dimensional locale string.
    nSecondUnderscore = aLocaleString.indexOf('_', nFirstUnderscore + 1);
    // With one underscore, everything after it is the country, for example "en_US" gives "en" and
    // "US". With two, everything after the second one is the variant, so "en_US_a_b" has the
    // variant "a_b".
    if (nSecondUnderscore == -1)
      {
      // Variant is not present.
      return createLocale(
        StringPool.add(aLocaleString, 0, nFirstUnderscore),
        StringPool.add(aLocaleString, nFirstUnderscore + 1),
        null);
      }
    else
      {
      // Country and variant present.
      return createLocale(
        StringPool.add(aLocaleString, 0, nFirstUnderscore),
        StringPool.add(aLocaleString, nFirstUnderscore + 1,
                nSecondUnderscore),
        StringPool.add(aLocaleString, nSecondUnderscore + 1));
      }
    }

  /**
   * Returns the string representation of this locale.
   * @return The string representation of this locale.
   */
  public String toString()
    {
    return mKey;
    }

  /**
   * Returns the number of valid components for this locale.
   * @return The number of valid components for this locale.
   */
  public int getValidPartCount()
    {
    return mValidPartCount;
    }

  /**
   * Returns the language of this locale.
   * @return The language of this locale, as given in the constructor.
   */
  public String getLanguage()
    {
    return mLanguage;
    }

  /**
   * Returns the country of this locale.
   * @return The country of this locale, as given in the constructor.
   */
  public String getCountry()
    {
    return mCountry;
    }

  /**
   * Returns the variant of this locale.
   * @return The variant of this locale, as given in the constructor.
   */
  public String getVariant()
    {
    return mVariant;
    }
  }
