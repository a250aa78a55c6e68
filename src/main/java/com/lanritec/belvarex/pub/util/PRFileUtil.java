package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.Engine;
import com.lanritec.belvarex.pub.context.PRNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import org.apache.xerces.util.EncodingMap;

/**
 * Static helpers for choosing Java encodings, sniffing byte order marks and XML encoding
 * declarations, and guessing rule file types from file names.
 */
public class PRFileUtil
{
  private static final String VERSION = ModuleVersion.register( "$Id: PRFileUtil.java 85565 2014-03-28 17:27:13Z DeveloperA $" );  // @SUPPRESS CheckStyleBlanksCheck

  private static final LogHelper oLog = new LogHelper( PRFileUtil.class);  // @SUPPRESS CheckStyleBlanksCheck

  // file encoding types - these are translated into specific Java encodings types
  //  on a per operation basis
  /** <b>public</b> - a Java encoding type - default encoding from pxJavaFileEncoding (usually UTF8 or ISO). */
  public static final String ENCODING_JAVA = "<JAVA>";  // @SUPPRESS CheckStyleBlanksCheck
  /** <b>public</b> - a Java encoding type - default encoding from pxTextUploadEncoding (usually UTF8). */
  public static final String ENCODING_UPLOAD = "<UPLOAD>";  // @SUPPRESS CheckStyleBlanksCheck
  /** <b>public</b> - a Java encoding type - default encoding from pxTextDownloadEncoding (usually UTF8). */
  public static final String ENCODING_DOWNLOAD = "<DOWNLOAD>";  // @SUPPRESS CheckStyleBlanksCheck
  /** <b>public</b> - a Java encoding type - default encoding from pxTextExtractEncoding (usually UTF8). */
  public static final String ENCODING_EXTRACT = "<EXTRACT>";  // @SUPPRESS CheckStyleBlanksCheck
  /** <b>public</b> - a Java encoding type - the default platform encoding. */
  public static final String ENCODING_PLATFORM = "<PLATFORM>";  // @SUPPRESS CheckStyleBlanksCheck
  /** <b>public</b> - a Java encoding type - ISO encoding. */
  public static final String ENCODING_ISO = "<ISO>";  // @SUPPRESS CheckStyleBlanksCheck
  /**  <b>public</b> - a Java encoding type - UTF-8 encoding. */
  public static final String ENCODING_XML = "<XML>";  // @SUPPRESS CheckStyleBlanksCheck

  private static final String DEFAULT_ENCODING;  // @SUPPRESS CheckStyleBlanksCheck
  /**
   * Resolved once at class load; if reading the system property throws, the encoding an
   * InputStreamReader picks by default is used instead.
   */
  static
  {
    String aFallbackEncoding = null;
    try
    {
      aFallbackEncoding = System.getProperty( "file.encoding");
    }
    catch (Exception e)
    {
      // Create a dummy reader in which to find the default platform encoding
      InputStream inputStream = new ByteArrayInputStream( new byte[1] );  // content doesn't matter
      InputStreamReader reader = new InputStreamReader( inputStream );

      aFallbackEncoding = reader.getEncoding();
    }
    DEFAULT_ENCODING = aFallbackEncoding;
  }

  /**
   *  <b>public</b> - ISO-8859-1 Java encoding type string.
   */
  public static final String JAVA_ENCODING_ISO = "ISO8859_1";  // @SUPPRESS CheckStyleBlanksCheck
  /**
   * <b>public</b> - EBCDIC Java encoding type string.
   */
  public static final String JAVA_ENCODING_EBCDIC = "CP037";  // @SUPPRESS CheckStyleBlanksCheck
  /**
   * <b>public</b> - UTF-8 Java encoding type string.
   */
  public static final String JAVA_ENCODING_UTF8 = "UTF8";  // @SUPPRESS CheckStyleBlanksCheck

  /**
   * <b>public</b> - UTF-16LE Java encoding type string.
   */
  public static final String JAVA_ENCODING_UTF16LE = "UnicodeLittle";

