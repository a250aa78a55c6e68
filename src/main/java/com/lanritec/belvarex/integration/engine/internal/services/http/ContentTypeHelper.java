/*
 * Classifies MIME content-type strings and file names for HTTP handling. The main path is
 * getTextEncodingForContentType: it parses the type with javax.mail's ContentType, honours a
 * charset parameter, and returns an encoding name for text-like types or null for others; isText
 * turns that into a yes/no answer. The extra application types treated as text are loaded lazily,
 * once, by init from a classpath resource, with a built-in list when the resource is absent. File
 * names are checked first against a small extension list and otherwise passed to the mime-util
 * extension detector.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import eu.medsea.mimeutil.MimeUtil;
import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.ContentType;

/**
 * Utility class for determining MIME types for use in HTTP headers.
 *
 */
@SuppressWarnings("deprecation")
public class ContentTypeHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: ContentTypeHelper.java 203396 2016-07-13 21:16:00Z JaneSample $");

  private static final LogHelper oLog = new LogHelper(ContentTypeHelper.class);

  public static final String DEFAULT_ENCODING = "UTF-8";

  public static final String TEXT_TYPE = "text/*";
  public static final String MESSAGE_TYPE = "message/*";

  public static final String APPLICATION_TYPE = "application/*";

  public static final String MULTIPART_TYPE = "multipart/*";

  /**
   * Lower-case extensions, without the dot, that count as string data; filled only in the static
   * block below and only read after that.
   */
  private static final Set<String> STRING_EXTENSIONS = new HashSet<String>();

  static
  {
    /* Required for string conversion */
    STRING_EXTENSIONS.add("txt");
    STRING_EXTENSIONS.add("json");
    STRING_EXTENSIONS.add("xml");
    STRING_EXTENSIONS.add("wadl");
    STRING_EXTENSIONS.add("wsdl");
    STRING_EXTENSIONS.add("xsd");
    STRING_EXTENSIONS.add("html");
    STRING_EXTENSIONS.add("xhtml");
    STRING_EXTENSIONS.add("js");
  }

  private static final String[] TEXT_SUFFIXES = {"xml","json"};

  /**
   * Stays null until the first init call; volatile so a thread reading it outside the lock sees
   * the set only once it has been assigned.
   */
  private static volatile Set<String> TEXT_CONTENT_TYPES=null;

  /* Prevent instantiation */
  private ContentTypeHelper() { }

  /**
   * Because aDefaultText is true here, blank input and an unparseable type both count as text,
   * while a parsed non-text type such as image/png still gives false.
   */
  public static boolean isText(String aContentType)
  {
    return isText(aContentType,true);
  }

  /**
   * Any multipart subtype matches, e.g. "multipart/form-data; boundary=x" gives true; blank input
   * gives false, and a parse failure is logged and gives false.
   */
  public static boolean isMultipart(String aContentType)
  {
    try
    {
      if (!IntegrationUtils.hasValue(aContentType))
      {
        return false;
      }

      // Input is lower-cased and trimmed before parsing, the same normalisation
      // getTextEncodingForContentType applies.
      ContentType mime = new ContentType(aContentType.toLowerCase().trim());

      return mime.match(MULTIPART_TYPE);
    }
    catch(Exception ex)
    {
      oLog.warn("Error determining MIME type '" + aContentType + "': " + ex.getMessage(),ex);
      return false;
    }
  }

  /**
   * Determine if a content type is a text type - define as top-level type of "text" or "message",
   * within the list of text content types read from /application-text-content-types.cfg, or an
   * application type whose name ends with or subtype starts with "xml" or "json".
   */
  public static boolean isText(String aContentType, boolean aDefaultText)
  {
    return getTextEncodingForContentType(aContentType,aDefaultText) != null;
  }

  /**
   * Determine the encoding for a MIME type or null if it is not a text type.
   *
   * @param aContentType
   *
   * @return null if a mimetype is not recognized as a text
   */
  public static String getTextEncodingForContentType(String aContentType)
  {
    return getTextEncodingForContentType(aContentType,false);
  }

  public static String getTextEncodingForContentType(String aContentType, boolean aDefaultText)
  {
    // This starting value is also the answer for blank input and for any exception, so only
    // callers passing true get UTF-8 instead of null in those cases.
    String encoding = aDefaultText ? DEFAULT_ENCODING : null;

    if (IntegrationUtils.isBlank(aContentType))
    {
      return encoding;
    }

    try
    {
      // Must run before TEXT_CONTENT_TYPES is read below, since the set is null until the first
      // call; it sits inside the try so a failing resource read ends in the catch.
      init();

      ContentType mime = new ContentType(aContentType.toLowerCase().trim());

      String charset = mime.getParameter("charset");

      if (IntegrationUtils.hasValue(charset))
      {
        // An unknown or illegal charset name throws here, so the result becomes the starting
        // encoding rather than the text-type default; with aDefaultText false, "text/plain;
        // charset=bogus" therefore yields null.
        Charset cs = Charset.forName(charset);

        if (null != cs)
        {
          // The canonical name is used, so an alias such as latin1 comes back as ISO-8859-1.
          encoding = cs.name();
        }
      }

      if (mime.match(TEXT_TYPE))
      {
        return IntegrationUtils.nullValue(encoding,DEFAULT_ENCODING);
      }

      if (mime.match(MESSAGE_TYPE))
      {
        return IntegrationUtils.nullValue(encoding,DEFAULT_ENCODING);
      }

      // The base type is "primary/sub" without parameters, the form in which the configured list
      // is compared.
      String contentType = mime.getBaseType();

      if (TEXT_CONTENT_TYPES.contains(contentType))
      {
        return IntegrationUtils.nullValue(encoding,DEFAULT_ENCODING);
      }

      if (mime.match(APPLICATION_TYPE))
      {
        for (String suffix : TEXT_SUFFIXES)
        {
          // The subtype null check guards the startsWith test.
          if (contentType.endsWith(suffix) || (mime.getSubType() != null && mime.getSubType().startsWith(suffix)))
          {
            return IntegrationUtils.nullValue(encoding,DEFAULT_ENCODING);
          }
        }
      }

      // A parsed type that matched nothing is not text, whatever aDefaultText says; that flag only
      // affects blank or failing input.
      return null;
    }
    catch(Exception ex) /* ParseException, illegal or unsupported charset */
    {
      oLog.warn("Exception interpreting MIME type '" + aContentType + "': " + ex.getMessage(),ex);

      /* Fall back to the default encoding, if one was requested */
      return encoding;
    }
  }

  /**
   * Extensions in STRING_EXTENSIONS short-circuit to text/plain, so a .json or .xml file is
   * reported as text/plain; other names go through mime-util, and any failure there is logged and
   * rethrown as PRRuntimeException.
   */
  public static String inferContentType(String aFileName)
  {
    String mimetype;

    if (fileNameImpliesString(aFileName))
    {
      mimetype = "text/plain";
    }
    else
    {
      try
      {
        /* Detect the MIME type from the file extension */
        final String className = "eu.medsea.mimeutil.detector.ExtensionMimeDetector";
        // Detection uses mime-util's extension detector, keyed on the extension of the given name.
        MimeUtil.registerMimeDetector(className);
        Collection<?> mimeTypes = MimeUtil.getMimeTypes(aFileName);
        oLog.debug("Got %d mimetypes for %s: %s",mimeTypes.size(),aFileName,mimeTypes);
        // mime-util may return several candidates; the most specific one is taken.
        mimetype = MimeUtil.getMostSpecificMimeType(mimeTypes).toString();
      }
      catch (Exception e)
      {
        String errMsg = String.format("Exception occurred while determining mimetype of %s: %s",aFileName,e.getMessage());

        oLog.error(e, errMsg);

        throw new PRRuntimeException(errMsg,e);
      }
    }
    return mimetype;
  }

  /**
   * Examine the suffix of the file name to determine if it is likely string data
   *
   * @param aFileName
   *
   * @return
   */
  public static boolean fileNameImpliesString(String aFileName)
  {
    String name = aFileName;

    if (name != null)
    {
      name =name.trim().toLowerCase();
    }

    if (name == null || name.length() == 0)
    {
      oLog.warn("Null or empty input for fileNameImpliesString");

      return false;
    }

    name = name.trim().toLowerCase();

    String extension = null;

    int dotLoc = name.lastIndexOf('.');

    if (dotLoc >= 0 && dotLoc <= name.length() -1)
    {
      extension = name.substring(dotLoc + 1);

      return extensionImpliesString(extension);
    }
    else
    {
      oLog.debug("No extension in file name " + name);

      return false;
    }
  }

  /**
   * This method determines whether the extension implies a string (text) file.
   *
   * @param aExtension
   *
   * @return

   */
  public static boolean extensionImpliesString(String aExtension)
  {
    String ext = aExtension;

    if (ext != null)
    {
      ext = ext.trim().toLowerCase();
    }

    if (ext == null || ext.length() == 0)
    {
      oLog.warn("Null or empty input for extensionImpliesString");

      return false;
    }

    return STRING_EXTENSIONS.contains(ext);
  }

  /**
   * Double-checked lazy load: the outer null test avoids locking after the first load, and the
   * inner test stops a second thread that was waiting on the lock from loading again.
   */
  private static void init()
  {
    if (TEXT_CONTENT_TYPES == null)
    {
      synchronized (ContentTypeHelper.class)
      {
        if (TEXT_CONTENT_TYPES == null)
        {
          // The set is filled locally and published only afterwards, so a concurrent reader that
          // skips the lock never sees it partly populated.
          Set<String> types = new HashSet<String>();

          InputStream is = null;

          try
          {
            is = ContentTypeHelper.class.getResourceAsStream("/application-text-content-types.cfg");

            // Without the resource, the built-in list below stands in for the file's contents.
            if (null == is)
            {
              oLog.warn("Cannot file MIME config file: /application-text-content-types.cfg - user.dir=" + System.getProperty("user.dir"));

              types.add("application/ecmascript");
              types.add("application/http");
              types.add("application/javascript");
              types.add("application/json");
              types.add("application/xhtml");
              types.add("application/xml");
              types.add("application/xml-dtd");
              types.add("application/xml-external-parsed-entity");
            }

            if (null != is)
            {
              BufferedReader reader = new BufferedReader(new InputStreamReader(is));

              String line;

              while ((line = reader.readLine()) != null)
              {
                // Lines are lower-cased but not trimmed, so an entry matches only when it equals
                // the parsed base type exactly.
                types.add(line.toLowerCase());
              }

              reader.close();
            }
          }
          catch (IOException e)
          {
            oLog.error(e.getMessage(), e);
            // Rethrown unchecked; when init is called from getTextEncodingForContentType the catch
            // there turns this into the starting encoding.
            throw new PRRuntimeException(e.getMessage());
          }
          finally
          {
            TEXT_CONTENT_TYPES = types;

            if (is != null)
            {
              try
              {
                is.close();
              }
              catch (IOException e)
              {
                oLog.error(e.getMessage(), e);
                throw new PRRuntimeException(e.getMessage());
              }
            }
          }
        }
      }
    }
  }

}
