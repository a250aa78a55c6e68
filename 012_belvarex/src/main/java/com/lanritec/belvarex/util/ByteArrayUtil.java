package com.lanritec.belvarex.util;

import com.lanritec.belvarex.engine.factory.ThreadLocalCharArrayFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.util.collections.StringPool;

/**
 * This class contains the static methods needed for reading and writing
 * primitive values in byte arrays.
 */
public class ByteArrayUtil
  {
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register(
      "$Id: ByteArrayUtil.java,v 1.4 2006/04/27 15:03:03 devuser Exp $");

  private static final LogHelper oLog = new LogHelper(ByteArrayUtil.class);

  /** Byte array to save 4 * -1.  Optimization to avoid doing the loop. */
  private static final byte[] gNegativeOne = {(byte)0xFF, (byte)0xFF,
                                              (byte)0xFF, (byte)0xFF};

  /** Local cache of char arrays for string management. */
  private static final ThreadLocalCharArrayFactory gLocalCharArrayFactory =
    new ThreadLocalCharArrayFactory("ByteArrayUtil char[]", 256);

  /**
   * Perform a byte array comparison.
   * @param aByteArray1 First byte array
   * @param aOffset1 Start position in first byte array
   * @param aByteArray2 Second byte array
   * @param aOffset2 Start position in second byte array
   * @param aLength Number of bytes to check
   * @return -1 if array1 &lt; array2, 0 for equality, 1 if array1 &gt; array2.
   */
  public static int compare(byte[] aByteArray1, int aOffset1, byte[] aByteArray2,
                            int aOffset2, int aLength)
    {
    for (int index = 0; index < aLength; index++)
      {
      byte one = aByteArray1[aOffset1 + index];
      byte two = aByteArray2[aOffset2 + index];
      if (one != two)
        {
        // This is a signed byte comparison, so 0x80 through 0xFF sort below 0x00 through 0x7F.
        if (one < two)
          {
          return -1;
          }
        else
          {
          return 1;
          }
        }
      }

    return 0;
    }


  /**
   * Read a string from the byte array, assuming that each
   * character is one byte and follows the ISO-8859-1 encoding scheme.
   * @param aSource Byte array containing the string
   * @param aOffset Start position in byte array
   * @param aNumChars Length of string
   * @return String read from the specified offset, of length aNumChars
   * @throws InvalidStreamError If the string cannot be read
   */
  public static String getStringISO8859(byte[] aSource, int aOffset,
                                        int aNumChars)
    throws InvalidStreamError
    {
    try
      {
      return new String(aSource, aOffset, aNumChars, "ISO-8859-1");
      }
    catch (Exception ex)
      {
      throw new InvalidStreamError("ByteArrayUtil", "readStorageString(byte [], int, int)", "Irregular or Corrupted Stream. Unable to read string property");
      }
    }


  /**
   * Read a byte from the byte array at the given offset.
   * @param aSource byte array
   * @param aOffset start position in byte array
   * @return byte read from the array.
   */
  public static byte getByte(byte[] aSource, int aOffset)
    {
    // Only the upper bound is checked here. A negative offset throws
    // ArrayIndexOutOfBoundsException instead.
    if (aOffset >= aSource.length)
      {
      throw new PRRuntimeException("offset longer than length");
      }

    return (byte)(aSource[aOffset] & 0xff);
    }


  /**
   * Read an Unicode character from the byte array at the given offset.
   * @param aSource byte array
   * @param aOffset start position in byte array
   * @return char read from the array.
   */
  public static char getChar(byte[] aSource, int aOffset)
    {
    // The high byte may sign-extend, but the cast to char keeps only the low 16 bits, so the
    // result is correct.
    return (char)(((aSource[aOffset] << 8) | (aSource[aOffset + 1] & 0xff)));
    }


  /**
   * Read an Integer value from the byte array at the given offset.
   * @param aSource byte array
   * @param aOffset start position in byte array
   * @return 32-bit integer value (Big Endian)
   */
  public static int getInt(byte[] aSource, int aOffset)
    {
    try
      {
      // The first byte is left unmasked, because its sign bit becomes the sign of the int.
      return (aSource[aOffset] << 24)
             | ((aSource[aOffset+1] & 0xff) << 16)
             | ((aSource[aOffset+2] & 0xff) << 8)
             | (aSource[aOffset+3] & 0xff);
      }
    catch (ArrayIndexOutOfBoundsException ex)
      {
      throw new PRRuntimeException(
        "Array index out of bounds during getInt."
        + "  array length: " + aSource.length
        + ", source offset: " + aOffset, ex);
      }
    }

  /**
   * Check if the byte array matches the specified integer at the
   * given offset.
   * @param aSource byte array
   * @param aOffset start position in byte array
   * @param aValue integer to test
   * @return true if the array matches the integer, false otherwise
   */
  public static boolean equals(byte[] aSource, int aOffset, int aValue)
    {
    // Each byte is masked, so the check is for exact bit equality with the big-endian form of
    // aValue.
    return ((aSource[aOffset] & 0xff) == ((aValue >> 24) & 0xff))
      && ((aSource[aOffset + 1] & 0xff) == ((aValue >> 16) & 0xff))
      && ((aSource[aOffset + 2] & 0xff) == ((aValue >> 8) & 0xff))
      && ((aSource[aOffset + 3] & 0xff) == (aValue & 0xff));
    }

  /**
   * Perform a byte array and integer comparison.
   * @param aSource byte array.
   * @param aOffset start position in byte array
   * @param aValue integer to compare
   * @return -1 if array less than integer, 0 if equal, 1 if greater than.
   */
  public static int compare(byte[] aSource, int aOffset, int aValue)
    {
    for (int index = 0; index < 4; index++)
      {
      byte one = aSource[aOffset + index];
      // Byte idx of the value, taken big-endian, is compared signed, the same way as in the array
      // comparison above.
      byte two = (byte)((aValue >> (3 - index) * 8) & 0xff);
      if (one != two)
        {
        if (one < two)
          {
          return -1;
          }
        else
          {
          return 1;
          }
        }
      }

    return 0;
    }

  /**
   * Read a string at the given offset and length from the byte array,
   * assuming that the string is UTF16 encoded.
   * @param aSource byte array
   * @param aOffset start position in byte array
   * @param aNumChars number of characters in the string.  Since this is
   * UTF16, there are two bytes per character.
   * @return String read from the given offset of aNumChars length
   */
  public static String getStringUTF16(byte[] aSource, int aOffset,
                                      int aNumChars)
    throws InvalidStreamError
    {
    return getStringUTF16(aSource, aOffset, aNumChars, false);
    }

  /**
   * Read a string at the given offset and length from the byte array,
   * assuming that the string is UTF16 encoded.
   * @param aSource byte array
   * @param aOffset start position in byte array
   * @param aNumChars number of characters in the string.  Since this is
   * UTF16, there are two bytes per character.
   * @return String read from the given offset of aNumChars length
   */
  public static String getStringUTF16(byte[] aSource, int aOffset, int aNumChars,
                                      boolean aAddToStringPool)
    throws InvalidStreamError
    {
    // The source must hold 2 * aNumChars bytes from aOffset onward. The unrolled loops below have
    // no per-read bounds check.
    if ((aSource.length - aOffset) < (aNumChars * 2))
      {
      throw new InvalidStreamError(
        "ByteArrayUtil.V4Reader", "readStorageString(byte [], int, int)",
        "Irregular or Corrupted Stream. Unable to read string property."
        + "  Array length: " + aSource.length
        + ", start index: " + aOffset
        + ", num bytes: " + (aNumChars * 2)
      );
      }

    // The buffer may be longer than aNumChars, so only the first aNumChars entries are turned into
    // the result. It must be released after the string is built, because the string is made from
    // its contents.
    char[] cText = gLocalCharArrayFactory.acquire(aNumChars);
    int nOutputIndex = 0,
        nInputIndex = aOffset,
        nUpperBoundry = nInputIndex + (aNumChars * 2),
        nEvenBoundry = (aNumChars < 10
                        ? nUpperBoundry
                        : nInputIndex + ((aNumChars * 2) % 20));

    // Do a mini-loop before we enter the repeated unrolled loop.
    while (nInputIndex < nEvenBoundry)
      {
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      }

    // Unrolled by 10 characters.
    while (nInputIndex < nUpperBoundry)
      {
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      cText[nOutputIndex++] =
          (char)((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0xFF));
      }

    String result;
    if (aAddToStringPool)
      {
      result = StringPool.add(cText, 0, aNumChars);
      }
    else
      {
      result = StringPool.get(cText, 0, aNumChars);
      }
    gLocalCharArrayFactory.release(cText);
    return result;
    }


  /**
   * Put a byte into the byte array at the given offset
   * @param aByteArray byte array to operate on
   * @param aOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aInt integer to write
   * @return byte array that was passed in or resized.
   */
  public static byte []putByte(byte[] aByteArray, int aOffset, boolean aAllowResize, int aInt)
    {
    if (aAllowResize)
      {
      aByteArray = ensureCapacity(aByteArray, aOffset + 1);
      }

    aByteArray[aOffset] = (byte)(aInt & 0xff);
    return aByteArray;
    }

  /**
   * Put a byte into the byte array at the given offset
   * @param aByteArray byte array to operate on
   * @param aOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aByte byte to write
   * @return byte array that was passed in or resized.
   */
  public static byte []putByte(byte[] aByteArray, int aOffset, boolean aAllowResize, byte aByte)
    {
    if (aAllowResize)
      {
      aByteArray = ensureCapacity(aByteArray, aOffset + 1);
      }

    aByteArray[aOffset] = aByte;
    return aByteArray;
    }


  /**
   * Put an integer into a byte array at the given offset.
   * @param aByteArray byte array to operate on
   * @param aOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aInt value to write
   * @return byte array that was passed in or resized.
   */
  public static byte []putInt(byte[] aByteArray, int aOffset, boolean aAllowResize, int aInt)
    {
    if (aAllowResize)
      {
      aByteArray = ensureCapacity(aByteArray, aOffset + 4);
      }

    int theByte = 0;
    try
      {
      // For -1, the four 0xFF bytes are copied from a constant instead of being shifted out one at
      // a time.
      if (aInt == -1)
        {
        // Avoid the ldc and the loop to write -1's
        System.arraycopy(gNegativeOne, 0, aByteArray, aOffset, 4);
        }
      else
        {
        for (int idx = 3; idx >= 0; idx--)
          {
          // The bytes are written most significant first, big-endian. The cast keeps only the low
          // 8 bits of each shift.
          theByte = (aInt) >>> (idx * 8);
          aByteArray[aOffset++] = (byte)theByte;
          }
        }
      }
    catch (ArrayIndexOutOfBoundsException ex)
      {
      throw new PRRuntimeException(
        "Array index out of bounds during putInt."
        + "  array length: " + aByteArray.length
        + ", target offset: " + aOffset
        + ", allow resize: " + aAllowResize, ex);
      }

    return aByteArray;
    }


  /**
   * Put a byte array into another byte array.
   * @param aTargetByteArray byte array to operate on
   * @param aOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aSourceByteArray this byte array will be copied
   * @param aSourceLength length to copy
   * @return byte array that was passed in or resized.
   */
  public static byte []putByteArray(byte[] aTargetByteArray, int aOffset, boolean aAllowResize,
                                    byte[] aSourceByteArray, int aSourceLength)
    {
    if (aAllowResize)
      {
      aTargetByteArray = ensureCapacity(aTargetByteArray, aOffset + aSourceLength);
      }

    // A null source is a no-op, but if resizing is allowed the target may already have grown.
    if (aSourceByteArray == null)
      {
      return aTargetByteArray;
      }

    // A bad range is only logged here. The arraycopy below then throws IndexOutOfBoundsException
    // for it.
    if (aOffset < 0 || aOffset > aTargetByteArray.length
      || aSourceLength < 0 || aSourceLength > aSourceByteArray.length
      || aSourceLength > aTargetByteArray.length - aOffset)
      {
      oLog.error("put byte array error: target offset "
        + aOffset + ", target array length " + aTargetByteArray.length
        + ", source offset 0, source length " + aSourceLength
        + ", source array length " + aSourceByteArray.length);
      }

    System.arraycopy(aSourceByteArray, 0, aTargetByteArray, aOffset, aSourceLength);
    return aTargetByteArray;
    }



  /**
   * Put a byte array into another byte array.
   * @param aTargetByteArray byte array to operate on
   * @param aTargetOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aSourceByteArray this byte array will be copied
   * @param aSourceOffset start position in source byte array
   * @param aSourceLength length to copy
   * @return byte array that was passed in or resized.
   */
  public static byte []putByteArray(byte[] aTargetByteArray, int aTargetOffset, boolean aAllowResize,
                                    byte[] aSourceByteArray, int aSourceOffset, int aSourceLength)
    {
    if (aAllowResize)
      {
      aTargetByteArray = ensureCapacity(aTargetByteArray, aTargetOffset + aSourceLength);
      }

    if (aSourceByteArray == null)
      {
      return aTargetByteArray;
      }

    // A bad range is only logged here, and the arraycopy below then throws for it.
    if (aTargetOffset < 0 || aTargetOffset > aTargetByteArray.length
      || aSourceOffset < 0 || aSourceOffset > aSourceByteArray.length
      || aSourceLength < 0 || aSourceLength > (aSourceByteArray.length - aSourceOffset)
      || aSourceLength > aTargetByteArray.length - aTargetOffset)
      {
      oLog.error("put byte array error: target offset "
        + aTargetOffset + ", target array length " + aTargetByteArray.length
        + ", source offset " + aSourceOffset + ", source length " + aSourceLength
        + ", source array length " + aSourceByteArray.length);
      }

    System.arraycopy(aSourceByteArray, aSourceOffset, aTargetByteArray, aTargetOffset, aSourceLength);
    return aTargetByteArray;
    }

  /**
   * Put the given string into a byte array, starting at the given offset,
   * using UTF-16 encoding.
   * @param aByteArray byte array to operate on
   * @param aOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aString value to write
   * @return byte array that was passed in or resized.
   */
  public static byte[] putStringUTF16(
    byte[] aByteArray, int aOffset, boolean aAllowResize, String aString)
    {
    if (aString == null)
      {
      return aByteArray;
      }

    int len = aString.length();

    if (aAllowResize)
      {
      aByteArray = ensureCapacity(aByteArray, aOffset + len * 2);
      }

    char[] charArray = gLocalCharArrayFactory.acquire(len);
    aString.getChars(0, len, charArray, 0);
    // The first loop writes len % 10 chars, so the second loop always finds a multiple of 10
    // remaining. For example, 14 chars gives 4 in the first loop and then one block of 10.
    int inPos = 0, bound = len,
        oddBound = (len % 10);
    while (inPos < oddBound)
      {
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      }
    while (inPos < bound)
      {
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      aByteArray[aOffset++] = (byte)(charArray[inPos] >>> 8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0xFF);
      }
    gLocalCharArrayFactory.release(charArray);

    return aByteArray;
    }


  /**
   * Put the given string into a byte array, starting at the given offset,
   * using ISO-8859 encoding.
   * @param aByteArray byte array to operate on
   * @param aOffset start position in byte array
   * @param aAllowResize allow the byte array to grow if necessary
   * @param aString value to write
   * @return byte array that was passed in or resized.
   */
  public static byte []putStringISO8859(byte[] aByteArray, int aOffset, boolean aAllowResize,
                                        String aString)
    {
    if (aString == null)
      {
      return aByteArray;
      }

    int len = aString.length();
    if (aAllowResize)
      {
      aByteArray = ensureCapacity(aByteArray, aOffset + len);
      }

    // Both bounds are byte positions in the output array, not indexes into the string. Each char
    // is cut down to its low 8 bits.
    int inPos = 0, bound = aOffset + len,
        oddBound = aOffset + (len % 10);
    while (aOffset < oddBound)
      {
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      }
    while (aOffset < bound)
      {
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      aByteArray[aOffset++] = (byte)aString.charAt(inPos++);
      }

    return aByteArray;
    }


  /**
   * Ensure that the byte array is big enough to hold the specified desired size.
   * The original array that was passed in will be returned to the byte array
   * pool if the size needs to be increased.
   * @param aByteArray byte array you want to write into
   * @param aDesiredSize byte array size you need
   * @return byte array that was passed in or resized.
   */
  public static byte [] ensureCapacity(byte [] aByteArray, int aDesiredSize)
    {
    byte [] byteArray = aByteArray;
    if ((byteArray == null) || (aDesiredSize > byteArray.length))
      {
      // The new array is twice the needed size, so a run of small appends resizes rarely. The old
      // array goes back to the pool after its bytes are copied, so callers must use only the array
      // that is returned.
      byte [] newArray = ByteArrayFactory.acquire(2 * aDesiredSize);
      if (byteArray != null)
        {
        System.arraycopy(byteArray, 0, newArray, 0, byteArray.length);
        ByteArrayFactory.release(byteArray);
        }
      byteArray = newArray;
      }

    return byteArray;
    }


  /**
   * Compare the given byte array (at the given start position) with a String.
   * The method will only check up to the length of the string.
   * @param aByteArray byte array to operate on.
   * @param aOffset start position in byte array
   * @param aString string to compare.
   * @return -1 if the string is less than the byte array, 0 if equal, 1 if greater
   */
  public static int compareWithString(byte[] aByteArray, int aOffset, String aString)
    {
    for (int charIndex = 0; charIndex < aString.length(); charIndex++)
      {
      char streamChar = getChar(aByteArray, aOffset);
      char sourceChar = aString.charAt(charIndex);
      if (streamChar != sourceChar)
        {
        // The sign is taken from the string's side: a string char below the stream char returns
        // -1. Each char takes 2 bytes of the stream.
        if (sourceChar < streamChar)
          {
          return -1;
          }
        else
          {
          return 1;
          }
        }
      aOffset += 2;
      }

    return 0;
    }

  }
