package com.lanritec.belvarex.session.internal.mgmt.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.crypto.IPRCipher;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.Random;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//a simple class whose static methods implement the obfuscation transforms
public class URLObfuscation
{
  private static final String VERSION = ModuleVersion.register("$Id: URLObfuscation.java 175684 2016-02-11 16:47:28Z jdoe $");
  private static final LogHelper oLog = new LogHelper(URLObfuscation.class);

  /**
   * Trace sink for request and response logging; it is null when no file is configured or the file
   * could not be opened, and every write holds its monitor.
   */
  private static PrintWriter gRRWriter = null;
  /**
   * Trace mode compared against "none", "in", "out" and "both"; any other value enables tracing
   * but prints only the timestamp header.
   */
  private static String gURLDebug = null;
  /**
   * Master switch, forced to false by setOptions whenever mCrypto is null.
   */
  private static boolean gURLObfuscation = false;
  private static String gSubmitObfuscatedURL;

  /**
   * With NoPadding the cipher accepts only whole 16-byte blocks, so encrypt pads with zero bytes
   * and decrypt strips trailing zeros.
   */
  private static final String mTransform = "AES/ECB/NoPadding";
  private static final int mKeyLen = 128;
  private static final int mBlockSizeBits = 128;
  private static final int mBlockSizeBytes = mBlockSizeBits / 8;
  private static IPRCrypto mCrypto = null;
  private static final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

  private static Random mRandom = PREngineProvider.getExec().getRandom();
  
  public static final String OBFUSCATION_ACTIVITY_PARAM = "pyactivitypzZZZ=";
  private static final String OBFUSCATION_PARAM_ENC = "pyactivitypzZZZ%3D";
  private static final String UTF8 = "UTF-8";
  private static final String SINGLE_QUOTE = "&#39;";
  private static final String DOUBLE_QUOTE = "&quot;";
  private static String sRemoteTracingObfuscationKey = null;
  private static final List<String> whiteListedActivitiesInUnAuthenticatedMode = new ArrayList<String>();
  private static final List<String> whiteListedActivitiesInAuthenticatedMode = new ArrayList<String>();
  
  /**
   * Used with find(), so a match anywhere in the data counts. The escaped parentheses match
   * literal characters, so each | splits the whole expression.
   */
  private static volatile Pattern whiteListedActivitiesPattern = Pattern.compile(
      "pyActivity=\\(Code-Security.pyGenerateCaptcha|Code-Security.Login|Code-Security.pzShowForgotPassword|" +
      "Code-Security.pzRedirectToForgotPwd|Code-Security.pzEndSessionForMobile\\)");
  
  /**
   * Inserted between the marker and the ciphertext for global-scope segments; the next constant is
   * its decoded form.
   */
  private static final String GLOBAL_OBFUSCATION_PREFIX = "CXtnbH0%3D";
  public static final String GLOBAL_OBFUSCATION_DECODED_PREFIX = "CXtnbH0=";
  
  static
  {
    try 
    {
      Class c = Class.forName("com.lanritec.belvarex.exec.internal.util.crypto.PRCryptoImpl");
      // A null parameter-type array selects the no-argument getInstance, which is invoked
      // statically with a null receiver.
      Method m = c.getMethod("getInstance",(Class[]) null);
      mCrypto = (IPRCrypto)m.invoke(null);
      sRemoteTracingObfuscationKey = generateObfuscationKey();
      
      // add the allowed activities to whitelist
      whiteListedActivitiesInUnAuthenticatedMode.add("Code-Security.pyGenerateCaptcha");
      whiteListedActivitiesInUnAuthenticatedMode.add("Code-Security.Login");
      whiteListedActivitiesInUnAuthenticatedMode.add("Code-Security.pzShowForgotPassword");
      whiteListedActivitiesInUnAuthenticatedMode.add("Code-Security.EndSession");
      whiteListedActivitiesInUnAuthenticatedMode.add("pzIncludeMashupScripts");
      whiteListedActivitiesInUnAuthenticatedMode.add("Code-Security.pzRedirectToForgotPwd");
      whiteListedActivitiesInUnAuthenticatedMode.add("Code-Security.pzEndSessionForMobile");
      whiteListedActivitiesInAuthenticatedMode.add("pzIncludeMashupScripts");
    }
    catch ( Exception e )
    {
      oLog.error("Exception obtaining instance of IPRCrypto.  URL obfuscation will not be possible",e);
      mCrypto = null;
    }
    // Defaults: encryption off, tracing "none", submit mode "optional", and no trace file.
    boolean useURLEncryption = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/urlencryption",false);
    String URLDebug = PREngineProvider.getExec().getSettings().getSetting("initialization/urldebug","none");
    String submitObfuscatedURL = PREngineProvider.getExec().getSettings().getSetting("initialization/submitobfuscatedurl","optional");
    String rrWriterSpec = PREngineProvider.getExec().getSettings().getFSSetting("initialization/urlrrwriter",null,false,false);
    setOptions(useURLEncryption,URLDebug,rrWriterSpec,submitObfuscatedURL);
  }

