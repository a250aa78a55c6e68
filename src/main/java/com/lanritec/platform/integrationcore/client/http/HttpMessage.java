package com.lanritec.platform.integrationcore.client.http;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is used to gather together various data fields commonly found in any HTTP message (request or response).
 * This class is normally extended by {@link HttpRequest} and {@link HttpResponse} and should not be used directly
 * (accordingly, this class is declared abstract.)
 *
 */
public abstract class HttpMessage
{

  private static final String VERSION = ModuleVersion.register("$Id: PegaRESTMessage.java 205351 2016-07-26 16:32:21Z SamTaylor $");

  private static final LogHelper oLog = new LogHelper(HttpMessage.class);

  /**
   * This enum defines the common HTTP headers specific to the HTTP protocol (not general ones)
   */
  public static enum HEADER_NAME
  {
    /**
     * Each constant carries the header name exactly as written on the wire. toString returns that
     * name.
     */
    CONTENT_TYPE("Content-Type"), CONTENT_LENGTH("Content-Length"), CONTENT_ENCODING("Content-Encoding"),
    AUTHORIZATION("Authorization"), CONTENT_DISPOSITION("Content-Disposition"), WWW_AUTHENTICATE("WWW-Authenticate"),
    CONTENT_TRANSFER_ENCODING("Content-Transfer-Encoding"),;

    String mValue;

    private HEADER_NAME(String aValue)
    {
      mValue = aValue;
    }

    @Override
    public String toString()
    {
      return mValue;
    }

    public static HEADER_NAME fromWire(String aHeaderName)
    {
      if (!hasValue(aHeaderName))
      {
        return null;
      }
      // Matching ignores case, so "content-type" gives CONTENT_TYPE. Unknown or blank names give
      // null.
      for (HEADER_NAME hn : HEADER_NAME.values())
      {
        if (hn.mValue.equalsIgnoreCase(aHeaderName))
        {
          return hn;
        }
      }
      return null;
    }
  }

  /**
   * Common values of the 'Content-Transfer-Encoding' header
   */
  public static enum CONTENT_TRANSFER_ENCODING
  {
    BASE64("base64"), BINARY("binary");

    String mValue;

    private CONTENT_TRANSFER_ENCODING(String aValue)
    {
      mValue = aValue;
    }

    @Override
    public String toString()
    {
      return mValue;
    }

    public static CONTENT_TRANSFER_ENCODING fromWire(String aCTE)
    {
      if (!hasValue(aCTE))
      {
        return null;
      }
      // Matching ignores case. Unknown or blank values give null.
      for (CONTENT_TRANSFER_ENCODING v : CONTENT_TRANSFER_ENCODING.values())
      {
        if (v.mValue.equalsIgnoreCase(aCTE))
        {
          return v;
        }
      }
      return null;
    }
  }

  public static final String HTTP_11 = "HTTP/1.1";
  public static final String UTF_8 = "UTF-8";

  /**
   * The default charset used when content-type does not provide one.
   */
  public static final String DEFAULT_CHARSET = UTF_8;

  /**
   * Header names are stored case-insensitively, so "content-type" and "Content-Type" share one
   * list of values. The last value in each list is the current one.
   */
  private Map<String, LinkedList<String>> mHeaders = new TreeMap<String, LinkedList<String>>(String.CASE_INSENSITIVE_ORDER);
  private byte[] mBody = null;
  String mProtocolVerson = HTTP_11;
  /**
   * Params are free-form values attached to the message and are never sent as headers.
   */
  private Map mParams = new HashMap();

  /**
   * Create a message with "HTTP/1.1" as the protocol default
   */
  public HttpMessage()
  {
  }

  /**
   * Create a message with the provided protocol
   *
   * @param aHTTPVersion Protocol version.
   */
  public HttpMessage(String aHTTPVersion)
  {
    mProtocolVerson = aHTTPVersion;
  }

  /**
   * Set a named header for the outgoing request. If any other values exist with the same
   * name, they are removed and replaced by this value.
   *
   * @param aName Name of the header
   * @param aValue Value for header
   * @return Any previous value for the named header.
   */
  public String setHeader(HEADER_NAME aName, String aValue)
  {
    if (aName == null)
    {
      throw new IllegalArgumentException("Name of header must be non-null");
    }
    return this.setHeader(aName.toString(), aValue);
  }

