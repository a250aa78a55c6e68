/*
 * Wraps the alternate Base64 streams in one-call helpers for strings and byte arrays. Every decode
 * path feeds the input through Base64AltInputStream and collects the result in a
 * ByteArrayOutputStream. Every encode path writes through Base64AltOutputStream onto a
 * BufferedOutputStream over a ByteArrayOutputStream. Strings are converted with UTF-8 on both
 * sides, and each helper catches any exception and returns null instead of throwing.
 */
package com.lanritec.belvarex.authorization;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class Base64AltUtil provides static methods for encoding or
 * decoding byte buffers, streams and strings using an alternate, URL and file
 * safe Base64 encoding.
 * 
 * <p>
 * The decoder uses the following symbol map, with '-' and '_' as the symbols
 * for 62 and 63 and '[' as the pad symbol.
 * <pre>
 *      Value Encoding  Value Encoding  Value Encoding  Value Encoding
 *          0 A            17 R            34 i            51 z
 *          1 B            18 S            35 j            52 0
 *          2 C            19 T            36 k            53 1
 *          3 D            20 U            37 l            54 2
 *          4 E            21 V            38 m            55 3
 *          5 F            22 W            39 n            56 4
 *          6 G            23 X            40 o            57 5
 *          7 H            24 Y            41 p            58 6
 *          8 I            25 Z            42 q            59 7
 *          9 J            26 a            43 r            60 8
 *         10 K            27 b            44 s            61 9
 *         11 L            28 c            45 t            62 -
 *         12 M            29 d            46 u            63 _
 *         13 N            30 e            47 v
 *         14 O            31 f            48 w         (pad) [
 *         15 P            32 g            49 x
 *         16 Q            33 h            50 y
 * </pre>
 * </p>
 * 
 * <p>
 * The String methods convert to and from bytes using UTF-8.
 */
public class Base64AltUtil {

  public static final String VERSION = ModuleVersion.register("$Id: Base64AltUtil.java,v 1.3 2006/04/26 21:10:59 asmith Exp $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";

  /**
   * Decode a Base64 encoded String.
   * 
   * @param s
   *            String with alternate Base64 encoded content.
   * @return the decoded String, or null if decoding fails.
   */
  public static String decode(String s) {
    // Null is returned whenever anything throws, including a null s or the EOFException raised for
    // a truncated final group.
    String result = null;
    byte[] buffer = null;
    
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
      InputStream is = decode(bais);
      // A 4096-byte scratch buffer is borrowed here. The finally block releases whatever buffer
      // holds, which is null if the failure came before acquire.
      buffer = ByteArrayFactory.acquire(4096);
      int len = 0;
      // InputStream.read(byte[]) is served by repeated single-byte reads of the decoder, and -1
      // marks the end of decoded data.
      while ((len = is.read(buffer)) != -1)
        baos.write(buffer, 0, len);
      is.close();
      // Decoded bytes are interpreted as UTF-8, so this overload fits only content that was text
      // before encoding.
      result = baos.toString("UTF-8");
    } catch (Exception e) {
      
    } finally {
      ByteArrayFactory.release(buffer);
    }
    return result;
  }

  /**
   * Decode the byte[] into individual bytes.
   * 
   * @param aInByteArray
   *            with encoded byte stream.
   * @return returns a byte[] of decoded bytes, or null if decoding fails.
   */
  public static byte[] decode(byte[] aInByteArray) {
    try {
      InputStream bais = new ByteArrayInputStream(aInByteArray);
      InputStream is = decode(bais);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int b = -1;
      // Reads one byte at a time with no scratch buffer. Empty input yields an empty array,
      // because the first refill finds no symbols.
      while ((b = is.read()) != -1)
        baos.write(b);
      is.close();
      baos.flush();
      return baos.toByteArray();
    } catch (Exception e) {
      
    }
    return null;
  }

  /**
   * Decode the String into individual bytes.
   * 
   * @param s
   *            String with encoded byte stream.
   * @return returns a byte[] of decoded bytes, or null if decoding fails.
   */
  public static byte[] decodeToByteArray(String s) {
    // Same steps as decode(String), but the decoded bytes are returned without UTF-8 conversion.
    byte[] result = null;
    byte[] buffer = null;
    
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes("UTF-8"));
      InputStream is = decode(bais);
      buffer = ByteArrayFactory.acquire(4096);
      int len = 0;
      while ((len = is.read(buffer)) != -1)
        baos.write(buffer, 0, len);
      is.close();
      result = baos.toByteArray();
    } catch (Exception e) {
      
    } finally {
      ByteArrayFactory.release(buffer);
    }
    
    return result;
  }

  /**
   * Decode the InputStream containing Base64 encoded data.
   * 
   * @param is
   *            InputStream giving access to Base64 encoded data.
   * 
   * @return Base64 decoding InputStream wrapping the given stream.
   */
  public static InputStream decode(InputStream is) {
    // No decoding happens here; the returned stream decodes lazily as it is read.
    return new Base64AltInputStream(is);
  }

  /**
   * Encode the byte[] into individual bytes.
   * 
   * @param aInByteArray
   *            of unencoded bytes.
   * @return returns a byte[] of encoded bytes, or null if encoding fails.
   */
  public static byte[] encode(byte[] aInByteArray) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);
      OutputStream encodedStream = encode(bos);
      encodedStream.write(aInByteArray);
      encodedStream.flush();
      // bos is flushed explicitly after the encoder's flush so that bytes it still holds reach
      // baos before it is read.
      bos.flush();
      return baos.toByteArray();
    } catch (Exception e) {
      
    }
    return null;
  }
  
  /**
   * Encode the String into a Base64 encoded String.
   * 
   * @param s
   *            String to encode.
   * @return returns the encoded String, or null if encoding fails.
   */
  public static String encode(String s) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);
      OutputStream es = encode(bos);
      // The string is turned into UTF-8 bytes before encoding, and the encoded output is turned
      // back into a String with UTF-8.
      byte[] theBytes = s.getBytes("UTF-8");
      es.write(theBytes, 0, theBytes.length);
      es.flush();
      bos.flush();
      return baos.toString("UTF-8");
    } catch (Exception e) {
      
    }
    return null;
  }
  
  /**
   * Encode the String into a byte[] byte stream (containing Base64)
   * 
   * @param s
   *            String to encode.
   * @return returns a byte[] representing byte encoding stream, or null if
   *         encoding fails.
   */
  public static byte[] encodeToByteArray(String s) {    
    // Same steps as encode(String), but the encoded bytes are returned without conversion to a
    // String.
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      OutputStream bos = new BufferedOutputStream(baos);
      OutputStream es = encode(bos);
      byte[] theBytes = s.getBytes("UTF-8");
      es.write(theBytes, 0, theBytes.length);
      es.flush();
      bos.flush();
      return baos.toByteArray();
    } catch (Exception e) {
      
    }
    return null;
  }    

  /**
   * Encode an OutputStream for Base64 encoding.
   * 
   * @param os
   *            is the OutputStream to be decorated by the Base64 encoding.
   * 
   * @return Base64Alt encoding OutputStream.
   */
  public static OutputStream encode(OutputStream os) {
    // Decorates os, so bytes written to the returned stream reach os in encoded form.
    return new Base64AltOutputStream(os);
  }

}
