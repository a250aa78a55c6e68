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
 * The implementation of {@link BasicLocale}.
 */
public class BasicLocaleImpl extends BasicLocale
{
		/**
     * Copyright string constant.
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd."; //$NON-NLS-1$
    
    /**
     * Version string constant.
     */
    public static final String VERSION = ModuleVersion.register("$Id: BasicLocaleImpl.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

	// If a locale value is set again, we return the current mapping.
	private static ConcurrentMap gLocaleMap = new ConcurrentHashMap();
	
	private final String mLanguage; // e.g. en, ja or fr. Lower case.
	private final String mCountry; // e.g. US, JP or FR. Upper case.
	private final String mVariant; // e.g. WIN (for Windows), MAC (for Macintosh)

	// Number of valid components: the language plus any non-null country and variant
	private final int mValidPartCount;
	
	// Original locale string that was used to construct this
	private final String mLocaleString;
	
  /**
   * Instances are built only by createLocale, which normalises the parts and registers one
   * instance per key in gLocaleMap.
   */
  private BasicLocaleImpl( String aLanguage, String aCountry, String aVariant, String aKey, String aLocaleString )
  {
  	super(aKey);
  	
  	mLanguage = aLanguage;
  	mCountry = aCountry;
  	mVariant = aVariant;
  	mLocaleString = aLocaleString;

  	// Count the number of valid components: language and then any non-null country and variant
  	int validPartCount = 1;
  	// A variant is counted only when a country is present, so language plus variant with no
  	// country gives a count of 1.
  	if (mCountry != null)
  	{
  		validPartCount++;
  		if (mVariant != null)
  		{
  			validPartCount++;
  		}
  	}
  	mValidPartCount = validPartCount;
  }
  
  /**
   * <p>Creates a new BasicLocale instance from the values supplied as parameters.
   * If there is already a BasicLocale instance for the supplied values, then that
   * instance will be returned.</p>
   *   
   * @param aLanguage A two character code representing the language
   * @param aCountry A two character code representing the country
   * @param aVariant A variant of the country
   * @param aLocaleString The string the locale was created from
   * @return the BasicLocale instance
   * @exception InvalidLocaleException if the language, the country or the combination of values is not valid
   */
  private static BasicLocale createLocale(String aLanguage, String aCountry, String aVariant, String aLocaleString) throws InvalidLocaleException
  {
  	// Validate all the parameters passed to this routine
  	String theLanguage = aLanguage;
  	String theCountry = aCountry;
  	String theVariant = aVariant;
  	
    if ( theLanguage != null )
    {
    	theLanguage = StringUtils.toLowerCase(null, aLanguage.trim());
    	// An empty language is accepted, so "_US" yields language "" and country "US"; only
    	// lengths other than 0 or 2 are rejected.
    	if ( theLanguage.length() != 2 && theLanguage.length() != 0)
    	{
    		theLanguage = null;//Cleared, so that the exception is raised.
    	}
    }
    if ( theLanguage == null )
    {
    	throw new InvalidLocaleException( "Invalid language specified: " + aLanguage );
    }

  	if ( theCountry != null )
    {
    	// Country keeps an empty string rather than null, so "en_" gives key "en_" and a part
    	// count of 2.
    	theCountry = StringUtils.toUpperCase(null, aCountry.trim());
    	if (theCountry.length() != 2 && theCountry.length() != 0)
    	{
    		throw new InvalidLocaleException( "Invalid country specified: " + aCountry );
    	}
    }
    // A blank variant becomes null so that it adds no key segment and no part count.
    if ( aVariant != null && aVariant.trim().length() != 0 )
    	theVariant = aVariant.trim();
    else
    	theVariant = null;

    // Validate combinations of fields
    if ( (theLanguage == null || theLanguage.length() == 0) && (theCountry == null || theCountry.length() == 0) && theVariant != null )
    {
    	throw new InvalidLocaleException( "A variant requires a country and/or a language (language = " +
    			theLanguage + ", country = " + theCountry + ", variant = " + theVariant +")" );
    }
    else
    {
      // 
      // Create the key used to look up this BasicLocale instance
      //   
      StringBuilder sbValue = StringBuilderFactory.acquire(256);
      
      // Build a string of the form: nn_nn_vvvv
      sbValue.append(theLanguage);
      if (theCountry != null)
       	sbValue.append('_').append(theCountry);
      if (theVariant != null)
      {
      	// With no country, a second underscore keeps the variant in third position, e.g. "en" and
      	// "MAC" give key "en__MAC".
      	if (theCountry == null)
      		sbValue.append('_');
     		sbValue.append('_').append(theVariant);
      }
      
      String theKey = StringBuilderFactory.exchangeForString(sbValue);
    	
      // Make sure there is only one instance of the locale for this key 
      if ( ! gLocaleMap.containsKey( theKey ) )
      {
      	// The containsKey and put steps are not atomic, so two threads may both build an instance;
      	// get returns whichever was stored last, and later calls reuse it.
      	gLocaleMap.put( theKey, new BasicLocaleImpl( theLanguage, theCountry, theVariant, theKey, aLocaleString ));
      }
    	
      // The first instance stored for a key keeps its original mLocaleString, so "en_US" and "
      // en_us " share one object that reports the first string it was built from.
      return (BasicLocale)gLocaleMap.get( theKey );
    }
  }

  /**
   * <p>Creates a new BasicLocale instance from the string supplied.
   * If there is already a BasicLocale instance for the supplied value, then that
   * instance will be returned.</p>
   * <p>Expected format of string value: <br>
   * nn              (language only)<br>
   * nn_nn           (language plus country)<br>
   * nn_nn_vvvv      (language plus country plus windows/mac variant)
   * </p>
   * <i>Examples:</i><br>
   * <ul>
   * <li>en</li>
   * <li>fr_FR_MAC</li>
   * </ul>
   *   
   * @param aLocaleString A string containing the input parts, seperated by underscores (_)
   * @return the BasicLocale instance
   * @exception InvalidLocaleException if the string supplied is not in the correct format
   */
  public static BasicLocale createLocale( String aLocaleString ) throws InvalidLocaleException
  {
    if ( aLocaleString == null )
    {
      throw new InvalidLocaleException("Locales cannot be formed from null values");
    }

    // Look for language-country-variant delimiters
    int nFirstUnderscore = -1;
    int nSecondUnderscore = -1;
    // Only the first two underscores split the string; anything after the second underscore,
    // including further underscores, becomes the variant.
    nFirstUnderscore = aLocaleString.indexOf('_');
    if ( nFirstUnderscore == -1 )
    { // no separators, so just a language
      return createLocale(aLocaleString, null, null, aLocaleString);
    }
    nSecondUnderscore = aLocaleString.indexOf('_', nFirstUnderscore+1);
    if ( nSecondUnderscore == -1 )
    { // only one separator, so language plus country
      return createLocale(aLocaleString.substring(0, nFirstUnderscore), aLocaleString.substring(nFirstUnderscore+1), null, aLocaleString);
    }

    // language, country and variant
    return createLocale(aLocaleString.substring(0, nFirstUnderscore), aLocaleString.substring(nFirstUnderscore+1, nSecondUnderscore), aLocaleString.substring(nSecondUnderscore+1), aLocaleString);
  }
  
  /**
   * Returns the number of valid parts (language,country,variant) which make up this locale value
   * @return The number of valid parts
   */
  @Override
  public int getValidPartCount()
	{
  	return mValidPartCount;
	}
  
  
  /**
   * Returns the language part of the string, as a String.
   * @return a string representing the language.
   */
  @Override
  public String getLanguage()
  {
    return mLanguage;
  }

	/**
	 * Returns the country part of the string, as a String.
   * @return a string representing the country.
	 */
  @Override
  public String getCountry()
  {
    return mCountry;
  }
  
  /**
	 * Returns the string that this basic locale was created from
   * @return the string that this basic locale was created from
	 */
  public String getLocaleString()
  {
  	return mLocaleString;
  }

  /**
   * Returns a Java Locale object built from this Basic Locale object. Where values
   * are null, then an empty string is used in their place.
   * @return A basic a Locale object
   */
  @Override
  public Locale toLocale()
  {
  	String sLanguage = mLanguage != null ? mLanguage : "";//$NON-NLS-1$
  	String sCountry = mCountry != null ? mCountry : "";//$NON-NLS-1$
  	String sVariant = mVariant != null ? mVariant : "";//$NON-NLS-1$
  	return new Locale(sLanguage, sCountry, sVariant);
  }
  
  /**
	 * Returns the platform variation part of the string, as a String.
   * @return a string representing the platform variation.
	 */
  @Override
  public String getVariant()
  {
    return mVariant;
  }
  
  /**
   * Return whether this locale falls within another, given locale;
   * that is, whether the given locale is equal to, or falls logically above, this locale
   * Note: these are not strictly equivilents
   */
  @Override
  public boolean isLocaleIncluded(BasicLocale locale)
  {
	  if (locale == null) return false;
	  // A locale with more parts than this one cannot include it; e.g. this en_US (2) against
	  // en_US_MAC (3) returns false.
	  if (this.getValidPartCount() < locale.getValidPartCount()) return false;
	  if (!this.mLanguage.equals(locale.getLanguage())) return false;
	  // An empty or null country on the given locale matches any country here, so "en" includes
	  // "en_US" and "en_US_MAC".
	  if (locale.getCountry() == null || locale.getCountry().isEmpty()) return true;
	  if (!locale.getCountry().equals(this.mCountry)) return false;
	  if (locale.getVariant() == null || locale.getVariant().isEmpty())	return true;
	  if (!locale.getVariant().equals(this.mVariant)) return false;

	  return true;
  }

}
