package com.lanritec.belvarex.pub.util;

import com.lanritec.ibm.icu.impl.ICUResourceBundle;
import com.lanritec.ibm.icu.impl.LocaleUtility;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.text.DecimalFormat;
import com.lanritec.ibm.icu.text.DecimalFormatSymbols;
import com.lanritec.ibm.icu.text.NumberFormat;
import com.lanritec.ibm.icu.text.RuleBasedNumberFormat;
import com.lanritec.ibm.icu.util.Currency;
import com.lanritec.ibm.icu.util.UResourceBundle;
import com.lanritec.jsr166backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Locale aware formatter and parser of numbers.
 */
public class PRNumberFormat extends PerThreadCache
{
   private static final String VERSION = ModuleVersion.register("$Id: PRNumberFormat.java 194398 2016-05-25 09:15:58Z jdeveloper $");    
   
    private static final LogHelper oLog = new LogHelper(PRNumberFormat.class);

    /**
     * The tab prefix keeps these names distinct from DecimalFormat patterns, since
     * createRealFormat tells them apart by the leading tab.
     */
    public static final String DEFAULT_DECIMAL      = "\tdecimal_default";
    public static final String DEFAULT_INTEGER      = "\tinteger_default";
    public static final String DEFAULT_CURRENCY     = "\tcurrency_default";
    public static final String DEFAULT_PERCENT      = "\tpercent_default";
    public static final String DEFAULT_DURATION     = "\tduration_default";
    public static final String DEFAULT_ORDINAL      = "\tordinal_default";
    public static final String DEFAULT_SPELLOUT     = "\tspellout_default";

    /**
     * Sentinel values for the digits argument. Any non-negative value means an exact count of
     * fraction digits.
     */
    public static final int CURRENCY_PRECISION = -2;
    public static final int DEFAULT_PRECISION = -1;
    /**
     * These lookups are unsynchronised. Two threads may both resolve the same key, and the later
     * put simply replaces the earlier equal value.
     */
    private static final Map gCurrencyNameMap = new ConcurrentHashMap();
    private static final Map gLocaleToCurrencyMap  = new ConcurrentHashMap();


    private static final PRNumberFormat numberBaseInstance = new PRNumberFormat();
    private static final Class[] createRealFormatArgList =
    {
       String.class,
       Locale.class,
       Object.class,
    };
    /**
     * Located once by reflection. createRealFormat must keep the parameter types in
     * createRealFormatArgList, or the lookup fails and this stays null with only a logged error.
     */
    private static final Method createFormatMethod;
    static
    {
       Method method = null;
       try
       {
          method = PRNumberFormat.class.getDeclaredMethod(
             "createRealFormat", createRealFormatArgList);
       }
       catch (Exception ex)
       {
          oLog.error("Unable to locate createRealFormat method", ex);
       }
       createFormatMethod = method;
    }


