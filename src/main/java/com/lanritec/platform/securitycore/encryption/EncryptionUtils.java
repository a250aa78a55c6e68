package com.lanritec.platform.securitycore.encryption;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.CryptographicException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.platform.securitycore.hashing.Md5;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.mindrot.jbcrypt.BCrypt;

/**
 * This class contains global utility functions for the security core classes.
 */
public class EncryptionUtils {

  /** Version string. */
  static private final String VERSION = ModuleVersion.register("$Id: Util.java 40574 2012-11-30 18:39:25Z DevUserE $");

  /**
   * Logs failures to add or remove the Bouncy Castle provider.
   */
  private static final LogHelper oLog = new LogHelper(EncryptionUtils.class);

  /**
   * Method codes for digestString; the numbers are not contiguous, and 3 and 4 are unused here.
   */
  public static final int USE_MD5      = 1;
  public static final int USE_SHA1     = 2;
  public static final int USE_SHA256   = 5;
  public static final int USE_SHA512   = 6;
  public static final int USE_BCRYPT   = 7;

  // no constructor needed, just statics
  private EncryptionUtils() {
  }

  // shared array of 256 replacement bytes for obfuscation (placeholder values)
  private static final byte[] xorMask = new byte[256];

  private static String digits = "0123456789abcdef";

  /**
   * Formats a byte array as Java byte literals, six per line.
   *
   * @param data the input bytes array.
   * @param length the number of bytes of the input array to output.
   * @return String the formatted input bytes.
   */
  public static String toHex4Java(final byte[] data, int length) {
    // Sized for 12 characters per byte ("(byte)0xNN, ") plus two per six-byte line break; for 12
    // bytes that is 144 + 4 = 148.
    final StringBuilder buf = new StringBuilder(((length * 12) + (length / 6) * 2));

    int num = 0;
    // length must not exceed data.length, or indexing throws.
    for (int i = 0; i != length; i++) {
      int    v = (data[i] & 0xff);

      buf.append("(byte)0x");
      buf.append(digits.charAt(v >> 4));
      buf.append(digits.charAt(v & 0xf));
      buf.append(", ");
      num++;
      if (num >= 6) {
        num = 0;
        // Uses the platform line separator, so the output differs between operating systems.
        buf.append(System.getProperty("line.separator"));
      }
    }

    return buf.toString();
  }

  /**
   * Formats a byte array as Java byte literals, six per line.
   *
   * @param data the input bytes array.
   * @return String the formatted input bytes.
   */
  public static String toHex4Java(final byte[] data) {
    return toHex4Java(data, data.length);
  }

  /**
   * Obfuscates by XORing each input byte with a byte of the mask; applying it twice restores the input.
   *
   * @param aInput       the byte array to obfuscate/deobfuscate
   * @return byte[]      the buffer containing the result
   */
  public static byte[] obfuscate (byte[] aInput) {

    int numBytes = aInput.length;
    byte[] output = new byte[numBytes];

    // The remainder bytes are handled first with the mask's start, so the rest splits into full
    // 256-byte blocks. For 600 bytes: 88 here, then two blocks of 256.
    int nOdd = numBytes % 256;

    int idx;
    for (idx = 0; idx < nOdd; idx++)
      output[idx] = ( byte)(aInput[idx] ^ xorMask[idx]);

    // Each full block restarts the mask at index 0, so byte idx is XORed with xorMask[(idx - nOdd)
    // % 256].
    while (idx < numBytes) {
      for (int jdx = 0; jdx < 256; jdx++) {
         output[idx] = ( byte)(aInput[idx] ^ xorMask[jdx]);
         idx++;
      }
    }

    return output;
  }


  /**
   * Digest string for string hashing, uses {@linkplain #USE_MD5} to hash
   */
  public static final String digestString(String s) {
    return digestString(s, USE_MD5);
  }