  /**
   * Both this class's switch and the caller's secure-feature flag must be on.
   */
  public static boolean isURLObfuscationEnabled(boolean isSecureFeatureEnabled)
  {
    return gURLObfuscation && isSecureFeatureEnabled;
  }

  public static boolean submitObfuscatedURL()
  {
    return "required".equals(gSubmitObfuscatedURL);
  }
  
  // returns the key used to obfuscate remote tracing segments
  public static String getRemoteTracerObfuscationKey()
  {
    return sRemoteTracingObfuscationKey;
  }

  public static void setOptions(boolean aDoEncryption, String aDoDebug, String aLogFileSpec, String aSubmitObfuscatedURL)
  {
    gURLObfuscation = aDoEncryption;
    gURLDebug = aDoDebug;
    setRRWriter(aLogFileSpec);
    gSubmitObfuscatedURL = (gURLObfuscation) ? aSubmitObfuscatedURL.toLowerCase() : "optional";
    if (mCrypto == null)
    {
      gURLObfuscation = false;
    }
  }

  /**
   * Replaces the shared writer. An IOException is logged and leaves the writer null, which turns
   * tracing off.
   */
  private static void setRRWriter(String rrWriterSpec)
  {
    PrintWriter rrWriter = null;
    if (rrWriterSpec != null)
    {
      try
      {
        File f = new File(rrWriterSpec);
        rrWriter = new PrintWriter(new FileWriter(f));
        oLog.infoForced("URL rr trace will be written to: " + f.getAbsolutePath());
      }
      catch (IOException e)
      {
        oLog.error(e);
      }
    }
    gRRWriter = rrWriter;
  }

  /**
   * Encrypts everything from the first interesting segment to the end of aData as a single
   * segment, never in global scope. Example: "x?pyActivity=A&b=1" keeps "x?" and appends marker +
   * ciphertext + "*". Only "out" or "both" traces the result.
   */
  public static String obfuscateDataAndLog(String aData, String aKey, boolean isSecureFeatureEnabled)
  {
    String aResult = aData;
    if (isURLObfuscationEnabled(isSecureFeatureEnabled))
    {
      int i = URLEncryption.indexOfInterestingSegment(aData,0);
      if (i > -1)
      {
        String obfuscated = obfuscateSegment(aData.substring(i),formatKey(aKey),false);
        aResult = aData.substring(0,i) + obfuscated; 
      }
    }
    if (gRRWriter != null && !"none".equals(gURLDebug))
    {
      synchronized (gRRWriter)
      {
        gRRWriter.println("************* " + dateFormat.format(new Date()));
        
        if ("both".equals(gURLDebug)) { gRRWriter.println(" >>>>>>>>>"); }
        if ("out".equals(gURLDebug) || "both".equals(gURLDebug)) { gRRWriter.println(aResult); }
        gRRWriter.flush();
      }
    }
    return aResult;
  }
  