  /**
   * Add a named header for the outgoing request. This is a multi-value hash. If any other values exist with the same
   * name, then all values are available for retrieval via the {@link #getHeaderValues(String)} method, but only
   * the newest value is returned from {@link #getHeader(String)} and {@link #getAllHeaders()}.
   *
   * @param aName The header name
   * @param aValue The header value
   * @return The previous (now "hidden") value for the named header.
   */
  public String addHeader(HEADER_NAME aName, String aValue)
  {
    if (aName == null)
    {
      throw new IllegalArgumentException("Name of header must be non-null");
    }
    return this.addHeader(aName.toString(), aValue);
  }

  /**
   * Adds a header to this message. A value already present for the name is not added again.
   *
   * @param aName Name of the header
   * @param aValue Value of the header
   * @return The previous (and "hidden") value.
   */
  public String addHeader(String aName, String aValue)
  {
    // Names that are null or only whitespace are rejected. A null value is stored as "".
    if (isBlank(aName))
    {
      throw new IllegalArgumentException("Name of header must be non-empty (" + aName + "=" + aValue + ")");
    }
    if (null == aValue)
    {
      aValue = "";
    }
    if (mHeaders == null)
    {
      // mHeaders is never null after construction, so this fallback does not run. If it did, it
      // would lose the case-insensitive lookup.
      mHeaders = new HashMap<String, LinkedList<String>>();
    }
    String oldVal = null;
    LinkedList<String> vals = mHeaders.get(aName);
    if (null == vals)
    {
      vals = new LinkedList<String>();
      mHeaders.put(aName, vals);
    }
    else
    {
      // The value returned is the newest one before this call, even when the new value turns out
      // to be a duplicate.
      oldVal = vals.getLast();
    }
    // A value already in the list is not added again and keeps its original position, so re-adding
    // an older value does not make it the newest.
    if (!vals.contains(aValue))
    {
      vals.add(aValue);
    }
    return oldVal;
  }

  /**
   * Put a header as the only value for the name as multi-value pairs use
   * the method {@link #addHeader(String, String)}. A blank value removes the header.
   *
   * @param aName Name of the header
   * @param aValue Value of the header
   * @return The previous replaced value for the named header.
   */
  public String setHeader(String aName, String aValue)
  {
    if (isBlank(aName))
    {
      throw new IllegalArgumentException("Name of header not provided");
    }
    // A null or whitespace-only value removes the header instead of storing an empty one.
    if (isBlank(aValue))
    {
      return removeHeader(aName);
    }
    if (mHeaders == null)
    {
      mHeaders = new HashMap<String, LinkedList<String>>();
    }
    String oldVal = null;
    LinkedList<String> vals = mHeaders.get(aName);
    if (null == vals)
    {
      vals = new LinkedList<String>();
      mHeaders.put(aName, vals);
    }
    else
    {
      oldVal = vals.getLast();
    }
    // All earlier values for the name are dropped, so exactly one value remains.
    vals.clear();
    vals.add(aValue);
    return oldVal;
  }

  /**
   * Add the provided values to the existing headers using {@link #addHeader(String, String)}.
   *
   * @param aHeaderMap Set of values as taken from {@link #getAllHeaders()}
   */
  public void putAllHeaders(Map<String, String> aHeaderMap)
  {
    Map<String, String> map = aHeaderMap;
    if (map == null || map.isEmpty())
    {
      return;
    }
    if (mHeaders == null)
    {
      mHeaders = new HashMap<String, LinkedList<String>>();
    }
    // Each entry is added, not replaced, so values for existing names accumulate apart from exact
    // duplicates.
    for (String key : map.keySet())
    {
      String val = map.get(key);
      this.addHeader(key, val);
    }
  }

  /**
   * Replace the current set of outgoing headers with the provided set.
   * This is like performing {@link #clearHeaders()} and then {@link #putAllHeaders(Map)}.
   *
   * @param aHeaderMap
   */
  public void setHeaderMap(Map<String, String> aHeaderMap)
  {
    this.clearHeaders();
    this.putAllHeaders(aHeaderMap);
  }

  /**
   * Remove any headers defined with the provided name. This returns the last value for that header name.
   *
   * @param aName
   * @return The last value set for the named header.
   */
  public String removeHeader(HEADER_NAME aName)
  {
    if (aName == null)
    {
      throw new IllegalArgumentException("Name of header must be non-null");
    }
    return removeHeader(aName.toString());
  }