  /**
   * Digest string for string hashing with the given method.
   *
   * See {@link Encryption#digestString(String, int)} as well as {@link Md5#getStringDigest()}.
   * @see #USE_MD5
   * @see #USE_SHA1
   */
  public static final String digestString(String aString, int aMethod) {
    // A null input gives null, for every method code.
    if (aString == null) {
      return null;
    }

    String methodName = null;

    if (aMethod == USE_MD5) {
      Md5 md5 = new Md5(aString);
      md5.processString();

      return (md5.getStringDigest());
    }
    else if (aMethod == USE_BCRYPT) {
      // Cost factor 12 and a fresh salt each call, so the same input gives a different hash every
      // time.
      return BCrypt.hashpw(aString, BCrypt.gensalt(12));
    }
    else if ((aMethod == USE_SHA1) || (aMethod == USE_SHA256) || (aMethod == USE_SHA512)) {
      methodName = getMethod(aMethod);
      try {
        MessageDigest messageDigest = MessageDigest.getInstance(methodName);
        // The input is encoded as UTF-8, and the digest is returned as Base64 text.
        byte[] encodedBytes = Base64Util.encode(messageDigest.digest(aString.getBytes("UTF-8")));
        return new String(encodedBytes, "UTF-8");
      }
      catch (NoSuchAlgorithmException nsaEx) {
        throw new CryptographicException("digestString(): Unable to find provider for" + methodName, nsaEx);
      }
      catch (UnsupportedEncodingException uee) {
        throw new CryptographicException("digestString(): Unable to encode with UTF-8", uee);
      }
    }

    // For an unknown code getMethod returns null, so the message shows 'null'.
    throw new CryptographicException("digestString(): Unknown hash method '" + getMethod(aMethod) + "'");
  }

  /**
   * Synchronized so concurrent callers do not both add the provider; a failure is logged, not
   * thrown.
   */
  public static final synchronized void registerBouncyCastleProvider() {
    Provider bcProvider = new BouncyCastleProvider();
    if (!isRegistered(bcProvider)) {
      try {
        Security.addProvider(bcProvider);
      }
      catch (Throwable e) {
        oLog.error("Unable to initialize Bouncy Castle JCE provider", e);
      }
    }
  }

  public static final synchronized void removeBouncyCastleProvider() {
    try {
      // Removes by the name "BC", the Bouncy Castle provider name; failures are logged only.
      Security.removeProvider("BC");
    }
    catch (Throwable e) {
      oLog.error("Unable to remove Bouncy Castle JCE provider", e);
    }
  }

  private static boolean isRegistered(Provider p) {
    // Matches by provider name, so any provider registered under that name counts.
    return Security.getProvider(p.getName()) != null;
  }

  /**
   * Make the makeEncodedSpec data from Java object configuation data.
   *
   * @param aAlgorithm
   * @param aKeylen
   * @return String
   */
  public static String makeEncodedSpec(String aAlgorithm, int aKeylen) {
    return makeEncodedSpec(null, aAlgorithm, aKeylen);
  }

  /**
   * Make the makeEncodedSpec data from given Java object configuation data, using the specified provider.
   *
   * @param aProvider
   * @param aAlgorithm
   * @param aKeylen
   *
   * @return String
   */
  public static String makeEncodedSpec(String aProvider, String aAlgorithm, int aKeylen) {
    // Example: keylen 128, algorithm "AES", provider "BC" gives "128/AES\0BC" before Base64.
    String rawSpec = String.valueOf(aKeylen) + "/" + aAlgorithm;

    // the provider name follows a NUL separator
    if (aProvider != null) {
      rawSpec += ('\000' + aProvider);
    }
    return Base64Util.encode(rawSpec);
  }

  /**
   * Converts a hash method code into the algorithm name used with MessageDigest.
   *
   * @param aMethod
   * @return String the algorithm name, or null for an unknown code
   */
  private static String getMethod(int aMethod) {
    String methodName = null;

    switch (aMethod) {
      case USE_MD5     : methodName = "MD5";     break;
      case USE_SHA1    : methodName = "SHA-1";   break;
      case USE_SHA256  : methodName = "SHA-256"; break;
      case USE_SHA512  : methodName = "SHA-512"; break;
      case USE_BCRYPT  : methodName = "BCRYPT"; break;
    }

    // Returns null for any code not listed.
    return (methodName);
  }

}
