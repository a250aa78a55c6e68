package com.lanritec.belvarex.util;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.pub.util.PRFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.io.Writer;

/**
 * Converts all unicode strings to UTF-8. Provides performace improvements using a "chunk buffer" technique for writing
 * character data - that is, data is written once per internally managed buffer.
 * 
 * Some terminology: 
 * - Character: A single representation in a character stream
 * - Code point: A 21-bit unicode value 
 * - Code unit: A 16-bit UTF-16 value - for example, two code units make up a surrogate pair
 */
public class UTF8OutputStreamWriter extends Writer
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

  /**
   * The current version of this module.
   */
  public static final String VERSION = ModuleVersion.register("$Id: UTF8OutputStreamWriter.java,v 1.7 2006/04/26 21:10:17 devuser Exp $");

  /** The stream on which to perform output. */
  private final OutputStream mTarget;

  /** Integer return providing two meanings for character reads in static convert. */
  private final int[] mCharsRead = new int[1];

  /** Temporary buffer needed for single character writes on this Writer. */
  private final char[] mTemp = new char[1];

  /** The size of the common array length. */
  private static final int iCommonBufferSize =
    Settings.getAsInt("initialization/commonstreamarraysize", 64 * 1024);

  /** The buffer of characters waiting to be translated */
  private char[] mCharBuffer = null;

  /** Where, in mCharBuffer, to place the next character */
  int mCharBufferIndex = 0;

  /** The buffer of byte waiting to be written */
  private byte[] mByteBuffer = null;

  /** Where, in mByteBuffer, to place the next byte */
  int mByteBufferIndex = 0;

  private static final boolean gUseLegacyConverter = Settings.getAsBoolean("initialization/legacyutf8", false);

  /**
   * Creates a new "Unicode to UTF-8" OutputStreamWriter
   * 
   * @param aTarget
   *          The OutputStream to write characters to
   * @throws IOException
   */
  public UTF8OutputStreamWriter(final OutputStream aTarget) throws IOException
  {
    this(aTarget, true);
  }

  /**
   * Creates a new "Unicode to UTF-8" OutputStreamWriter
   * 
   * @param aTarget
   *          The OutputStream to write characters to
   * @param aWriteSignature
   *          True if the signature should be written
   * @throws IOException
   */
  protected UTF8OutputStreamWriter(final OutputStream aTarget, final boolean aWriteSignature) throws IOException
  {
    mTarget = aTarget;

    // Acquire the buffer
    mCharBuffer = CharArrayFactory.acquire(iCommonBufferSize);
    mByteBuffer = ByteArrayFactory.acquire(iCommonBufferSize);
    // The BOM goes out at construction, ahead of any content. The protected constructor lets
    // subclasses and tests skip it.
    if (aWriteSignature)
      mTarget.write(PRFileUtil.UTF8_BOM);
  }

  /************************************************************************************************
   * COMMON METHODS *
   ***********************************************************************************************/

  public void write(int c) throws IOException
  {
    // The int is truncated to one UTF-16 unit. A high surrogate written alone is held in the
    // buffer until its low half arrives in a later write.
    mTemp[0] = (char) c;

    write(mTemp);
  }

  public void write(char aSource[]) throws IOException
  {
    write(aSource, 0, aSource.length);
  }

  public void write(String aSource) throws IOException
  {
    write(aSource, 0, aSource.length());
  }

  public void write(final String aSource, final int aOffset, final int aLength) throws IOException
  {
    // The legacy path, a static setting read once, writes straight through with String.getBytes
    // and never touches the buffers.
    if (!gUseLegacyConverter)
    {
      // Input longer than the whole char buffer bypasses it. Pending buffered chars are flushed
      // first so output order is kept.
      if (aLength > mCharBuffer.length)
      {
        // Just need to flush the existing content
        // and then the rest of the string
        // Flush the primary buffer first
        flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
        mCharBufferIndex = 0;

        // Acquire a buffer and write to it
        char[] cTemp = CharArrayFactory.acquire(aLength);
        aSource.getChars(aOffset, aOffset + aLength, cTemp, 0);
        flushCharBufferToStream(cTemp, 0, aLength);

        // Return the buffer
        CharArrayFactory.release(cTemp);
      }
      else
      {
        // Whether the entire buffer can fit into the existing buffer
        if ((mCharBuffer.length - mCharBufferIndex) < aLength)
        {
          flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
          mCharBufferIndex = 0;
        }

        // Write to the internal buffer
        aSource.getChars(aOffset, aOffset + aLength, mCharBuffer, mCharBufferIndex);
        mCharBufferIndex += aLength;
      }
    }
    else
    {
      mTarget.write(aSource.substring(aOffset, aOffset + aLength).getBytes("UTF-8"));
    }
  }

  public void write(final char[] aSource, final int aOffset, final int aLength) throws IOException
  {
    // Zero length returns early, so an empty write never triggers a flush.
    if (aLength == 0)
      return;

    if (!gUseLegacyConverter)
    {
      if (aLength > mCharBuffer.length)
      {
        // Just need to flush the existing content
        // and then the rest of the string
        // Flush the primary buffer first
        flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
        mCharBufferIndex = 0;

        flushCharBufferToStream(aSource, aOffset, aLength);
      }
      else
      {
        // Whether the entire buffer can fit into the existing buffer
        if ((mCharBuffer.length - mCharBufferIndex) < aLength)
        {
          // A trailing high surrogate stays buffered so it is converted together with its low half
          int nKeep = (mCharBufferIndex > 0 && aLength < mCharBuffer.length
              && isHighSurrogate(mCharBuffer[mCharBufferIndex - 1])) ? 1 : 0;
          flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex - nKeep);
          if (nKeep == 1)
            mCharBuffer[0] = mCharBuffer[mCharBufferIndex - 1];
          mCharBufferIndex = nKeep;
        }

        // Write to the internal buffer
        System.arraycopy(aSource, aOffset, mCharBuffer, mCharBufferIndex, aLength);
        mCharBufferIndex += aLength;
      }
    }
    else
    {
      mTarget.write(new String(aSource, aOffset, aLength).getBytes("UTF-8"));
    }
  }

  /**
   * Efficient copies the entire contents of aInput starting at aOffset a total of aLength characters to the stream
   * 
   * @param aInput
   *          Char array to commit to stream
   * @param aOffset
   *          Starting offset
   * @param aLength
   *          Total length to write
   * @throws IOException
   */
  private void flushCharBufferToStream(final char[] aInput, final int aOffset, final int aLength) throws IOException
  {
    int nCurrentPosition = aOffset;
    int nLengthRemaining = aLength;
    // The exact UTF-8 size is known before any bytes are produced. This decides whether the pooled
    // mByteBuffer is big enough or a larger temporary array is needed.
    int nCalcByteLength = calculateBytesRequiredForStorage(aInput, aOffset, aLength);

    // Output larger than the common buffer gets a temporary array sized to the whole conversion,
    // so convert can never reject it for space.
    if (nCalcByteLength > mByteBuffer.length)
    {
      byte[] bContent = ByteArrayFactory.acquire(nCalcByteLength);

      // A byte count equal to the char count means every char is below 0x80, so a plain narrowing
      // cast is valid UTF-8.
      if (nCalcByteLength == aLength)
      {
        // Simple loop into the array, ANSI characters
        for (int i = 0; i < aLength; i++)
        {
          int nCharIndex = i + aOffset;
          bContent[i] = (byte) aInput[nCharIndex];
        }

        // Only commit what was written
        mTarget.write(bContent, 0, aLength);
      }
      else
      {
        // Complex conversion routine is needed
        while (nLengthRemaining != 0)
        {
          int nBytesRead =
            UTF8OutputStreamWriter.convert(aInput, nCurrentPosition, nLengthRemaining, bContent, 0, bContent.length,
                nCalcByteLength, mCharsRead);

          // Just a sanity check to avoid spinning loops...
          if (nBytesRead == 0)
            throw new RuntimeException("Read underflow in UTF-16 -> UTF-8 conversion");

          mTarget.write(bContent, 0, nBytesRead);

          nCurrentPosition += mCharsRead[0];
          nLengthRemaining -= mCharsRead[0];
          // After a full conversion nLengthRemaining reaches 0 and the loop runs once. A second
          // pass could only occur if convert consumed part of the input.
          nCalcByteLength -= nBytesRead;
        }
      }

      return;
    }

    if (nCalcByteLength == aLength)
    {
      // Simple loop into the array, ANSI characters
      for (int i = 0; i < aLength; i++)
      {
        int nCharIndex = i + aOffset;
        mByteBuffer[i] = (byte) aInput[nCharIndex];
      }

      // Only commit what was written
      mTarget.write(mByteBuffer, 0, aLength);
    }
    else
    {
      // Complex conversion routine is needed
      while (nLengthRemaining != 0)
      {
        int nBytesRead =
          UTF8OutputStreamWriter.convert(aInput, nCurrentPosition, nLengthRemaining, mByteBuffer, 0,
              mByteBuffer.length, nCalcByteLength, mCharsRead);

        // Just a sanity check to avoid spinning loops...
        if (nBytesRead == 0)
          throw new RuntimeException("Read underflow in UTF-16 -> UTF-8 conversion");

        mTarget.write(mByteBuffer, 0, nBytesRead);

        nCurrentPosition += mCharsRead[0];
        nLengthRemaining -= mCharsRead[0];
        nCalcByteLength -= nBytesRead;
      }
    }
  }

  public void flush() throws IOException
  {
    // This drains the char buffer through the byte conversion before flushing the target, because
    // buffered chars are not yet bytes.
    flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
    mCharBufferIndex = 0;

    mTarget.flush();
  }

  public void close() throws IOException
  {
    // The pending chars must be written before the target closes. The pooled arrays are released
    // only afterwards, because the flush uses them.
    if (mCharBuffer == null)
      return;

    flushCharBufferToStream(mCharBuffer, 0, mCharBufferIndex);
    mCharBufferIndex = 0;

    mTarget.close();

    // Release buffer
    CharArrayFactory.release(mCharBuffer);
    ByteArrayFactory.release(mByteBuffer);

    // Clear buffer
    mCharBuffer = null;
    mByteBuffer = null;
  }

  /**
   * Useful method for grabbing UTF-8 representation data from a character array
   * 
   * @param aSource
   *          The source character array
   * @param aSourceStartAt
   *          The character in aSource (index) to start at
   * @param aSourceLength
   *          The total number of UTF-16 code units to convert
   * @param aTarget
   *          The target byte array to convert the unicode character array into
   * @param aTargetStartAt
   *          The index in the byte array to start at
   * @param aTargetLength
   *          The length of the target in which to write. If the converted data would not fit, nothing is written and
   *          0 is returned
   * @param aBytesRequired
   *          The total number of bytes being written; if -1, this method calculates it
   * @param aCharsRead
   *          Returns by reference (as first element) the total number of characters read from aSource
   * @return The total number of bytes written to aTarget
   * 
   * @throws UTFDataFormatException
   *           If conversion from the unicode into the target buffer failed
   */
  private static int convert(final char[] aSource, final int aSourceStartAt, final int aSourceLength,
      final byte[] aTarget, final int aTargetStartAt, final int aTargetLength, final int aBytesRequired,
      int[] aCharsRead) throws UTFDataFormatException
  {
    // aBytesRequired is trusted as given; callers pass the byte count of exactly this source
    // range, or -1 to have it computed here.
    int nTotal = aBytesRequired;

    // Calculate the required size when it was not supplied
    if (nTotal == -1)
      nTotal = calculateBytesRequiredForStorage(aSource, aSourceStartAt, aSourceLength);

    // Place to put the next byte
    int nByteIndex = aTargetStartAt;

    // Verify bounds of target
    if (nTotal > aTargetLength)
    {
      if (aCharsRead != null)
        aCharsRead[0] = 0;

      return 0;
    }

    for (int i = 0; i < aSourceLength; i++)
    {
      char cInput = aSource[aSourceStartAt + i];

      if (cInput <= 0x007f)
        aTarget[nByteIndex++] = (byte) cInput;
      else if (cInput <= 0x07ff)
      {
        // Two-byte form: 110xxxxx carries bits 6-10 and 10xxxxxx carries bits 0-5. For example
        // U+00DF gives C3 9F.
        aTarget[nByteIndex++] = (byte) (((cInput & 0x07c0) >>> 6) | 0xc0);
        aTarget[nByteIndex++] = (byte) ((cInput & 0x003f) | 0x0080);
      }
      else if (cInput <= 0xffff)
      {
        if (isHighSurrogate(cInput))
        {
          // A high surrogate as the last unit of the range cannot be resolved; the count in
          // calculateBytesRequiredForStorage throws first under the same rule.
          if ((i + 1) == aSourceLength)
            throw new UTFDataFormatException(
              "Low-order surrogate underflow; source character array does not contain sufficent input");

          // Currently, we have a high-order surrogate.
          // Resolve it into a single code point and advance
          // the character position by one

          char cTemp = aSource[aSourceStartAt + i + 1];

          if (!isValidSurrogatePair(cInput, cTemp))
            throw new UTFDataFormatException(
              "Invalid char stream; low-order surrogate does not follow a high-order surrogate");

          // Resolve the pair of code units into a value
          int nUnicode = (cInput & 0x3FF);
          // Standard UTF-16 decode: the high unit's low 10 bits become bits 10-19 and the low
          // unit's low 10 bits fill bits 0-9, then 0x10000 is added. For example D801 DC00 gives
          // (0x001 << 10 | 0x000) + 0x10000 = 0x10400.
          nUnicode <<= 10;
          nUnicode |= (aSource[aSourceStartAt + i + 1] & 0x3FF);
          nUnicode += 0x10000;

          // Four-byte form: F0 carries the top 3 bits (18-20) and each following 80 byte carries 6
          // bits. The 0x1c0000 mask keeps bits 18-20.
          aTarget[nByteIndex++] = (byte) (0xf0 | ((nUnicode & 0x1c0000) >>> 18));
          aTarget[nByteIndex++] = (byte) (0x80 | ((nUnicode & 0x3f000) >>> 12));
          aTarget[nByteIndex++] = (byte) (0x80 | ((nUnicode & 0xfc0) >>> 6));
          aTarget[nByteIndex++] = (byte) (0x80 | (nUnicode & 0x3f));

          // Advance one character (continue, will advance by 1)
          i++;
        }
        else // Three byte sequence
        {
          // Three-byte form for the rest of the BMP, including a lone low surrogate, which is
          // encoded as-is rather than rejected.
          aTarget[nByteIndex++] = (byte) (0xe0 | ((cInput & 0xf000) >>> 12));
          aTarget[nByteIndex++] = (byte) (0x80 | ((cInput & 0x0fc0) >>> 6));
          aTarget[nByteIndex++] = (byte) (0x80 | (cInput & 0x003f));
        }
      }
    }

    // Every code unit in the range is consumed in one call, so callers see exactly one pass per
    // successful conversion.
    aCharsRead[0] = aSourceLength;

    return nTotal;
  }

  /**
   * Internal method to calculate the total change to an array's length based on the value of a single character
   * 
   * @param aInput
   *          The input to check for how many bytes are required
   * @return The number of bytes required to store the single character; -1 if aInput is a high-order surrogate (that is,
   *         the character is invalid an unknowable, without reading the next character in the buffer)
   */
  private static int bytesForChar(final char aInput)
  {
    // A char is at most 0xffff, so the final return -1 is reached only through the high-surrogate
    // case.
    if (aInput <= 0x007f)
      return 1;
    else if (aInput <= 0x07ff)
      return 2;
    else if (aInput <= 0xffff)
    {
      if (isHighSurrogate(aInput))
        return -1;

      return 3;
    }

    return -1;
  }

  /**
   * Low-level method for determing if an incoming unicode character is a high-order surrogate (per UTF-16 rules).
   * 
   * No attempt is made to check validity of the next code point.
   * 
   * @param aInput
   *          The 16-bit unicode character to test
   * @return True if the character represents the first of a surrogate pair
   */
  public static boolean isHighSurrogate(char aInput)
  {
    return (aInput >= 0xd800) && (aInput <= 0xdbff);
  }

  /**
   * Low-level method for determing if all input requirements are met for a UTF-16 surrogate pair. A note: this method
   * does not check that the resolved numeric value is within a valid range, only that the characters follow the
   * specification. This method is intended to complement isHighSurrogate
   * 
   * @param aHighSurrogate
   *          If isHighSurrogate() return true, the value to be checked for validity
   * @param aLowSurrogate
   *          The second value in the expected surrogate pair
   * @return True if the two inputs follow the rules for a surrogate pair
   * 
   * @see isHighSurrogate
   */
  public static boolean isValidSurrogatePair(char aHighSurrogate, char aLowSurrogate)
  {
    return isHighSurrogate(aHighSurrogate) && ((aLowSurrogate >= 0xdc00) && (aLowSurrogate <= 0xdfff));
  }

  /**
   * Calculates the total length in bytes an array needs to be to store a character array
   * 
   * @param aSource
   *          The character array to translate - higher word (UTF-16) characters are resolved where possible
   * @param aSourceStartAt
   *          Where in aSource to start converting
   * @param aSourceLength
   *          The total length from the start to terminate translation on
   * @return The length of a byte array required to store the data
   * 
   * @throws UTFDataFormatException
   */
  private static int calculateBytesRequiredForStorage(final char[] aSource, final int aSourceStartAt,
      final int aSourceLength) throws UTFDataFormatException
  {
    int nTotal = 0;
    int nCharSize = 0;

    for (int i = 0; i < aSourceLength; i++)
    {
      nCharSize = UTF8OutputStreamWriter.bytesForChar(aSource[aSourceStartAt + i]);

      // -1 from bytesForChar means a high surrogate, which needs its partner to size. A valid pair
      // is 4 bytes and consumes two code units.
      if (nCharSize == -1)
      {
        // A pair split across the end of the range is an error, not carried over. A write() call
        // that ends between the two halves therefore fails when its content is flushed.
        if ((i + 1) >= aSourceLength)
          throw new UTFDataFormatException(
            "Low-order surrogate underflow; source character array does not contain sufficent input");
        else if (!UTF8OutputStreamWriter.isValidSurrogatePair(aSource[aSourceStartAt + i], aSource[aSourceStartAt + i
            + 1]))
          throw new UTFDataFormatException("Invalid char stream; low-order surrogate does not follow a high-order surrogate");

        nTotal += 4;

        // Move past the next surrogate
        i++;
      }
      else
        nTotal += nCharSize;
    }

    return nTotal;
  }

  /**
   * Compares the output of convert with String.getBytes and checks repeated buffered writes -- write results to
   * System.out
   */
  public static void main(String[] args) throws Exception
  {
    // First stage tests individual conversion
    String[] sTestCases = { "A", "\u00df", "\u6771", "\uD801\uDC00", };
    int[] nRead = new int[1];

    for (int i = 0; i < sTestCases.length; i++)
    {
      System.out.println("Testing with: " + sTestCases[i]);

      boolean bPassed = true;

      System.out.println("Using convert()...");

      char[] cTemp = new char[256];
      byte[] bTemp = new byte[256];

      sTestCases[i].getChars(0, sTestCases[i].length(), cTemp, 0);

      int nBytesRead = convert(cTemp, 0, sTestCases[i].length(), bTemp, 0, 256, -1, nRead);
      System.out.println(nRead[0] + " characters read into " + nBytesRead + " bytes");

      // Now obtain via Java
      System.out.println("Now obtaining via Java...");
      byte[] bMaster = sTestCases[i].getBytes("UTF-8");

      if (bMaster.length != nBytesRead)
      {
        System.out.println("ERROR! Different byte array lengths - Example = " + nBytesRead + ", Java = "
            + bMaster.length);
        bPassed = false;
      }
      else
      {
        System.out.println("Byte array lengths match");
      }

      if (bPassed)
      {
        for (int j = 0; j < nBytesRead; j++)
        {
          if (bTemp[j] == bMaster[j])
            System.out.println("Byte " + j + " matches");
          else
          {
            System.out.println("Mismatch on byte " + j + " - Example = " + bTemp[j] + ", Java = " + bMaster[j]);
            bPassed = false;
          }
        }
      }

      if (bPassed)
        System.out.println("Test case passed!");
      else
      {
        System.out.println("FAILED!!!!");
        System.exit(1);
      }

      System.out.println();
    }

    // ------------------------------------------------
    // Second stage to test ever repeating buffer cases
    // ------------------------------------------------
    System.out.println("Stage 2 testing...");

    char[] sSource = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z', };

    int nLength = 7;
    long lExpectedSize = nLength;

    ByteArrayOutputStream baosTemp = new ByteArrayOutputStream();;
    UTF8OutputStreamWriter utfosw = new UTF8OutputStreamWriter(baosTemp, false);

    // Writes "bcdefgh" (7 ASCII chars, so 7 bytes) on each pass. The running total confirms that
    // repeated buffered writes plus flush neither lose nor duplicate bytes. The loop ends only on
    // a mismatch or after Integer.MAX_VALUE passes.
    for (int i = 0; i < Integer.MAX_VALUE; i++)
    {
      System.out.println("iteration " + i + "; length = " + nLength);

      utfosw.write(sSource, 1, 7);
      utfosw.flush();

      // Verify that the byte array matches what we expected... for example, if
      // we're writing an ANSI string, 26 characters, we should get 26 bytes
      if (baosTemp.size() != lExpectedSize)
      {
        System.out.println("HALTED! Sizes do not match; baosTemp = " + baosTemp.size() + ", ex = " + lExpectedSize);
        System.exit(1);
      }

      lExpectedSize += nLength;
    }

    System.out.println();
    System.out.println("Test complete.");
  }
}
