/*
 * A contract for the alternate Base64 codec, working on byte arrays and as wrapping streams, with
 * encodeURLSafe beside a plain encode; all share the alphabet constant.
 */
package com.lanritec.belvarex.exec.external.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes and decodes the Base64 variant that is safe in URLs and names: '-' and '_' stand for 62
 * and 63, '(' pads a group to four characters and '*' is ignored when decoding.
 */
public interface Base64AltUtil
{
  public static final String VERSION = ModuleVersion.register("$Id: Base64AltUtil.java 0 2019-10-10 14:59:03Z - $");

  /** The 64 characters of the alphabet, indexed by 6-bit value. */
  public static final char[] encodingChars =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

  byte[] decode(byte[] aInByteArray);

  InputStream decode(InputStream is);

  byte[] encodeURLSafe(byte[] aInByteArray);

  byte[] encode(byte[] aInByteArray);

  OutputStream encode(OutputStream os);
}
