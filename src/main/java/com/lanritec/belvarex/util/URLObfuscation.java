package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

/**
 * Helper class. Obfuscates query data.
 * When obfuscating query data, pyActivity and pyStream segments will be
 * encoded so that users cannot view or edit them.
 *
 */
public class URLObfuscation 
{
  public static final String COPYRIGHT =
    "Copyright (c) 2007  Example Software Corp.";

  public static final String VERSION = ModuleVersion.register(
     "$Id: URLObfuscation.java,v 1.1 2007/04/12 18:59:31 dev2 Exp $");
  
  private static final LogHelper oLog = 
     new LogHelper(com.lanritec.belvarex.util.URLObfuscation.class);
  
  private static PrintWriter gRRWriter = null;
  private static String gURLDebug;
  private static boolean gURLObfuscation;



  /**
   * Stores all options in static fields.
   * @param aDoEncryption do url encryption?
   * @param aDoDebug 'none', 'out', 'in', 'both'
   * @param aLogFileSpec full path to log file
   */
  public static void setOptions(boolean aDoEncryption, String aDoDebug, String aLogFileSpec)
  {
    gURLObfuscation = aDoEncryption;
    gURLDebug = aDoDebug;
    PrintWriter rrWriter = null;
    String rrWriterSpec = aLogFileSpec;
    if (rrWriterSpec != null)
    {
      try
      {
        File f = new File(rrWriterSpec);
        rrWriter = new PrintWriter(new FileWriter(f));
        System.out.println("URL rr trace will be written to: " + f.getAbsolutePath());
      }
      catch (IOException e) 
      {
        e.printStackTrace();
      }
    }
    gRRWriter = rrWriter;
  }



  /**
   * Perform obfuscation and sniff debugging at same time.
   * <br></br>First, calls the obfuscation routine; see obfuscateQueryData(..)
   * @return obfuscated data
   * @param aData the text to obfuscate
   * @param aRequestMap request map
   */
  public static String obfuscateDataAndLog(String aData,
                                           Map aRequestMap,
                                           String aUnmodifiedQueryString,
                                           String aQueryDataOnly)
  {
    String aResult;
    if (gURLObfuscation) 
    {
      aResult = obfuscateQueryData(aData);
    }
    else 
    {
      aResult = aData;
    }
    if (gRRWriter != null && !"none".equals(gURLDebug))
    {
      String method = (String) aRequestMap.get("method");
      synchronized (gRRWriter)
      {
        gRRWriter.println("*************");
        if ("in".equals(gURLDebug) || "both".equals(gURLDebug))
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
        if ("both".equals(gURLDebug)) gRRWriter.println(" >>>>>>>>>");
        if ("out".equals(gURLDebug) || "both".equals(gURLDebug)) gRRWriter.println(aResult);
        gRRWriter.flush();
      }
    }
    return aResult;
  }



  /**
   * Entry point when re-constituting a servlet's target from an encrypted URL
   *  This method replaces every 'pyactivitypzZZZ=' segment (with the '='
   *  spelled out or as '%3D') by its decoded text.<br></br>
   * @param aData the url text to un-obfuscate
   * @return text with url parts remade from obfuscated parts.
   */
  public static String unobfuscateQueryData(String aData)
  {
    String origData = aData;
    if (origData == null || origData.length() == 0) return origData; // trivial avoidance
    int len = 16; // check for both obfuscated parameter = spelled and in %
    int first = aData.indexOf("pyactivitypzZZZ=");
    if (first == -1)
    {
      len = 18;
      first = aData.indexOf("pyactivitypzZZZ%3D");
    }
    if (first == -1) return aData;
    while (first != -1)
    {
      int last = aData.indexOf('*', first);
      if (last == -1)
      {
        oLog.error("Obfuscated URL tampering - '*' delimiter missing");
        return aData;
      }
      String encrypted = aData.substring(first + len, last + 1);
      String clear = unobfuscateSegment(encrypted);
      if (clear == null)
      {
        oLog.error("Obfuscated URL tampering - unable to derive cleartext data");
        return aData;
      }
      if (len == 18)
      {
        int pos = clear.indexOf('=');
        if (pos != -1) 
        {
          String munged = clear.substring(0, pos) + "%3D" + clear.substring(pos + 1);
          clear = munged;
        }
      }
      String rebuilt = aData.substring(0, first) + clear +
                          aData.substring(last + 1);
      aData = rebuilt;
      len = 16;
      first = aData.indexOf("pyactivitypzZZZ=");
      if (first == -1) 
      {
        len = 18;
        first = aData.indexOf("pyactivitypzZZZ%3D");
      }
    }
    return aData;
  }



  /**
   * Reverse for: aData=pzzzObfuscatedString*
   * INTERNAL - strip out the '*' and then decode.
   */
  private static String unobfuscateSegment(String aObfuscatedString)
  {
     // strip into what we believe is Base64ObfuscatedString*
     int idx = aObfuscatedString.indexOf('*');
     if (idx >= 0 && idx < aObfuscatedString.length() - 1)
     {
       aObfuscatedString = aObfuscatedString.substring(0, idx + 1);
     }
     // if there is a space, then this got URL encoded during the decryption flow.
     idx = aObfuscatedString.indexOf(' ');
     if (idx >= 0) 
     {
       aObfuscatedString = aObfuscatedString.replace(' ', '+');
     }
     // does it still contain URL escapes?
     if (aObfuscatedString.indexOf('%') > -1)
     {
       // yes a '%' triggers the call
       aObfuscatedString = StringUtils.decodeURL(aObfuscatedString);
     }
     // now have to do a 2-stage get string requested
     String sResult = null;
     String sTrimmedString = aObfuscatedString;
     if (idx > 0 && idx == aObfuscatedString.length() - 1)
     {
        // trimmed is what remains from the string before idx
        sTrimmedString = aObfuscatedString.substring(0, idx);
     }
     // pass 1:
     sResult = decode(sTrimmedString);
     if (sResult == null)
     { // pass 2: retry after URL-decoding
       sResult = decode(StringUtils.decodeURL(sTrimmedString));
     }
     if (sResult == null)
     { // guard - prevent NPE down-stream
       sResult = aObfuscatedString;
     }
     return sResult;
  }