  /**
   * <b>public</b> - UTF-16BE Java encoding type string.
   */
  public static final String JAVA_ENCODING_UTF16BE = "UnicodeBig";

  /**
   * <b>public</b> - UTF8 Byte Order Mark Sequence.
   */
  public static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

  private static ClipboardPage gProcessPage = null;
  /**
   * Runs at class load, so a failure to reach the engine makes the whole class unusable. If the
   * node is null, the page stays null and getJavaEncoding returns UTF8 for every type.
   */
  static
  {
    try
    {
      Engine eng = BelvaRex.getEngine();
      PRNode node = (PRNode) eng.getNode();
      gProcessPage = (node != null) ? node.getPage("pxProcess") : null;
    }
    catch (Throwable cnfEx)
    {
      throw new PRRuntimeException( "BelvaRex classes are not available", cnfEx );
    }
  }// static

  /***
   * Returns the Java encoding that corresponds to the given encoding type.
   *
   * Without an encoding type or when the process page is not available, UTF8 is returned.
   *
   * @param aEncodingType - one of the ENCODING_ constants, which map to pxJavaFileEncoding,
   *    pxTextUploadEncoding, pxTextDownloadEncoding, pxTextExtractEncoding, the platform
   *    encoding, ISO or UTF8; any other value is treated as an encoding name.
   * @return - a Java valid encoding type
   */
  public static String getJavaEncoding( String aEncodingType)
  {
    String encoding = JAVA_ENCODING_UTF8;

    // no encoding type or no process page - UTF8 is used
    if ((aEncodingType != null) && (gProcessPage != null) )
    {
      // The ENCODING_ constants are compared by reference, so only the constants themselves match.
      // An equal string built elsewhere falls through to the final branch and is treated as an
      // encoding name.
      if (aEncodingType == ENCODING_JAVA)
      {
        // map any legacy encoding types to their Java version
        encoding = gProcessPage.getString("pxJavaFileEncoding");
        // If the page property is null, mapVariantsToJava throws a NullPointerException because it
        // calls equals on its argument.
        encoding = mapVariantsToJava(encoding);
      }
      else if (aEncodingType == ENCODING_UPLOAD)
      {
        encoding = gProcessPage.getString("pxTextUploadEncoding");
        encoding = mapVariantsToJava(encoding);
      }
      else if (aEncodingType == ENCODING_DOWNLOAD)
      {
        encoding = gProcessPage.getString("pxTextDownloadEncoding");
        encoding = mapVariantsToJava(encoding);
      }
      else if (aEncodingType == ENCODING_EXTRACT)
      {
        encoding = gProcessPage.getString("pxTextExtractEncoding");
        encoding = mapVariantsToJava(encoding);
      }
      else if (aEncodingType == ENCODING_PLATFORM)
      {
        encoding = DEFAULT_ENCODING;
      }
      else if (aEncodingType == ENCODING_ISO)
      {
        encoding = JAVA_ENCODING_ISO;
      }
      else if (aEncodingType == ENCODING_XML)
      {
        encoding = JAVA_ENCODING_UTF8;
      }
      else
      {
        encoding = mapVariantsToJava( aEncodingType);
        // This reference check works because mapVariantsToJava returns the constants themselves
        // for the names it recognises. Any other name is checked with Charset, and an unsupported
        // one falls back to UTF8.
        if (encoding != JAVA_ENCODING_UTF8 && encoding != JAVA_ENCODING_ISO)
        {
          try
          {
            // Only UnsupportedCharsetException is caught. A syntactically illegal name raises
            // IllegalCharsetNameException, which propagates to the caller.
            Charset.forName(aEncodingType);
          }
          catch (UnsupportedCharsetException ex)
          {
            encoding = JAVA_ENCODING_UTF8;
          }
        }
      }
    }

    return encoding;
  } // getJavaEncoding

