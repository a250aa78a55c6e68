package com.lanritec.belvarex.priv;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderThreadLocalContainer;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidValueException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PerThreadCache;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static utility methods.
 */
public class FUAUtil
{
  private static final String VERSION = ModuleVersion.register("$Id: FUAUtil.java 110857 2014-10-29 16:53:58Z devuser $");

  private static final LogHelper oLog = new LogHelper(FUAUtil.class);

  private static final long   MILLISECONDS_PER_DAY = 86400000;
  private static final BigDecimal gBDMillisecondsPerDay = new BigDecimal(MILLISECONDS_PER_DAY);
  // Cached rounding factors 5 * 10^-n for n = 0 .. 9
  private static final int      ROUNDING_CACHESIZE   = 10;
  private static final double[] POWER_OF_TEN_ROUNDING;
  static
  {
    POWER_OF_TEN_ROUNDING = new double[ROUNDING_CACHESIZE];
    for (int idx = 0; idx < ROUNDING_CACHESIZE; idx++)
    {
      FUAUtil.POWER_OF_TEN_ROUNDING[idx] = 5.0 * Math.pow(10.0, -idx);
    }
  }

  public static final String  oGeneratedJavaPackageNamePrefix = "com.belvarex.generated.";

  /*Added to fetch self healing flag. Feature is enabled by default if the dynamic system setting does not exists*/
  private static final String OWNING_RULESET = "Pega-RulesEngine";
  private static final String REVALIDATE_DASS_SETTING = "enableReValidate";
  private static int maxSelfHealing = 50;
  
  /**
   * New name for Model.
   */
  public static final String oModelNewName = "Data Transform";

  /**
   * Having constants makes string comparisons easier.
   */
  private static final String sInputEnabledAbbr = "IE";
  private static final String sNoInputAbbr = "NI";

  public static BigDecimal divide(BigDecimal lhs, BigDecimal rhs)
  {
    if ( lhs == null )
    {
      lhs = BigDecimal.ZERO;
    }
    if ( rhs == null )
    {
      rhs = BigDecimal.ZERO;
    }

    BigDecimal result;
    // Scale is the larger of the two operand scales but never below 2; for example 10 / 3 with
    // scale 0 gives 3.33. A zero or null divisor is turned into zero, and the division then fails.
    result = lhs.divide(rhs, Math.max(Math.max(lhs.scale(),rhs.scale()),2), BigDecimal.ROUND_HALF_UP);

    return result;
  }

  public static BigDecimal divide(BigDecimal lhs, BigDecimal rhs, int scale)
  {
    if ( lhs == null )
    {
      lhs = BigDecimal.ZERO;
    }
    if ( rhs == null )
    {
      rhs = BigDecimal.ZERO;
    }

    BigDecimal result;
    // Unlike the two-argument form, the caller's scale is used even when it is below the operand
    // scales.
    result = lhs.divide(rhs, scale, BigDecimal.ROUND_HALF_UP);

    return result;
  }


  public static BigDecimal divide(BigDecimal lhs, BigDecimal rhs, int scale,String round)
  {
    if ( lhs == null )
    {
      lhs = BigDecimal.ZERO;
    }
    if ( rhs == null )
    {
      rhs = BigDecimal.ZERO;
    }

    // Parse between option string and actual rounding option
    int useRound = BigDecimal.ROUND_HALF_UP;
    if("ceiling".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_CEILING;
    }
    else if("down".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_DOWN;
    }
    else if("floor".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_FLOOR;
    }
    else if("half_down".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_HALF_DOWN;
    }
    else if("half_even".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_HALF_EVEN;
    }
    else if("half_up".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_HALF_UP;
    }
    else if("unnecessary".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_UNNECESSARY;
    }
    else if("up".equalsIgnoreCase(round))
    {
      useRound = BigDecimal.ROUND_UP;
    }

    BigDecimal result;
    result = lhs.divide(rhs, scale, useRound);

    return result;
  }


  /**
   * Parse a Boolean param
   * @param aOpt
   * @return
   */
  public static final boolean parseBoolean( String aOpt )
  {
    return StringUtils.interpretBoolean(aOpt);
  }