  /**
   * Remove any headers defined with the provided name. This returns the last value for that header name.
   *
   * @param aName Name of the header.
   * @return The previous last value for the specified header name.
   */
  public String removeHeader(String aName)
  {
    if (isBlank(aName))
    {
      throw new IllegalArgumentException("Name of header must be non-empty");
    }
    // The lowercased key still matches because the map ignores case.
    LinkedList<String> vals = mHeaders.remove(aName.toLowerCase());
    if (hasData(vals))
    {
      return vals.getLast();
    }

    return null;
  }

  /**
   * Retrieve all header values set in this message. The values are returned as a Map of names and values.
   * If multiple values exist with the same name, the newest value is returned. If all values for a
   * named header are desired, the would be obtained using {@link #getHeaderValues(String)}.
   *
   * @return A map of all header names and the newest values of those headers from which they can be
   *   retrieved.
   */
  public Map<String, String> getAllHeaders()
  {
    // The snapshot uses plain case-sensitive ordering, and each key is the name as first stored.
    Map<String, String> map = new TreeMap<String, String>();

    if (mHeaders != null)
    {
      for (String key : mHeaders.keySet())
      {
        map.put(key, getHeader(key));
      }
    }
    return map;
  }

  /**
   * Retrieve internal set of headers for which there may be multiple values with the same key.
   * For most cases, this should be avoided. The implementation may differ and should not be
   * considered as part of the contract.
   *
   *
   * @return The map of the internal headers
   */
  public Map<String, LinkedList<String>> getHeaders()
  {
    // This is the live internal map. Changes made through it change the message.
    return mHeaders;
  }

  /**
   * Retrieve the last value of the specified header.
   *
   * @param aName The name of the header. A null value is rejected.
   * @return The last value or null
   */
  public String getHeader(HEADER_NAME aName)
  {
    if (aName == null)
    {
      throw new IllegalArgumentException("Name of header must be non-null");
    }
    return getHeader(aName.toString());
  }

  public Collection<String> getHeaderValues(HEADER_NAME aName)
  {
    if (aName == null)
    {
      throw new IllegalArgumentException("Name of header must be non-null");
    }
    return getHeaderValues(aName.toString());
  }

  /**
   * Retrieve the last value of the specified header
   *
   * @param aName
   * @return The value for the named header or null
   */
  public String getHeader(String aName)
  {
    if (aName == null)
    {
      throw new IllegalArgumentException("Name of header must be non-null");
    }
    // A name that was never set returns null. An empty list returns null as well.
    LinkedList<String> vals = mHeaders.get(aName);
    if (hasData(vals))
    {
      return vals.getLast();
    }

    return null;
  }

  /**
   * Get all values for a header in the order ({@link java.util.LinkedList semantics}) in which
   * they were added. The latest value for the header is last and is also the one returned by
   * {@link #getHeader(String)}. New Collection is made, but references are still available
   * (poor man's immutable). Null is returned for a null name or a header never set.
   *
   * @param aName Name of header to get values for
   * @return The Collection of values for the header provided
   */
  public Collection<String> getHeaderValues(String aName)
  {
    if (aName == null)
    {
      return null;
    }
    // Returns a copy of the list, so changes to it do not affect the headers.
    Collection q = mHeaders.get(aName);
    if (q == null)
    {
      return null;
    }
    return new LinkedList<String>(q);
  }

  /**
   * Clear all values and headers.
   */
  public void clearHeaders()
  {
    if (mHeaders != null)
    {
      mHeaders.clear();
    }
  }

  /**
   * A convenience method to clear any prior state in the message.
   *
   */
  public void clearBody()
  {
    mBody = null;
  }

  /**
   * Set the body data of the message by a String, byte[] or ByteArrayOutputStream. Anything else generates
   * a exception. Any previous body is replaced. This method retains any
   * set Content-Type field.
   *
   * @param aBodyObj Data
   * @return length
   *
   * @throws IllegalArgumentException
   */
  public int setBody(Object aBodyObj)
  {
    return setBody(aBodyObj, null);
  }

  /**
   * This is a convenience form of {@link #setBody(Object)}. If the content type is provided, it will be reset.
   * It is recommended that the headers be setup first with content type, and then use {@link #setBody(Object)}
   *
   * @param aBodyObj Data object. If null, the body is cleared.
   * @param aContentType Content type value or null to use the current content-type value, if set
   * @return length of data set.
   * @throws IllegalArgumentException if the data is not in a useable format, Object is not a byte[] or String.
   */
  public int setBody(Object aBodyObj, String aContentType) throws IllegalArgumentException
  {
    return this.setBody(aBodyObj, aContentType, null);
  }