  public static String obfuscateDataAndLog(String aData, Map aRequestMap, String aUnmodifiedQueryString, String aQueryDataOnly, String aKey, Boolean isRequestorAuthenticated, boolean isGlobalScope)
  {
    if(!isRequestorAuthenticated && containsWhiteListedActivites(aData))
    {
    	return aData;
    }
    
	
    String aResult = (gURLObfuscation) ? obfuscateQueryData(aData,formatKey(aKey), isGlobalScope) : aData;
    if (gRRWriter != null && !"none".equals(gURLDebug))
    {
      String method = (String)aRequestMap.get("method");
      synchronized (gRRWriter)
      {
        gRRWriter.println("************* " + dateFormat.format(new Date()));
        if ("in".equals(gURLDebug)
            || "both".equals(gURLDebug))
        {
          gRRWriter.print(method);
          gRRWriter.print(" : ");
          gRRWriter.println(aUnmodifiedQueryString);
          if (gURLObfuscation)
          {
            gRRWriter.print(" >> ");
            gRRWriter.println(aQueryDataOnly);
          }
        }
        if ("both".equals(gURLDebug)) { gRRWriter.println(" >>>>>>>>>"); }
        if ("out".equals(gURLDebug) || "both".equals(gURLDebug))
        {
          gRRWriter.println("<<< BEFORE >>> ");
          gRRWriter.println(aData);
          gRRWriter.println("<<< AFTER >>>");
          gRRWriter.println(aResult);
        }
        gRRWriter.flush();
      }
    }
    return aResult;
  }
  
  /**
   * Null data counts as whitelisted, so the caller returns it as is.
   */
  private static Boolean containsWhiteListedActivites(String aData)
  {
	  if (null == aData)
	    {
	      return true;
	    }
	  
	  if(null != whiteListedActivitiesPattern)
	  {
		  Matcher matcher = whiteListedActivitiesPattern.matcher(aData);
	      if(matcher.find())
	      {
	    	  return true;
	      }
	  }
	  
	  return false;
  }
  
  public static boolean checkForInvalidObfuscationRequiredInput(String mQueryDataString, Boolean isRequestorAuthenticated)
  {
	  if(isRequestorAuthenticated)
	  {
		  return isNotAValidObfuscationRequiredInput(mQueryDataString);
	  }
	  
	  return submitObfuscatedURL() && checkForInvalidRequestInUnauthenticatedMode(mQueryDataString);
  }
  
  /**
   * In unauthenticated mode this method checks whether the request can be 
   * considered as an invalid one, since the activity it names is not in
   * the whitelist of services that are allowed without log in
   * 
   * @param mQueryDataString
   * @return true if it is a invalid request
   */
  static boolean checkForInvalidRequestInUnauthenticatedMode(String mQueryDataString)
  {
	 
    int index = URLEncryption.indexOfInterestingSegment(mQueryDataString,0);
    if(-1 == index)
    {
      return false;
    }
    // The activity name runs up to the next '&', or to the end of the string if there is none.
    int indexOfAnd = mQueryDataString.indexOf("&", index);
    if (-1 == indexOfAnd)
    {
        indexOfAnd = mQueryDataString.length();
    }

    // skip past "pyActivity="
    String activityName = mQueryDataString.substring(index + 11 ,indexOfAnd);
    // This is an exact list lookup. If the segment starts at "pyActivity=", then
    // "pyActivity=Code-Security.Login&x=1" yields "Code-Security.Login" and passes.
    return !whiteListedActivitiesInUnAuthenticatedMode.contains(activityName);
  }
  
  /**
   * The marker without its trailing '=', that is the bare parameter name.
   */
  public static String obfuscatedActivityName()
  {
	  return OBFUSCATION_ACTIVITY_PARAM.substring(0, OBFUSCATION_ACTIVITY_PARAM.length() - 1);
  }
  
  public static String unobfuscateQueryData(String aData, boolean isPostData, String aKey)
  {
    String data = aData;
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("unobfuscateQueryData() : mQueryDataString=" + aData);
    }
    // Null, empty and the literal "null" are returned before formatKey, which would throw on a
    // blank key.
    if ((aData == null) || (aData.length() == 0) || "null".equals(aData)) { return aData; }
    // len tracks which marker form was found, so the ciphertext offset and the re-encoding step
    // below match it.
    int len = OBFUSCATION_ACTIVITY_PARAM.length();
    int first = data.indexOf(OBFUSCATION_ACTIVITY_PARAM);
    if ( first == -1 )
    {
      len = OBFUSCATION_PARAM_ENC.length();
      first = data.indexOf(OBFUSCATION_PARAM_ENC);
    }
    if (first == -1)
    {
      // not an obfuscated data segment
      if ( !isPostData )
      {
        if (submitObfuscatedURL())
        {
          if ( containsUnObfuscatedParams(data) )
          {
            return null;
          }
        }
        else if ("log".equals(gSubmitObfuscatedURL))
        {
          oLog.error("Encoded query string expected, received: " + data);
        }
      }
      return data;
    }
    // check for mal-formed
    if ( !isPostData && containsUnObfuscatedParams(data) )
    {
      return null;
    }

