/*
 * Static Base64 helpers that pass the work to Base64Util. encode calls it with false, and decode
 * has an overload that writes the decoded bytes to a stream and then closes it.
 */
package com.lanritec.belvarex.priv.util;

import java.io.IOException;
import java.io.OutputStream;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.Base64Util;

/**
 * Base64 text for binary values (keys, cipher text, attachments), without line breaks, through
 * the engine's Base64Util.
 */
public final class Base64
{
  public static final String VERSION = ModuleVersion.register("$Id: Base64.java $");

  /**
   * The private constructor prevents instantiation, because every member is static.
   */
  private Base64()
  {
  }

  /** The Base64 text of the bytes, on one line. */
  public static String encode(byte[] aBytes)
  {
    return Base64Util.encodeToString(aBytes, false);
  }

  /** The bytes that the Base64 text stands for. */
  public static byte[] decode(String aText)
  {
    return Base64Util.decodeToByteArray(aText);
  }

  /** Decodes the Base64 text and writes the bytes to the stream, which is then closed. */
  public static void decode(String aText, OutputStream aOut) throws IOException
  {
    // The finally block closes the stream even when decoding or writing throws, so the caller must
    // not use the stream after this call.
    try
    {
      aOut.write(decode(aText));
    }
    finally
    {
      aOut.close();
    }
  }
}
