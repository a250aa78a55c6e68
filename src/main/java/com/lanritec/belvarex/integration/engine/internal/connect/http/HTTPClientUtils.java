package com.lanritec.belvarex.integration.engine.internal.connect.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.config.internal.ConnectivityTester;
import com.lanritec.belvarex.integration.engine.external.FilePart;
import com.lanritec.belvarex.integration.engine.external.Part;
import com.lanritec.belvarex.integration.engine.external.PegaMultipartEntity;
import com.lanritec.belvarex.integration.engine.external.TextPart;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.integration.engine.internal.MultipartEntityImpl;
import com.lanritec.belvarex.integration.engine.internal.TextPartImpl;
import com.lanritec.belvarex.integration.engine.internal.services.http.ContentTypeHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.InboundMappingException;
import com.lanritec.belvarex.pub.services.OutboundMappingException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * 
 * HTTPClientUtils defines constants and methods common to the HTTPClient
 * connectors
 */

public abstract class HTTPClientUtils
{
  private static final String VERSION = ModuleVersion
      .register("$Id: HTTPClientUtils.java 206972 2016-08-04 21:49:27Z devuser $");

  private static final LogHelper oLog = new LogHelper(HTTPClientUtils.class);

  public static final String RESPONSEKEY_BODY = "body";
  public static final String RESPONSEKEY_SIZE = "size";
  public static final String RESPONSEKEY_CHARSET = "charset";
  public static final String RESPONSEKEY_CONTENTTYPE = "contentType";
  public static final String RESPONSEKEY_DISPOSITION = "contentDisposition";
  public static final String RESPONSEKEY_MAPTO = "mapTo";
  public static final String RESPONSEKEY_SKIPBODY = "skipBody";
  public static final String MAP_FROM = "mapFrom";
  public static final String STATUSKEY_MESSAGE = "statusMessage";
  public static final String STATUSKEY_VALUE = "statusValue";
  public static final String STATUSKEY_IGNOREDATA = "ignoreData";
  
  /**
   * Matches a brace pair holding one or more characters other than "}". Empty "{}" never matches.
   * With nested braces, "{x{y}" matches as a whole, from the first "{" to the first "}".
   */
  public static final String PLACEHOLDER_REGEX = "\\{([^\\}])+\\}";
  public static final Pattern gPlaceHolderRegex = Pattern.compile(PLACEHOLDER_REGEX);

  // The name of the parameter used to submit POST data
  public static final String POSTDATA = "PostData";

  static final String UTF_8 = "UTF-8";
  static final String DEFAULT_ENCODING = UTF_8;
  static final String TEXT = "text";
  static final String MESSAGE = "message";
  static final String APPLICATION = "application";
  static final String ENCODED_FORM = "x-www-form-urlencoded";
  
  static final String PEGA_INTEGRATION_ENGINE = "Pega-IntegrationEngine";
  private static final String MULTIPART_LEGACY = "http/MultipartRequests71";
  private static final String UNKNOWN_CONTENT_AS_BINARY = "http/treatUnknownContentAsBinary";
  
  static final int DEFAULT_BUFFER_SIZE = 4096;

  
  static String stripDelims(String aPlaceHolder)
  {
    // Drops the leading "{" and the trailing "}" and trims what is left. The input must be at
    // least two characters long. The regex match always is.
    return aPlaceHolder.substring(1, aPlaceHolder.length() - 1).trim();
  }
  
  /**
   * Parse a string for URI placeholder names of the style "{foo}"
   * 
   * @param aHasPlaceholders the string to parse
   * @param aPlaceholderNames parameter to receive the unique placeholder names
   * @return total number of placeholders found
   */
  public static int getPlaceHolderNames(CharSequence aHasPlaceholders, Set<String> aPlaceholderNames)
  {
    int nFound = 0;
    int nUnique = 0;
    Matcher matcher = gPlaceHolderRegex.matcher(aHasPlaceholders);
    // Matches do not overlap, and each one counts toward the total even when its name is already
    // in the set. "{a}/{a}" returns 2 but adds one name.
    for (int pos = 0; matcher.find(pos); pos = matcher.end())
    {
      String ph = stripDelims(matcher.group());
      nFound++;
      if (aPlaceholderNames.add(ph)) nUnique++;
    }
    oLog.debug("Found %d unique of %d total placeholders: %s", nUnique, nFound, aPlaceholderNames);
    return nFound;
  }


  
  /**
   * 
   * @param aHasPlaceholders
   * @return all unique placeholder names found in aHasPlaceholders
   */
  public static Set<String> getPlaceHolderNames(CharSequence aHasPlaceholders)
  {
    Set<String> phNames = new LinkedHashSet<String>();
    getPlaceHolderNames(aHasPlaceholders, phNames);
    return phNames;
  }


  /**
   * Get the placeholder names from all the parameter values in the provided paremeter list. Will
   * only check parameters whose String value is not empty.
   * 
   * @param aParamList
   * @param aParamPropName
   * @param aPlaceholderNames
   * @param aParamValues
   * @return total number of placeholders found
   */
  public static int getPlaceHolderNames(ClipboardProperty aParamList, String aParamPropName,
      Map<?, ?> aParamValues, Set<String> aPlaceholderNames)
  {
    int nFound = 0;
    int nParams = aParamList.size();
    for (int ix = 0; ix < nParams; ix++)
    {
      ClipboardPage paramPage = aParamList.getPageValue(ix);
      String paramName = paramPage.getString(aParamPropName);
      // Throws a NullPointerException when a parameter name has no entry in aParamValues. Every
      // listed parameter must have a value in the map.
      String paramValue = aParamValues.get(paramName).toString();
      if (IntegrationUtils.hasValue(paramValue))
      {
        nFound += getPlaceHolderNames(paramValue, aPlaceholderNames);
      }
    }
    return nFound;
  }