  /**
   * Remove a string's surrounding quotes.
   * @param input text string
   * @return unquoted string
   */
  private static final String removeQuotes(String input)
  {
    if ( input.length()<=1 )
    {
      return input;
    }

    if (input.charAt(0)=='"')
    {
      input = input.substring(1);
    }

    if ( input.length()>=2 )
    {
      // A closing quote preceded by a backslash is treated as escaped and kept.
      if ( input.charAt(input.length()-1)=='"' && input.charAt(input.length()-2)!='\\'  )
      {
        input = input.substring(0,input.length()-1);
      }
    }
    else
    {
      if ( input.charAt(input.length()-1)=='"'  )
      {
        input = input.substring(0,input.length()-1);
      }

    }

    return input;
  }

  /**
   * Returns the Java class name with the generated java
   * package naming prepend trimmed off (or removed).
   */
  public static String trimGeneratedJavaPackageNamePrefix(String aGeneratedJavaClassName)
  {
    if (aGeneratedJavaClassName != null && aGeneratedJavaClassName.startsWith(oGeneratedJavaPackageNamePrefix))
    {
      return aGeneratedJavaClassName.substring(oGeneratedJavaPackageNamePrefix.length());
    }

    return aGeneratedJavaClassName;
  }
  
  public static String prependGeneratedJavaPackageNamePrefix(String aPzImplementationKey)
  {
    if (aPzImplementationKey != null && !aPzImplementationKey.startsWith(oGeneratedJavaPackageNamePrefix))
    {
      StringBuilder buff = StringBuilderFactory.acquire(oGeneratedJavaPackageNamePrefix.length() + aPzImplementationKey.length());
      buff.append(oGeneratedJavaPackageNamePrefix).append(aPzImplementationKey); 
      return StringBuilderFactory.exchangeForString(buff); 
    }
    else
    {
      return aPzImplementationKey;
    } 
    
  }

  /**
   * Parse a int param, converting floats to ints if needed
   * @param aString
   * @return
   */
  public static int parseInt( String aString )
  {
    if (StringUtils.isBlank(aString))
    {
      return 0;
    }

    // Values with a decimal point are parsed as double and rounded half-up, so "2.5" gives 3.
    if ( aString.indexOf('.') != -1 )
    {
      return FUAUtil.intValue(Double.parseDouble(aString));
    }

    try
    {
      return Integer.parseInt(aString);
    }
    catch ( NumberFormatException nfe )
    {
      // Integers out of int range or in other numeric forms fall back to double parsing;
      // Math.round then saturates to Integer.MAX_VALUE or MIN_VALUE.
      return FUAUtil.intValue(Double.parseDouble(aString));
    }
  }

  /**
   * Parse a double param, returning zero for a null or empty string
   * @param aString
   * @return
   */
  public static double parseDouble( String aString )
  {
    if ( aString == null || aString.equals("") )
    {
      return 0.0;
    }
    return Double.parseDouble(aString);
  }

  public static BigDecimal parseBigDecimal( String aString )
  {
    if ( aString == null || aString.equals("") )
    {
      return BigDecimal.ZERO;
    }
    return new BigDecimal(aString);
  }


  /**
   * Update Pega's status with the thread's returned code, an
   * returning an error message if the thread reported a non-
   * trivial error.
   *
   * @param   aPega   PegaAPI instance
   * @return  String error message to be thrown if method not handled
   */
  static public String checkStepStatusSeverity(PegaAPI aPega)
  {
    String sMsg = null;
    com.lanritec.belvarex.pub.context.ProcessingStatus status = aPega.getStepStatus();

    int severity = status.getWorstSeverity();

    // Only severity 30 or higher is raised to method level and reported; lower severities return
    // null.
    if (severity >= 30)
    {
      // Collect current status to method level
      status.updateMethodStatus();
      // Determine any error exit
      sMsg = aPega.getStepStatus().getWorstMessage();
    }

    return sMsg;
  }