  /**
   * See {@link #setBody(Object, String)}. The label is used for logging purposes to dynamically
   * provide context to the reader as to what sort of content is being place as the body.
   *
   * @param aBodyObj
   * @param aContentType
   * @param aLabel
   * @return The size of the body
   */
  public int setBody(Object aBodyObj, String aContentType, String aLabel) throws IllegalArgumentException
  {
    // The old body is dropped before the new one is checked, so a rejected object still leaves the
    // message with no body.
    this.clearBody();

    if (hasValue(aContentType))
    {
      this.setContentType(aContentType);
    }
    else
    {
      // With no Content-Type given, the current header is used only for the log line. Conversion
      // reads the header again through getCharset.
      aContentType = getContentType();
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Body set: Content-type: %s%s%s",
              aContentType,
              hasValue(aLabel) ? ", Label: " : "", nullValue(aLabel, ""));
    }

    byte[] bytes = null;

    // Convert to bytes
    if (aBodyObj == null)
    {
      // No body
      return 0;
    }
    else
    {
      if (aBodyObj instanceof String)
      {
        // Use the charset of the Content-Type, if any
        String charset = getCharset();
        String text = (String) aBodyObj;
        try
        {
          if (hasValue(charset))
          {
            bytes = text.getBytes(charset);
          }
          else
          {
            // If no charset is available the platform default encoding is used, so the bytes can
            // differ from one JVM to another.
            bytes = text.getBytes();
          }
        }
        catch (UnsupportedEncodingException ex)
        {
          throw new RuntimeException("Unable to convert String to bytes using charset='" + charset + "'", ex);
        }
      }
      else
      {
        if (aBodyObj instanceof byte[])
        {
          // The array is kept without copying, so later changes by the caller change the body.
          bytes = (byte[]) aBodyObj;
        }
        else
        {
          // InputStream bodies fall through with null bytes and are rejected by the check below.
          if (aBodyObj instanceof InputStream)
          {
            // InputStream bodies are not supported and are rejected below
          }
          else
          {
            if (aBodyObj instanceof ByteArrayOutputStream)
            {
              ByteArrayOutputStream baos = (ByteArrayOutputStream) aBodyObj;
              // Only the bytes written so far are captured, and later writes to the stream are not
              // seen.
              bytes = baos.toByteArray();
            }
          }
        }
      }
    }

    /**
     * If there is a still a problem, it must not be in a supported format
     */
    if (bytes == null)
    {
      // Any other type, such as an InputStream, ends up here.
      throw new IllegalArgumentException("Body must be set using String or byte array: "
              + aBodyObj.getClass().getName());
    }

    // Keep the byte array as given
    mBody = bytes;