  /**
   * Fill in placeholders with values in aHasPlaceholders specified from properties in aProperties
   * Placeholders without a value in aProperties are replaced with an empty string
   * 
   * @param aHasPlaceholders - The URI or other text to resolve placeholders
   * @param aProperties - The resolved parameters from InvokeServiceRequestProcessor
   * @return the number of unresolved placeholders
   */
  public static int resolvePlaceHolders(StringBuilder aHasPlaceholders,
      StringMap aProperties)
  {
    Matcher matcher = gPlaceHolderRegex.matcher(aHasPlaceholders);
    int nFound = 0;
    int nUnresolved = 0;
    for (int pos = 0; pos < aHasPlaceholders.length() && matcher.find(pos); )
    {
      String ph = stripDelims(matcher.group());
      String repl = IntegrationUtils.nullValue(aProperties.getString(ph), "");
      // An unresolved placeholder is replaced by the empty string, not left in place. The return
      // value is the only sign that something was missing.
      aHasPlaceholders.replace(matcher.start(), matcher.end(), repl);
      pos = matcher.start() + repl.length();
      nFound++;
      if (! IntegrationUtils.hasValue(repl))
      {
        oLog.info("No value found for placeholder: {%s}", ph);
        nUnresolved++;
      }    
    }
    oLog.debug("%d of %d placeholders are unresolved", nUnresolved, nFound);
    return nUnresolved;
  }

  /**
   * Call this method to unwrap a Map that has been serialized via Base64Util.encodeToString(Map)
   * 
   * @param params - the ParameterPage component that contains the encoded map
   * @param aSrcProp - the name of the property on the params ParameterPage that stores aSrcMap
   * @param aDstProp - the name of the property that this call will store the decoded
   *          java.util.HashMap
   * @param aFailMsg - a custom exception message
   * @return - the decoded map or null if the input field was blank
   */
  public static Map<?, ?> getParameterMap(ParameterPage params, String aSrcProp, String aDstProp,
      String aFailMsg)
  {
    HashMap<?, ?> retMap = null;

    String srlzdObj = params.getString(aSrcProp);
    if (IntegrationUtils.hasValue(srlzdObj))
    {
      // The decoded object must be a HashMap, or the cast throws ClassCastException. A null decode
      // result becomes a PRRuntimeException built from aFailMsg.
      retMap = (HashMap<?, ?>) Base64Util.decodeToObject(srlzdObj);
      if (null == retMap) { throw new PRRuntimeException(aFailMsg + " : " + aSrcProp + " => "
          + aDstProp); }
      // The decoded map is stored on params only when the source property has a value. When the
      // source is blank, aDstProp is left untouched and null is returned.
      params.putObject(aDstProp, retMap);
      oLog.debug("Deserialized map from %s to %s: %s", aSrcProp, aDstProp, retMap);
    }
    return retMap;
  }

  /**
   * Given a String content type value, this function will retrieve the embedded
   * character set, if one exists.
   * @param aContentType The content type value that may contain character set information
   * @return If a character set value, such as "gb2312", can be found it will be returned. Otherwise the empty string is returned.
   */
  public static String getCharset(String aContentType)
  {
    if (aContentType == null) return "";
    // Look for the string "charset=". If it appears retrieve
    // what follows as the character set name.
    String type = aContentType.trim().toLowerCase();
    int charsetIndex = type.indexOf("charset=");
    if (charsetIndex >= 0)
    {
      // The value after "charset=" is returned, minus the quotes and any parameters that follow.
      // "text/html; charset=\"utf-8\"; x=1" gives "utf-8". The result is lower-cased.
      String charset = type.substring(charsetIndex + "charset=".length()).replace("\"", "").replace("'", "");
      int paramEnd = charset.indexOf(';');
      return (paramEnd >= 0 ? charset.substring(0, paramEnd) : charset).trim();
    }
    return "";
  }
  
 /**
  * Check the provided disposition for hints that would imply the content is String based or not. If the
  * disposition declares a quoted "filename=", the file name decides; otherwise the remaining disposition text
  * is checked as an extension.
  * @param aDisposition The String content disposition
  * @return Whether or not the disposition implies string based content
  */
  
  protected static boolean dispositionImpliesString(String aDisposition)
  {
    String nameDecl = "filename=\"";
    String dispo = aDisposition;
    if (dispo != null) dispo = dispo.trim().toLowerCase();
    if ((dispo == null) || (dispo.equals("")))
    {
      oLog.warn("Null or empty input for dispositionImpliesString");
      return false;
    }

    // first we need to strip off any other disposition info
    int semiLoc = dispo.indexOf(';');
    // A semicolon at index 0 does not count. Otherwise everything from the semicolon onward is
    // kept, including the semicolon. "attachment; filename=\"a.txt\"" becomes ";
    // filename=\"a.txt\"".
    if (semiLoc > 0)
    {
      dispo = dispo.substring(semiLoc).trim();
    }
    int fileNameLoc = dispo.indexOf(nameDecl);
    // if there is no other disposition information then just see if the implied extension would be of a type
    // that is associated with String content
    if (fileNameLoc < 0) return extensionImpliesString(dispo.replace("\"", ""));
    // next look for a specified filename and see if that implies its a String content
    fileNameLoc += nameDecl.length();
    int lastQuote = dispo.indexOf('"', fileNameLoc);
    String fileName = null;
    // lastQuote is -1 when the closing quote is missing. That value passes the first test, and
    // substring then throws StringIndexOutOfBoundsException.
    if ((lastQuote < dispo.length()) && (fileNameLoc < dispo.length() - 1))
      fileName = dispo.substring(fileNameLoc, lastQuote);
    return (fileName != null && fileNameImpliesString(fileName));
  }
  
  /**
   * Determines if the provided map from value is compatible with the goal of acquiring String data. This is only true
   * if the source is a string or a constant.
   * 
   * @param aSourceType The map from source of the response
   * @return Whether or not aSourceType is compatible with parsing to String
   */
  protected static boolean isSourceStringCompatible(String aSourceType)
  {
    String source = aSourceType;
    if (source != null) source = source.trim().toLowerCase();
    
    if (source == null || source.length() == 0)
    {
      oLog.warn("Null or empty input for isSourceStringCompatible");
      return false;
    }
    return source.equals("string") || source.equals("constant");
  }
  
