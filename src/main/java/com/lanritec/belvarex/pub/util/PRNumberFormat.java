/*
 * Formats and parses numbers for a locale, using ICU formats that come from a per-thread cache
 * kept by the single numberBaseInstance and keyed by locale plus either a DecimalFormat pattern or
 * one of the tab-prefixed default keys. On a cache miss, createFormat returns the reflected
 * createRealFormat method with its arguments, and the cache uses them to build the format.
 * Formatting resolves the locale, then the format and a currency, sets grouping and fraction
 * digits, and writes into a pooled buffer. Parsing must consume the whole trimmed string, and the
 * parseLocalized methods add fallbacks on top. Currencies are resolved through a chain of sources
 * and remembered in concurrent maps.
 */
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
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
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
 * Number formatter class for all the presentation formatting needs.
 */
public class PRNumberFormat extends PerThreadCache
{
  private static final String VERSION = ModuleVersion.register("$Id: PRNumberFormat.java 194398 2016-05-25 09:15:58Z DevUserA $");
  private static final LogHelper oLog = new LogHelper(PRNumberFormat.class);
  
  /**
   * The leading tab is what createRealFormat checks to treat a key as a named default instead of a
   * DecimalFormat pattern; a tab key not listed here makes it return null.
   */
  public static final String DEFAULT_DECIMAL = "\tdecimal_default";
  public static final String DEFAULT_INTEGER = "\tinteger_default";
  public static final String DEFAULT_CURRENCY = "\tcurrency_default";
  public static final String DEFAULT_PERCENT = "\tpercent_default";
  public static final String DEFAULT_DURATION = "\tduration_default";
  public static final String DEFAULT_ORDINAL = "\tordinal_default";
  public static final String DEFAULT_SPELLOUT = "\tspellout_default";

  /* Special values for the digits argument; a non-negative value is an explicit
   * number of fraction digits.
   */
  public static final int CURRENCY_PRECISION = -2;
  /**
   * setFractionDigits treats -1, and any other negative except -2, as 0 to 3 fraction digits.
   */
  public static final int DEFAULT_PRECISION = -1;
  
  /**
   * Currency code to Currency, filled by getCurrencyByName and also by getCurrencyByLocale under
   * the resolved ISO code.
   */
  private static final Map gCurrencyNameMap = new ConcurrentHashMap();
  /**
   * Locale to its default Currency, filled lazily by getCurrencyByLocale.
   */
  private static final Map gLocaleToCurrencyMap = new ConcurrentHashMap();
  /**
   * The only instance; every static method reaches the per-thread format cache through it.
   */
  private static final PRNumberFormat numberBaseInstance = new PRNumberFormat();
  /**
   * Must match createRealFormat's parameter types exactly, or the lookup below fails.
   */
  private static final Class[] createRealFormatArgList = {String.class, Locale.class, Object.class};
  private static final Method createFormatMethod;
  /**
   * Guarded by synchronizing on the map itself in isCurrencyValid; a key mapped to null records a
   * code already found invalid.
   */
  private static Map gAllCurrencies = new HashMap(500);
  /**
   * Locale name to an unmodifiable set of currency codes, built by getCurrencyCodesForLocale.
   */
  private static Map gLocaleToCurrencyCodesMap = new ConcurrentHashMap();

  static {
    Method cfm = null;

    try
    {
      cfm = PRNumberFormat.class.getDeclaredMethod("createRealFormat", createRealFormatArgList);
    }
    catch(Exception ex)
    {
      oLog.error("Unable to locate createRealFormat method", ex);
    }

    // Stays null when the lookup failed; createFormat then hands that null to the cache.
    createFormatMethod = cfm;
  }