  /**
   * Checks if a byte array begins with a UTF8 byte order mark
   *
   * @param aBytes - byte array to test
   * @return true if byte array begins with a UTF8 BOM, otherwise false
   */
  public static boolean hasUTF8ByteOrderMark(byte[] aBytes)
  {
    if (aBytes != null && aBytes.length >= 3)
    {
      return (aBytes[0] == (byte) 0xEF &&
              aBytes[1] == (byte) 0xBB &&
              aBytes[2] == (byte) 0xBF );
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks if a byte array begins with a UTF16-LE byte order mark
   *
   * @param aBytes - byte array to test
   * @return true if byte array begins with a UTF16-LE BOM, otherwise false
   */
  public static boolean hasUTF16LEByteOrderMark(byte[] aBytes)
  {
    if (aBytes != null && aBytes.length >= 2)
    {
      return (aBytes[0] == (byte) 0xFF &&
              aBytes[1] == (byte) 0xFE);
    }
    else
    {
      return false;
    }
  }

  /**
   * Checks if a byte array begins with a UTF16-BE byte order mark
   *
   * @param aBytes - byte array to test
   * @return true if byte array begins with a UTF16-BE BOM, otherwise false
   */
  public static boolean hasUTF16BEByteOrderMark(byte[] aBytes)
  {
    if (aBytes != null && aBytes.length >= 2)
    {
      return (aBytes[0] == (byte) 0xFE &&
              aBytes[1] == (byte) 0xFF);
    }
    else
    {
      return false;
    }
  }

  /**
   * Guesses the file encoding based on buffer contents
   *
   * @param aBuffer - buffer to inspect
   * @param aEncodingType - encoding type to use when the buffer gives no indication
   * @return String encoding for the file - or the Java encoding for aEncodingType if it's
   * not a recognizable xml file
   * @throws IOException if a read error occurs on the buffer
   */
  public static String guessEncoding( byte[] aBuffer, String aEncodingType)
    throws IOException
  {
    String encoding = JAVA_ENCODING_UTF8;

    // Byte order marks take precedence over both the XML sniffing and the requested encoding type.
    if (hasUTF8ByteOrderMark(aBuffer))
    {
      encoding = JAVA_ENCODING_UTF8;
    }
    else if (hasUTF16LEByteOrderMark(aBuffer))
    {
      encoding = JAVA_ENCODING_UTF16LE;
    }
    else if (hasUTF16BEByteOrderMark(aBuffer))
    {
      encoding = JAVA_ENCODING_UTF16BE;
    }
    else
    {
      // Only the ENCODING_XML type triggers sniffing of the first byte. The length check also
      // assumes aBuffer is non-null, because a null buffer passes the BOM checks and then fails
      // here.
      if ( aEncodingType == ENCODING_XML && (aBuffer.length >= 1) )
      {
        String xmlEncoding;

        // The byte array contains "<?xmlversioninfo...", which is the opening tag of an XML document.
        // After this string, the encoding must be defined in the form, eg:  encoding="UTF-8"
        if (aBuffer[0] == 60) // 60 == <
        {
          // UTF8 encoding.
          // When calling new String( aBuffer) on the byte array when it contains
          // an xml-document, it's one char per byte.  The hex contents (in ISO) are in the form
          // to search for:  20 65 6E 63 6F 64 69 6E 67 3D 22   or   ' encoding='
          xmlEncoding = readXMLEncoding( aBuffer, JAVA_ENCODING_ISO );
          return xmlEncoding != null ? xmlEncoding : JAVA_ENCODING_UTF8;
        }
        else if (aBuffer[0]  == 76) // 76 == L
        {
          // EBCDIC encoding.
          // When calling new String( aBuffer) on the byte array when it contains
          // an xml-document, it's one char per byte.  The hex contents (in ISO) are in the form
          // to search for:  40 E5 87 83 96 87 89 95 86 5D 7F   or   ' encoding="'
          xmlEncoding = readXMLEncoding( aBuffer, JAVA_ENCODING_EBCDIC );
          return xmlEncoding != null ? xmlEncoding : JAVA_ENCODING_EBCDIC;
        }
      }

      // not a recognizable xml file - use the encoding for the given type
      encoding = getJavaEncoding( aEncodingType );
    }

    return encoding;
  } // guessEncoding

  /**
   * Parses and returns the ENCODING attribute of an XML pragma.
   *
   * @param aBuffer byte[] containing the first bytes of the XML file.
   *          Can contain more bytes - won't hurt...
   * @param fileEncoding - the encoding used to read the XML declaration from the buffer.
   * @return String - encoding name or null if no XML pragma
   * @throws IOException Thrown probably if there is an error on the buffer input stream
   */
  private static String readXMLEncoding( byte []aBuffer, String fileEncoding)
    throws IOException
  {
    String encoding = null;

    InputStream byteStream = new ByteArrayInputStream( aBuffer );
    // The reader decodes with the caller's encoding, so the ASCII search strings below also match
    // EBCDIC input.
    LineNumberReader xmlDocReader
    = new LineNumberReader( new InputStreamReader (byteStream, fileEncoding));

    int idx = -1;
    int xmlDeclBeginIdx = -1;
    int xmlDeclEndIdx = -1;
    int linesRead = 0;
    boolean encodingFound = false;
    String xmlDecl = null;
    StringBuilder builtXML = new StringBuilder();

    // Only the first few lines are searched for the declaration.
    while ( xmlDeclEndIdx == -1 && linesRead <= 5 )
    {
      xmlDecl = xmlDocReader.readLine();
      linesRead++;

      xmlDeclBeginIdx = xmlDecl.indexOf("<?xml");
      idx = xmlDecl.indexOf("encoding");
      xmlDeclEndIdx = xmlDecl.indexOf("?>");

      // begin?
      if ( linesRead == 1 && xmlDeclBeginIdx == -1 )
      {
        // No declaration to parse - need something to look at (at a minimum)
        encodingFound = false;
        break;
      }

      // end?
      if ( xmlDeclEndIdx == -1 )
      {
        // mid-declaration
        if ( idx != -1 )
        {
          // check for correct usage after encoding - must be '=':  whitespace ignored
          String contentAfterEncoding = xmlDecl.substring( idx + 8); // encoding = ...
          // The substring skips the 8 characters of "encoding". If nothing but whitespace follows,
          // charAt(0) throws StringIndexOutOfBoundsException.
          if ( contentAfterEncoding.trim().charAt(0) == '=' )
          {
            // on next loop search for closing pragma
            encodingFound = true;

            builtXML.append( xmlDecl);

            // set the idx looking for encoding on the next line
            idx = -1;
          }
        }
      } // xmlDeclEndIdx
      else
      {
        // An "encoding" found after "?>" on the same line is outside the declaration, so it is
        // ignored and the loop ends.
        if ( idx != -1 && idx < xmlDeclEndIdx )
        {
          // check that the next character after encoding is '=' (ignoring white space)
          if ( xmlDecl.substring( idx + 8).trim().charAt(0) == '=' )
          {
            encodingFound = true;

            builtXML.append( xmlDecl);
          }
        }
        else
        {
          if ( encodingFound == false )
          {
            encodingFound = false;
          }
          break; // while
        }
      }
    } // while for reading lines

    if (encodingFound)
    {
      // build the XML string, it may be over several lines
      xmlDecl = builtXML.toString();

      // The string must look like:  encoding="utf-8" ? >, where the encoding string 'can'
      //  be any valid encoding and can have any whitespace around it.
      idx = xmlDecl.indexOf("encoding");
      // The trimmed text after "encoding" begins with '='. Dropping it and trimming again leaves
      // the opening quote, for example "\"UTF-8\" ?>".
      String encodingDeclToEnd = xmlDecl.substring( idx + 8).trim().substring(1).trim(); // encoding = ...
      // don't perform checking of next char being =, or encoding name, these don't matter at
      // this level - only for XML parsers.

      // We have remaining: " utf-8" ? >   where ? can be encapsulated quotes (' or ")  or other
      //   characters for escaping.
      // Build the encoding string.
      char []encodingChars = encodingDeclToEnd.toCharArray();
      StringBuilder xmlEncoding = new StringBuilder();

      // Index 0 is the opening quote and is skipped. Characters are then collected until the next
      // quote of either kind. Example: "'utf-8'?>" gives "utf-8".
      for (int i = 1; i < encodingChars.length; i++)
      {
        switch (encodingChars[i])
        {
          case '\'':
          case '"':
            // A switch break only leaves the switch, so the index is pushed to the end to stop the
            // for loop.
            i = encodingChars.length; // force to exit
            break;
          default:
            xmlEncoding.append( encodingChars[i] );
        }
      }

      // XML parsing uses IANA encoding names, but Java uses their own.
      String javaEncoding = EncodingMap.getIANA2JavaMapping(
        StringUtils.toUpperCase(null, xmlEncoding.toString()) );

      // unsupported encoding?
      encoding = javaEncoding != null ? javaEncoding : JAVA_ENCODING_UTF8;
    }

    return encoding;
  }// method

  /**
   * Reads the contents of an InputStream and puts the data in a byte array
   *
   * @param aStream -  the InputStream to parse
   * @param aBufferSize - the max size to fill the buffer
   * @return - byte array as read from the InputStream
   * @throws IOException if a read error occurs on the stream
   */
  public static byte[] getBytes( InputStream aStream, int aBufferSize)
    throws IOException
  {
    if ( aStream == null ) return null;

    byte[] toBytes = null;
    // read everthing from stream if bufferSize == 0;

    if ( aBufferSize == 0 )
    {
      // available() is only an estimate, so the stream is read until it ends.
      ByteArrayOutputStream allBytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int count;
      while ((count = aStream.read( chunk)) != -1)
      {
        allBytes.write( chunk, 0, count);
      }
      return allBytes.toByteArray();
    }
    else
    {
      toBytes = new byte[aBufferSize];
    }

    // The read count is ignored. A short read leaves trailing zero bytes in the array, and
    // aBufferSize must not be negative.
    aStream.read( toBytes);

    return toBytes;
  }


  /**
   * Certain legacy encoding names need to be mapped
   * to Java encodings - if the input is one of these values
   * it maps to the Java encoding string they map to, otherwise the
   * same encoding string that was passed in is returned.
   *
   * @param aVariant - non-Java encoding string to map back
   * @return - a Java encoding string for the input value
   */
  public static String mapVariantsToJava(String aVariant)
  {
    // aVariant must be non-null. Returning the constants, not copies, lets callers compare the
    // result by reference.
    if ( (aVariant.equals("ISO-8859-1")) ||
         (aVariant.equals("ISO_8859-1")) ||
         (aVariant.equals("ISO8859_1")) ||
         (aVariant.equals("ISO-8859_1")) )
    {
      return JAVA_ENCODING_ISO;
    }
    if ( (aVariant.equals("UTF-8")) ||
         (aVariant.equals("UTF8")) ||
         (aVariant.equals("UTF_8")) )
    {
    	return JAVA_ENCODING_UTF8;
    }
    // not one of the above in list
    return aVariant;
  } // mapVariantsToJava


  /***
   * Guess the rule file object type for an imported file, based on its file extension and filename
   *
   * Limited set for Web Files only - others default to binary
   *
   * @param aFileName - the filename
   * @param aFileExtension - the file extension
   * @return String with the file type
   */
  public static String guessRuleFileType(String aFileName, String aFileExtension)
  {
    return guessRuleFileType(aFileName, aFileExtension, true);
  }

  /***
   * Guess the rule file object type for an imported file, based on its file extension and filename
   *
   * @param aFileName - the filename
   * @param aFileExtension - the file extension
   * @param errorForNullExtension - whether or not an extension is required
   * @return String with the file type
   */
  public static String guessRuleFileType(String aFileName, String aFileExtension, boolean errorForNullExtension)
  {
    if (aFileName == null || aFileName.length() == 0)
    {
      throw new IllegalArgumentException("aFileName may not be null or blank");
    }
    if (aFileExtension == null || aFileExtension.length() == 0)
    {
      if (errorForNullExtension) {
          throw new IllegalArgumentException("aFileExtension may not be null or blank for filename " + aFileName);
      } else {
          if (oLog.isWarnEnabled()) {
              oLog.warn("aFileExtension may not be null or blank for filename " + aFileName);
          }
          return null;
      }
    }

    // First normalize the extension
    String sNormalizedExt = StringUtils.toLowerCase(null, aFileExtension);

    if (sNormalizedExt.equals("html") ||
        sNormalizedExt.equals("js") ||
        sNormalizedExt.equals("css") ||
        sNormalizedExt.equals("txt") ||
        sNormalizedExt.equals("xml") ||
        sNormalizedExt.equals("xsl") ||
        sNormalizedExt.equals("vbs") ||
        sNormalizedExt.equals("svg") ||
        sNormalizedExt.equals("htc"))
    {
      return "Rule-File-Text";
    }
    else if (sNormalizedExt.equals("htm"))
    {
      // If filename contains a '-' it is assumed to be a form, otherwise it is treated as Text.
      return (aFileName.indexOf('-') == -1 ? "Rule-File-Text" : "Rule-File-Form");
    }
    else
    {
      return "Rule-File-Binary";
    }
  }

  /***
   * Guess the rule file object type for an imported file, based on its file extension and filename
   *
   * @param aFileName - the filename
   * @return String with the file type
   */
  public static String guessRuleFileType(String aFileName)
  {
    if (aFileName == null || aFileName.length() == 0)
    {
      throw new IllegalArgumentException("aFileName may not be null or blank");
    }

    int nDotIndex = aFileName.lastIndexOf('.');

    // A dot at index 0, as in ".js", or no dot at all, is rejected. The extension after the last
    // dot may be empty, which the two-argument overload rejects.
    if (nDotIndex > 0)
    {
      String sFileName = aFileName.substring(0, nDotIndex);
      String sFileType = aFileName.substring(nDotIndex+1);
      return guessRuleFileType(sFileName, sFileType);
    }
    else
    {
       throw new IllegalArgumentException("aFileName must have name and extension: foo.js");
    }
  }

  /**
   * Extract the data-content type from the filename
   * @param aFileName - the filename
   * @return aDataContentType - If we can find a data-content type
   *
   * The datacontent file system location looks like this:
   *  xxxxx/extracted/userId/userId/datacontent/Data-Image-On-di-api/image/IMG_XPlatformLogo.jpeg
   *
   *  So we include the image type in the search
   *
   */
  public static String guessDataContentFileType(String aFileName)
  {
    if (aFileName == null || aFileName.length() == 0)
    {
      throw new IllegalArgumentException("aFileName may not be null or blank");
    }

    // Only the literal path segment "/datacontent/image/" is matched, in any case.
    // Backslash-separated paths never match.
    if (aFileName.toLowerCase().indexOf("/datacontent/image/") != -1)
    {
      return "Data-Content-Image";
    }

    return null;
  }

  /**
   * Is this Data Content file type one that can be compressed
   *
   * @param aDataContentType the data content type
   * @return true unless the type is image
   *
   */
  public static boolean isDataContentCompressible(String aDataContentType)
  {
    // The result is compared directly, so a null type would fail here.
    String sNormalizedName = StringUtils.toLowerCase(null, aDataContentType);

    return !sNormalizedName.equals("image");
  }

  /**
   * Utility method for creating a PRFile and PRWriter.
   * The PRWriter is closed before returning control to the caller.
   *
   * @param fileSpec String representing file path
   * @param message Message to be written to file
   * @throws IOException If an I/O error occurs
   */
  public static void createAndWriteToFileUsingPRFile( String fileSpec, String message)
  throws IOException
  {
    PRFile file = new PRFile( fileSpec );
    PRWriter pw = new PRWriter( file, JAVA_ENCODING_UTF8 );

    try
    {
      pw.write( message );
      pw.flush();
    }
    catch (Exception e)
    {
      oLog.error( "Exception writing to file " + fileSpec, e );
    }
    finally
    {
      // pw is always non-null at this point, and the file is always closed even when writing
      // fails. Write errors are logged rather than rethrown, so only opening the writer can throw
      // to the caller.
      if ( pw != null ) pw.close();
    }
  }

} // PRFileUtil