    byte[] bKey = formatKey(aKey);
    // When the plain key string appears in the data, it is cut out and the text after the marker
    // goes through the non-encrypted decode path, via encodedRequest.
    int kloc = data.indexOf(aKey);
    if (kloc > -1)
    {
      data = data.substring(0,kloc) + data.substring(kloc + aKey.length());
      return encodedRequest(data.substring(first + len));
    }
    // Each pass replaces one marker..'*' span with cleartext and then rescans from the start. The
    // loop stops when no marker form remains.
    while ((first != -1))
    {
      boolean encoded = false;
      // A literal '*' ends the blob; otherwise "%2a", in any case, does, and the blob is
      // URL-decoded first.
      int last = data.indexOf('*',first);
      if (last == -1)
      {
        last = data.toLowerCase().indexOf("%2a",first);
        encoded = true;
      }
      if (last == -1)
      {
        oLog.error("Obfuscated URL tampering - '*' delimiter missing");
        return null;
      }
      String encrypted = data.substring(first + len,last + 1);
      if (encoded)
      {
        encrypted = StringUtils.decodeURL(encrypted);
      }
      String clear = unobfuscateSegment(encrypted,bKey,true);
      if (clear.indexOf("pyActivity=") == -1 && clear.indexOf("pyStream") == -1) {
    	  clear = null;
      }
      if (clear == null)
      {
        oLog.error("Obfuscated URL tampering - unable to derive cleartext data");
        return null;
      }
      // For the encoded marker the cleartext is re-encoded, with '=' as %3D and the value
      // URL-encoded, so that the rebuilt string keeps the encoding of the rest of the data.
      if (len == OBFUSCATION_PARAM_ENC.length())
      {
        int pos = clear.indexOf('=');
        if (pos  != -1)
        {
          String munged = clear.substring(0,pos) + "%3D" + StringUtils.encodeURL(clear.substring(pos + 1));
          clear = munged;
        }
      }
      String rebuilt = data.substring(0,first) + clear + data.substring(last + 1);
      data = rebuilt;
      len = OBFUSCATION_ACTIVITY_PARAM.length();
      first = data.indexOf(OBFUSCATION_ACTIVITY_PARAM);
      if ( first == -1 )
      {
        len = OBFUSCATION_PARAM_ENC.length();
        first = data.indexOf(OBFUSCATION_PARAM_ENC);
      }
    }
    return data;
  }

  public static boolean isNotAValidObfuscationRequiredInput(String aData)
  {
    if (submitObfuscatedURL() && containsUnObfuscatedParams(aData))
    {
      return true;
    }
    return false;
  }

  /**
   * Precedence: (activity present and not whitelisted) or stream present. So
   * "pyActivity=pzIncludeMashupScripts" gives false, while any pyStream gives true.
   */
  private static boolean containsUnObfuscatedParams(String aData)
  {
    boolean result = false;
    if ((aData.indexOf("pyActivity%3D") > -1
          || aData.indexOf("pyActivity=") > -1) 
          && !containsWhiteListedActivity(aData)
        || aData.indexOf("pyStream%3D") > -1 || aData.indexOf("pyStream=") > -1)
    {
      result = true;
    }
    return result;
  }

  /**
   * This is a substring test against the authenticated list, so the name may appear anywhere in
   * aData.
   */
  private static boolean containsWhiteListedActivity(String aData)
  {
    boolean isActivityWhiteListed = false;
    for (String activityName : whiteListedActivitiesInAuthenticatedMode)
    {
      if (aData.contains(activityName))
      {
        isActivityWhiteListed = true;
      }
    }
    return isActivityWhiteListed;
  }

  /**
   * Needs a '*' in the data and decodes without a key; it returns null when the delimiter is
   * missing or decoding fails.
   */
  private static String encodedRequest(String aData)
  {
    String clear = null;
    int pos = aData.indexOf('*');
    if ( pos != -1)
    {
      clear = unobfuscateSegment(aData,null,false);
    }
    else
    {
      oLog.error("Obfuscated URL tampering - '*' delimiter missing");
    }
    return clear;
  }

  /**
   * Cuts the blob after its first '*', turns spaces back into '+', and URL-decodes it when a '%'
   * is present. It then tries decrypt or decode, retries once after another URL-decode, and
   * finally falls back to the input string, so the result is never null.
   */
  private static String unobfuscateSegment(String aObfuscatedString, byte[] aKey, boolean aDecrypt)
  {
    String obfuscatedString = aObfuscatedString;
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("unobfuscateQueryData() : aObfuscatedString=" + obfuscatedString);
    }
    // strip off content appended to obfuscated data
    int idx = obfuscatedString.indexOf('*');
    if (idx >= 0 && idx < obfuscatedString.length() - 1)
    {
      obfuscatedString = obfuscatedString.substring(0,idx+1);
    }
    // make any necessary translations
    idx = obfuscatedString.indexOf(' ');
    if (idx >= 0)
    {
      obfuscatedString = obfuscatedString.replace(' ','+');
    }
    if (obfuscatedString.indexOf('%') > -1)
    {
      obfuscatedString = StringUtils.decodeURL(obfuscatedString);
    }
    String sResult = null;
    String sTrimmedString = obfuscatedString;
    if (idx > 0 && idx == obfuscatedString.length() - 1)
    {
      sTrimmedString = obfuscatedString.substring(0,idx);  // always at most one '*' per blob
    }
    if ( oLog.isDebugEnabled() )
    {
      oLog.debug("unobfuscateQueryData() : trimmedString=" + sTrimmedString);
    }

    if (aDecrypt)
    {
      sResult = decrypt(sTrimmedString,aKey);
    }
    else
    {
      sResult = decode(sTrimmedString);
    }
    if (sResult == null)
    {
      if (aDecrypt)
      {
        sResult = decrypt(StringUtils.decodeURL(sTrimmedString),aKey);
      }
      else
      {
        sResult = decode(StringUtils.decodeURL(sTrimmedString));
      }
    }
    if (sResult == null)
    {
      sResult = obfuscatedString;
    }
    return sResult;
  }

  // obfuscate activity name, and action if any, in the query string implied by aData
  public static String obfuscateQueryData(String aData, byte[] aKey, boolean isGlobalScope)
  {
    String data = aData;
    if ((data == null) || data.regionMatches(true,0,"<?xml",0,5)) {
    	return data;
    }

    StringBuilder buf = null;
    int first = URLEncryption.indexOfInterestingSegment(data,0);
    if (first != -1)
    {
      int segbegin = 0;
      buf = StringBuilderFactory.acquire(data.length());
      while (first != -1)
      {
        buf.append(data.substring(segbegin,first));
        int segend = -1;
        // A segment at offset 0 has no preceding character and uses '?', which falls through to
        // the nearest-terminator search.
        char delim = (first > 0) ? data.charAt(first-1) : '?';
        if (delim == '"')
        {
          segend = data.indexOf(delim,first);
          // For \"...\" the end moves back onto the closing backslash, so both backslashes stay
          // outside the encrypted text.
          segend = (checkEscapeSequencePresence(data,first,segend)) ? segend - 1 : segend;
        }
        else if (delim == '\'')
        {
          segend = data.indexOf(delim,first);
        }
        else if (delim == ';')
        {
          // in large data embedded as a string in a javascript, terminators coming from xml encoding
          String encodedDelim = null;
          String forBackwordSearch = data.substring(segbegin,first);
          if (forBackwordSearch.length() > 0){
                 int firstSingleQuote = forBackwordSearch.lastIndexOf(SINGLE_QUOTE);
                 int firstDoubleQuote = forBackwordSearch.lastIndexOf(DOUBLE_QUOTE);
                 if(firstSingleQuote != -1 && firstSingleQuote > firstDoubleQuote){
                        encodedDelim = SINGLE_QUOTE;
                 }else if (firstDoubleQuote != -1 && firstDoubleQuote > firstSingleQuote){
                        encodedDelim = DOUBLE_QUOTE;
                 }
          }
          if (encodedDelim != null) {
            segend = data.indexOf(encodedDelim,first);
          }
        }
        if (segend == -1)
        {
          int squote = data.indexOf('\'',first);
          int squoteencoded = data.indexOf(SINGLE_QUOTE,first);
          int escapedDoubleQuote = data.indexOf("\\\"",first);
          int dquote = data.indexOf('"',first);
          int dquoteencoded = data.indexOf(DOUBLE_QUOTE,first); 
          // Takes the nearest of the candidate terminators; Integer.MAX_VALUE stands for none
          // found.
          segend = Integer.MAX_VALUE;
          segend = (squote >= 0 && squote < segend) ? squote : segend;
          segend = (squoteencoded >= 0 && squoteencoded < segend) ? squoteencoded : segend;
          // in case of escaped quote string,the double quote index alone will work 
          // no need to check for delta with single quote as the delta will be 2 and in combination 
          // with the OR condition obfuscation will proceed after ending the escaped quote 
          if(segend == Integer.MAX_VALUE && (dquote - escapedDoubleQuote == 1)){
            segend = (escapedDoubleQuote >= 0 && escapedDoubleQuote < segend) ? escapedDoubleQuote : segend;
          }else{
            segend = (dquote >= 0 && dquote < segend) ? dquote : segend;
            segend = (dquoteencoded >= 0 && dquoteencoded < segend) ? dquoteencoded : segend;
          }
          segend = (segend == Integer.MAX_VALUE) ? -1 : segend;
          
          // A segment with no terminator is copied in clear, and scanning stops.
          if (segend == -1) // no terminating delimiter - append rest of string and get out of here
          {
            buf.append(data.substring(first));
            segbegin = data.length();
            break;
          }
        }
        String clear = data.substring(first,segend);
        String obfuscated = obfuscateSegment(clear,aKey, isGlobalScope);
        buf.append(obfuscated);
        // The terminator is not consumed here; the next append copies it from segbegin.
        segbegin = segend;
        first = URLEncryption.indexOfInterestingSegment(data,segbegin);
      }
      buf.append(data.substring(segbegin));
      // Builders are taken from a pool, so acquire and exchangeForString must be paired.
      data = StringBuilderFactory.exchangeForString(buf);
    }
    return data;
  }
  
  /**
   * Checks for an escape sequence - a segment surrounded by double quotes immediately followed and proceeded by
   * by backslash. This needs to be encoded without the back slash characters.
   * Ex - {pyFlowActionOptions:\"pyFlowAction=Assignment-Work-Default.pxCatchAll%26pyFlowType=Work-Default%26instructions=null\"}
   * This contains the escape segment with start index of first character that immediately follows double quotes and end index at
   * the last character that immediately preceedes the double quote.
   * 
   * @param aData
   * @param aFirst starting index of the escape sequence for which checking is done.
   * @param aSegend ending index of the escape sequence for which checking is done.
   * @return true if it is an escape sequence. else false.
   */
  private static boolean checkEscapeSequencePresence(String aData, int aFirst, int aSegend)
  {
    // Needs two characters before the segment, and a found end (indexOf returns -1 when there is
    // none).
    boolean isEscapeCharacter = false;
    if (aFirst < 2 || aSegend < 1)
    {
      return isEscapeCharacter;
    }
    char delim = aData.charAt(aFirst - 2);
    if (delim == '\\' && aData.charAt(aSegend) == '"'){
      char delimEnd = aData.charAt(aSegend - 1);
      isEscapeCharacter = (delimEnd == '\\') ? true : false;
    }
    return isEscapeCharacter;
  }

  /**
   * Uses the process-wide key, so every caller shares one ciphertext space.
   */
  public static String obfuscateRemoteTraceSegment(String aData)
  {
    return obfuscateSegment(aData,formatKey(sRemoteTracingObfuscationKey), false);
  }
  /**
   * The result is the marker, then the global prefix if isGlobalScope is set, then the ciphertext,
   * then '*'. Newlines in the hex text are removed so that the segment stays on one line.
   */
  public static String obfuscateSegment(String aData, byte[] aKey, boolean isGlobalScope)
  {
    String sResult = null;
    // encrypt the assembled string
    sResult = encrypt(aData,aKey);
    sResult = StringUtils.concat(0,sResult,"*");
    String stripped = StringUtils.replaceAll(sResult,"\n","");
    if (isGlobalScope)
    {
      return OBFUSCATION_ACTIVITY_PARAM + GLOBAL_OBFUSCATION_PREFIX + stripped;
    }
    else
    {
      return OBFUSCATION_ACTIVITY_PARAM + stripped;
    }
  }

  private static String decode(String s)
  {
    String result = null;
    byte[] buffer = null;
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes(UTF8));

      InputStream is = decode(bais);

      int len;
      buffer = ByteArrayFactory.acquire(4096);
      while ((len = is.read(buffer)) != -1)
      {
        baos.write(buffer,0,len);
      }
      is.close();
      result = baos.toString(UTF8);
    }
    catch(Exception e)
    {
      // undecodable input yields null
    }
    finally
    {
      ByteArrayFactory.release(buffer);
    }
    return result;
  }

  private static InputStream decode(InputStream is)
  {
    return new URLObfuscationInputStream(is);
  }

  private static String encrypt(String s, byte[] aKey)
  {
    IPRCipher cipher = mCrypto.getCipher(mTransform,aKey,mKeyLen,null);
    byte[] ba = null;
    try
    {
      ba = s.getBytes(UTF8);
    }
    catch (UnsupportedEncodingException e)
    {
      ba = new byte[0];
    }
    // Rounds up to a whole block: 20 bytes give balen 32, and the loop below then writes 12 zero
    // bytes. An empty string stays at zero bytes.
    int balen = mBlockSizeBytes * ((ba.length / mBlockSizeBytes) + ((ba.length % mBlockSizeBytes > 0) ? 1 : 0));
    ByteArrayOutputStream baos = new ByteArrayOutputStream(balen);
    baos.write(ba,0,ba.length);
    int currentSize = baos.size();
    if (currentSize % mBlockSizeBytes != 0)
    {
      for (int i = 0; i < mBlockSizeBytes - (currentSize % mBlockSizeBytes); i++)
      {
        baos.write(0);
      }
    }
    return StringUtils.toHexString(cipher.encrypt(baos.toByteArray()));
  }

  private static String decrypt(String s, byte[] aKey)
  {
    IPRCipher cipher = mCrypto.getCipher(mTransform,aKey,mKeyLen,null);
    byte[] ba = null;
    ba = cipher.decrypt(StringUtils.fromHexString(s));
    int i = 0;
    // Scans back past the zero padding; a plaintext that itself ends in NUL bytes loses them too.
    for (i = ba.length - 1; i > -1; i--)
    {
      if (ba[i] != 0) break;
    }
    return  new String(ba,0,i + 1);
  }

  // turn aKey into array of mKeyLen/8 bytes
  public static byte[] formatKey(String aKey)
  {
    if (aKey == null || aKey.length() == 0) { throw new PRSecurityException("Obfuscation cannot be performed with a null or blank key"); }
    int size = mKeyLen / 8;
    byte[] ba = null;
    byte[] bakey = new byte[size];
    try
    {
      ba = aKey.getBytes(UTF8);
    }
    catch (UnsupportedEncodingException e)
    {
      ba = new byte[0];
    }
    int j = 0;
    for (int i =ba.length - 1; i > -1; i--)
    {
      bakey[j++] = ba[i];
      if (j == size) { break; }
    }
    if (j < size)
    {
      for (int k = j; k < size; k++)
      {
        bakey[k] = (byte)((int)'<' + j);
      }
    }
    return bakey;
  }
  
  /**
   * The key is the lowercased digest of a random long's decimal text, and it is not logged.
   */
  public static String generateObfuscationKey()
  {
    String key = null;
    String ctString = Long.toString(mRandom.nextLong());
    ctString = PREngineProvider.getExec().getPRCryptoUtils().digestString(ctString);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Generated Obfuscation Key");
    }
    key = ctString.toLowerCase();
    return key;
  }
  
  /**
   * Null for a missing or destroyed requestor, which makes formatKey throw if the result is passed
   * on.
   */
  public static String getObfuscationKeyForRequestor(IPRRequestor requestor)
  {
    String key = null;
    if (requestor != null && ! requestor.isDestroyed())
    {
      key = requestor.getObfuscationKey();
    }
    return key;
  }

  /**
   * Same null rule as the per-requestor key, applied to the requestor's global key used for
   * global-scope segments.
   */
  public static String getGlobalObfuscationKeyForRequestor(IPRRequestor requestor)
  {
    String key = null;
    if (requestor != null && ! requestor.isDestroyed())
    {
      key = requestor.getGlobalObfuscationKey();
    }
    return key;
  }
}