  /**
   * Treat the file as a String if the file extension implies it is safe for the content to be a String type
   * @param aFileName The filename
   * @return Whether or not aFileName implies string data is contained
   */
  protected static boolean fileNameImpliesString(String aFileName)
  {
    return ContentTypeHelper.fileNameImpliesString(aFileName);
  }
  
  /**
   * Treat the file as a String if the file extension implies it is safe for the content to be a String type
   * @param aExtension The extension of a content type
   * @return Whether or not aExtension implies string data is contained
   */
  protected static boolean extensionImpliesString(String aExtension)
  {
    return ContentTypeHelper.extensionImpliesString(aExtension);
  }  
  
  /**
   * Determines if the provided map to value is compatible with the goal of acquiring String data. This is only true
   * if the map to is of String type.
   * @param aDestinationType The map to destination
   * @return Whether or not the mapTo destination implies the output is String based
   */
  protected static boolean destinationRequiresString(String aDestinationType)
  {
    String dest = aDestinationType;
    if (dest == null) return false;
    dest = dest.trim().toLowerCase();
    // Any destination containing "parse", not only the exact word, counts as requiring a string.
    return dest.contains("parse") || dest.equals("string");
  }


  /**
   * Given the content type of the HTTP response and it's file disposition, return whether or not the 
   * response data should be contained in a String object instead of a byte[]
   * @param aMapFrom Content type, Constant, etc. Response source
   * @param aMapTo The map to destination of the response
   * @param aDispostion The content disposition of the HTTP response, as returned by getContentDisposition
   * @param aMimeType The content type of the HTTP response, as returned by getContentType
   * @return Whether or not the HTTP message content should be kept as a string object or not
   */
  public static boolean contentIsString(String aMapFrom, String aMapTo, String aDispostion, String aMimeType)
  {
    String mapFrom = aMapFrom;
    String mapTo = aMapTo;
    String contentDispo = aDispostion;
    String contentType = aMimeType;
        
    // The order matters: mapFrom wins first, then mapTo, then the disposition, and the MIME type
    // is checked last. A string-compatible source or destination forces string content, whatever
    // the content type says.
    if (mapFrom != null && isSourceStringCompatible(mapFrom.trim()))
    {
      return true;
    }
    
    if (mapTo != null && destinationRequiresString(mapTo.trim()))
    {
      return true;
    }

    if (contentDispo != null)
    {
      if (dispositionImpliesString(contentDispo.trim())) return true;
    }
   
    if (contentType == null || contentType.trim().length() == 0) return false;

    return isMIMETypeStringSafe(contentType);
  }
  
  
  /**
   * Given a map that should contain a String representation of the mapFrom, mapTo, content disposition, and content type determine if the output content is String based or not
   * @param aMap The map to determine objects source entries
   * @return Whether or not the objects content may be Java String based or not
   */
  public static boolean contentIsString(Map aMap)
  {
    if (aMap == null || aMap.isEmpty())
    {
      oLog.warn("Null or empty map used in contentIsString call");
      return false;
    }
    // The values must be Strings, or the casts throw ClassCastException. Missing keys become null,
    // and null skips that check.
    return contentIsString((String)aMap.get(MAP_FROM), (String)aMap.get(RESPONSEKEY_MAPTO), (String)aMap.get(RESPONSEKEY_DISPOSITION), (String)aMap.get(RESPONSEKEY_CONTENTTYPE));
  }
  
  /**
   * Returns whether or not the content type should be treated as a String object or not
   * @param aMime A mime type, such as "foo/bar"
   * @return Whether or not teh mime type given is mostly text representable or not
   */
  public static boolean isMIMETypeStringSafe(String aMime)
  {
    String mime = aMime;
    if (mime != null) mime = aMime.trim().toLowerCase();
    if (mime == null || mime.length() == 0)
    {
      oLog.debug("Null/Empty mime type used for mimeTypeIsStringSafe call");
      return false;
    }
    
    return ContentTypeHelper.isText(mime, false);
  }
  
  /**
   * Given a content dispositon from an HTTP response, determine if it has the attachment disposition or not
   * @param aDisposition The disposition to check
   * @return Whether or not the disposition implies attachment
   */
  protected static boolean dispositionIsAttachment(String aDisposition)
  {
    // Case-sensitive and without trimming, so "Attachment" or " attachment" is not recognised.
    return aDisposition != null && aDisposition.startsWith("attachment");
  }
  
  
  /**
   * Get the content disposition from the provided HTTPMessage object
   * @return The string value of the "Content-Disposition" header 
   */
  protected static String getContentDisposition(Object aHttpMessage)
  {
    if (aHttpMessage == null) return null;
    else if (!(aHttpMessage instanceof HttpMessage))
      throw new IllegalArgumentException("this method does not support inputs of type " + aHttpMessage.getClass().toString());
    
    HttpMessage message = (HttpMessage)aHttpMessage;
    
    Header h = message.getLastHeader("Content-Disposition");
    
    if (h == null) return null;
    return h.getValue();
  }