  /**
   * Uses default precision and no rounding mode; e.g. 1234 with grouping in an English locale
   * prints as 1,234.
   */
  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aValue)
  {
    return(format(aLocale, aPattern, aGroupingUsed, aCurrency, DEFAULT_PRECISION, aValue));
  }

  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aDigits, int aValue)
  {
    return(format(aLocale, aPattern, aGroupingUsed, aCurrency, aDigits, aValue, null));
  }

  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aDigits, int aValue, RoundingMode aMode)
  {
    // The format comes from the per-thread cache, so the grouping and fraction digits set here
    // stay on the cached instance; each call sets them again before formatting. A rounding mode or
    // a currency's rounding increment is set on a copy, so later calls keep the default rounding.
    Locale theLocale = getLocale(2, aLocale);
    NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
    if(aMode != null || aDigits == CURRENCY_PRECISION)
    {
      nf = (NumberFormat)nf.clone();
    }
    nf.setGroupingUsed(aGroupingUsed);

    // A currency is resolved even for non-currency patterns, because setFractionDigits reads its
    // precision and sets it on the format.
    Currency useCurrency = getCurrency(theLocale, aCurrency);
    // Fraction digits are set before the rounding mode, so an explicit mode applies to the final
    // digit count; e.g. digits 2 and value 1234 gives 1,234.00.
    setFractionDigits(nf, useCurrency, aDigits);

    if(aMode != null)
    {
      nf.setRoundingMode(aMode);
    }

    StringBuffer sb = StringBufferFactory.acquire(128);
    // The field position is only a required argument; its result is not read.
    FieldPosition fp = getInitializedFieldPosition();

    nf.format(aValue, sb, fp);

    // The text is taken from the buffer acquired from the same factory above.
    return(StringBufferFactory.exchangeForString(sb));
  }

  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, double aValue)
  {
    return(format(aLocale, aPattern, aGroupingUsed, aCurrency, DEFAULT_PRECISION, aValue));
  }

  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aDigits, double aValue)
  {
    return(format(aLocale, aPattern, aGroupingUsed, aCurrency, aDigits, aValue, null));
  }

  /**
   * Same sequence as the int overload; with DEFAULT_PRECISION the value 0.1234 keeps at most 3
   * digits and prints as 0.123.
   */
  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aDigits, double aValue, RoundingMode aMode)
  {
    Locale theLocale = getLocale(2, aLocale);
    NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
    if(aMode != null || aDigits == CURRENCY_PRECISION)
    {
      nf = (NumberFormat)nf.clone();
    }
    nf.setGroupingUsed(aGroupingUsed);

    Currency useCurrency = getCurrency(theLocale, aCurrency);
    setFractionDigits(nf, useCurrency, aDigits);

    if(aMode != null)
    {
      nf.setRoundingMode(aMode);
    }

    StringBuffer sb = StringBufferFactory.acquire(128);
    FieldPosition fp = getInitializedFieldPosition();

    nf.format(aValue, sb, fp);

    return(StringBufferFactory.exchangeForString(sb));
  }

  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, BigDecimal aValue)
  {
    return(format(aLocale, aPattern, aGroupingUsed, aCurrency, DEFAULT_PRECISION, aValue));
  }

  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aDigits, BigDecimal aValue)
  {
    return(format(aLocale, aPattern, aGroupingUsed, aCurrency, aDigits, aValue, null));
  }

  /**
   * With CURRENCY_PRECISION the currency's default digits apply; for USD, with 2 of them, 12.5
   * prints as 12.50.
   */
  public static final String format(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, int aDigits, BigDecimal aValue, RoundingMode aMode)
  {
    Locale theLocale = getLocale(2, aLocale);
    NumberFormat nf = (NumberFormat)numberBaseInstance.getFormat(theLocale, aPattern, null);
    if(aMode != null || aDigits == CURRENCY_PRECISION)
    {
      nf = (NumberFormat)nf.clone();
    }
    nf.setGroupingUsed(aGroupingUsed);

    Currency useCurrency = getCurrency(theLocale, aCurrency);
    setFractionDigits(nf, useCurrency, aDigits);

    if(aMode != null)
    {
      nf.setRoundingMode(aMode);
    }

    StringBuffer sb = StringBufferFactory.acquire(128);
    FieldPosition fp = getInitializedFieldPosition();

    nf.format(aValue, sb, fp);

    return(StringBufferFactory.exchangeForString(sb));
  }

  /**
   * Passes a null currency, so getCurrency falls back to the thread, locale or USD.
   */
  public static final Number parse(String aLocale, String aPattern, boolean aGroupingUsed, boolean aIntegerOnly, String aString)
  {
    return(parse(aLocale, aPattern, aGroupingUsed, null, aIntegerOnly, aString));
  }

  public static final Number parse(String aLocale, String aPattern, boolean aGroupingUsed, String aCurrency, boolean aIntegerOnly, String aString)
  {
    aString = aString.trim();

    int strLength = aString.length();
    // A blank or whitespace-only string yields zero instead of an exception; e.g. "   " returns
    // BigDecimal.ZERO.
    if(strLength == 0)
    {
      return(BigDecimal.ZERO);
    }

    Locale theLocale = getLocale(2, aLocale);
    NumberFormat nf = (NumberFormat) numberBaseInstance.getFormat(theLocale, aPattern, null);
    Currency useCurrency = getCurrency(theLocale, aCurrency);

    // Set on the cached instance itself, not a copy, so each parse sets all three again.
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

      // Success needs a result, no error index and the whole string consumed; e.g. "12abc" stops
      // at index 2, not 5, and falls through.
      if((result != null) && (errPos == -1) && (endPos == strLength))
      {
        return(result);
      }

//    when the locale groups with non-breaking spaces, retry with plain spaces replaced by them
      if(aGroupingUsed && aString.indexOf(' ') >= 0)
      {
    	  // A format that is not a DecimalFormat makes this cast throw ClassCastException, which
    	  // the catch below reports as NumberFormatException.
    	  DecimalFormatSymbols dfs = ((DecimalFormat)nf).getDecimalFormatSymbols();
    	  if(dfs != null && dfs.getGroupingSeparator() == (char)160)
    	  {
	    	  aString = StringUtils.replaceAll(aString, " ", "\u00A0");
	          parsePosition = getInitializedParsePosition();
	          result = nf.parse(aString, parsePosition);
	          errPos = parsePosition.getErrorIndex();
	          endPos = parsePosition.getIndex();

	          if((result != null) && (errPos == -1) && (endPos == strLength))
	          {
	        	  return(result);
	          }
    	  }
      }
      
      // Picks the message in this order: an error index first, then leftover text; e.g. "12abc"
      // gives "Unparsed data at end of string".
      if(errPos != -1)
      {
        exceptionMessage = "Unable to parse character at position = " + errPos + ")";
      }
      else if(endPos != strLength)
      {
        exceptionMessage = "Unparsed data at end of string";
      }
      else
      {
        exceptionMessage = "Unable to parse";
      }

      throw(new NumberFormatException(exceptionMessage));
    }
    catch(RuntimeException re)
    {
      // Keeps its own exceptions unchanged; any other runtime exception becomes a
      // NumberFormatException carrying only its message.
      if(re instanceof NumberFormatException)
      {
        throw(re);
      }

      throw(new NumberFormatException(re.getMessage()));
    }
  }

  /**
   * Parse the passed in string as an integer for the passed in locale. The number will only
   * be treated as integral.
   * Try the default pattern, then no grouping
   * If those fail, try to parse with Integer.parseInt() - to quickly handle english
   * Finally, try the spellout default (i.e. "one, two, three").  
   * 
   * @param aLocale
   * @param aString
   * @return integer value of number for this locale
   */
  public static final int parseLocalizedAsInteger(String aLocale, String aString)
  {
    Number result = null;
    // Only null and "" return 0 here; whitespace-only input reaches parse, which also returns
    // zero.
    if(aString == null || aString.equals(""))
    {
      return 0;
    }
    aLocale = getLocaleName(2, aLocale);
    
    try
    {
      // Grouped integer parse first; e.g. "1,234" in an English locale gives 1234.
      result = parse(aLocale, DEFAULT_INTEGER, true, true, aString);
    }
    catch(NumberFormatException nfe)
    {
      try
      {
        result = parse(aLocale, DEFAULT_INTEGER, false, true, aString);
      }
      catch(NumberFormatException nfe2)
      {
        try
        {
          // Reached only when both locale parses failed; Integer.parseInt does not trim, so
          // surrounding spaces make it fail.
          return Integer.parseInt(aString);
        }
        catch(Exception ee)
        {
          // ok, try spelled out ("one", "two", "three")
          result = parse(aLocale, DEFAULT_SPELLOUT, false, true, aString);
          // A fractional spelled-out value comes back as a Double, which is rejected here; a
          // failed spellout parse propagates its NumberFormatException.
          if(result instanceof Double)
          {
            // it was spelled out, but not an integer ("3.14")
            throw new NumberFormatException("value is a double where integer was expected");
          }
        }
      }
    }
    // intValue narrows the parsed Number, so values outside the int range do not keep their value.
    return result.intValue();
  }

  /**
   * Parse the passed in string as a number (double) for the passed in locale.
   * Try the default pattern, then no grouping
   * If those fail, try to parse with Double.parseDouble() - to quickly handle english
   * Finally, try the spellout default.  
   * 
   * @param aLocale
   * @param aString
   * @return double value of number for this locale
   */
  public static final double parseLocalizedAsDouble(String aLocale, String aString)
  {
    Number result = null;
    if(aString == null || aString.equals(""))
    {
      return 0.0;
    }
    aLocale = getLocaleName(2, aLocale);
    try
    {
      // Same chain as parseLocalizedAsInteger, but with the decimal default and integer-only off,
      // so "1,234.5" keeps its fraction.
      result = parse(aLocale, DEFAULT_DECIMAL, true, false, aString);
    }
    catch(NumberFormatException nfe)
    {
      try
      {
        result = parse(aLocale, DEFAULT_DECIMAL, false, false, aString);
      }
      catch(NumberFormatException nfe2)
      {
        try
        {
          return Double.parseDouble(aString);
        }
        catch(Exception ee)
        {
          // ok, try spelled out ("one", "two", "three")
          result = parse(aLocale, DEFAULT_SPELLOUT, false, false, aString);
        }
      }
    }
    // A spellout parse that also fails propagates its NumberFormatException from parse.
    return result.doubleValue();
  }
  
  public static final BigDecimal parseLocalizedAsBigDecimal(String aLocale, String aString)
  {
    Number result = null;
    if(aString == null || aString.equals(""))
    {
      return BigDecimal.ZERO;
    }
    aLocale = getLocaleName(2, aLocale);
    try
    {
      // Same fallback order as parseLocalizedAsDouble, with new BigDecimal(String) as the plain
      // fallback.
      result = parse(aLocale, DEFAULT_DECIMAL, true, false, aString);
    }
    catch(NumberFormatException nfe)
    {
      try
      {
        result = parse(aLocale, DEFAULT_DECIMAL, false, false, aString);
      }
      catch(NumberFormatException nfe2)
      {
        try
        {
          return new BigDecimal(aString);
        }
        catch(Exception ee)
        {
          // ok, try spelled out ("one", "two", "three")
          result = parse(aLocale, DEFAULT_SPELLOUT, false, false, aString);
        }
      }
    }
    // Converted through numberToBigDecimal, which maps Long results exactly and Double results
    // through valueOf.
    return numberToBigDecimal(result);
  }

  /**
   * Converts any number to an ICU BigDecimal. Subclasses of Number that are not
   * recognized are converted through their double value.
   */
  public static final BigDecimal numberToBigDecimal(Number aValue)
  {
    // Null passes through, so callers get null and not zero.
    if(aValue == null)
    {
      return null;
    }
    
    if(aValue instanceof java.math.BigDecimal)
    {
      // Wraps a java.math value in the ICU BigDecimal without going through double.
      return new BigDecimal((java.math.BigDecimal)aValue);
    }
    
    if(aValue instanceof BigInteger)
    {
      return new BigDecimal((BigInteger)aValue);
    }
    
    if(aValue instanceof Double)
    {
      return BigDecimal.valueOf(aValue.doubleValue());
    }
    
    if(aValue instanceof Long)
    {
      // Longs, which integral parse results often are, convert exactly.
      return new BigDecimal(aValue.longValue());
    }
    // Catch all: handles all other 
    // classes that are inherited from Number
    else
      return BigDecimal.valueOf(aValue.doubleValue());
  }

  /*
   * Get a currency from any one of several means.
   *  Return USD if nothing else is available.
   */
  public static final Currency getCurrency(Locale aLocale, String aCurrency)
  {
    // Order: explicit code, then the thread's pyBaseCurrency property, then the given locale, then
    // the locale getLocale gives for null, then USD.
    Currency useCurrency = getCurrencyByName(aCurrency);
    if(useCurrency == null)
    {
      PRThread theThread = ThreadContainer.get();
      if(theThread != null)
      {
        String tryCurrency = theThread.getRequestorPage().getString("pyBaseCurrency");
        useCurrency = getCurrencyByName(tryCurrency);
      }
    }
    if(useCurrency == null)
    {
      useCurrency = getCurrencyByLocale(aLocale);
    }
    if(useCurrency == null)
    {
      // Covers a null aLocale or a locale that has no currency of its own.
      Locale tryLocale = getLocale(2, null);
      useCurrency = getCurrencyByLocale(tryLocale);
    }
    if(useCurrency == null)
    {
      useCurrency = getCurrencyByName("USD");
    }

    return(useCurrency);
  }

  /////////////////////////////////////////////////////////
  // Get a currency by name
  /////////////////////////////////////////////////////////
  private static Currency getCurrencyByName(String aName) {
    Currency useCurrency = null;
    // A null or empty name returns null without a lookup, so getCurrency moves on to its next
    // source.
    if(aName != null && aName.length() > 0)
    {
      useCurrency = (Currency) gCurrencyNameMap.get(aName);
      if(useCurrency == null) 
      {
        useCurrency = Currency.getInstance(aName);
        if(useCurrency != null)
        {
          // Cached under the name exactly as passed, so differently cased spellings become
          // separate keys.
          gCurrencyNameMap.put(aName, useCurrency);
        }
      }
    }
    return useCurrency;
  }
  
  /////////////////////////////////////////////////////////
  // Get a default currency based on the locale
  /////////////////////////////////////////////////////////
  public static Currency getCurrencyByLocale(Locale aLocale) {
    Currency useCurrency = null;
    if(aLocale != null) 
    {
      useCurrency = (Currency) gLocaleToCurrencyMap.get(aLocale);
      if(useCurrency == null) 
      {
        // Only found currencies are cached, so a locale without one is looked up again on every
        // call.
        useCurrency = Currency.getInstance(aLocale);
        if(useCurrency != null) 
        {
          gLocaleToCurrencyMap.put(aLocale, useCurrency);
          // Also seeds the name cache so a later lookup by this ISO code skips
          // Currency.getInstance.
          gCurrencyNameMap.put(useCurrency.getCurrencyCode(), useCurrency);
        }
      }
    }
    return useCurrency;
  }
  
  public static Set getCurrencyCodesForLocale(String aLocaleName)
  {
    Set allCurrencies = null;
    if (aLocaleName != null)
    {
      // Resolved before the cache check, but the cache key is the name string as passed.
      Locale forFallback = getLocale(2, aLocaleName);
      allCurrencies = (Set)gLocaleToCurrencyCodesMap.get(aLocaleName);
      if (allCurrencies == null)
      {
        allCurrencies = new HashSet(500);
        // Walks from the resolved locale up each fallback locale until fallback returns null,
        // merging every key of each Currencies table; e.g. a regional locale also gets its
        // language's and the root's codes.
        while (forFallback != null)
        {
          ICUResourceBundle rb = (ICUResourceBundle)UResourceBundle.getBundleInstance("<<PEGA-EMULATION>>", forFallback);
          ICUResourceBundle currencies = rb.get("Currencies");
          for (int i = 0; i < currencies.getSize(); i++)
          {
            String currencyIsoCode = currencies.get(i).getKey();
            allCurrencies.add(currencyIsoCode);
          }
          forFallback = LocaleUtility.fallback(forFallback);
        }
        // Unmodifiable because every caller for this locale name shares the cached set.
        Set readOnlySet = Collections.unmodifiableSet(allCurrencies);
        gLocaleToCurrencyCodesMap.put(aLocaleName, readOnlySet);
        allCurrencies = readOnlySet;
      }
    }
    // A null locale name gives null, not an empty set.
    return allCurrencies;
  }
  
  public static boolean isCurrencyValid(String isoCode) {
    boolean isValid = false;
    // The map is a plain HashMap, so every read and write happens under this lock.
    synchronized(gAllCurrencies) {
      Object cur = gAllCurrencies.get(isoCode);
      if(cur != null) {
        // it was found
        isValid = true;
      } else {
        // Three states: a Currency value means valid, a present key with null means known invalid,
        // and an absent key means not yet checked.
        if(gAllCurrencies.containsKey(isoCode)) {
          // explicitly not valid
          isValid = false;
        } else {
          Currency theCurrency = null;
          try {
            theCurrency = Currency.getInstance(isoCode);
          } catch(IllegalArgumentException iae) {
            theCurrency = null;
          }
          // Both outcomes are cached, so each code is checked through Currency.getInstance at most
          // once.
          gAllCurrencies.put(isoCode, theCurrency);
          isValid = (theCurrency != null);
        }
      }
    }
    return isValid;
  }
  
  /////////////////////////////////////////////////////////
  // Given a number format and a currency, configure the
  // format as a general pattern or use the Currency's precision
  /////////////////////////////////////////////////////////
  private static void setFractionDigits(NumberFormat nf, Currency useCurrency, int digits) {
    // some default configuration
    if(digits >= 0) {
      // explicit value
      nf.setMinimumFractionDigits(digits);
      nf.setMaximumFractionDigits(digits);
    } else if(digits == CURRENCY_PRECISION) {
      // use the Currency's values
      if(nf instanceof DecimalFormat) {
        // This also sets the rounding to the fractional currency level
        ((DecimalFormat)nf).setRoundingIncrement(useCurrency.getRoundingIncrement());
      }
      
      // E.g. a currency with 2 default digits fixes both minimum and maximum at 2, so 5 prints as
      // 5.00.
      int d = useCurrency.getDefaultFractionDigits();
      nf.setMinimumFractionDigits(d);
      nf.setMaximumFractionDigits(d);
    } else {
      // ICU-default when <= 3 digits
      nf.setMinimumFractionDigits(0);
      // E.g. 2 prints as 2, 1.5 as 1.5 and 0.12345 as 0.123.
      nf.setMaximumFractionDigits(3);
    }

    nf.setCurrency(useCurrency);

    // Overwrite the values set for the currency, if the fraction digits are valid
    if(digits >= 0) {
      nf.setMinimumFractionDigits(digits);
      nf.setMaximumFractionDigits(digits);
    }
  }
  
  /*
   * Formatters are immutable, so only allow this instance's construction.
   */
  
  private PRNumberFormat()
  {
    super();
  }
  
  
  /*
   * Methods to access PerThreadCache
   */
  @Override
  protected PerThreadCache.CreateInstanceInfo createFormat(String aKey, Locale aLocale, Object aConstructInfo)
  {
    // The cache invokes mCreatingMethod on mInstance with mArgs when it needs a new format.
    PerThreadCache.CreateInstanceInfo info = new PerThreadCache.CreateInstanceInfo();
    
    info.mArgs = new Object[3];
    info.mArgs[0] = aKey;
    info.mArgs[1] = aLocale;
    info.mArgs[2] = aConstructInfo;
    info.mCreatingMethod = createFormatMethod;
    info.mInstance = this;
    
    return(info);
  }

  protected Format createRealFormat(String aKey, Locale aLocale, Object aConstructInfo)
  {
    // A null key falls back to the plain decimal format.
    if (aKey == null) {
      aKey = DEFAULT_DECIMAL;
    }
    try {
      if(aKey.startsWith("\t")) {
        if(aKey.equals(DEFAULT_DECIMAL))
          return(NumberFormat.getNumberInstance(aLocale));
        else if(aKey.equals(DEFAULT_INTEGER))
          return(NumberFormat.getIntegerInstance(aLocale));
        else if(aKey.equals(DEFAULT_CURRENCY))
          return(NumberFormat.getCurrencyInstance(aLocale));
        else if(aKey.equals(DEFAULT_PERCENT))
          return(NumberFormat.getPercentInstance(aLocale));
        else if(aKey.equals(DEFAULT_DURATION))
          return(new RuleBasedNumberFormat(aLocale, RuleBasedNumberFormat.DURATION));
        else if(aKey.equals(DEFAULT_ORDINAL))
          return(new RuleBasedNumberFormat(aLocale, RuleBasedNumberFormat.ORDINAL));
        else if(aKey.equals(DEFAULT_SPELLOUT))
          return(new RuleBasedNumberFormat(aLocale, RuleBasedNumberFormat.SPELLOUT));
        else
          return(null);
      }
      else {
        // The pattern is used with the locale's symbols; e.g. "#,##0.00" in a German locale prints
        // 1234.5 as 1.234,50.
        return(new DecimalFormat(aKey.intern(), new DecimalFormatSymbols(aLocale)));
      }
    }
    catch(Exception ex) {
      // An invalid pattern or any other exception is logged, and a default-locale number format is
      // returned in its place.
      oLog.error("Cannot create format \"" + aKey + "\"", ex);
      return(NumberFormat.getNumberInstance());
    }
  }

  private static ParsePosition getInitializedParsePosition()
  {
    ParsePosition parsePosition = null;
  
    PRThread thread = ThreadContainer.get();
    if(thread != null)
    {
      // The thread supplies the position; a new one at index 0 is used only when no thread is
      // bound.
      parsePosition = thread.getInitializedParsePosition();
    }
    else
    {
      parsePosition = new ParsePosition(0);
    }
  
    return(parsePosition);
  }

  private static FieldPosition getInitializedFieldPosition()
  {
    FieldPosition fieldPosition = null;
  
    PRThread thread = ThreadContainer.get();
    if(thread != null)
    {
      // Same rule as getInitializedParsePosition: the thread's field position if one is bound,
      // else a new one for field 0.
      fieldPosition = thread.getInitializedFieldPosition();
    }
    else
    {
      fieldPosition = new FieldPosition(0);
    }
  
    return(fieldPosition);
  }
}
