package com.lanritec.belvarex.data.internal.clipboard.directstream;

/**
 * The purpose of this class is to provide a set of IO methods for dealing with
 * byte arrays.
 */
public class ByteArrayUtil
{
  /**
   * Internal helper to provide an array of four -1 bytes for writing out
   * the -1 values.
   */
  private static final byte[] gNegativeOne = new byte[]{-1,-1,-1,-1};

  /**
   * Compares a byte array from one source
   * @param aByteArray1         the first byte array
   * @param aOffset1            the offset into @param aByteArray1 at which to start the comparison
   * @param aByteArray2         the second byte array
   * @param aOffset2            the offset into @param aByteArray2 at which to start the comparison
   * @param aLength             the number of bytes to compare
   * @return the comparison where 0 indicates the byte arrays (within the offset ranges) are equal, <0 indicates
   * the first byte array is less than the second byte array, and >0 indicates the first byte array is greater
   * than the second byte array.
   */
  public static int compare(byte[] aByteArray1, int aOffset1, byte[] aByteArray2, int aOffset2, int aLength)
  {
    // Bytes are compared as signed Java bytes, so 0x80..0xFF sort below 0x00..0x7F; the result is
    // always -1, 0 or 1, never a difference.
    for (int index = 0; index<aLength; ++index)
    {
      byte one = aByteArray1[aOffset1+index];
      byte two = aByteArray2[aOffset2+index];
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
   * The byte array has characters encoded using 1 byte each, so the number of
   * bytes read equals the number of characters.
   */
  public static String getStringISO8859(byte[] aSource, int aOffset, int aNumChars)  throws BadStreamDataException
  {
    try {
      // Each byte maps to exactly one char, so aNumChars is also the number of bytes consumed; an
      // out-of-range offset or length surfaces as BadStreamDataException.
      return new String(aSource, aOffset, aNumChars, "ISO-8859-1");
    } catch (Exception ex) {
      throw new BadStreamDataException("Irregular or Corrupted Stream. Unable to read string property", ex);
    }
  }

  /**
   * Returns the byte as a signed byte.
   *
   * @param aSource the byte array
   * @param aOffset the offset into the byte array
   *
   * @return the byte at the specified offset in the byte array.
   */
  public static byte getByte(byte[] aSource, int aOffset)
  {
    // Only an offset past the length is rejected here; an offset equal to the length, or a
    // negative one, still fails on the array access below.
    if (aOffset>aSource.length)
      throw new IllegalArgumentException("offset longer than length");

    // Masking and then casting back to byte leaves the value unchanged, so the result is signed,
    // e.g. 0xFF reads as -1.
    return (byte)(aSource[aOffset] & 0x00FF);
  }

  /**
   * Returns the char value from the array.
   * @param aSource the byte array
   * @param aOffset the offset into the byte array
   *
   * @return the char at the specified offset in the byte array.
   */
  public static char getChar(byte[] aSource, int aOffset)
  {
    // Big-endian: the first byte is the high half, e.g. {0x00, 0x41} gives 'A'; the sign bits of
    // the high byte are dropped by the char cast.
    return(char)(aSource[aOffset] << 8 |
           aSource[aOffset + 1] & 0xFF);
  }

  /**
   * Returns the int value from the byte array.
   *
   * @param aSource the byte array
   * @param aOffset the offset into the byte array
   *
   * @return the int located at the specified offset in the byte array.
   */
  public static int getInt(byte[] aSource, int aOffset) throws BadStreamDataException
  {
    try
    {
      // Big-endian; only the first byte keeps its sign, so {0xFF,0xFF,0xFF,0xFE} gives -2.
      return aSource[aOffset] << 24 |
           (aSource[aOffset + 1] & 0xFF) << 16 |
           (aSource[aOffset + 2] & 0xFF) << 8 |
           aSource[aOffset + 3] & 0xFF;
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      throw new BadStreamDataException("Array index out of bounds during getInt.  array length: " + aSource.length + ", source offset: " + aOffset, ex);
    }
  }

  /**
   * Checks whether the four bytes at the offset hold the given int value.
   * @param aSource  the byte array.
   * @param aOffset  the offset into the byte array.
   * @param aValue  the int value to be compared against.
   * @return  true if the int value at offset within aSource matches the int value.  False otherwise.
   */
  public static boolean equals(byte[] aSource, int aOffset, int aValue)
  {
    // Unsigned shift on the top byte keeps it in 0..255, so it matches the masked array byte even
    // when aValue is negative.
    return (aSource[aOffset] & 0xFF) == (aValue >>> 24)
        && (aSource[aOffset + 1] & 0xFF) == ((aValue >> 16) & 0xFF)
        && (aSource[aOffset + 2] & 0xFF) == ((aValue >> 8) & 0xFF)
        && (aSource[aOffset + 3] & 0xFF) == (aValue & 0xFF);
  }

  /**
   * Compares the four bytes at the offset with the bytes of an int value.
   * @param aSource  the byte array.
   * @param aOffset  the offset into the byte array.
   * @param aValue  the int value to be compared against.
   * @return  the comparison of the value at the offset within the array and @param aValue where 0 indicates the
   * two values are equal, <0 indicates the value at the offset within the array is less than the @param aValue, and
   * > indicates the value within the array at the offset is greater than @param aValue.
   */
  public static int compare(byte[] aSource, int aOffset, int aValue)
  {
    // Only the top byte is compared signed, so a value whose top byte is 0x80 or above sorts
    // below one starting with 0x00; the lower bytes are compared unsigned.
    for (int index=0; index<4; ++index)
    {
      int one = (index == 0) ? aSource[aOffset] : (aSource[aOffset+index] & 0xFF);
      int two = (index == 0) ? (aValue >> 24) : ((aValue >> ((3-index)*8)) & 0xFF);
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
   * The byte array has characters encoded using 2 bytes in UTF-16 format.  The byte array
   * reports the number of characters so the number of bytes will equal the
   * number of characters times there (2) bytes for the UTF-16 encoding.
   */
  public  static String getStringUTF16(byte[] aSource, int aOffset, int aNumChars, DirectStreamEnvironmentAdapter aEnv)  throws BadStreamDataException
  {
    return getStringUTF16(aSource, aOffset, aNumChars, false, aEnv);
  }

  /**
   * The byte array has characters encoded using 2 bytes in UTF-16 format.  The byte array
   * reports the number of characters so the number of bytes will equal the
   * number of characters times there (2) bytes for the UTF-16 encoding.
   */
  public  static String getStringUTF16(byte[] aSource, int aOffset, int aNumChars, boolean aAddToStringPool, DirectStreamEnvironmentAdapter aEnv)  throws BadStreamDataException
  {
    // The END index points to the position in th byte array.  The END index looks at the number
    // of characters in the length prefixed to the string which is then multiplied by 2 (the number
    // of bytes for UTF-16 encoding).
    if (aSource.length - aOffset < aNumChars*2)
    {
      // The cause is null because this is a length check rather than a caught exception; with a
      // negative aNumChars the check passes and the acquire below decides what happens.
      throw new BadStreamDataException("Irregular or Corrupted Stream. Unable to read string property.  Array length: " + aSource.length + ", start index: " + aOffset + ", num bytes: " + (aNumChars*2) , null);
    }
    // Working char array acquired from the environment, with a capacity for the length of the string.
    char[] cText = aEnv.acquireCharArray(aNumChars);
    // The number of unrolled loops.  The unrolled loops reduce the loop overhead.
    final int COPY_ITERATIONS = 10;
    int nOutputIndex = 0;
    int nInputIndex = aOffset;
    int nUpperBoundry = nInputIndex + (aNumChars*2);
    // The remainder chars are copied one at a time first, so what is left is an exact multiple of
    // 10 chars. Example: 23 chars gives 46 % 20 = 6 bytes, or 3 chars singly, then 2 passes of 10.
    // Under 10 chars, everything is copied singly.
    int nEvenBoundry  = (aNumChars < COPY_ITERATIONS) ? nUpperBoundry: nInputIndex + (aNumChars*2)%(COPY_ITERATIONS*2);
    // Local loop elements to reduce the number of method overhead calls.
    while ( nInputIndex < nEvenBoundry )
    {
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
    }

    // Each pass consumes exactly 20 bytes; this relies on the byte count left after the first loop
    // being a multiple of 20.
    while ( nInputIndex < nUpperBoundry )
    {
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
      cText[nOutputIndex++] = (char) ((aSource[nInputIndex++] << 8) | (aSource[nInputIndex++] & 0x00FF));
    }

    String result;
    if (aAddToStringPool)
    {
      // Both branches read only the first aNumChars chars, since the acquired array may be longer
      // than asked for.
      result = aEnv.addStringToPool(cText, 0, aNumChars);
    }
    else
    {
      result = aEnv.getStringFromPool(cText, 0, aNumChars);
    }
    // Released only after the pooled String has been built from its contents; an exception thrown
    // above skips this release.
    aEnv.release(cText);

    return result;
  }

  /**
   * Write out the byte representation of an int.
   * @param aByteArray  the byte array into which to write the int
   * @param aOffset     the target offset into aByteArray at which to write the byte
   * @param aAllowResize  a flag indicating whether or not the aByteArray may be resized
   * @param aInt        the int to write
   * @param aEnv        the environment adapter in case the aByteArray must be resized
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putByte(byte[] aByteArray, int aOffset, boolean aAllowResize, int aInt, DirectStreamEnvironmentAdapter aEnv)
  {
    if (aAllowResize)
    {
      // Resizing may return a new array, so callers must always use the returned array rather than
      // the one they passed in.
      aByteArray = ensureCapacity(aByteArray, aOffset+1, aEnv);
    }
    // Only the low 8 bits of aInt are kept, e.g. 0x1FF is written as 0xFF.
    aByteArray[aOffset] = (byte)(aInt & 0x00FF);
    return aByteArray;
  }

  /**
   * Write out the byte as a byte.
   * @param aByteArray  the byte array into which to write the byte
   * @param aOffset     the target offset into aByteArray at which to write the byte
   * @param aAllowResize  a flag indicating whether or not the aByteArray may be resized
   * @param aByte       the byte to write
   * @param aEnv        the environment adapter in case the aByteArray must be resized
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putByte(byte[] aByteArray, int aOffset, boolean aAllowResize, byte aByte, DirectStreamEnvironmentAdapter aEnv)
  {
    if (aAllowResize)
    {
      aByteArray = ensureCapacity(aByteArray, aOffset+1, aEnv);
    }
    aByteArray[aOffset] = aByte;
    return aByteArray;
  }

  /**
   * Write out the byte representation of an int.
   * @param aByteArray  the byte array into which to write the int
   * @param aOffset     the target offset into aByteArray at which to write the int
   * @param aAllowResize  a flag indicating whether or not the aByteArray may be resized
   * @param aInt        the int to write
   * @param aEnv        the environment adapter in case the aByteArray must be resized
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putInt(byte[] aByteArray, int aOffset, boolean aAllowResize, int aInt, DirectStreamEnvironmentAdapter aEnv) throws BadStreamDataException
  {
    if (aAllowResize)
    {
      aByteArray = ensureCapacity(aByteArray, aOffset+4, aEnv);
    }
    int theByte = 0;
    try
    {

      // -1 is copied from the shared all-0xFF constant; other values are written big-endian one
      // byte at a time.
      if (aInt == -1)
      {
        System.arraycopy(gNegativeOne, 0, aByteArray, aOffset, 4);
      }
      else
      {
        for (int idx = 3; idx >= 0; idx--)
        {
          theByte = (aInt >>> idx * 8);
          aByteArray[aOffset++] = (byte) theByte;
        }
      }
    } catch (ArrayIndexOutOfBoundsException ex)
    {
      // aOffset has already been advanced by any bytes written, so the offset in the message can
      // be past the starting offset.
      throw new BadStreamDataException("Array index out of bounds during putInt.  array length: " + aByteArray.length + ", target offset: " + aOffset + ", allow resize: " + aAllowResize, ex);
    }
    return aByteArray;
  }

  /**
   * Write out an array of bytes.
   * <p>
   * Out-of-range arguments are logged before the copy is attempted.
   * </p>
   * @param aTargetByteArray  the target byte array into which to write from the source
   * @param aOffset   the offset into the target byte array
   * @param aAllowResize    a flag to allow the target byte array to be resized.
   * @param aSourceByteArray      the source byte array
   * @param aSourceLength       the length to write - generally the same as the source byte array
   * @param aEnv          A DirectStreamEnvironmentAdapter
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putByteArray(byte[] aTargetByteArray, int aOffset, boolean aAllowResize, byte[] aSourceByteArray, int aSourceLength, DirectStreamEnvironmentAdapter aEnv)
  {
    if (aAllowResize)
    {
      // Resizing happens before the null check, so a null source can still grow the target.
      aTargetByteArray = ensureCapacity(aTargetByteArray, aOffset+aSourceLength, aEnv);
    }
    if (aSourceByteArray == null)
    {
      return aTargetByteArray;
    }
    if (aOffset<0 || aOffset>=aTargetByteArray.length
        || aSourceLength<0 || aSourceLength>aSourceByteArray.length
        || aSourceLength>aTargetByteArray.length-aOffset)
    {
      // The bad range is only logged; the copy is still attempted and throws the usual arraycopy
      // exception. An offset equal to the target length is logged even when the length is 0.
      aEnv.logError("put byte array error: target offset "+aOffset+", target array length "+aTargetByteArray.length
          +", source offset 0, source length "+aSourceLength+", source array length "+aSourceByteArray.length);
    }
    System.arraycopy(aSourceByteArray, 0, aTargetByteArray, aOffset, aSourceLength);
    return aTargetByteArray;
  }

  /**
   * Write out an array of bytes.
   * <p>
   * Out-of-range arguments are logged before the copy is attempted.
   * </p>
   * @param aTargetByteArray  the target byte array into which to write from the source
   * @param aTargetOffset   the offset into the target byte array
   * @param aAllowResize    a flag to allow the target byte array to be resized.
   * @param aSourceByteArray      the source byte array
   * @param aSourceOffset       the offset into the source byte array
   * @param aSourceLength the length to write
   * @param aEnv          A DirectStreamEnvironmentAdapter
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putByteArray(byte[] aTargetByteArray, int aTargetOffset, boolean aAllowResize,
      byte[] aSourceByteArray, int aSourceOffset, int aSourceLength, DirectStreamEnvironmentAdapter aEnv
      )
  {
    if (aAllowResize)
    {
      // Resizing happens before the null check, so a null source can still grow the target.
      aTargetByteArray = ensureCapacity(aTargetByteArray, aTargetOffset+aSourceLength, aEnv);
    }
    if (aSourceByteArray == null)
    {
      return aTargetByteArray;
    }
    if (aTargetOffset<0 || aTargetOffset>=aTargetByteArray.length
        || aSourceOffset<0 || aSourceOffset>=aSourceByteArray.length
        || aSourceLength<0
        || aSourceLength>aSourceByteArray.length-aSourceOffset
        || aSourceLength>aTargetByteArray.length-aTargetOffset)
    {
      // As in the other overload, the bad range is only logged and arraycopy below still throws on
      // an actual out-of-range copy.
      aEnv.logError("put byte array error: target offset "+aTargetOffset
          +", target array length "+aTargetByteArray.length+", source offset "+aSourceOffset
          +", source length "+aSourceLength+", source array length "+aSourceByteArray.length);
    }
    System.arraycopy(aSourceByteArray, aSourceOffset, aTargetByteArray, aTargetOffset, aSourceLength);
    return aTargetByteArray;
  }

  /**
   * Write out a UTF-16 string.
   * @param aByteArray  the byte array into which to write the string
   * @param aOffset     the target offset into aByteArray at which to write the string
   * @param aAllowResize  a flag indicating whether or not the aByteArray may be resized
   * @param aString    the string to write
   * @param aEnv        the environment adapter in case the aByteArray must be resized
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putStringUTF16(byte[] aByteArray, int aOffset, boolean aAllowResize, String aString, DirectStreamEnvironmentAdapter aEnv)
  {
    if (aString == null)
    {
      return aByteArray;
    }
    int len = aString.length();
    if (aAllowResize)
    {
      // Each char takes 2 bytes, big-endian, matching what getStringUTF16 reads back. No length
      // prefix is written here.
      aByteArray = ensureCapacity(aByteArray, aOffset+(len*2), aEnv);
    }
    char[] charArray = aEnv.acquireCharArray(len);
    aString.getChars(0, len, charArray, 0);
    // The number of unrolled loops.  The unrolled loops reduce the loop overhead.
    final int COPY_ITERATIONS = 10;
    // Local loop elements to reduce the number of method overhead calls.
    int inPos = 0;
    int bound = len;
    // Copies len % 10 chars singly, then the rest in blocks of 10; e.g. 23 chars gives 3 single
    // copies and 2 blocks.
    int oddBound = len%COPY_ITERATIONS;
    while (inPos<oddBound)
    {
      // High byte first; the unsigned shift keeps the high byte of the char.
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
    }
    while(inPos < bound)
    {
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
      aByteArray[aOffset++] = (byte)(charArray[inPos]>>>8);
      aByteArray[aOffset++] = (byte)(charArray[inPos++] & 0x00FF);
    }
    aEnv.release(charArray);
    return aByteArray;
  }

  /**
   * Write out an ISO-8859-1 string.
   * @param aByteArray  the byte array into which to write the string
   * @param aOffset     the target offset into aByteArray at which to write the string
   * @param aAllowResize  a flag indicating whether or not the aByteArray may be resized
   * @param aString    the string to write
   * @param aEnv        the environment adapter in case the aByteArray must be resized
   * @return aByteArray or its replacement in case of resizing
   */
  public static byte[] putStringISO8859(byte[] aByteArray, int aOffset, boolean aAllowResize, String aString, DirectStreamEnvironmentAdapter aEnv)
  {
    if (aString == null)
    {
      return aByteArray;
    }
    int len = aString.length();
    if (aAllowResize)
    {
      // One byte per char; chars above 0xFF are silently truncated to their low 8 bits by the byte
      // cast.
      aByteArray = ensureCapacity(aByteArray, aOffset+len, aEnv);
    }
    // The number of unrolled loops.  The unrolled loops reduce the loop overhead.
    final int COPY_ITERATIONS = 10;
    // Local loop elements to reduce the number of method overhead calls.
    int inPos = 0;
    int bound = aOffset+len;
    // The bounds here are target positions, offset by aOffset, unlike the UTF-16 writer which
    // bounds on the char index.
    int oddBound = aOffset+ len%COPY_ITERATIONS;
    while (aOffset<oddBound)
    {
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
    }
    while(aOffset < bound)
    {
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
      aByteArray[aOffset++] = (byte)(aString.charAt(inPos++));
    }
    return aByteArray;
  }

  /**
   * Ensures that the passed in byte array is large enough to hold aDesiredSize bytes.
   * If it is not, a new array of twice the desired size is acquired and the contents copied.
   * @param aByteArray     the byte array to check, may be null
   * @param aDesiredSize   the number of bytes that must be held by aByteArray
   * @param aEnv        the environment adapter for acquiring a resized byte array and releasing excess byte arrays
   * @return the passed in aByteArray or the resized byte array
   */
  private static byte[] ensureCapacity(byte[] aByteArray, int aDesiredSize, DirectStreamEnvironmentAdapter aEnv)
  {
    byte[] byteArray = aByteArray;
    if (byteArray==null || aDesiredSize>byteArray.length)
    {
      // Doubles the requested size so repeated appends are amortized, e.g. 100 requested gives
      // 200. Doubling is done in long arithmetic, and capped when the result would exceed the int
      // range.
      aDesiredSize = (aDesiredSize*2l > Integer.MAX_VALUE) ? Integer.MAX_VALUE-4 : aDesiredSize*2;
      // The environment may return a larger array; only the old array's length is copied, and the
      // old array is handed back for reuse.
      byte[] newArray = aEnv.acquireByteArray(aDesiredSize);
      if (byteArray != null)
      {
        System.arraycopy(byteArray, 0, newArray, 0, byteArray.length);
        aEnv.release(byteArray);
      }
      byteArray = newArray;
    }
    return byteArray;
  }

  /**
   * @param aByteArray - the byte array who's elements are char elements
   * @param aOffset - the offset into @param aByteArray at which the sequence of char elements starts
   * @param aString - the String against which to compare the bytes
   * @return the comparison between the string and the the elements of @param aByteArray starting at @param aOffset where 0 means the string
   * is equal to the sequence of char elements, a negative value indicates that the string is "less than" the byte values, and a positive value
   * indicates that the string is "greater than" the sequence of byte values.
   */
  public static int compareWithString(byte[] aByteArray, int aOffset, String aString)
  {
    // Only the chars of aString are compared, so a longer stream with a matching prefix returns 0.
    // Note the sign is from the string's side: -1 when the string char is smaller.
    for (int charIndex=0; charIndex<aString.length(); ++charIndex, aOffset+=2)
    {
      char streamChar = getChar(aByteArray, aOffset);
      char sourceChar = aString.charAt(charIndex);
      if (streamChar != sourceChar)
      {
        if (sourceChar < streamChar)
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
   * @param aByteArray - the byte array who's elements are char elements
   * @param aOffset - the offset into @param aByteArray at which the sequence of char elements starts
   * @param aString - the String against which to compare the bytes
   * @return the comparison between the string and the the elements of @param aByteArray starting at @param aOffset where 0 means the string
   * is equal to the sequence of char elements, a negative value indicates that the string is "less than" the byte values, and a positive value
   * indicates that the string is "greater than" the sequence of byte values.
   */
  public static int compareWithString(byte[] aByteArray, int aOffset, ReferenceString aString)
  {
    // false selects the plain reference; the subscript variant passes true. Both share the
    // comparison below.
    int offsetFromReferenceString = aString.getOffset(false);
    int lengthOfTheString = aString.length(false);
    return compareStreamWithReferenceString(aByteArray,
                                            aOffset,
                                            aString,
                                            offsetFromReferenceString,
                                            lengthOfTheString);
  }


  public static int compareWithStringSubscript(byte[] aByteArray, int aOffset, ReferenceString aString)
  {
    int offsetFromReferenceString = aString.getOffset(true);
    int lengthOfTheString = aString.length(true);
    return compareStreamWithReferenceString(aByteArray,
                                            aOffset,
                                            aString,
                                            offsetFromReferenceString,
                                            lengthOfTheString);
  }

  private static int compareStreamWithReferenceString(byte[] aByteArray,
                                                      int    aOffset,
                                                      ReferenceString aString,
                                                      int offsetFromReferenceString,
                                                      int lengthOfTheString)
  {
    // Walks the stream two bytes per char while advancing the index into the reference string in
    // step.
    for (int i=0; i<lengthOfTheString; ++i, aOffset+=2, ++offsetFromReferenceString)
    {
      char streamChar = getChar(aByteArray, aOffset);
      char sourceChar = aString.charAt(offsetFromReferenceString);
      if (streamChar != sourceChar)
      {
        if (sourceChar < streamChar)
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


  public static int byteArray2Int(byte[] in, int offset)
  {
    // Unlike getInt, a short array is rejected with IllegalArgumentException before any read. The
    // bytes are read big-endian and treated as unsigned before shifting.
    if (in.length - offset < 4)
    {
      throw new IllegalArgumentException("Input must be at least 4 bytes.");
    }
    int out = ((in[offset] & 0xff) << 24) +
            ((in[offset+1] & 0xff) << 16) +
            ((in[offset+2] & 0xff) << 8) +
            (in[offset+3] & 0xff);
    return out;
  }
}