  /**
   * Given the HTTP response stream, convert it to a MimeMultipart object
   * and add the attachment keys, values and mime types to the
   * properties of the given attachment page.
   * @param aInputStream 
   * @param aAttachPage
   * @param aContentType
   */
  @Deprecated
  public static void handleMultipartHTTPResponse( 
  		InputStream aInputStream,
  		ClipboardPage aAttachPage, String aContentType )
  {
    // now convert the response stream into a MimeMultipart object
  	MimeMultipart mp = null;
  	try
  	{
  		// The part data is always read as "multipart/form-data". The boundary is not taken from
  		// aContentType, which is used only in error messages.
  		mp = new MimeMultipart(new ByteArrayDataSource(aInputStream,"multipart/form-data") );
  	}
  	catch( Exception t )
  	{
      throw new InboundMappingException("Unable to create MimeMultipart object from " +
      		"multipart HTTP response of type " + aContentType, t );
  	}
  	
  	// now handle the response, which is a MimeMultipart object
  	handleMultipartHTTPResponse(mp, aAttachPage, aContentType);
  }
  
  
  /**
   * Given the HTTP response as a raw array of bytes, convert it to a
   * MimeMultipart object and add the attachment keys, values and mime
   * types to the properties of the given attachment page.
   * @param aMultipartBytes 
   * @param aAttachPage
   * @param aContentType
   */
  public static void handleMultipartHTTPResponse( 
  		byte[] aMultipartBytes,
  		ClipboardPage aAttachPage, String aContentType )
  {
    // now convert the response stream into a MimeMultipart object
  	MimeMultipart mp = null;
  	try
  	{
  		mp = new MimeMultipart(new ByteArrayDataSource(aMultipartBytes,"multipart/form-data") );
  	}
  	catch( Exception t )
  	{
      throw new InboundMappingException("Unable to create MimeMultipart object from " +
      		"multipart HTTP response of type " + aContentType, t );
  	}
  	
  	// now handle the response, which is a MimeMultipart object
  	handleMultipartHTTPResponse(mp, aAttachPage, aContentType);
  }
  
  
  /**
   * Given the HTTP response body as a MimeMultipart object, add the
   * attachment keys, values and mime types of its named parts to the
   * properties of the given attachment page.
   * @param aData 
   * @param aAttachPage
   * @param aContentType
   */
  public static void handleMultipartHTTPResponse( 
      MimeMultipart aData,
      ClipboardPage aAttachPage, String aContentType )
  {
    String ATTACH_PROP_NAMES = "pyAttachNames";
    String ATTACH_PROP_VALUES = "pyAttachValues";
    String ATTACH_PROP_TYPES = "pyAttachTypes";

    InputStream attachInput = null;
    MimeMultipart mp = aData;
    int numParts = 0;
    if( mp == null ) 
    {
      oLog.debug( "No MultiPart to process" );
      return;
    }
    
    if( aAttachPage == null ) 
    {
      throw new InboundMappingException( "Attachment page not initialized for " +
      "multipart HTTP response of type " + aContentType );
    }

    // get the attachment lists that will be written to
    // the page which holds the attachment info
    ClipboardProperty attachKeys = 
      aAttachPage.getProperty( ATTACH_PROP_NAMES );
    ClipboardProperty attachVals = 
      aAttachPage.getProperty( ATTACH_PROP_VALUES );
    ClipboardProperty attachTypes = 
      aAttachPage.getProperty( ATTACH_PROP_TYPES );

    try
    {
      numParts = mp.getCount();		
    }
    catch( Exception t )
    {
      throw new InboundMappingException( "Unable to determine number of parts " +
					 "in multipart HTTP response", t );
    }

    // now write the contents to the attachment lists
    for( int i = 0; i < numParts; i++ )
    {
      BodyPart part = null; 
      String fileName = null;
      try
      {
        part = mp.getBodyPart( i );
      }
      catch( Exception t )
      {
        throw new InboundMappingException( "Unable to get part " + (i) +
                                           " of multipart HTTP response with " + numParts + " parts", t );
      }		

      try
      {
        fileName = part.getFileName();
      }
      catch( Exception t )
      {
        throw new InboundMappingException( "Unable to determine file name " +
                                           "for part " + (i) + " of multipart HTTP response", t );
      }

      // Only parts with a file name are added. Parts without one are skipped and logged, so the
      // three attachment lists stay in step.
      if (fileName == null || fileName.length() == 0)
      {
        oLog.info("Skipping part %d as it has no file name", i);
        continue;
      }
      DataHandler dataHandler = null;
      // dataException is never assigned, so the InboundMappingException below always has a null
      // cause. A failure from getDataHandler is swallowed, and only the null handler is reported.
      Exception dataException = null;
      try
      {
        dataHandler = part.getDataHandler();
      }
      catch( Exception t )
      {
        dataHandler = null;
      }

      if(dataHandler == null)
      {
        throw new InboundMappingException( "Unable to get input stream " +
                                           "for part " + (i) + " of multipart HTTP response", dataException );
      }

      DataSource dataSource = dataHandler.getDataSource();
      String attachType = dataSource.getContentType();

      try
      {
        attachInput = dataSource.getInputStream();
        // available() is only a sizing hint. A value below 1 falls back to 4096, and the buffer
        // grows as needed.
        int szBuf = attachInput.available();
        if (szBuf < 1) szBuf = DEFAULT_BUFFER_SIZE;
        ByteArrayOutputStream oStream = new ByteArrayOutputStream(szBuf);

        int b = -1;
        // Reads one byte at a time until end of stream. The whole part is held in memory before it
        // is Base64 encoded.
        while ((b = attachInput.read ()) >= 0)
        {
          oStream.write(b);
        }
        byte[] payload = oStream.toByteArray();   
        String attachVal = Base64Util.encodeToString(payload);

        // All three lists are added to only after encoding succeeds, so a failed part leaves no
        // partial entry.
        attachKeys.add( fileName );
        attachVals.add( attachVal );
        attachTypes.add( attachType );
      }
      catch (Exception e)
      {
        throw new InboundMappingException( "Couldn't serialize attachment " + fileName + " to string value.", e);
      }
      finally 
      {
        // close the stream
        if (attachInput != null)
        {
          try 
          {
            attachInput.close();
          } 
          catch (IOException e)
          {
            // A failure to close is logged, not thrown, so it never hides the result or an earlier
            // exception.
            oLog.warn("Error while closing input stream for attachment #" + i);
          }
        }
      }
    }
  }
  
  
	/**
	 * Given the HTTPResponse object, determine the content type of its entity
	 * @param aHttpResponse The response object, presumably an org.apache.http.HttpResponse
	 * @return The content type or Null if it could not be determined
	 */
  public static String getContentType( Object aHttpResponse )
  {
    if (aHttpResponse == null) return null;
    else if (!(aHttpResponse instanceof HttpResponse))
      throw new IllegalArgumentException("this method does not support inputs of type " + aHttpResponse.getClass().toString()); 
    
    HttpResponse response = (HttpResponse)aHttpResponse;
    
		HttpEntity responseEntity = response.getEntity();
		 if( responseEntity == null )
		 {
		   return null;
		 }
		  
		  Header contentTypeHeader = responseEntity.getContentType();
		  String responseContentType = null;
		  if( contentTypeHeader == null ) 
		  {
        // With no Content-Type header the answer depends on the Pega-IntegrationEngine setting
        // http/treatUnknownContentAsBinary. If it is not "true" (case-insensitive), the response
        // is reported as "text/plain". If it is "true", null is returned.
        if( oLog.isDebugEnabled() ) oLog.debug( "Response content type not specified" );
        
		    // check security setting to determine if the content should by treated as binary
        PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
        String strUnknownContent = systemSettings.getDynamic(PEGA_INTEGRATION_ENGINE, UNKNOWN_CONTENT_AS_BINARY);
        boolean avoidSpoofingContentType = Boolean.parseBoolean( strUnknownContent );
        if(avoidSpoofingContentType == false)
        {
          if( oLog.isDebugEnabled() ) oLog.debug( "Response content type is being artificially set to text." );
          return "text/plain";
        }
		  }
		  else
		  {
		      responseContentType = contentTypeHeader.getValue();
		      // Header values are lower-cased so that the later prefix and charset checks can
		      // compare without regard to case.
		      if( responseContentType != null ) responseContentType = responseContentType.toLowerCase();
		      if( oLog.isDebugEnabled() ) oLog.debug( "Response content type: " + responseContentType );
		  }
		  
		  return responseContentType;
  }

