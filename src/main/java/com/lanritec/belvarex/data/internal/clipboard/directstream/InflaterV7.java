/*
 * Decompresses a zlib-compressed byte array that starts with an 8-byte header, using
 * java.util.zip.Inflater and the expected decompressed size held big-endian in header bytes 4-7.
 * The output buffer grows until that size is reached or the inflater stops producing bytes. A
 * negative size, a short result or a format error raises BadStreamDataException, with diagnostics
 * logged through the environment adapter; the Inflater is ended in a finally block.
 */
package com.lanritec.belvarex.data.internal.clipboard.directstream;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterV7
{

  private static final String COPYRIGHT =
    "Copyright (c) 2011  Sample Vendor Ltd.";


  /**
   * Decompresses a stream whose first 8 bytes are a header; bytes 4-7 hold the
   * expected decompressed size.
   */
  public static byte[] inflateV7(byte[] in, DirectStreamEnvironmentAdapter aEnv) throws BadStreamDataException
  {
    Inflater inflater = null;
    try
    {
      inflater = new Inflater();

      // Compressed data starts after the 8-byte header, so the header itself is never fed to the
      // inflater.
      inflater.setInput(in, 8, in.length-8);

      // Sizes of 2^31 or more read as negative here and are rejected just below.
      int nExpectedSize = ByteArrayUtil.byteArray2Int(in, 4);

      if (nExpectedSize < 0)
      {
        throw new BadStreamDataException("Irregular or Corrupted Stream. Invalid decompressed size " +
                                         nExpectedSize + " in binary stream header", null);
      }

      // The output buffer grows with the data actually decompressed, up to the expected size.
      byte[] out = new byte[Math.min(nExpectedSize, in.length)];

      int size = 0;
      // On exit with size equal to nExpectedSize, out.length is exactly nExpectedSize, so the
      // returned array has no spare tail.
      while (size < nExpectedSize)
      {
        if (size == out.length)
        {
          // Growth roughly doubles and is capped at the expected size; for example, with an
          // expected size of 1000 and 100 input bytes, the buffer goes 100, 201, 403, 807, 1000.
          // The long arithmetic keeps 2 * length + 1 from overflowing int.
          byte[] grown = new byte[(int)Math.min((long)nExpectedSize, 2L * out.length + 1)];
          System.arraycopy(out, 0, grown, 0, size);
          out = grown;
        }
        int n = inflater.inflate(out, size, out.length - size);
        if (n == 0)
        {
          // Inflater returns 0 when it needs more input or a dictionary or has finished; the size
          // check below turns the shortfall into an error.
          break;
        }
        size += n;
      }

      if (size < nExpectedSize)
      {
        BadStreamDataException ex = new BadStreamDataException("Truncated binary stream encountered; " +
                                                 "expected decompressed size of " +
                                                 nExpectedSize + ", but actually got " + size, null);
        aEnv.logError("Truncated binary stream encountered; " +
        					"expected one of size " +
        					nExpectedSize + ", but actually got " + size);
        // The added 8 counts the header bytes that were never given to the inflater.
        aEnv.logError("Read " + (inflater.getTotalIn()+8) + " of the total " +
                      in.length + " bytes of compressed input (" +
                      inflater.getRemaining() + " remaining); " +
        		      (inflater.needsInput() ?
                       "more input is required" :
                       "input is available, but was not processed due to an unknown condition"), ex);

        if (!inflater.finished())
        	aEnv.logError("Inflater.finished() was false, so it didn't think it was finished either.");
        if (inflater.needsDictionary())
        	aEnv.logError("Inflate dictionary is required");
        throw ex;
      }
      else if (!inflater.finished())
      {
        // Reached when the expected size was produced without the end of the compressed stream;
        // the output is still returned.
        aEnv.logWarning("Inflater.finished() was false?!?? - " + (inflater.getTotalIn()+8) + " of the total " +
                      in.length + " bytes of compressed input: processed with " +
                      inflater.getRemaining() + " remaining; " +
                      (inflater.needsInput() ?
                       "more input is required" :
                       "input is available, but was not processed due to an unknown condition"));
        aEnv.logWarning(" - this is a possible JVM version issue, the decompressed output should be fine.");
      }
      return out;
    }
    catch (DataFormatException dfEx)
    {
        throw new BadStreamDataException("Problem decompressing a storage stream", dfEx);
    }
    finally
    {
      if (inflater != null)
      {
        inflater.end();
      }
    }
  }
}
