/*
 * Static helpers that convert between raw bytes, UTF-8 strings, serialized objects and Base64
 * text. Every decode path wraps its input in Base64InputStream and copies the result into a
 * ByteArrayOutputStream. Every encode path writes through an encoding stream over a
 * BufferedOutputStream over a ByteArrayOutputStream, then reads the bytes back after closing both.
 * The array and string methods never throw; they catch the exception and return null. Line breaks
 * in encoded output default to on, except in encodeToString.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

@Deprecated
public class Base64Util
{
  private static final String VERSION = ModuleVersion.register("$Id: Base64Util.java 203397 2016-07-13 21:24:15Z RileyStone $");
  public static final String CHAR_ENCODING = "UTF-8";

  public static String decode(String s)
  {
    return decode(s, null);
  }

  public static String decode(String s, byte[] aBuffer)
  {
    InputStream is = null;
    String result = null;
    byte[] buffer = null;
    int len;
    // Newlines are removed first so that they don't count toward the length used for padding.
    s = s.replaceAll("\n", "");
    // Pad to a multiple of four characters
    int lengthMod = s.length() % 4;
    // Example: "TWE" has length 3, so one '=' is appended and "TWE=" decodes to "Ma".
    if (lengthMod != 0)
    {
      for (int i = 0; i < 4 - lengthMod; i++)
      {
        s = s + '=';
      }
    }

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(toBytes(s));
      is = decode(bais);
      // A caller-supplied buffer is reused as is. Otherwise a 4096-byte buffer is borrowed from
      // ByteArrayFactory, and the finally block releases only that borrowed buffer.
      if (aBuffer == null)
      {
        buffer = ByteArrayFactory.acquire(4096);
      }
      else
      {
        buffer = aBuffer;
      }

      while ((len = is.read(buffer)) != -1)
      {
        baos.write(buffer, 0, len);
      }

      is.close();
      // The decoded bytes are read as UTF-8 text; decodeToByteArray returns them unchanged
      // instead.
      result = baos.toString("UTF-8");
    }
    catch (Exception e) {
    }
    finally {
      if (aBuffer == null)
        ByteArrayFactory.release(buffer);
    }

    // Null when decoding or the UTF-8 conversion threw, since the exception is swallowed above.
    return result;
  }

  public static byte[] decode(byte[] aInByteArray)
  {
    InputStream is = null;
    byte[] buffer = null;
    int len;
    try
    {
      InputStream bais = new ByteArrayInputStream(aInByteArray);
      is = decode(bais);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // Always borrowed here and released in finally, whether decoding succeeds or fails.
      buffer = ByteArrayFactory.acquire(4096);

      while ((len = is.read(buffer)) != -1)
      {
        baos.write(buffer, 0, len);
      }

      is.close();
      baos.flush();
      return baos.toByteArray();
    }
    catch (Exception e) {
      return null; } finally {
      ByteArrayFactory.release(buffer);
    }
  }

  /**
   * A null input gives a null output. Every Java platform must support UTF-8, so the catch path
   * isn't expected.
   */
  static byte[] toBytes(String s)
  {
    try {
      if (null == s) {
        return null;
      }

      return s.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException x) {
    }
    return null;
  }

  /**
   * Inverse of toBytes, with the same null handling.
   */
  static String fromBytes(byte[] b64)
  {
    try
    {
      if (null == b64) {
        return null;
      }

      return new String(b64, "UTF-8");
    }
    catch (UnsupportedEncodingException x) {
    }
    return null;
  }

  public static byte[] decodeToByteArray(String s)
  {
    return decode(toBytes(s));
  }

  public static Object decodeToObject(String b64) {
    return decodeToObject(toBytes(b64));
  }

  /**
   * Decodes and then deserializes with ObjectInputStream. A null array, bad Base64 or any
   * deserialization error yields null.
   */
  public static Object decodeToObject(byte[] aInByteArray) {
    Object obj = null;
    try
    {
      InputStream bais = new ByteArrayInputStream(aInByteArray);
      InputStream isB64 = decode(bais);
      ObjectInputStream ois = new ObjectInputStream(isB64);

      obj = ois.readObject(); } catch (Exception e) {
    }
    return obj;
  }

  public static String encodeObject(Object aObj)
  {
    byte[] b64 = encodeObjectToByteArray(aObj);
    return fromBytes(b64);
  }

  /**
   * Chain: ObjectOutputStream, then the encoder, then bufos, then baos. The encoder is closed
   * before bufos, and bufos before toByteArray, so that anything the encoder emits on close still
   * reaches baos.
   */
  public static byte[] encodeObjectToByteArray(Object aObj) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bufos = new BufferedOutputStream(baos);
      OutputStream encodedStream = createEncodingOutputStream(bufos);
      ObjectOutputStream oos = new ObjectOutputStream(encodedStream);

      oos.writeObject(aObj);
      encodedStream.close();
      bufos.close();

      return baos.toByteArray();
    }
    catch (Exception ex) {
    }
    return null;
  }

  public static InputStream decode(InputStream is)
  {
    return new Base64InputStream(is);
  }

  /**
   * Same chain and close order as encodeObjectToByteArray, using the default line-break setting.
   */
  public static byte[] encode(byte[] aInByteArray) {
    OutputStream encodedStream = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);

      encodedStream = createEncodingOutputStream(bos);
      encodedStream.write(aInByteArray);
      encodedStream.close();
      bos.close();

      return baos.toByteArray(); } catch (Exception e) {
    }
    return null;
  }

  public static String encodeToString(byte[] aInByteArray)
  {
    return encodeToString(aInByteArray, false);
  }

  /**
   * Returns null rather than throwing if writing fails.
   */
  public static String encodeToString(byte[] aInByteArray, boolean aIncludeLineBreaks)
  {
    OutputStream encodedStream = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);

      encodedStream = createEncodingOutputStream(bos, aIncludeLineBreaks);
      encodedStream.write(aInByteArray);
      encodedStream.close();
      bos.close();

      return baos.toString("UTF-8"); } catch (Exception e) {
    }
    return null;
  }

  public static String encode(String s)
  {
    return encode(s, true);
  }

  public static String encode(String s, boolean aIncludeLineBreaks) {
    return encode(s, StandardCharsets.UTF_8.name(), aIncludeLineBreaks);
  }

  /**
   * The string is converted with the named charset, so an unknown name raises
   * UnsupportedEncodingException and the method returns null. The encoded result is always read
   * back as UTF-8.
   */
  public static String encode(String s, String encoding, boolean aIncludeLineBreaks)
  {
    OutputStream es = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);

      es = createEncodingOutputStream(bos, aIncludeLineBreaks);
      byte[] theBytes = s.getBytes(encoding);
      es.write(theBytes, 0, theBytes.length);
      es.close();
      bos.close();

      return baos.toString("UTF-8"); } catch (Exception e) {
    }
    return null;
  }

  /**
   * Always UTF-8 with the default line breaks. A null string fails in getBytes and returns null.
   */
  public static byte[] encodeToByteArray(String s)
  {
    OutputStream es = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);

      es = createEncodingOutputStream(bos);
      byte[] theBytes = s.getBytes("UTF-8");
      es.write(theBytes, 0, theBytes.length);
      es.close();
      bos.close();

      return baos.toByteArray(); } catch (Exception e) {
    }
    return null;
  }

  /**
   * Unlike createEncodingOutputStream, returns a Base64OutputStream, whose close only writes the
   * terminator and does not close os itself.
   */
  public static OutputStream encode(OutputStream os)
  {
    return encode(os, true);
  }

  public static OutputStream encode(OutputStream os, boolean aIncludeLineBreaks) {
    return new Base64OutputStream(os, aIncludeLineBreaks);
  }

  public static OutputStream createEncodingOutputStream(OutputStream os) {
    return createEncodingOutputStream(os, true);
  }

  /**
   * Plain encoding stream; all the array and string encoders above build their output through this
   * method.
   */
  public static OutputStream createEncodingOutputStream(OutputStream os, boolean aIncludeLineBreaks)
  {
    return new Base64EncodingOutputStream(os, aIncludeLineBreaks);
  }
}