	public static Map<String, Object> getPRPCStatusFromResponseCode(
			int aResponseCode, String aMethodName, boolean aRedirectAllowed ) 
	{
		String statusMessage = "";
		String statusValue = "";
		Boolean ignoreData = Boolean.FALSE;
		Collection<String> statusMessages = new LinkedHashSet<String>();		
		// The lookup fills statusMessages, and only its first entry, in insertion order, becomes
		// the status message.
		statusValue = ConnectivityTester.ConnectivityUtils.getStatusFromHTTPResponseCode( aResponseCode, statusMessages );

		if ( statusMessages.size() > 0 ) {
			statusMessage = statusMessages.iterator().next();
		}
		
		// we do not retrieve data for 404 Not Found code
		ignoreData = aResponseCode == 404 || (((aResponseCode >= 300) && (aResponseCode < 400)) && !aRedirectAllowed);

		// If server is sending a redirect status code, handle it here.
		if(!((aResponseCode < 300) || (aResponseCode >= 400)))
		{
			// A 3xx response to a POST is ignored only when redirects are off. For any other
			// method, a 3xx is always ignored and the message notes that redirects are
			// unsupported. aMethodName must not be null for 3xx codes.
			if(aMethodName.equalsIgnoreCase( "POST" ))
			{
				if(!aRedirectAllowed)
				{
					ignoreData = true;
					statusMessage += " Redirection is not enabled for this Connector."; 
				}
			}
			else
			{
				statusMessage += " Redirection is not supported for Connectors using the " 
				    + aMethodName + " method." ;
				ignoreData = true;
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();
		// The result always holds STATUSKEY_IGNOREDATA. STATUSKEY_VALUE is absent when the lookup
		// returns null.
		if (statusMessage != null) {
			result.put(STATUSKEY_MESSAGE, statusMessage);
		}
		if (statusValue != null) {
			result.put(STATUSKEY_VALUE, statusValue);
		}
		result.put(STATUSKEY_IGNOREDATA, ignoreData);

		return result;
	}
  
  

  /**
   * Given the HTTPResponse object, convert its response body to the
   * appropriate Java type and return it as the corresponding data object
   * @param aHttpResponse The response object, presumably an org.apache.http.HttpResponse
   * @param aAttachPage Where to place attachment data in multi part form data
   * @param aOptions The map from/to and other options
   * @return The response as a Map<String, Object> object with keys
   */
  @Deprecated
  public static Map getReponseData( Object aHttpResponse, ClipboardPage aAttachPage, StringMap aOptions )
  {
    return getResponseData(aHttpResponse, aAttachPage, aOptions);
  }
  
  /**
   * Given the HTTPResponse object, convert its response body to the
   * appropriate Java type and return it as the corresponding data object
   * @param aHttpResponse The response object, presumably an org.apache.http.HttpResponse
   * @param aAttachPage Where to place attachment data in multi part form data
   * @param aOptions The map from/to and other options
   * @return The response as a Map<String, Object> object with keys
   */
  public static Map getResponseData( Object aHttpResponse, ClipboardPage aAttachPage, StringMap aOptions )
  {

    byte[] bArray = null;
    Object responseBody = null;
    int responseSize = 0;
    String customCharset = null;
    boolean skipBody = false;
    
    if (aOptions != null)
    {
      customCharset = aOptions.getString(RESPONSEKEY_CHARSET);
      // skipBody is true only for the text "true" (case-insensitive). Missing or other values read
      // the body.
      skipBody = Boolean.parseBoolean(aOptions.getString(RESPONSEKEY_SKIPBODY));
    }

    Map<String, Object> map = new HashMap<String, Object>();
    // The defaults of size 0 and an empty body are returned as they stand when there is no entity
    // or when skipBody is set.
    map.put(RESPONSEKEY_SIZE, 0);
    map.put(RESPONSEKEY_BODY, "");
    
    if  (aHttpResponse == null)
    {
      throw new NullPointerException( "Response object cannot be null" );
    }
    else if (!(aHttpResponse instanceof HttpResponse))
    {
      throw new IllegalArgumentException("this method does not support inputs of type " + aHttpResponse.getClass().toString()); 
    }
    
    HttpResponse response = (HttpResponse)aHttpResponse;

    HttpEntity responseEntity = response.getEntity();

    if( responseEntity == null )
    {
      return map;
    }

    // Get the content type of the response
    String responseContentType = getContentType(response);
    if( responseContentType != null ) map.put( RESPONSEKEY_CONTENTTYPE, responseContentType );
    
    String contentDisposition = getContentDisposition(response);
    if (contentDisposition != null) 
    {
      map.put(RESPONSEKEY_DISPOSITION, contentDisposition);
      
      // Provide an additional debug statement in case the developer wants to know about 'attachment' disposition
      if (dispositionIsAttachment(contentDisposition)) oLog.debug("HTTP response content has \"attachment\" disposition");
    }
    
    // With skipBody set, the content type and disposition are still reported, but the entity is
    // never read.
    if(skipBody) return map;
    
    if( oLog.isDebugEnabled() ) oLog.debug( "Writing response to output stream." );
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    try
    {
      responseEntity.writeTo( outputStream );
    }
    catch( Exception t )
    {
      throw new InboundMappingException( "Could not write response entitiy to output stream ", t );
    }

    // Convert output stream into  byte[]. then close the stream.
    bArray = outputStream.toByteArray();
    try {
      outputStream.close();
    } catch (Exception t) {
      oLog.warn("Error while closing output stream for HTTP response", t);
      
    }
    
    // if this is a multipart mime type then handle it accordingly
    if( responseContentType != null && 
        responseContentType.toLowerCase().startsWith( "multipart") )
    {
      oLog.debug("Handling multipart HTTP response message");
      
      if( aAttachPage == null )
      {
        oLog.warn("Warning: skipping multipart HTTP response message " +
            "processing due to null attachment page");
      }
      else if( bArray == null || bArray.length <= 0 )
      {
        if( oLog.isDebugEnabled() ) 
        	oLog.debug( "no content found for HTTP response of type " +
        			responseContentType );
      }
      else
      {// now write the attachment info to the appropriate clipboard lists		
        handleMultipartHTTPResponse( bArray, aAttachPage, responseContentType );
      }
    }
    
    if (aOptions != null && aOptions.containsKey(RESPONSEKEY_MAPTO))
    {
      map.put(RESPONSEKEY_MAPTO, aOptions.getString(RESPONSEKEY_MAPTO));
    }
    
    // If, from a mime perspective, the response is not in the form of text
    // then just take its bytes and dump them into the page
    if (contentIsString(map))
    {
      oLog.debug( "HTTP Response content type is String" );
      
       // Get the encoding type such as windows-1252, empty if there was no encoding type
       String charset = getCharset(responseContentType);
       if (charset == null || charset.length() < 1) charset = customCharset;
       // If a valid value was established for character set, use this to create a String object. If the encoding is unsupported, the system default is used.
       if (charset != null && charset.length() > 0){
         charset = charset.trim();
         map.put(RESPONSEKEY_CHARSET, charset);
         try
         {
           responseBody = new String(bArray, charset);
         }
         catch (UnsupportedEncodingException e)
         {
           oLog.warn("Unsupported encoding detected for HTTP response: " + charset + ". Will use system default.", e);
         }
       }
       // No valid character set was determined, use system default.
       if (responseBody == null){
         if (oLog.isDebugEnabled()) oLog.debug("using system default encoding for HTTP response body");
         responseBody = new String(bArray);
       }
       
       // For text, the size is the character count, not the byte count. For "héllo" in UTF-8 it is
       // 5, not 6.
       responseSize = ((String) responseBody).length();
    }
    // The mime type indicates that the response should be read as a byte array so just put that into page
    
    if (responseBody == null)
    {
      responseBody = bArray;
      // set the size of the response to the length of its contents
      responseSize = bArray.length;
    }


    // set the size of the response to the length of its contents
    map.put(RESPONSEKEY_SIZE, responseSize);
    if( responseBody != null ) map.put(RESPONSEKEY_BODY, responseBody);
   
    if( responseContentType != null ) map.put( RESPONSEKEY_CONTENTTYPE, responseContentType );

    if (contentDisposition != null) map.put(RESPONSEKEY_DISPOSITION, contentDisposition);
   
    return map;
  }
  
	/**
	 * Get all the useful bits from the provided implementation independent response object, and write those bits to the correct place(s)
	 * @param response
	 *            The implementation independent response object
	 * @param aAttachPage
	 *            Where to place attachment data in multi part form data
	 * @param aOptions
	 *            The map from/to and other options
	 * @return The response as a Map<String, Object> object with keys
	 */
	public static Map<String, Object> getResponse(com.lanritec.platform.integrationcore.client.http.HttpResponse response, ClipboardPage aAttachPage, Map<String, Object> aOptions) {
		String customCharset = null;
		boolean skipBody = false;

		if (aOptions != null) {
			customCharset = IntegrationUtils.getString(aOptions, RESPONSEKEY_CHARSET);
			skipBody = IntegrationUtils.parseBoolean(aOptions.get(RESPONSEKEY_SKIPBODY));
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put(RESPONSEKEY_SIZE, 0);
		map.put(RESPONSEKEY_BODY, "");

		String responseContentType = response.getContentType();
		if (IntegrationUtils.hasValue(responseContentType)) {
			map.put(RESPONSEKEY_CONTENTTYPE, responseContentType);
			oLog.debug("HTTP Response content type is %s", responseContentType);
		}

		String contentDisposition = response.getContentDisposition();
		if (IntegrationUtils.hasValue(contentDisposition)) {
			map.put(RESPONSEKEY_DISPOSITION, contentDisposition);
			oLog.debug("HTTP Response content disposition is %s", contentDisposition);
		}

		byte[] bArray = response.getBody();
		// An empty or missing body returns the defaults before any multipart or string handling.
		// Here skipBody is parsed from an Object, not read from a string option.
		if ((null == bArray) || (0 == bArray.length) || skipBody)
			return map;

		// if this is a multipart mime type then handle it accordingly
		if (responseContentType != null && responseContentType.toLowerCase().startsWith("multipart/")) {
			if (aAttachPage == null) {
				oLog.warn("Warning: skipping multipart HTTP response message processing due to null attachment page");
			} else {
				oLog.debug("Handling multipart HTTP response message");
				handleMultipartHTTPResponse(bArray, aAttachPage, responseContentType);
			}
		}

		if (aOptions != null) {
			Object mapTo = aOptions.get(RESPONSEKEY_MAPTO);
			// mapTo is copied only when it is a String. Any other type is ignored, so
			// contentIsString never sees it.
			if (mapTo instanceof String)
				map.put(RESPONSEKEY_MAPTO, (String) aOptions.get(RESPONSEKEY_MAPTO));
		}
		
		Object responseBody = null;
		int responseSize = 0;
		if (contentIsString(map)) {
			String charset = getCharset(responseContentType);
			if (IntegrationUtils.isBlank(charset))
				charset = customCharset;
			String respVal = null;
			if (IntegrationUtils.hasValue(charset)) {
				map.put(RESPONSEKEY_CHARSET, charset);
				try {
					respVal = new String(bArray, charset);
				} catch (UnsupportedEncodingException ex) {
					oLog.warn(
							"Unsupported encoding detected for HTTP response: " + charset + ". Will use system default.",
							ex);
				}
			}
			if (respVal == null)
				respVal = new String(bArray);
			responseBody = respVal;
			responseSize = respVal.length();
		} else {
			responseBody = bArray;
			// set the size of the response to the length of its contents
			responseSize = bArray.length;
		}

		// set the size of the response to the length of its contents
		map.put(RESPONSEKEY_SIZE, responseSize);
		map.put(RESPONSEKEY_BODY, responseBody);
		oLog.debug("HTTP Response size is %d", responseSize);
		return map;
	}



  /**
   * 
   * @param aAttachPage
   * @param aPostData - the value specified in the Data parameter for POST requests. Can be null.
   * @return A PegaMultipartEntity to use as the HttpPost entity object
   */
  public static PegaMultipartEntity handleMultipartRequest(ClipboardPage aAttachPage, Object aPostData)
  {
    Part pdp = null;
    // A ready-made Part is used unchanged. Anything else goes through craftPostDataPart and may
    // come back as null, in which case no post data is added.
    if (aPostData instanceof Part)
    {
      pdp = (Part)aPostData;
    }
    
    if (pdp == null) pdp = craftPostDataPart(aPostData);

    return handleMultipartRequestInner(aAttachPage, pdp);
  }
  
  /**
   * 
   * @param aPostData - the value specified in the Data parameter for POST requests. Can be null.
   * @return The post data as a Part, or null if it cannot be represented as one
   */
  private static Part craftPostDataPart(Object aPostData)
  {
    if (aPostData == null) return null;
    else if (aPostData instanceof Part) return (Part)aPostData;

    String text = null;
    
    if (aPostData instanceof String)  text = (String)aPostData;
    else if (aPostData instanceof byte[])  text = new String((byte[])aPostData, StandardCharsets.UTF_8);
    else
    {
      oLog.warn("PostData not added to request because it is of unknown type: %s", aPostData.getClass().getName());
      return null;
    }
    
    // Blank text gives no part, so an empty PostData field is never sent.
    if (IntegrationUtils.isBlank(text)) return null;
    
    return new TextPartImpl(POSTDATA, text, "text/plain");
    
  }
  
  private static PegaMultipartEntity handleMultipartRequestInner(ClipboardPage aAttachPage, Part aPostDataPart)
  {

    PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
    String strLegacyMultipart = systemSettings.getDynamic(PEGA_INTEGRATION_ENGINE, MULTIPART_LEGACY);
    // When the Pega-IntegrationEngine setting http/MultipartRequests71 is "true", every attachment
    // is added as a file part. Otherwise addHttpRequestAttachment721 chooses between a text part
    // and a file part.
    boolean legacyMultipart = Boolean.parseBoolean( strLegacyMultipart );
    
    try
    {
        
      // get the attachment lists from
      // the page which holds the attachment info
      ClipboardProperty attachKeys = aAttachPage.getProperty("pyAttachNames");
      ClipboardProperty attachFileNames = aAttachPage.getProperty("pyAttachFileNames");
      ClipboardProperty attachVals = aAttachPage.getProperty("pyAttachValues");
      ClipboardProperty attachTypes = aAttachPage.getProperty("pyAttachTypes");
      // Every attachment property read here must exist on aAttachPage. A null property throws, and
      // the error surfaces as an OutboundMappingException.
      ClipboardProperty extendedCharsName = aAttachPage.getProperty("pyFileNameExtendedChars");
      
      PegaMultipartEntity multi = createMultipartFormEntity(extendedCharsName.toBoolean());

      int attachCount = attachKeys.size();
      
      // The post data part always comes before the attachments in the body.
      if (aPostDataPart instanceof TextPart)
      {
        multi.addParam((TextPart)aPostDataPart);
      }
      else if (aPostDataPart instanceof FilePart)
      {
        multi.addFile((FilePart)aPostDataPart);
      }


      // add each attachment and mime type to multipart body
      for (int i = 1; i <= attachCount; i++)
      {
        String attachKey = attachKeys.getStringValue(i);
        String attachFileName = attachFileNames.getStringValue(i);
        String attachVal = attachVals.getStringValue(i);
        String attachType = attachTypes.getStringValue(i);

        if (legacyMultipart)
        {
          multi.addFilePart(attachKey, attachFileName, attachVal, attachType);
        }
        else
        {
          addHttpRequestAttachment721(multi, attachKey, attachFileName, attachVal, attachType);
        }
      }

      return multi;
    } // try
    catch (Exception ex)
    {
      String msg = String.format("Error building Multipart request body: %s", ex.getMessage());
      oLog.error(msg, ex);
      throw new OutboundMappingException(msg, ex);
    }
  }
  
  /**
   * Adds an attachment as a text part when it has no file name and a text
   * encoding for its type, otherwise as a file part.
   * 
   * @param aMulti
   * @param aAttachKey - the HTTP field name
   * @param aAttachFileName - the name of the file
   * @param aAttachVal - the file values, base64 encoded
   * @param aAttachType - the attachment mime type
   */
  private static void addHttpRequestAttachment721(PegaMultipartEntity aMulti, String aAttachKey, String aAttachFileName,
          String aAttachVal, String aAttachType)
  {
    boolean noFileName;
    String encoding;
    
    if (IntegrationUtils.hasValue(aAttachType))
    {
      encoding = ContentTypeHelper.getTextEncodingForContentType(aAttachType);

      // if no filename & encoding is possible then this is a simple StringBody
      // case -- usual handling as the original code
      noFileName = IntegrationUtils.isBlank(aAttachFileName);
      // A text part is used only when the file name is blank and the type has a known text
      // encoding. Otherwise a file part is used, and a blank file name is replaced by the field
      // name.
      if (noFileName && (null != encoding))
      {
        oLog.debug("attachType='%s', encoding '%s', attachVal='%s'", aAttachType, encoding, aAttachVal);
        aMulti.addTextPart(aAttachKey, aAttachVal, aAttachType);
      }
      else
      { // assume a FileBody
        if (noFileName) aAttachFileName = aAttachKey; // fall back to the field name
          aMulti.addFilePart(aAttachKey, aAttachFileName, aAttachVal, aAttachType);
      }
    }
    else 
    { // no attachment type: send as plain text file part
      // With no attachment type, the value is sent as a "text/plain" file part, and a blank file
      // name is kept as it is.
      aMulti.addFilePart(aAttachKey, aAttachFileName, aAttachVal, "text/plain");
    }
  } //  addHttpRequestAttachment721

  /*
   * This is just a factory method
   */
  public static PegaMultipartEntity createMultipartFormEntity()
  {
    return createMultipartFormEntity(false);
  }
  /**
   * Handles of selecting the correct kind of PegaMultipartEntity.
   * 
   * @return Right now, just the MultipartEntityImpl
   */
  public static PegaMultipartEntity createMultipartFormEntity(boolean extendedChars)
  {
      return new MultipartEntityImpl(extendedChars);
  }

  
  /**
   * Decoding first keeps values that are already percent-encoded from being encoded twice. "a%20b"
   * decodes to "a b" and is re-encoded as "a+b". A decode that throws leaves the value as it was
   * before encoding.
   */
  private static String decodeThenEncode(String aString)
  {
    String s = aString;
    
    if (s == null || s.length() == 0) return s;
    
    try
    {
      s = URLDecoder.decode(s, UTF_8);
    }
    catch (UnsupportedEncodingException | IllegalArgumentException e)
    {
      oLog.debug(e);
    }
    
    try
    {
      s = URLEncoder.encode(s, UTF_8);
    }
    catch (UnsupportedEncodingException e)
    {
      oLog.debug(e);
    }
    
    return s;
  }
  
  /**
   * This method sets up the query string for HTTP GET requests
   * @param aURI - the URI of the connector; any existing query string is replaced
   * @param aQueryParams - the map of query parameter name value pairs
   * @return the complete URI for the get request including an encoded query string
   */
  public static String setHTTPQueryString(String aURI, Map<String, String> aQueryParams)
  {
    if (aQueryParams == null || aQueryParams.isEmpty())
    {
      oLog.debug( "No query params to append");
      return aURI;
    }
    
    StringBuilder sb = new StringBuilder();
    if (aURI == null || aURI.length() == 0)
      oLog.debug( "No URL. results will only contain '?' followed by query string.");
    else
      sb.append(aURI);


    int loc = sb.indexOf("?");
    if (loc >= 0)
      sb.setLength(loc + 1);
    else
      sb.append('?');

    if (aQueryParams.size() == 1)
    {
      String k = aQueryParams.keySet().iterator().next();
      String val = aQueryParams.get(k);
      
      // A single parameter with an empty value is written as the bare encoded key, with no "=".
      // "flag" gives "?flag".
      if (val == null || val.equals(""))
      {
        sb.append(decodeThenEncode(k));
        return sb.toString();
      }
    }
    

    for (String k : aQueryParams.keySet())
    {
      if (k == null || k.trim().length() == 0) continue;
      String val = decodeThenEncode(aQueryParams.get(k));
      // In the general case, keys are appended without encoding and only values go through
      // decodeThenEncode. Blank keys are skipped.
      sb.append(k).append('=');
      if (val != null && val.length() > 0) sb.append(val);
      sb.append('&');
      
    }
    
    int len = sb.length();
    // Removes the trailing "&" left by the last pair. If every key was blank, the URI ends in "?".
    if (len > 0 && sb.charAt(len-1) == '&') sb.setLength(len-1);
    
    return sb.toString();
  }

  /**
   * @param aFilePath -
   *          the ClipboardProperty value
   * @param aContentType -
   *          if the file path does not have a JSON extension, use the content
   *          type instead
   * @return TRUE if the file extension for the input file is JSON .
   */
  public static boolean isJson(String aFilePath, String aContentType)
  {
    String ext = IntegrationUtils.getFileExtension(aFilePath);
    // aContentType must not be null. A "json" extension short-circuits the check, so a null
    // content type throws only when the extension is not "json".
    boolean isJson = "json".equalsIgnoreCase(ext) || (aContentType.toLowerCase().contains("json"));
    return isJson;

  } // end isJson
  
}