  public static void throwUnresolvedAssemblyError(String aMsg)
  {
    UnresolvedAssemblyError   exception = new UnresolvedAssemblyError(aMsg);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("FUAUtil.throwUnresolvedAssemblyError(), stack trace...", exception);
    }
    throw exception;
  }
  
  public static void throwUnresolvedAssemblyError(String aMsg, GeneratedJava generatedJava)
  {
	 // The counter is static and never reset, so at most 50 forced invalidations run per class
	 // load across all threads; after that the error is simply thrown.
	 if( maxSelfHealing > 0 )
	 {
	    maxSelfHealing--;
		 
	    PegaAPI pegaAPI = getPegaAPI();
		 
	    if( pegaAPI != null && getDASSForRevalidate(pegaAPI) )
	    {
	      RuleTraceInfo traceInfo = getTracerInfoMetaData(generatedJava);
	      if ( null != traceInfo )
	      {
	        oLog.warn("Encountered throwUnresolvedAssemblyError, initiating force invalidation for Rule[pzInsKey=%s]",
	               traceInfo.getInsKey());
	        pegaAPI.noteChangeUsingInsKey(traceInfo.getInsKey());
	      }
	    }
	 }
    // Call base method to throw the exception
    throwUnresolvedAssemblyError(aMsg);
  }
  
  private static boolean getDASSForRevalidate(PegaAPI pegaAPI)
  {
    String enable =  pegaAPI.getSystemSettings().getDynamic(OWNING_RULESET, REVALIDATE_DASS_SETTING);
    // A missing or blank setting counts as enabled; any other value is read with Boolean.valueOf,
    // so only a case-insensitive "true" keeps it on.
    return  enable == null || enable.trim().length() == 0 ? Boolean.TRUE : Boolean.valueOf(enable);
  }

  private static PegaAPI getPegaAPI()
  {
    PRThread prThread = ThreadContainer.get();
    PegaAPI pegaTools = null;

    if( prThread != null )
    {
      PublicAPI tools = prThread.getPublicAPI();
      if ( tools instanceof PegaAPI )
      {
        pegaTools = ( PegaAPI) tools;
      }
    }
    
    return pegaTools;
  }

  private static RuleTraceInfo getTracerInfoMetaData(GeneratedJava generatedJava)
  {
    RuleTraceInfo traceInfo = null;
    if ( generatedJava instanceof FUASupport )
    {
      traceInfo = ((FUASupport)generatedJava).getTraceInfoForUnqualifiedVersion();
    }
    return traceInfo;
  }
  
  public static void activityPreTranIndeterminateConditionalCheck(PegaAPI pega, boolean checkMessage, PRStackFrame sf)
  {
    if (checkMessage)
    {
      String message = checkStepStatusSeverity(pega);
      // The frame is popped before the exception is thrown, so the stack is restored whether or
      // not a message is found.
      pega.popStackFrame(sf, false);
      if ( null != message )
      {
        throw new IndeterminateConditionalException(message);
      }
    }
    else
    {
      pega.popStackFrame(sf, false);
    }
  }

  public static void activityStepStatusUpdateForException(PegaAPI tools, Throwable re)
  {
    PRThread thread = tools.getThread();
    if (thread != null)
    {
      ProcessingStatus status = thread.getStepStatus();

      // PRRuntimeException is assumed to have already recorded its own status; other throwables
      // are logged as severity 30.
      if (!(re instanceof PRRuntimeException))
      {
        status.add(30, "Java Exception: ", re.toString());
        status.updateMethodStatus();
      }
      // Always save the real throwable for later inspection...
      status.setThrowable(re);
    }
  }

  public static BigDecimal parseStringAsDateTime(PegaAPI aPega, String aInput)
  {
    if (aInput == null || aInput.length() == 0)
    {
      return BigDecimal.ZERO;
    }

    String aLocale = PerThreadCache.getLocaleName(1, null);
    // A non-en_US locale allows a second parse attempt with en_US; for en_US the first failure is
    // rethrown.
    boolean haveUserLocale = !aLocale.startsWith("en_US");

    Date theDate = null;
    try
    {
      theDate = PRDateFormat.parseAsDateTime(null, null, null, aInput);
    }
    catch(InvalidValueException e)
    {
      if ( !haveUserLocale )
      {
        throw e;
      }

      // Try again with en_US
      theDate = PRDateFormat.parseAsDateTime("en_US", null, null, aInput);
    }

    long ltod = theDate.getTime();
    BigDecimal tod = new BigDecimal(ltod);
    // Result is fractional days since the epoch at 9 places; for example 43200000 ms gives
    // 0.500000000.
    return tod.divide(gBDMillisecondsPerDay, 9, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal parseStringAsDate(PegaAPI aPega, String aInput)
  {
    if (aInput == null || aInput.length() == 0)
    {
      return BigDecimal.ZERO;
    }

    String aLocale = PerThreadCache.getLocaleName(1, null);
    boolean haveUserLocale = !aLocale.startsWith("en_US");

    Date theDate = null;
    try
    {
      theDate = PRDateFormat.parseAsDate(null, "GMT", null, aInput);
    }
    catch(InvalidValueException e)
    {
      if ( !haveUserLocale )
      {
        throw e;
      }

      // Try again with en_US
      theDate = PRDateFormat.parseAsDate("en_US", "GMT", null, aInput);
    }

    long ltod = theDate.getTime();
    BigDecimal tod = new BigDecimal(ltod);
    // Floor keeps whole days, so dates before the epoch round toward more negative day numbers;
    // for example -1 ms gives -1.
    return tod.divide(gBDMillisecondsPerDay, 0, BigDecimal.ROUND_FLOOR);
  }

  public static BigDecimal convertDateAsBDDate(PegaAPI aPega, Date aInput)
  {
    if (aInput == null)
    {
      return BigDecimal.ZERO;
    }

    long ltod = aInput.getTime();
    BigDecimal tod = new BigDecimal(ltod);
    BigDecimal result = tod.divide(gBDMillisecondsPerDay, 0, BigDecimal.ROUND_FLOOR);

    return result;
  }

  public static Date convertBDAsDate(PegaAPI aPega, BigDecimal aInput)
  {
    if ( aInput == null )
    {
      // A null value maps to the epoch itself, to match the zero returned for null in the reverse
      // conversions.
      return new Date(0);
    }

    BigDecimal useValue = aInput.multiply(gBDMillisecondsPerDay);
    // Rounds to whole milliseconds so that format yields an integer string that Long.parseLong
    // accepts.
    useValue = useValue.setScale(0, BigDecimal.ROUND_HALF_UP);

    long msec = Long.parseLong(useValue.format(-1, 0));
    Date result = new Date(msec);

    return result;
  }

  public static BigDecimal parseStringAsTime(PegaAPI aPega, String aInput)
  {
    if (aInput == null || aInput.length() == 0)
    {
      return BigDecimal.ZERO;
    }
    String aLocale = PerThreadCache.getLocaleName(1, null);
    boolean haveUserLocale = !aLocale.startsWith("en_US");

    Date theDate = null;
    try
    {
      theDate = PRDateFormat.parseAsTime(null, "GMT", null, aInput);
    }
    catch(InvalidValueException e)
    {
      if ( !haveUserLocale )
      {
        throw e;
      }

      // Try again with en_US
      theDate = PRDateFormat.parseAsTime("en_US", "GMT", null, aInput);
    }

    long ltod = theDate.getTime();
    BigDecimal tod = new BigDecimal(ltod);
    return tod.divide(gBDMillisecondsPerDay, 9, BigDecimal.ROUND_HALF_UP);
  }

  public static BigDecimal convertDateAsBDDateTime(PegaAPI aPega, Date aInput)
  {
    if (aInput == null)
    {
      return BigDecimal.ZERO;
    }

    long ltod = aInput.getTime();
    BigDecimal tod = new BigDecimal(ltod);
    BigDecimal result = tod.divide(gBDMillisecondsPerDay, 9, BigDecimal.ROUND_HALF_UP);

    return result;
  }

  // without reference to aValue.intValue();
  public static int intValue(BigDecimal aValue)
  {
    // Uses the formatted integer text, so the value is rounded to no places and must fit in an int
    // or parseInt throws.
    return Integer.parseInt(aValue.format(-1, 0));
  }

  /**
   * Cast double to an int, after rounding
   */
  public static int intValue(double aValue)
  {
    return (int)Math.round(aValue);
  }

  // without reference to aValue.toString();
  public static String toString(BigDecimal aValue)
  {
    return toString(aValue, -1);
  }

  /**
   * Convert a BigDecimal function result to a string, rounding
   * to aAfter digits to the right (zero means an integer) and with
   * no signficance before the decimal.  The preselected default
   * is no rounding (-1).
   *
   * @param aValue BigDecimal value
   * @param aAfter negative value = no rounding
   * @return String containing a normalized non-scientific value
   */
  public static String toString(BigDecimal aValue, int aAfter)
  {
    if ( aAfter < 0 )
    {
      // Any negative count collapses to -1, which format treats as no rounding.
      aAfter = -1;
    }
    return aValue.format(-1, aAfter);
  }

  /**
   * Convert a double value to a string, removing the
   * exponential formatting Java uses.
   *
   * @param aValue double value
   * @return String containing a normalized non-scientific value
   */
  public static String toString(double aValue)
  {
    String trialString = Double.toString(aValue);

    if (trialString.indexOf('E') > -1)
    {
      return new BigDecimal(trialString).format(-1, -1);
    }

    return trialString;
  }

  /**
   * Convert a double value to a string, including a specified number
   * of digits to the right of the decimal point (zero means an integer)
   * and with a minimum of digits to the left of the decimal (i.e. -1).
   *
   * @param aValue double value to convert
   * @param aAfter digits to the right
   * @return String containing a normalized non-scientific value
   */
  public static String toString(double aValue, int aAfter)
  {
    double useValue = aValue;

    int useDigits = aAfter;

    // add rounding factor
    if ( useDigits > -1)
    {
      // based on how much precision is desired,
      // use a predefined or calculated rounding factor

      // allow for an extra digit for scientific conversion
      useDigits++;

      double roundingFactor;
      if ( useDigits < ROUNDING_CACHESIZE )
      {
        roundingFactor = POWER_OF_TEN_ROUNDING[useDigits];
      }
      else
      {
        roundingFactor = (5 * Math.pow(10, -useDigits));
      }

      // positive value bump up; negative value, down
      useValue += useValue < 0.0 ? -roundingFactor : roundingFactor;
    }
    else
    {
      aAfter = -1;
    }

    String result = Double.toString(useValue);

    // Check for exponential notation

    int pos = result.lastIndexOf("E");

    if ( pos >= 0 )
    {
      if ( aAfter > -1 )
      {
        // Exponential results are formatted from the original unbumped value, so BigDecimal does
        // the rounding instead of the added factor.
        return BigDecimal.valueOf(aValue).format(-1,aAfter);
      }
      else
      {
        // Convert to the *documented* format
        // with reasonable handling of a defaulted value.
        return new BigDecimal(result).format(-1, -1);
      }
    }

    // Truncate or pad the fractional digits to the requested count

    pos = result.indexOf(".");

    if ( pos > -1 && aAfter > -1 )
    {
      // For aAfter 0 the cut is at the decimal point, so "3.7" becomes "3"; otherwise useDigits,
      // which is aAfter+1, counts the point plus aAfter digits.
      pos += aAfter == 0 ? 0 : useDigits;

      // Get rid of low order digits
      if ( result.length() > pos)
      {
        result = result.substring(0,pos);
      }
      else
      {
        // Pad with zeros short of the desired string length

        int num = pos - result.length();

        if ( num > 0 )
        {
          // Padding is capped at 17 zeros, which is the length of the literal.
          result = result + "00000000000000000".substring(0,num > 17 ? 17 : num);
        }
      }
    }

    return result;
  }

  /**
   *  @return true if the given alternative key starts with a "U|"
   */
  public static final boolean isMarkedAsUnique( String aEntryKey )
  {

    return aEntryKey != null && aEntryKey.startsWith("U|");
  }


  /**
   * Constructs a String key for an associated class, to be used in placing and getting
   * the class from a cache
   */
  public static String getKeyString(ClassDefinition aClassDef, StringMap aKeys)
  {
    return getKeyString( aClassDef, aKeys, null );
  }

  public static String getKeyString(ClassDefinition aClassDef, StringMap aKeys, String aAspect)
  {
    return getKeyString( aClassDef, aKeys, aAspect, false );
  }
  public static String getKeyString(ClassDefinition aClassDef, StringMap aKeys, String aAspect, boolean aIncludeClassName)
  {
    StringBuilder buff = StringBuilderThreadLocalContainer.acquire(256);

    String insHandle = null;
    if ( aKeys instanceof ClipboardPage )
    {
      // Peek at the Java stream flag
      boolean javaStream = ((ClipboardPage)aKeys).getIfPresent(".pyJavaClassName") != null;
      if ( javaStream )
      {
        insHandle = ((ClipboardPage)aKeys).getStringIfPresent(".pxInsHandle");
      }
    }
    if ( insHandle != null && insHandle.length() != 0 )
    {
      // A Java-stream page with a handle is keyed by that handle, so the class name and instance
      // name are not used.
      buff.append("(!PXINSHANDLE=").append(insHandle);
    }
    else
    {
      PRThread thread = ThreadContainer.get();

      if ( aIncludeClassName )
      {
        buff.append(StringUtils.toUpperCase(null,aClassDef.getName())).append('|');
      }

      // Append the instance name
      buff.append(thread.getDatabase().getInstanceName(aKeys, aClassDef));
    }

    String inputVal = aKeys.getString("pzInput");
    // Blank or InputEnabled both give the same abbreviation, so they share one cache key.
    if ( inputVal == null || inputVal.length() == 0 || inputVal.equalsIgnoreCase("InputEnabled") )
    {
      inputVal = sInputEnabledAbbr;
    }
    else if ( inputVal.equalsIgnoreCase("NoInput") )
    {
      inputVal = sNoInputAbbr;
    }
    else
    {
      inputVal = StringUtils.toUpperCase(null,inputVal);
    }

    String aspect = aAspect;
    if ( aAspect == null )
    {
      aspect = "$DEFAULT";
    }
    else
    {
      aspect = StringUtils.toUpperCase(null,aAspect);
    }

    buff.append(';').append(inputVal);
    buff.append(';').append(aspect);

    return StringBuilderThreadLocalContainer.exchangeForString(buff);
  }

  /**
   * FUAUtil.getKeyStrings()
   *
   * Similar to FUAUtil.getKeyString() but in this case the returned object is a List of up to
   * two Strings, corresponding to the original "pzInsKey" as a String based on instance names
   * and an optional equivalent using instance ids.
   *
   * The first one will always be there, but potentially only the first one may be returned!
   *
   * @param aClassDef        -- The ClassDefinition object for the AcquiredClass
   * @param aUpperCaseClassName -- the upper case string name of the AcquiredClass
   * @param aKeys            -- The keys themselves, which is the StringMap object
   * @param aAspect          -- The aspect, which is the String
   * @param aUseInsId        -- If true, also adds a key based on the instance id, else
   *                            returns only the key based on the instance name.
   * @return a List object containing the String objects that could be used to
   *         retrieve the ClipboardPage from the Clipboard cache.
   */
  public static List<String> getKeyStrings(ClassDefinition aClassDef, String aUpperCaseClassName, StringMap aKeys, String aAspect, boolean aUseInsId)
  {
    List<String> keyStrings;
    int nKeyStringElementsSize = 2;
    keyStrings =  new ArrayList<String>( nKeyStringElementsSize );

    return getKeyStrings( aClassDef, aUpperCaseClassName, aKeys, aAspect, aUseInsId, keyStrings);
  }

  public static List<String> getKeyStrings(ClassDefinition aClassDef, String aUpperCaseClassName, StringMap aKeys,
                                           String aAspect, boolean aUseInsId, List<String> aKeyStrings)
  {
    StringBuilder buff = StringBuilderThreadLocalContainer.acquire(256);

    String aspect = aAspect;
    if( aAspect == null )
    {
      aspect = "$DEFAULT";
    }
    else
    {
      aspect = StringUtils.toUpperCase( null, aAspect );
    }

    String insHandle = null;
    String insId     = null;
    if( aKeys instanceof ClipboardPage )
    {
      // Peek at the Java stream flag
      boolean javaStream = ((ClipboardPage)aKeys).getIfPresent(".pyJavaClassName") != null;
      if( javaStream )
      {
        insHandle = ((ClipboardPage)aKeys).getStringIfPresent(".pxInsHandle");
      }
    }

    Database database = ThreadContainer.get().getDatabase();

    if( insHandle != null && insHandle.length() != 0 )
    {
      buff.append("(!PXINSHANDLE=").append(insHandle);
    }
    else{
      // Unlike getKeyString, the caller supplies the class name, which is expected to be upper
      // case already.
      buff.append(aUpperCaseClassName).append('|');

      insHandle = database.getInstanceName( aKeys, aClassDef );
      buff.append( insHandle ) ;

    }

    buff.append(';').append(aspect);

    // Append the first cache key to the cache key List
    aKeyStrings.clear();

    // Copy out the first key before the builder is reused
    aKeyStrings.add(buff.substring(0, buff.length()));

    // Setting the length to 1 then 0 empties the builder so it can be reused for the second key;
    // the first key was already copied out with substring, so clearing here cannot change it.
    buff.setLength(1);
    buff.setLength(0);

    if( aUseInsId )
    {
      try
      {
        buff.append( aUpperCaseClassName ).append('|');

        // Looks up the id using insHandle, which in the else branch above holds the instance name;
        // when a page handle was used instead, that handle value is what gets passed here.
        insId = database.getInsIdFromInsName( aClassDef.getName(), insHandle );
        buff.append(insId) ;
      }
      catch( BadClassDefinitionException ex )
      {
        if ( oLog.isWarnEnabled() )
        {
          oLog.warn( "Bad class definition for class " + ex.getBadClassName() + ex.getMessage() );
        }
      }

      buff.append(';').append(aspect);

      // Append the second cache key to the cache key List
      aKeyStrings.add(StringBuilderThreadLocalContainer.exchangeForString( buff ) );
    }

    return aKeyStrings;
  }


  public static List<String> getKeyStringsForRuleAssembly(ClassDefinition aClassDef, String aUpperCaseClassName, StringMap aKeys,
                                           String aAspect, boolean aUseInsId)
  {
    List<String> keyList =  new ArrayList<String>();
    StringBuilder buff = StringBuilderThreadLocalContainer.acquire(256);

    String aspect = aAspect;
    if( aAspect == null )
    {
      aspect = "$DEFAULT";
    }
    else
    {
      aspect = StringUtils.toUpperCase( null, aAspect );
    }

    String insHandle = null;
    String insId     = null;
    if( aKeys instanceof ClipboardPage )
    {
      // Peek at the Java stream flag
      boolean javaStream = ((ClipboardPage)aKeys).getIfPresent(".pyJavaClassName") != null;
      if( javaStream )
      {
        insHandle = ((ClipboardPage)aKeys).getStringIfPresent(".pxInsHandle");
      }
    }

    Database database = ThreadContainer.get().getDatabase();

    if( insHandle != null && insHandle.length() != 0 )
    {
      buff.append("(!PXINSHANDLE=").append(insHandle);
    }
    else{
      buff.append(aUpperCaseClassName).append('|');

      insHandle = database.getInstanceName( aKeys, aClassDef );
      buff.append( insHandle ) ;

    }

    buff.append(';').append(aspect);

    keyList.add(buff.substring(0, buff.length()));

    buff.setLength(1);
    buff.setLength(0);

    if( aUseInsId )
    {
      try
      {
        buff.append( aUpperCaseClassName ).append('|');

        insId = database.getInsIdFromInsName( aClassDef.getName(), insHandle );
        buff.append(insId) ;
      }
      catch( BadClassDefinitionException ex )
      {
        if ( oLog.isWarnEnabled() )
        {
          oLog.warn( "Bad class definition for class " + ex.getBadClassName() + ex.getMessage() );
        }
      }

      buff.append(';').append(aspect);

      keyList.add(StringBuilderThreadLocalContainer.exchangeForString( buff ) );
    }

    return keyList;
  }

  /**
   * @param lValue Left
   * @param comparator One of {<,>,<=,>=,=,!=}
   * @param rValue Right
   * @return V<sub>left</sub> <i>comparator</i>  V<sub>right</sub>
   */
  public static final boolean compareTwoValues(boolean lValue, C2VOp comparator, boolean rValue)
  {
    boolean comparisonResult = false;
    switch (comparator)
    {
      case EQ:
        comparisonResult = (lValue == rValue);
        break;
      case NE:
        comparisonResult = (lValue != rValue);
        break;
      default:
        // Should never happen
        break;
    }
    return comparisonResult;
  }

  /**
   * @param lValue Left
   * @param comparator One of {<,>,<=,>=,=,!=}
   * @param rValue Right
   * @return V<sub>left</sub> <i>comparator</i>  V<sub>right</sub>
   */
  public static final boolean compareTwoValues(double lValue, C2VOp comparator, double rValue)
  {
    boolean comparisonResult = false;
    int compareResult = Double.compare(lValue, rValue);
    switch (comparator)
    {
      case EQ:
        comparisonResult = (compareResult == 0);
        break;
      case NE:
        comparisonResult = (compareResult != 0);
        break;
      case LT:
        comparisonResult = (compareResult < 0);
        break;
      case LE:
        comparisonResult = (compareResult <= 0);
        break;
      case GE:
        comparisonResult = (compareResult >= 0);
        break;
      case GT:
        comparisonResult = (compareResult > 0);
        break;
      default:
        // Should never happen
        break;
    }
    return comparisonResult;
  }

    /**
   * @param lValue Left
   * @param comparator One of {<,>,<=,>=,=,!=}
   * @param rValue Right
   * @return V<sub>left</sub> <i>comparator</i>  V<sub>right</sub>
   */
  public static final boolean compareTwoValues(String lValue, C2VOp comparator, String rValue)
  {
    if (null == lValue || null == rValue || null == comparator )
    {
      return false;
    }
    boolean comparisonResult = false;
    int compareResult;
    try
    {
      lValue = lValue.trim();
      rValue = rValue.trim();
      // Symbolic identifier for flagging comparison
      compareResult = Integer.MIN_VALUE;

      // Compare as date-times or times when both values contain digits and parse as such
      if (lValue.length() > 4 && rValue.length() > 4 &&
          lValue.length() < 40 && rValue.length() < 40 &&
          lValue.indexOf("PEGA")!=0 &&
          rValue.indexOf("PEGA")!=0)
      {
        Date dateRValue = null;
        Date dateLValue = null;
        // Find a character in lValue that is numeric
        int lLen = lValue.length();
        // Only asks whether each side contains a digit; both loops stop at the first digit found,
        // and the parse itself uses the whole string.
        for(int i=0; i<lLen; i++)
        {
          char lChar = lValue.charAt(i);
          if (Character.isDigit(lChar))
          {
            // Find a matching character in rValue
            int rLen = rValue.length();
            for(int j=0; j<rLen; j++)
            {
              char rChar = rValue.charAt(j);
              if (Character.isDigit(rChar))
              {
                // Attempt to parse as DateTime
                dateLValue = PRDateFormat.parseIfDateTime( null,null,null, lValue);
        
                if (dateLValue == null)
                {
                  // Attempt to parse as Time
                  dateLValue = PRDateFormat.parseIfTime(null, null, null, lValue);
                  if (dateLValue != null)
                  {         
                    dateRValue = PRDateFormat.parseIfTime( null,null,null, rValue);
                    if (dateRValue != null)
                    {
                      compareResult = dateLValue.compareTo(dateRValue);
                    }
                  }
                }
                else
                {         
                  dateRValue = PRDateFormat.parseIfDateTime( null,null,null, rValue);
                  if (dateRValue != null)
                  {
                    compareResult = dateLValue.compareTo(dateRValue);
                  }
                }
                break;
              }
            }
            break;
          }
        }
      }

      // MIN_VALUE means no date or time comparison took place, so plain lexical comparison is
      // used; a genuine compareTo result of MIN_VALUE would be taken the same way.
      if (compareResult == Integer.MIN_VALUE)
      {
        compareResult = lValue.compareTo(rValue);
      }
    }
    catch (NullPointerException e)
    {
      return false;
    }

    switch (comparator)
    {
      case EQ:
        comparisonResult = (compareResult == 0);
        break;
      case NE:
        comparisonResult = (compareResult != 0);
        break;
      case LT:
        comparisonResult = (compareResult < 0);
        break;
      case LE:
        comparisonResult = (compareResult <= 0);
        break;
      case GE:
        comparisonResult = (compareResult >= 0);
        break;
      case GT:
        comparisonResult = (compareResult > 0);
        break;
      default:
        // Should never happen
        break;
    }
    return comparisonResult;
  }

  /**
   * Create and return a QueryBuilder instance
   * @return A new QueryBuilder which wraps a Query.
   * @deprecated See {@link QueryBuilder}
   */
  @Deprecated
  public static QueryBuilder createQueryBuilder() {
      PRThread thread = ThreadContainer.get();
      if ( thread == null ) {
        throw new RuntimeException("No thread in ThreadContainer.");
      }
      // Fails with ClassCastException if the thread's API is not a PegaAPI.
      return ((PegaAPI)thread.getPublicAPI()).getQueryBuilder();
  }

  public enum C2VOp {
    LT("<"),
    LE("<="),
    EQ("=="),
    NE("!="),
    GE(">="),
    GT(">"),;

    /**
     * Lookups ignore case, so "equals" and "EQUALS" both give EQ; unknown text returns null.
     */
    private static final Map<String,C2VOp> gMapping = new TreeMap<String,C2VOp>(String.CASE_INSENSITIVE_ORDER);
    static {
      // Model op mapping
      gMapping.put(">",    GT);
      gMapping.put("<",    LT);
      gMapping.put("==",   EQ);
      // Both "=" and "==" give EQ, while getOperatorText always returns "==".
      gMapping.put("=",    EQ);
      gMapping.put(">=",   GE);
      gMapping.put("<=",   LE);
      gMapping.put("!=",   NE);
      // Clipboard op mapping
      gMapping.put("IS GREATER THAN",            GT);
      gMapping.put("IS LESS THAN",               LT);
      gMapping.put("EQUALS",                     EQ);
      gMapping.put("IS GREATER THAN OR EQUAL TO",GE);
      gMapping.put("IS LESS THAN OR EQUAL TO",LE);
      gMapping.put("DOES NOT EQUAL",    NE);

      gMapping.put("IS AFTER",             GT);
      gMapping.put("IS BEFORE",               LT);
      gMapping.put("IS AFTER OR EQUAL TO",                     GE);
      gMapping.put("IS BEFORE OR EQUAL TO", LE);
    }
    public static C2VOp getOperatorFor(String aOp)
    {
      return gMapping.get(aOp);
    }

    private C2VOp(final String aOpText)
    {
      mOpText = aOpText;
    }
    private final String mOpText;
    public String getOperatorText()
    {
      return mOpText;
    }
  }
  
}
