/*
 * Compresses byte arrays with zlib deflate behind a four-byte signature header and reverses that
 * by dispatching on the header's fourth byte, with one shared instance served by getInstance. A
 * settings flag read once at class load decides which of two header formats deflate writes: the
 * sig7 form also carries the uncompressed length, and the sig6 form is followed directly by the
 * deflate stream. inflate accepts both forms whatever the flag says, inflating sig6 data locally
 * and handing sig7 data to InflaterV7. isCompressed tests for either header without decoding
 * anything, and optional counters record uncompressed byte totals on both paths.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.Compress;
import com.lanritec.belvarex.data.internal.clipboard.StorageStreamCommonImpl;
import com.lanritec.belvarex.data.internal.clipboard.directstream.BadStreamDataException;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStream;
import com.lanritec.belvarex.data.internal.clipboard.directstream.InflaterV7;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.ByteArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.JavaUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public class CompressImpl implements Compress
{
  private static final String VERSION = ModuleVersion.register("$Id: CompressImpl.java 14515 2011-09-23 15:35:56Z AlexSample $");

  private static final LogHelper oLog = new LogHelper(CompressImpl.class);

  /**
   * Compression level given to every Deflater created by deflate, favouring speed over output
   * size.
   */
  private static int type = Deflater.BEST_SPEED;

  /**
   * Size of the pooled output chunk used by inflateV6 and also the value its loop compares against
   * to decide whether more output may remain.
   */
  private static final int INF_BUFFER_LEN = 32768;

  /**
   * Read once when the class loads, defaulting to true, so every deflate call in this JVM writes
   * the same header format until restart.
   */
  private static final boolean methodV4 = PREngineProvider.getExec().getSettings().getAsBoolean("compatibility/deflatemethodv4", true);

  static
  {
    if (!methodV4)
    {
      oLog.infoForced("Deflate method is NOT V4.");
    }
    else
    {
      oLog.info("Deflate method is V4.");
    }
  }

  private static final Compress gSingleton = new CompressImpl();

  private CompressImpl()
  {

  }

  public static Compress getInstance()
  {
    return gSingleton;
  }

  /**
   * @see com.lanritec.belvarex.data.external.access.Compress#deflate(byte[],
   *      PALCount)
   */
  public byte[] deflate(final byte[] in, final PALCount aCountStat)
  {
    try
    {
      // Initial capacity of input length plus 8 leaves room for the header, and the stream grows
      // if the compressed data is larger.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(in.length + 8);
      
      if (methodV4)
      {
        // The sig7 header is followed by the original length, so this format records the
        // uncompressed size ahead of the compressed bytes.
        baos.write(DirectStream.sig7);
        baos.write(JavaUtils.int2ByteArray(in.length));
      }
      else
      {
        baos.write(DirectStream.sig6);
      }

      Deflater deflater = new Deflater(type);
      DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);

      dos.write(in);
      // finish flushes the deflater's remaining output into baos, and toByteArray must come after
      // it or the returned stream would be cut short.
      dos.finish();

      final byte[] rval = baos.toByteArray();
      // The statistic counts uncompressed input bytes and is skipped when no counter is passed.
      if (aCountStat != null)
      {
        aCountStat.add(in.length);
      }
      dos.close();
      deflater.end();

      return rval;
    }
    catch (IOException ioe)
    {
      throw new PRRuntimeException("", ioe);
    }
  }

  /**
   * @see com.lanritec.belvarex.data.external.access.Compress#inflate(byte[],
   *      boolean, IPRThread)
   */
  public byte[] inflate(final byte[] in, final boolean aIncrementCounters, final IPRThread aThread)
  {
    // Only byte index 3 selects the format, so input shorter than four bytes fails with
    // ArrayIndexOutOfBoundsException before any decoding.
    if (in[3] == DirectStream.sig6[3])
    {
      return inflateV6(in, aIncrementCounters, aThread);
    }
    else if (in[3] == DirectStream.sig7[3])
    {
      try
      {
        final byte[] uncompressed = InflaterV7.inflateV7(in, StorageStreamCommonImpl.getEnvAdapter());
        if (aIncrementCounters)
        {
          // Counters receive the uncompressed size, matching what the sig6 path reports.
          DatabaseImpl.incrementInputByteCounters(uncompressed.length, aThread);
        }
        return uncompressed;
      }
      catch (BadStreamDataException ex)
      {
        throw new PRRuntimeException(ex);
      }
    }
    else
    {
      throw new IllegalArgumentException("Input byte array is not recognized as a supported version.");
    }
  }
  
  private static byte[] inflateV6(final byte[] in, final boolean aIncrementCounters, final IPRThread aThread)
  {
    Inflater inflater = null;
    try
    {
      inflater = new Inflater();
      // Skips the four signature bytes so the Inflater sees only the deflate stream.
      inflater.setInput(in, 4, in.length - 4);

      ByteArrayOutputStream baos = new ByteArrayOutputStream(INF_BUFFER_LEN);
      // The chunk comes from a shared pool and is handed back through ByteArrayFactory.release
      // once inflating is done.
      byte[] out = ByteArrayFactory.acquire(INF_BUFFER_LEN);

      int totalSize = 0;
      int size = inflater.inflate(out);
      totalSize += size;
      baos.write(out, 0, size);

      // Keeps inflating while a call fills the whole chunk, e.g. 70000 output bytes give 32768,
      // 32768 and then 4464, which ends the loop.
      while (size == INF_BUFFER_LEN)
      {
        size = inflater.inflate(out);
        totalSize += size;
        baos.write(out, 0, size);
      }

      if (aIncrementCounters)
      {
        DatabaseImpl.incrementInputByteCounters(totalSize, aThread);
      }

      ByteArrayFactory.release(out);
      byte[] rval = baos.toByteArray();

      return rval;

    }
    catch (DataFormatException dfe)
    {
      throw new PRRuntimeException("", dfe);
    }
    finally
    {
      // end releases the Inflater's native memory whether the method returns or throws
      // DataFormatException.
      if (inflater != null)
      {
        inflater.end();
      }
    }    
  }

  /**
   * @see com.lanritec.belvarex.data.external.access.Compress#isCompressed(byte[])
   */
  public boolean isCompressed(final byte[] in)
  {
    // All four header bytes must match, and input shorter than four bytes throws instead of
    // returning false.
    if (in[0] != DirectStream.sig6[0])
    {
      return false;
    }

    if (in[1] != DirectStream.sig6[1])
    {
      return false;
    }

    if (in[2] != DirectStream.sig6[2])
    {
      return false;
    }

    if ((in[3] != DirectStream.sig6[3]) && (in[3] != DirectStream.sig7[3]))
    {
      return false;
    }

    return true;
  }
}
