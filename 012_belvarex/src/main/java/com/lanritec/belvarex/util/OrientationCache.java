package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;

import java.awt.ComponentOrientation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides a cache whose keys are locale strings, values of which,
 * expressed as the locale's original string definition and the corresponding
 * ComponentOrientation for the locale.
 *
 */
public class OrientationCache
{
  /**
    Copyright string.
  */
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";

  /**
    Version string.
  */
  public static final String VERSION = ModuleVersion.register("$Id: OrientationCache.java,v 1.2 2006/04/26 21:10:16 devuser Exp $");

  /**
    Return the ComponentOrientation associated with aLocale, if any
   @param   aLocale   The locale string to identify the locate
   @return  ComponentOrientation associated with aLocale or null if not found
   @throws  InvalidLocaleException if aLocale does not match the format <language_country_variant>
  */
  public static ComponentOrientation getOrientation(String aLocale) throws InvalidLocaleException
  {
    if (aLocale == null)
      return null;

    // Keys are the raw locale strings, so "en_US" and "en_us" are cached separately.
    ComponentOrientation coRetVal = (ComponentOrientation) oOrientations.get(aLocale);

    // Two threads may both miss and compute; each put stores an equal orientation, so the race
    // only costs repeated work.
    if (coRetVal == null)
    {
      // might not exist; if not then create a ComponentOrientation for it
      BasicLocale blParsed = BasicLocale.createLocale(aLocale);
      String      sLanguage = blParsed.getLanguage();
      String      sCountry = blParsed.getCountry();
      String      sVariant = blParsed.getVariant();

      // Locale rejects null parts, so missing parts become empty strings.
      if (sLanguage == null)
        sLanguage = "";
      if (sCountry == null)
        sCountry = "";
      if (sVariant == null)
        sVariant = "";

      coRetVal = ComponentOrientation.getOrientation(new Locale( sLanguage, sCountry, sVariant ));
      oOrientations.put(aLocale, coRetVal);
    }

    return coRetVal;
  }

  /**
   * Stores the existing entries (key is the original locale string
   * [eg. en_us], and value is the ComponentOrientation for the locale).
  */
  private static final Map oOrientations = Collections.synchronizedMap( new HashMap() );
}