  /**
   * Derive index of next 'pyActivity=' or 'pyStream=' segment
   * @param aData input data
   * @param aFromIndex start location for search
   * @return idx of seg tag or -1 if nothing found
   */
  private static int indexOfInterestingSegment(String aData, int aFromIndex)
  {
    int firstActivity = aData.indexOf("pyActivity=", aFromIndex);  // pyActivity=
    int firstStream = aData.indexOf("pyStream=", aFromIndex);
    if (firstStream == -1)
    {
      return firstActivity;
    }
    if (firstActivity == -1)
    {
      return firstStream;
    } 
    // pyActivity != -1 && pyStream != -1
    return (firstActivity < firstStream) ? firstActivity : firstStream;
  }



  /**
   * Entry point(or at least mostly) for obfuscating one or more url segments.<br></br>
   * This method tracks and replaces all 'pyActivity=' and 'pyStream=' data.<br></br>
   * @param aData the url text to mask
   * @return the text with its segments obfuscated
   */
  private static String obfuscateQueryData(String aData)
  {
    boolean doEncrypt = true;
    if (aData == null)
    {
      doEncrypt = false;
    }
    else if (aData.regionMatches(true, 0, "<?xml", 0, 5))
    {
      doEncrypt = false;  // XML content is left untouched
    }
    if (doEncrypt)
    {
      StringBuffer buf = null;
      int first = indexOfInterestingSegment(aData, 0);
      if (first != -1)
      {
        int segbegin = 0;
        buf = StringBufferFactory.acquire(aData.length());
        while (first != -1)
        {
          buf.append(aData.substring(segbegin, first));
          int segend = -1;
          char delim = '?';
          if (first > 0)
          {
            delim = aData.charAt(first - 1); // character before
          }
          if (delim == '"' || delim == '\'')
          {
            segend = aData.indexOf(delim, first);
          }
          if (segend == -1)
          {
            int squote = aData.indexOf('\'', first);
            int dquote = aData.indexOf('"', first);
            if (squote == -1)
            {
              if (dquote == -1) segend = -1;
              delim = '"';
              segend = dquote;
            }
            else if (dquote == -1)
            {
              delim = '\'';
              segend = squote;
            }
            else if (squote > dquote)
            {
              delim = '"';
              segend = dquote;
            }
            else
            {
              delim = '\'';
              segend = squote;
            }
            if (segend == -1)
            {
              buf.append(aData.substring(first));
              segbegin = aData.length(); // the rest has been copied already
              break;
            }
          }
          String clear = aData.substring(first, segend);
          String obfuscated = obfuscateSegment(clear);
          String stripped = StringUtils.replaceAll(obfuscated,"\n", "");
          // drop in the new name
          buf.append("pyactivitypzZZZ=").append(stripped);
          segbegin = segend;
          first = indexOfInterestingSegment(aData, segbegin);
        }
        buf.append(aData.substring(segbegin)); // now the rest
        aData = StringBufferFactory.exchangeForString(buf);
      }
    }
    return aData;
  }



  /**
   * Encode aData and append the '*' terminator.
   */
  private static String obfuscateSegment(String aData)
  {
    String sResult = null;
    sResult = encode(aData);
    sResult = StringUtils.concat(0, sResult, "*");
    return sResult;
  }



  /**
   * Decode something; returns null if decoding fails.
   */
  private static String decode(String s)
  {
     String result = null;
     byte[] buffer = null;
     try
     {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
       InputStream is = decode(bais);
       int len;
       buffer = ByteArrayFactory.acquire(4096);  // pooled buffer
       while ((len = is.read(buffer)) != -1)
       {
         baos.write(buffer, 0, len);
       }
       is.close();
       result = baos.toString("UTF-8");
     }
     catch (Exception e)
     {
       // ABSORB, LEAVE RESULT AS-IS
     }
     finally
     {
       ByteArrayFactory.release(buffer);
     }
     return result;
  }



  /**
   * Build a decoding stream.
   * @param is object to decode
   * @return the decoding stream
   */
  private static InputStream decode(InputStream is)
  {
     return new URLObfuscationInputStream(is);
  }



  /**
   * Encode something.
   * @param s the text to encode
   * @return the encoded data, or null on failure
   */
  private static String encode(String s)
  {
     try
     {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       OutputStream bos = new BufferedOutputStream(baos);
       OutputStream es = encode(bos);
       byte[] theBytes = s.getBytes("UTF-8");
       es.write(theBytes, 0, theBytes.length);
       es.flush();
       bos.flush();
       return baos.toString("UTF-8");
     }
     catch (Exception e)
     {
       return null;
     }
  }



  /**
   * Build an encoding stream.
   * @param os the stream that receives the encoded data
   * @return the encoding stream (last in line)
   */
  private static OutputStream encode(OutputStream os)
  {
     return new URLObfuscationOutputStream(os);
  }

}