    return getSize();
  }

  /**
   * Get the content set. This value will be sent out as the body of the request or response.
   *
   * @return The content or null if not set
   */
  public byte[] getBody()
  {
    return mBody;
  }

  /**
   * Return the size of the body set (if any)
   *
   * @return The size of the body set or zero (0) if no body
   */
  public int getSize()
  {
    int size = 0;
    if (mBody != null)
    {
      size = mBody.length;
    }
    return size;
  }

  /**
   * This convenience method retrievs the body as a String value, if possible. The charset is obtained
   * from the Content-Type header, if available. If not, then the charset is left to the jvm. If
   * you wish to set the charset, then use {@link #getBodyAsString(String)}.
   *
   * @return The string version of the set body or "" if there is no body
   * @throws Exception Any exception, depending on the implementation.
   */
  public String getBodyAsString() throws Exception
  {
    // getCharset returns "" or null when no charset can be found, and either leads to the JVM
    // default below.
    String charset = getCharset();
    if (hasValue(charset))
    {
      return getBodyAsString(charset);
    }
    byte[] payload = getBody();
    if (payload == null)
    {
      return "";
    }
    // This uses the platform default charset, so non-ASCII text may decode differently from one
    // JVM to another.
    return new String(payload);
  }

  /**
   * Returns the body set. If there is no body, a the empty String is returned.
   *
   * @param aCharset The character set to be used to convert to a String or reading and writing
   * @return A String value of the body by converting bytes to a String.
   */
  public String getBodyAsString(String aCharset)
  {
    byte[] payload = getBody();
    if (payload == null || payload.length == 0)
    {
      return "";
    }
    try
    {
      return new String(payload, aCharset);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException("The body could not be expressed as a String(" + aCharset + ")", ex);
    }
  }

  /**
   * Set the 'Content-Encoding' header (e.g., 'gzip'). A blank value removes the header.
   *
   * @param aEncoding Set the value for the encoding header
   */
  public void setContentEncoding(String aEncoding)
  {
    setHeader(HEADER_NAME.CONTENT_ENCODING, aEncoding);
  }

  /**
   * Return the content encoding for this message or null.
   *
   * @return The content encoding or null
   */
  public String getContentEncoding()
  {
    return this.getHeader(HEADER_NAME.CONTENT_ENCODING);
  }

  /**
   * Set the 'Content-Transfer-Encoding' header. For most cases, the value can be a byte-valued encoding such
   * as "base64" or "binary".
   *
   * @param aEncoding "base64", "binary", etc.
   */
  public void setContentTransferEncoding(String aEncoding)
  {
    this.setHeader(HEADER_NAME.CONTENT_TRANSFER_ENCODING, aEncoding);
  }

  public String getContentTransferEncoding()
  {
    return this.getHeader(HEADER_NAME.CONTENT_TRANSFER_ENCODING);
  }

  public String getContentDisposition()
  {
    return this.getHeader(HEADER_NAME.CONTENT_DISPOSITION);
  }

  /**
   * Set the Content-type header. If not set by the user of the class,
   * it will contain the values provided by the response.
   *
   * @param aContentType
   */
  public void setContentType(String aContentType)
  {
    setHeader(HEADER_NAME.CONTENT_TYPE, aContentType);
  }

  /**
   * Get the Content-type. If not set, then it will return the value (most likely) set
   * from the response or is if may still be unset.
   *
   * @return The value of the content type
   */
  public String getContentType()
  {
    return this.getHeader(HEADER_NAME.CONTENT_TYPE);
  }

  /**
   * Extract/Get the charset from the Content-type
   *
   * @return The charset obtained from the Content-type header, the empty String if there is no
   *   Content-type, or null if it names no charset.
   */
  public String getCharset()
  {
    String charset = null;
    String ct = this.getContentType();
    if (isBlank(ct))
    {
      return "";
    }
    // The search ignores case, and the substring is cut from the same trimmed value. Any parameters
    // after the charset are dropped.
    ct = ct.trim();
    final int charsetIndex = ct.toLowerCase().indexOf("charset=");
    if (charsetIndex >= 0)
    {
      // The offset 8 is the length of "charset=". For example, "text/plain; charset=utf-8" gives
      // "utf-8", which is then set to "UTF-8".
      charset = ct.substring(charsetIndex + 8);
      final int paramEnd = charset.indexOf(';');
      if (paramEnd >= 0)
      {
        charset = charset.substring(0, paramEnd);
      }
      charset = charset.trim();
      if ("utf-8".equalsIgnoreCase(charset))
      {
        charset = UTF_8;
      }
    }
    return charset;
  }

  /**
   * Get the "intended" version of the protocol.
   *
   * @return The protocol version
   */
  public String getProtocolVersion()
  {
    return mProtocolVerson;
  }

  /**
   * Set the "intended" version of the protocol.
   *
   * @param aVersion
   */
  public void setProtocolVersion(String aVersion)
  {
    mProtocolVerson = aVersion;
  }

  public Object setParam(String aKey, Object aValue)
  {
    // Params are kept in a plain HashMap, so keys are case-sensitive and a null key is allowed.
    return mParams.put(aKey, aValue);
  }

  public Object getParam(String aKey)
  {
    return mParams.get(aKey);
  }

  public Object clearParam(String aKey)
  {
    return mParams.remove(aKey);
  }

  protected Map<String, Object> getParams()
  {
    return mParams;
  }

  public Set<String> getHeaderNames()
  {
    // This is a read-only view but still a live one, so it reflects later header changes.
    return Collections.unmodifiableSet(mHeaders.keySet());
  }

  /*
   * ----- Helpers -----
   */
  protected static boolean isBlank(String aVal)
  {
    return null == aVal || aVal.trim().isEmpty();
  }

  protected static boolean hasValue(String aVal)
  {
    return !isBlank(aVal);
  }

  protected static <T> T nullValue(T aPref, T aNull)
  {
    return (aPref != null) ? aPref : aNull;
  }

  protected static boolean hasData(Collection<?> aColl)
  {
    return null != aColl && aColl.size() > 0;
  }
}