    /**
     * Format a value for output as string
     * @param aLocale       Locale name or null
     * @param aPattern      Format pattern, null implies default
     * @param aGroupingUsed Grouping
     * @param aCurrency     Currency (for currency default)
     * @param aValue        Value to format
     *
     * @return String representation of value
     */
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aValue)
    {
       return format(aLocale, aPattern, aGroupingUsed, aCurrency, DEFAULT_PRECISION, aValue);
    }
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aDigits,
       int aValue)
    {
       return format(aLocale, aPattern, aGroupingUsed, aCurrency, aDigits, aValue, null);
    }
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aDigits,
       int aValue,
       RoundingMode aMode)
    {
       Locale theLocale = getLocale(2, aLocale);
       // aPattern selects the format. Null or a DEFAULT_* name gives a built-in format, and
       // anything else is treated as a DecimalFormat pattern.
       NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
       if (aMode != null || aDigits == CURRENCY_PRECISION) nf = (NumberFormat)nf.clone();
       nf.setGroupingUsed(aGroupingUsed);
       Currency useCurrency = getCurrency(theLocale, aCurrency);
       setFractionDigits(nf, useCurrency, aDigits);
       if (aMode != null) nf.setRoundingMode( aMode );
       StringBuffer sb = StringBufferFactory.acquire(128);
       FieldPosition fp = getInitializedFieldPosition();
       nf.format(aValue, sb, fp );
       return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * @param aLocale       Locale name or null
     * @param aPattern      Format pattern, null implies default
     * @param aGroupingUsed Grouping
     * @param aCurrency     Currency (for currency default)
     * @param aValue        Value to format
     *
     * @return String representation of value
     */
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       double aValue)
    {
       return format(aLocale, aPattern, aGroupingUsed, aCurrency, DEFAULT_PRECISION, aValue);
    }
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aDigits,
       double aValue)
    {
       return format(aLocale, aPattern, aGroupingUsed, aCurrency, aDigits, aValue, null);
    }
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aDigits,
       double aValue,
       RoundingMode aMode)
    {
       Locale theLocale = getLocale(2, aLocale);
       NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
       if (aMode != null || aDigits == CURRENCY_PRECISION) nf = (NumberFormat)nf.clone();
       nf.setGroupingUsed(aGroupingUsed);
       Currency useCurrency = getCurrency(theLocale, aCurrency);
       setFractionDigits(nf, useCurrency, aDigits);
       if (aMode != null) nf.setRoundingMode( aMode );
       StringBuffer sb = StringBufferFactory.acquire(128);
       FieldPosition fp = getInitializedFieldPosition();
       nf.format(aValue, sb, fp );
       return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * @param aLocale       Locale name or null
     * @param aPattern      Format pattern, null implies default
     * @param aGroupingUsed Grouping
     * @param aCurrency     Currency (for currency default)
     * @param aValue        Value to format
     *
     * @return String representation of value
     */
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       BigDecimal aValue)
    {
       return format(aLocale, aPattern, aGroupingUsed, aCurrency, DEFAULT_PRECISION, aValue);
    }
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aDigits,
       BigDecimal aValue)
    {
       return format(aLocale, aPattern, aGroupingUsed, aCurrency, aDigits, aValue, null);
    }
    static public final String format(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       int aDigits,
       BigDecimal aValue,
       RoundingMode aMode)
    {
       Locale theLocale = getLocale(2, aLocale);
       NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
       if (aMode != null || aDigits == CURRENCY_PRECISION) nf = (NumberFormat)nf.clone();
       nf.setGroupingUsed(aGroupingUsed);
       Currency useCurrency = getCurrency(theLocale, aCurrency);
       setFractionDigits(nf, useCurrency, aDigits);
       if (aMode != null) nf.setRoundingMode( aMode );
       StringBuffer sb = StringBufferFactory.acquire(128);
       FieldPosition fp = getInitializedFieldPosition();
       nf.format(aValue, sb, fp );
       return StringBufferFactory.exchangeForString(sb);
    }

    /**
     * Parse a string to get value
     * @param aLocale       Locale name or null
     * @param aPattern      Format pattern
     * @param aGroupingUsed Grouping
     * @param aIntegerOnly  Only want integer value
     * @param aString       String to parse.  Non null
     *                      Leading and trailing whitespace is ignored
     *
     * @return Parsed number; zero for a blank string
     * @throws NumberFormatException if the string cannot be fully parsed
     */
    static public final Number parse(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       boolean aIntegerOnly,
       String aString)
    {
       return parse(aLocale, aPattern, aGroupingUsed, null, aIntegerOnly, aString);
    }
    static public final Number parse(
       String aLocale,
       String aPattern,
       boolean aGroupingUsed,
       String aCurrency,
       boolean aIntegerOnly,
       String aString)
    {
       aString = aString.trim();
       int strLength = aString.length();
       // Blank or whitespace-only input returns zero without touching the locale. A null aString
       // throws NullPointerException from trim.
       if (strLength == 0) return BigDecimal.ZERO;
       Locale theLocale = getLocale(2, aLocale);
       NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
       Currency useCurrency = getCurrency(theLocale, aCurrency);
       // Parsing uses the same currency fallback chain as formatting.
       nf.setCurrency(useCurrency);
       nf.setGroupingUsed(aGroupingUsed);
       nf.setParseIntegerOnly(aIntegerOnly);
       String exceptionMessage = null;
       try
       {
    	   ParsePosition parsePosition = getInitializedParsePosition();
    	   Number result = nf.parse(aString, parsePosition);
    	   int errPos = parsePosition.getErrorIndex();
    	   int endPos = parsePosition.getIndex();
           // Success needs a non-null result, no error index and the whole trimmed string
           // consumed. With "12abc" the format stops at index 2, which is not 5, so the input is
           // rejected instead of yielding 12.
           if (result != null && errPos == -1 && endPos == strLength) return result;

           //If we didn't parse the full length of the input string AND grouping is used AND there is at least one
           //space AND the locale's grouping separator is a non-breaking space, then replace the spaces
           //with non-breaking spaces and reparse to see if that helps
           if ( aGroupingUsed && aString.indexOf(' ') >= 0 )
           {    	   
        	   DecimalFormatSymbols dfs = ((DecimalFormat)nf).getDecimalFormatSymbols();
        	   if ( dfs != null && dfs.getGroupingSeparator() == '\u00a0' )
        	   {
        		      // Each space becomes exactly one non-breaking space, so the string keeps its
        		      // length and the endPos == strLength check below stays valid against the
        		      // original strLength.
        		      aString = StringUtils.replaceAll(aString, " ", "\u00a0");
            		  // Still need to do a reparse...
            		  parsePosition = getInitializedParsePosition();
            		  result = nf.parse(aString, parsePosition);
            	   	  errPos = parsePosition.getErrorIndex();
             	      endPos = parsePosition.getIndex();
                      if (result != null && errPos == -1 && endPos == strLength) return result;        		   
        	   }
           }
           // Throw an exception
           if (errPos != -1)
              exceptionMessage = "Unable to parse character at position = "
                     + errPos + ")";
           else if (endPos != strLength)
        	  exceptionMessage = "Unparsed data at end of string";
           else
               exceptionMessage = "Unable to parse";
           throw new NumberFormatException(exceptionMessage);
       }
       catch (RuntimeException re)
       {
          // The NumberFormatException thrown above passes through unchanged. Any other runtime
          // failure is rewrapped so callers only have to catch NumberFormatException. One example
          // is the DecimalFormat cast when nf is a rule-based format.
          if (re instanceof NumberFormatException) throw re;
          throw new NumberFormatException(re.getMessage());
       }
    }

    /**
     * Parse a string to get int value
     * Note: tries the localized integer format with and without grouping,
     * then Integer.parseInt, then the spellout format, then fails
     * @param aLocale Locale name or null
     * @param aString String to parse
     *
     * @return Int value
     */
    static public final int parseLocalizedAsInteger(String aLocale, String aString)
    {
       Number result = null;
       // Null or empty returns 0 before any parsing. Whitespace-only text reaches parse, which
       // also yields zero.
       if (aString == null || aString.equals("")) return 0;
       aLocale = getLocaleName(2, aLocale);
       try
       {
          // Grouped parsing comes first because without grouping "1,234" would stop at the
          // separator and be rejected as unparsed data.
          result = parse(aLocale, DEFAULT_INTEGER, true, true, aString);
       }
       catch (NumberFormatException nfe)
       {
          try
          {
             result = parse( aLocale, DEFAULT_INTEGER, false, true, aString );
          }
          catch (NumberFormatException nfe1)
          {
             // The exception from parseInt is discarded so the spellout attempt runs next. A
             // failure there propagates to the caller as NumberFormatException.
             try{return Integer.parseInt(aString);}catch(Exception ex){}
             result = parse( aLocale, DEFAULT_SPELLOUT, false, true, aString );
             // A Double from spellout is rejected instead of being truncated to an int.
             if (result instanceof Double)
             {
                // Old rulebased stuff might have parsed on the double version
                throw new NumberFormatException("value is a double where integer was expected");
             }
          }
       }
       // Values outside int range are narrowed by intValue, not rejected.
       return result.intValue();
    }

    /**
     * Parse a string to get double value
     * Note: tries the localized decimal format with and without grouping,
     * then Double.parseDouble, then the spellout format, then fails
     * @param aLocale Locale name or null
     * @param aString String to parse
     *
     * @return Double value
     */
    static public final double parseLocalizedAsDouble(String aLocale, String aString)
    {
       Number result = null;
       if (aString == null || aString.equals("")) return 0.0;
       aLocale = getLocaleName(2, aLocale);
       try
       {
          result = parse(aLocale, DEFAULT_DECIMAL, true, false, aString);
       }
       catch (NumberFormatException nfe)
       {
          try
          {
             result = parse(aLocale, DEFAULT_DECIMAL, false, false, aString);
          }
          catch (NumberFormatException nfe1)
          {
             // As in parseLocalizedAsInteger, this failure is swallowed so spellout gets the last
             // try.
             try{return Double.parseDouble(aString);}catch(Exception ex){}
             result = parse( aLocale, DEFAULT_SPELLOUT, false, false, aString );
          }
       }
       return result.doubleValue();
    }

    /**
     * Parse a string to get BigDecimal value
     * Note: tries the localized decimal format with and without grouping,
     * then the BigDecimal constructor, then the spellout format, then fails
     * @param aLocale Locale name or null
     * @param aString String to parse
     *
     * @return BigDecimal value
     */
    static public final BigDecimal parseLocalizedAsBigDecimal(
       String aLocale,
       String aString)
    {
       Number result = null;
       if (aString == null || aString.equals("")) return BigDecimal.ZERO;
       aLocale = getLocaleName(2, aLocale);
       try
       {
          result = parse(aLocale, DEFAULT_DECIMAL, true, false, aString);
       }
       catch (NumberFormatException nfe)
       {
          try
          {
             result = parse(aLocale, DEFAULT_DECIMAL, false, false, aString);
          }
          catch (NumberFormatException nfe1)
          {
             try{return new BigDecimal(aString);}catch(Exception ex){}
             result = parse( aLocale, DEFAULT_SPELLOUT, false, false, aString );
          }
       }
       // A Double from any path becomes its decimal string value through numberToBigDecimal.
       return numberToBigDecimal(result);
    }

    /**
     * Converts a Number object to a BigDecimal object.
     *
     * @param aValue The value to convert
     * @return The converted value
     */
    static public final BigDecimal numberToBigDecimal(Number aValue)
    {
       if (aValue == null) return null;
       if (aValue instanceof java.math.BigDecimal)
          return new BigDecimal((java.math.BigDecimal)aValue);
       if (aValue instanceof BigInteger)
          return new BigDecimal((BigInteger)aValue);
       // valueOf goes through the double's string form, so 0.1 becomes 0.1 rather than its full
       // binary expansion.
       if (aValue instanceof Double)
          return BigDecimal.valueOf(aValue.doubleValue());
       if (aValue instanceof Long)
          return new BigDecimal(aValue.longValue());
       // Integer, Float and other Number types are converted through doubleValue.
       return BigDecimal.valueOf(aValue.doubleValue());
    }

    static public final Currency getCurrency(Locale aLocale, String aCurrency)
    {
       // Fall back: requested name, requestor's base currency, locale, default locale, USD
       Currency useCurrency = getCurrencyByName(aCurrency);
       if ( useCurrency == null )
       {
          PRThread theThread = ThreadContainer.get();
          if ( theThread != null )
          {
             // A missing or blank pyBaseCurrency makes getCurrencyByName return null, so the
             // locale fallbacks are tried next.
             String tryCurrency = theThread.getRequestorPage().getString("pyBaseCurrency");
             useCurrency = getCurrencyByName(tryCurrency);
          }
       }
       if ( useCurrency == null )
       {
          useCurrency = getCurrencyByLocale(aLocale);
       }
       if ( useCurrency == null )
       {
          Locale tryLocale = getLocale(2, null);
          useCurrency = getCurrencyByLocale(tryLocale);
       }
       if ( useCurrency == null )
       {
          useCurrency = getCurrencyByName("USD");
       }
       return useCurrency;
    }

    private static Currency getCurrencyByName(String aName)
    {
        Currency useCurrency = null;
        // A null or empty name returns null, which the callers treat as try the next fallback.
        if ( aName != null && aName.length() > 0 )
        {
           useCurrency = (Currency)gCurrencyNameMap.get(aName);   // Optimise
           if ( useCurrency == null )
           {
               useCurrency = Currency.getInstance(aName);
               if ( useCurrency != null )
               {
                  // Save for next time
                  gCurrencyNameMap.put(aName, useCurrency);
               }
           }
        }
        return useCurrency;
     }

    public static Currency getCurrencyByLocale(Locale aLocale)
    {
    	Currency useCurrency = null;
    	if ( aLocale != null )
    	{
			useCurrency = (Currency)gLocaleToCurrencyMap.get(aLocale);
			if  (useCurrency == null )
			{
				// Save for next time;
				useCurrency = Currency.getInstance(aLocale);
				if ( useCurrency != null )
				{
					gLocaleToCurrencyMap.put(aLocale, useCurrency);
					// This also primes the name cache with the locale's currency code, so a later
					// lookup by that code hits the cache.
					gCurrencyNameMap.put(useCurrency.getCurrencyCode(), useCurrency);
				}
			}
    	}
    	return useCurrency;
	}
    
    private static Map gLocaleToCurrencyCodesMap = new ConcurrentHashMap();
    public static Set getCurrencyCodesForLocale(String aLocaleName)
    {
    	Set allCurrencies = null;
    	if ( aLocaleName != null )
    	{
    		Locale forFallback = getLocale(2, aLocaleName);
    		// The cache is keyed by the locale name string exactly as passed in, not by the
    		// resolved Locale.
    		allCurrencies = (Set)gLocaleToCurrencyCodesMap.get(aLocaleName);
    		if  (allCurrencies == null )
    		{
    			allCurrencies = new HashSet(500);
    			// Walks the locale fallback chain and adds every currency key found, so the set is
    			// the union over the whole chain.
    			for ( ; forFallback != null; forFallback = LocaleUtility.fallback(forFallback)) 
    			{
    			  ICUResourceBundle rb = (ICUResourceBundle)UResourceBundle.getBundleInstance("<<PEGA-EMULATION>>", forFallback);
    			  ICUResourceBundle currencies = (ICUResourceBundle)rb.get("Currencies");
    			  for (int i = 0; i < currencies.getSize(); i++) {
    			              String currencyIsoCode = currencies.get(i).getKey();
    			              allCurrencies.add(currencyIsoCode);
    			  }
   			    }
       			// The set is stored read-only because the same instance is handed to every later
       			// caller. A null name returns null.
       			Set readOnlySet = Collections.unmodifiableSet(allCurrencies);
       			gLocaleToCurrencyCodesMap.put(aLocaleName, readOnlySet);
       			allCurrencies = readOnlySet;
    		}
    	}
		return allCurrencies;
    }


    private static Map gAllCurrencies = new HashMap(500);
    static public boolean isCurrencyValid(String isoCode)
    {
        // gAllCurrencies is a plain HashMap, so every read and write happens under its lock.
        synchronized (gAllCurrencies)
        {
            Object cur = gAllCurrencies.get(isoCode);
            if(cur == null)
            {
                // A stored null marks a code already found invalid. containsKey tells it apart
                // from a code never seen, so invalid codes are not looked up again.
                if (gAllCurrencies.containsKey(isoCode))
                {
                    return false;
                }
            }
            else
                return true;

            Currency theCurrency = null;
            try
            {
                theCurrency = Currency.getInstance(isoCode);
            }
            catch (IllegalArgumentException iae)
            {
                theCurrency = null;
            }
            // Invalid codes are cached as null so the next call answers from the map.
            gAllCurrencies.put(isoCode, theCurrency);
            return theCurrency != null;
        }
    }


    private static void setFractionDigits(NumberFormat nf, Currency useCurrency, int digits)
    {
        // Non-negative digits fix exactly that many decimals. CURRENCY_PRECISION uses the
        // currency's default digits and rounding increment. Any other negative value, including
        // DEFAULT_PRECISION, allows 0 to 3, so 1.23456 formats as 1.235 and 2.5 as 2.5.
        if (digits >= 0)
        {
            nf.setMinimumFractionDigits(digits);
            nf.setMaximumFractionDigits(digits);
        }
        else if ( digits == CURRENCY_PRECISION )
        {
            if ( nf instanceof DecimalFormat )
            {
                ((DecimalFormat)nf).setRoundingIncrement(useCurrency.getRoundingIncrement());
            }
            int defaultDigits = useCurrency.getDefaultFractionDigits();
            nf.setMinimumFractionDigits(defaultDigits);
            nf.setMaximumFractionDigits(defaultDigits);
        }
        else
        {
        	nf.setMinimumFractionDigits(0);
            nf.setMaximumFractionDigits(3);
        }
        nf.setCurrency(useCurrency);
      // More digits may have been set as result of setCurrency; this is a workaround
      if ( digits >= 0 )
      {
    	 nf.setMinimumFractionDigits(digits);
         nf.setMaximumFractionDigits(digits);
      }
    }

    /**
     * Do nothing constructor
     */
    private PRNumberFormat()
    {
       super();
    }

    /**
     * Create Format object
     * @param aKey         Key used for caching (e.g. date format name)
     * @param aLocale      Locale for create
     * @param aConstructInfo Info used for construction (i.e. format pattern)
     *
     * @return new instance
     */
    protected CreateInstanceInfo createFormat(
       String aKey,
       Locale aLocale,
       Object aConstructInfo)
    {
       // Supplies the method and arguments to call createRealFormat on this instance. The argument
       // order must match createRealFormatArgList.
       CreateInstanceInfo info = new CreateInstanceInfo();
       info.mArgs = new Object[3];
       info.mArgs[0] = aKey;
       info.mArgs[1] = aLocale;
       info.mArgs[2] = aConstructInfo;
       info.mCreatingMethod = createFormatMethod;
       info.mInstance = this;
       return info;
    }


    /**
     * Actually create the format
     * @param aKey         Key used for caching (e.g. date format name)
     * @param aLocale      Locale for create
     * @param aConstructInfo Info used for construction (i.e. format pattern)
     *
     * @return New instance
     */
    protected Format createRealFormat(
       String aKey,
       Locale aLocale,
       Object aConstructInfo)
    {
       // A null key selects the default decimal format.
       if (aKey == null)
       {
          aKey = DEFAULT_DECIMAL;
       }
       try
       {
          // A leading tab marks one of the DEFAULT_* names, and any other key is taken as a
          // DecimalFormat pattern. An unrecognised tab-prefixed key returns null rather than a
          // format.
          if (aKey.startsWith("\t")) {
             if (aKey.equals(DEFAULT_DECIMAL))
                return NumberFormat.getNumberInstance(aLocale);
             else if (aKey.equals(DEFAULT_INTEGER))
                return NumberFormat.getIntegerInstance(aLocale);
             else if (aKey.equals( DEFAULT_CURRENCY ))
                return NumberFormat.getCurrencyInstance(aLocale);
             else if (aKey.equals(DEFAULT_PERCENT))
                return NumberFormat.getPercentInstance(aLocale);
             else if (aKey.equals( DEFAULT_DURATION ))
                return new RuleBasedNumberFormat(aLocale, RuleBasedNumberFormat.DURATION);
             else if (aKey.equals( DEFAULT_ORDINAL ))
                return new RuleBasedNumberFormat(aLocale, RuleBasedNumberFormat.ORDINAL);
             else if (aKey.equals( DEFAULT_SPELLOUT ))
                return new RuleBasedNumberFormat(aLocale, RuleBasedNumberFormat.SPELLOUT);
             else
                return null;
          }
          else
             return new DecimalFormat(aKey.intern(),
                new DecimalFormatSymbols(aLocale));
       }
       catch (Exception ex)
       {
          oLog.error("Cannot create format \"" + aKey + "\"", ex);
       }
       // Reached only when creation threw. The fallback uses the default locale, not aLocale.
       return NumberFormat.getNumberInstance();
    }

    /**
     * The parse position starts at index 0, which the full-length check in parse relies on. Inside
     * a PRThread the thread supplies the object, and otherwise a new one is made.
     */
    private static ParsePosition getInitializedParsePosition()
	{
		ParsePosition parsePosition = null;
		PRThread thread = ThreadContainer.get();
		if (thread != null) {
			parsePosition = thread.getInitializedParsePosition();			
		} else {
			parsePosition = new ParsePosition(0);
		}

		return parsePosition;
	}  
    
	/**
	 * Inside a PRThread the thread supplies the FieldPosition, and otherwise a new one is made.
	 */
	private static FieldPosition getInitializedFieldPosition() 
	{
		FieldPosition fieldPosition = null;
		PRThread thread = ThreadContainer.get();
		if (thread != null) {
			fieldPosition = thread.getInitializedFieldPosition();
		} else {
			fieldPosition = new FieldPosition(0);
		}

		return fieldPosition;
	} 
}
