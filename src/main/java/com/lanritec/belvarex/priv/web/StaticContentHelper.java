package com.lanritec.belvarex.priv.web;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class StaticContentHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: StaticContentHelper.java 89099 2014-05-12 17:06:22Z webuser $");
  protected static final LogHelper oLog = new LogHelper(StaticContentHelper.class);

   private static byte[] gLineSeparatorBytes;
   
   static
   {
     try
     {
       // A JVM is required to support UTF-8, so the fallback to the platform default encoding
       // should not be reached in practice.
       gLineSeparatorBytes = System.getProperty("line.separator").getBytes("UTF-8");
     }
     catch (UnsupportedEncodingException e)
     {
       gLineSeparatorBytes =  System.getProperty("line.separator").getBytes();
     }
   }

   public static byte[] getLineSeparatorBytes()
   {
      // Returns the shared array itself, so callers must not modify it.
      return(gLineSeparatorBytes);
   }
   
  public static String getStringAndClear( StringBuffer aBuf )
  {
    String value = aBuf.toString();
    aBuf.setLength(0);
    return(value);
  }

  public static String getStringAndClear( StringBuilder aBuf )
  {
    String value = aBuf.toString();
    aBuf.setLength(0);
    return(value);
  }

  public static boolean isHttpStaticContentRequest(String aRequestURI)
  {
      boolean retValue = false;
      if (aRequestURI == null)
          return retValue;
      
      // For example, "/app/X/foo" becomes "/foo", while "/app/X" alone becomes "/".
      aRequestURI = trimAppAlias(aRequestURI);
      
      // The root path is never treated as static content.
      if (!"".equals(aRequestURI) && !"/".equals(aRequestURI))
          retValue = true;
    
      //There could be "/app/", which is trimmed to root
      if(retValue)
      {
        int nSlashBangIndex=aRequestURI.lastIndexOf("/!");
        // Check if need to check extension.
        if(nSlashBangIndex != -1)
        {
            // If there is a period after '/!', extension is there.
            int nDotAfterBangIndex=aRequestURI.indexOf('.',nSlashBangIndex+2);
            if(nDotAfterBangIndex==-1)
                    return false;
            
            //We need to check if there is '/' after '/!' to avoid unexpected path
            int nSlashAfterAppOrThreadName = aRequestURI.indexOf('/',nSlashBangIndex+2);
            if(nSlashAfterAppOrThreadName == -1 || nSlashAfterAppOrThreadName == aRequestURI.length()-1)
                return false;
        }
        
        // A "/$" segment likewise needs a '/' after it with at least one character following.
        int nSlashDollarInedx=aRequestURI.lastIndexOf("/$");
        if(nSlashDollarInedx != -1)
        {
            //We need to check if there is '/' after '/$' and to avoid unexpected path
            int nSlashAfterThreadName = aRequestURI.indexOf('/',nSlashDollarInedx+2);
            if(nSlashAfterThreadName == -1 || nSlashAfterThreadName == aRequestURI.length()-1)
                return false;
        }		
      }

      return retValue;
  }

  /**
   * if /app/X, will be trimmed to root 
   * 
   * @param sRequest
   * @return
   */
  public static String trimAppAlias(String sRequest)
  {
      String retValue = sRequest;
      // Any path starting with "/app" matches, including "/apple", because no slash is required
      // after the prefix.
      if (sRequest.startsWith(APPLICATION_ALIAS_INDICATOR))
      {
          // The search starts one character past "/app", so the character at index 4 is never
          // checked.
          int indexOfNextSlash = sRequest.indexOf("/", APPLICATION_ALIAS_INDICATOR.length() + 1);
          if (indexOfNextSlash == -1)
              retValue = sRequest.replace(sRequest, "/");
          else retValue = sRequest.substring(indexOfNextSlash);
      }
      return retValue;		
  }
    
  private static final String ENCODED_SPACE = "%20";
  private static final String PLUS = "+";
  private static final String UTF_8_ENCODING = "UTF-8";
  private static final String US_ASCII_ENCODING = "US-ASCII";
  /**
   * Returns a filename suitable to be served in a Content-Disposition header.  If the
   * filename contains characters which must be UTF-8 encoded, it is UTF-8 encoded.  If
   * it is returned in encoded format, any space characters are replaced with %20.
   * 
   * @param aStrFileName decoded file name
   * @return the final file name that will be put in an attachment header
   * @throws Exception
   */
  public static String getAttachmentFileName(String aStrFileName) throws Exception
  {
    String encodedFileName = aStrFileName;
    
    CharsetEncoder asciiEncoder = Charset.forName(US_ASCII_ENCODING).newEncoder();
    // Names that are pure ASCII are returned unchanged.
    if (!asciiEncoder.canEncode(aStrFileName)) 
    {
        // The string cannot be encoded in US-ASCII, so URL-encode it using UTF-8
        try 
        {
          encodedFileName = URLEncoder.encode(aStrFileName, UTF_8_ENCODING);
          
          // Replace encoded space (+) with %20
          if(encodedFileName != null && encodedFileName.length() > 0 && encodedFileName.contains(PLUS))
          {
            // URLEncoder encodes a space as '+'; this header form needs "%20" instead.
            encodedFileName = encodedFileName.replace(PLUS, ENCODED_SPACE);
          }
        } 
        catch (Exception ex) 
        {
          throw ex;
        }
    }
    return encodedFileName;
  }
  private static final String APPLICATION_ALIAS_INDICATOR = "/app";
  
  /**
   * 
   * @param aUrl is the attachment URL
   * @return true if the attachment URL has no path or false otherwise. After parsing the URL, if there is a mismatch a runtime IllegalArgumentException will be thrown. 
   *
   */
  public static boolean isPathEmptyInDataContentClearTextURL(String aUrl)
  {
    Preconditions.checkNotNull(aUrl);
    int counter = 0;
    
    // Counts every '/' in the string; two or more means there is a path, exactly one means none.
    int index = aUrl.indexOf('/');
    while (index >= 0)
    {
      counter++;
      index = aUrl.indexOf('/', index + 1);
    }

    if (counter >= 2)
    {
      // there is a path, URL http@//www.example.com/attach/abc.png
      return false;
    }
    else if (counter == 1)
    {
      // there is no path, URL http@//www.example.com
      return true;
    }
    else
    {
      // URL is invalid (no slash)
      throw new IllegalArgumentException();
    }
  }

  /**
   * 
   * @param urlToParse is the URL to be parsed.
   * @param slashNumber is a integer that indicates for which slash the method is looking for. The number should not be zero or negative or more than the actual number of slashes in the String.
   * @return On successful parsing, the index of the slash location in String will be returned. If there is no "/" in the URL or if the value being looked-for is more than the number of slashes in String, then -1 will be returned.
   */
  public static int getSlashIndex(String urlToParse, int slashNumber)
  {
    Preconditions.checkNotNull(urlToParse, "String provided was null; cannot find slashes in a null string.");
    Preconditions.checkArgument(slashNumber > 0, "Slash value must be >= 1");
    int counter = 0;
    
    int index = urlToParse.indexOf('/');
    // A slash in the last position is never counted, so "a/b/" has only one slash that can be
    // found.
    while (index >= 0 && index < urlToParse.length() - 1)
    {
      counter++;
      
      if (counter == slashNumber)
      {
        return index;
      }
     
      index = urlToParse.indexOf('/', index + 1);
    }
    return -1;
  }

  /**
   * This method parses using lastIndexOf method of a string, hence there is no exception handling.
   * 
   * @param urlToParse is the URL to be parsed
   * @return String of extension of file
   */
  public static String findFileTypeInDataContentClearTextURLs(String urlToParse)
  {
    // When there is no '.', lastIndexOf returns -1 and the whole string is returned.
    return urlToParse.substring(urlToParse.lastIndexOf('.') + 1);
  }
  
  /**
   * This method parses using lastIndexOf method of a string, hence there is no exception handling.
   * 
   * @param urlToParse is the URL to be parsed
   * @return String of path of file
   */
  public static String findFilePathInDataContentClearTextURLs(String urlToParse)
  {
    // Runs from the first slash through the last one, inclusive; if the only slash is the final
    // character, getSlashIndex gives -1 and substring throws.
    return urlToParse.substring(getSlashIndex(urlToParse, 1), urlToParse.lastIndexOf('/') + 1);
  }
  
  /**
   * This method parses using lastIndexOf method of a string, hence there is no exception handling.
   * 
   * @param urlToParse is the URL to be parsed
   * @return String of file name
   */
  public static String findFileNameInDataContentClearTextURLs(String urlToParse)
  {
    // Throws when the last '.' comes before the last '/' or when there is no '.' at all.
    return urlToParse.substring(urlToParse.lastIndexOf('/') + 1, urlToParse.lastIndexOf('.'));
  }

  /**
   * This method checks aMIMEType to see if it contains image.
   * 
   * @param aMIMEType is the MIME type string
   * @return boolean value of either true or false
   */
  public static boolean isImageMIMEType(String aMIMEType)
  {
    boolean isPictureType;
    if(aMIMEType != null)
    {
      // Matches "image" anywhere in the type regardless of case, not just as a prefix.
      isPictureType = StringUtils.toLowerCase(null, aMIMEType).indexOf("image") > -1;
    }
    else
    {
      isPictureType = false;
    }
    
    return isPictureType;
  }
}
