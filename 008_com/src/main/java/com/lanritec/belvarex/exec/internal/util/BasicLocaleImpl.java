package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.BasicLocale;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Immutable value for one locale; instances are pooled by key in gLocaleMap so equal requests
 * share one object.
 */
public class BasicLocaleImpl
   extends BasicLocale
{
   private static final String VERSION = ModuleVersion.register("$Id: BasicLocaleImpl.java 122049 2015-01-27 19:56:49Z SamRivers $");

   // lookup table mapping locale keys to the shared locale objects
   private static ConcurrentMap gLocaleMap = new ConcurrentHashMap();

   private final String mLanguage;
   private final String mCountry;
   private final String mVariant;
   /**
    * Counts leading non-null parts: 1 for language only, 2 with a country, 3 with country and
    * variant. A variant without a country is not counted.
    */
   private final int mValidPartCount;
   private final String mLocaleString;

   private BasicLocaleImpl(String aLanguage, String aCountry, String aVariant, String aKey, String aLocaleString)
   {
      super(aKey);
      mLanguage = aLanguage;
      mCountry = aCountry;
      mVariant = aVariant;
      mLocaleString = aLocaleString;
      
      // Language is always counted, even when it is the empty string.
      int theValidPartCount = 1;
      if (mCountry != null)
      {
         ++theValidPartCount;
         if (mVariant != null)
         {
            ++theValidPartCount;
         }
      }
      mValidPartCount = theValidPartCount;

   }

   /**
    * Validates the parts of a locale and returns the object that represents it,
    * so that different requests for the same locale share one object.
    *
    * @param aLanguage The language part; must have two letters or be empty.
    * @param aCountry The country part; must have two or three letters or be empty.
    * @param aVariant The variant part.
    * @param aLocaleString The string representing the locale.
    *
    * @return The object that represents all requests for the specified locale.
    *
    * @exception InvalidLocaleException If the requested locale deviates from
    * the accepted format.
    */

   private static BasicLocale createLocale(String aLanguage, String aCountry, String aVariant, String aLocaleString)
      throws InvalidLocaleException
   {
      String theLanguage = aLanguage;
      String theCountry = aCountry;
      String theVariant = aVariant;

      // Validate the aLanguage portion.  If it is invalid, then set theLanguage
      // to null as a flag.
      if (theLanguage != null)
      {
         // Normalised to lower case so that "EN" and "en" produce the same key and share one
         // object.
         theLanguage = StringUtils.toLowerCase(null, aLanguage.trim());
         if ((theLanguage.length() != 2) && (theLanguage.length() != 0))
            theLanguage = null;
      }
      // A null language is rejected here as well as one with a bad length, so callers must always
      // pass a language, possibly empty.
      if (theLanguage == null)
      {
         throw new InvalidLocaleException("Invalid language specified: " + aLanguage);
      }

      // If there is a aCountry string, then validate it.
      if (theCountry != null)
      {
         // Normalised to upper case; an empty country is kept as "" rather than null, so it still
         // adds "_" to the key.
         theCountry = StringUtils.toUpperCase(null, aCountry.trim());
         if ((theCountry.length() != 2) && (theCountry.length() != 0) && (theCountry.length() != 3))
         {
            throw new InvalidLocaleException("Invalid country specified: " + aCountry);
         }
      }

      // strip any whitespace from a variant
      if (aVariant != null)
      {

         // A blank variant becomes null so it neither adds to the key nor counts as a valid part.
         theVariant = aVariant.trim();
         if (theVariant.length() == 0)
         {
            theVariant = null;
         }
      }

      // Check if teh language and country are null.  If they are both null, then
      // all that is left is a variant, which is invalid.
      if (((theLanguage == null) || (theLanguage.length() == 0)) &&
          ((theCountry == null) || (theCountry.length() == 0)) &&
          (theVariant != null))
      {
         throw new InvalidLocaleException("A variant requires a country and/or a language (language = " + theLanguage + ", country = " + theCountry + ", variant = " + theVariant + ")");
      }

      // acquire a pooled StringBuilder to build the key

      StringBuilder sbValue = StringBuilderFactory.acquire(256);
      // Key format is language[_country][_variant]; with no country the variant gets a double
      // underscore, e.g. "en__X", while "en" with country "US" gives "en_US".
      sbValue.append(theLanguage);
      if (theCountry != null)
      {
         sbValue.append('_').append(theCountry);
      }
      if (theVariant != null)
      {
         if (theCountry == null)
         {
            sbValue.append('_');
         }
         sbValue.append('_').append(theVariant);
      }
      // The builder is handed back to the pool in exchange for the string, so sbValue must not be
      // used after this.
      String theKey = StringBuilderFactory.exchangeForString(sbValue);

      // Check-then-put is not atomic; two threads can both create an instance, and the later put
      // wins. Callers get whichever is in the map at the get.
      if (!gLocaleMap.containsKey(theKey))
      {
         gLocaleMap.put(theKey, new BasicLocaleImpl(theLanguage, theCountry, theVariant, theKey, aLocaleString));
      }
      return (BasicLocale)(gLocaleMap.get(theKey));

   }

   /**
    * Since there can be potentially many requests for a given locale, this
    * returns a shared object so that the different locale requests use the same
    * underlying object to represent what they were asking for.
    *
    * @param aLocaleString The string representing the locale, in the form
    * language[_country[_variant]].
    *
    * @return The object that represents all requests for the specified locale.
    *
    * @exception InvalidLocaleException If the requested locale deviates from
    * the accepted format.
    */

   public static BasicLocale createLocale(String aLocaleString)
      throws InvalidLocaleException
   {
      // Null is rejected here because the split below needs a string; the private overload also
      // rejects a null language.
      if (aLocaleString == null)
      {
         throw new InvalidLocaleException("Locales cannot be formed from null values");
      }

      // Divide the language locales from the other different parts of the
      // locale string.  The parts are separated by '_'.

      int nFirstUnderscore = -1;
      int nSecondUnderscore = -1;
      nFirstUnderscore = aLocaleString.indexOf('_');
      if (nFirstUnderscore == -1)
      {
         // No underscore means the whole string is the language, so "en" is valid and "english"
         // fails the length check.
         return createLocale(aLocaleString, null, null, aLocaleString);
      }

      // Only the first two underscores split; everything after the second one, including further
      // underscores, becomes the variant. For example "en_US_a_b" gives variant "a_b".
      nSecondUnderscore = aLocaleString.indexOf('_',nFirstUnderscore+1);
      if (nSecondUnderscore == -1)
      {
         // "en_" yields an empty country, which is kept as "" and counted as a part.
         return createLocale(aLocaleString.substring(0,nFirstUnderscore), aLocaleString.substring(nFirstUnderscore+1), null, aLocaleString);
      }

      return createLocale(aLocaleString.substring(0,nFirstUnderscore), aLocaleString.substring(nFirstUnderscore+1,nSecondUnderscore),
                          aLocaleString.substring(nSecondUnderscore+1), aLocaleString);
   }

   @Override
   public int getValidPartCount()
   {
      return mValidPartCount;
   }
   @Override
   public String getLanguage()
   {
      return mLanguage;
   }

   @Override
   public String getCountry()
   {
      return mCountry;
   }

   @Override
   public String getLocaleString()
   {
      return mLocaleString;
   }
   
   @Override
   public Locale toLocale()
   {
      String sLanguage = mLanguage != null ? mLanguage : "";
      String sCountry = mCountry != null ? mCountry : "";
      String sVariant = mVariant != null ? mVariant : "";
      return new Locale(sLanguage, sCountry, sVariant);
   }
   
   @Override public String getVariant() 
   {
     return mVariant;
   }

   /**
    * Check if the specified locale is included in this one, i.e. it has this
    * locale's language and, where it specifies them, its country and variant.
    *
    * @param locale The object that represents a particular locale, just like
    * the object returned using the createLocale() call.
    *
    * @return True if the specified locale is included in this one.
    */

   @Override
   public boolean isLocaleIncluded(BasicLocale locale)
   {
      if (locale == null)
         return false;

      // A locale with more parts than this one is more specific and so cannot be included in it.
      if (this.getValidPartCount() < locale.getValidPartCount())
         return false;

      // Language must match exactly; both are lower-cased when created through createLocale.
      if (!mLanguage.equals(locale.getLanguage()))
         return false;

      // An empty or missing country in the argument matches any country of this locale.
      if (locale.getCountry() == null || locale.getCountry().isEmpty())
         return true;

      if (!locale.getCountry().equals(mCountry))
         return false;

      // An empty or missing variant in the argument matches any variant of this locale.
      if (locale.getVariant() == null || locale.getVariant().isEmpty())
         return true;

      if (locale.getVariant().equals(mVariant))
         return true;
      else
         return false;
   }

}
