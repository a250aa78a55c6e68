package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Reader that detects the encoding from the first bytes of the input and skips a leading UTF-8 or
 * UTF-16 byte order mark before decoding.
 */
public class PRReader extends Reader
{

  private static final String VERSION =
      ModuleVersion.register("$Id: PRReader.java 121924 2015-01-27 06:43:39Z DevUserA $");

  private static final LogHelper oLog = new LogHelper(PRReader.class);

  /**
   * Number of leading bytes sampled for encoding detection; also the mark read limit, so the
   * sample can always be rewound.
   */
  private static final int MARK_READLIMIT = 256;

  private InputStreamReader mReader = null;

  private long mLength = 0L;

  /**
   * Byte order mark bytes skipped at the start; byteLength subtracts them from the recorded
   * length.
   */
  private int mSkippedBytes = 0;

  public PRReader(InputStream aInStream, String aEncoding) throws IOException, UnsupportedEncodingException
  {
    if (aInStream.markSupported())
    {
      // Mark before sampling so reset can rewind, and the reader then decodes from the first byte.
      aInStream.mark(MARK_READLIMIT);

      byte[] theChars = PRFileUtil.getBytes(aInStream, MARK_READLIMIT);
      aInStream.reset();

      // Initialize and prepare for parsing
      init(aInStream, theChars, aEncoding);
    }
    else
    {
      // Without mark support the whole stream is read into memory and closed; decoding then runs
      // from the buffered copy.
      byte[] theChars = PRFileUtil.getBytes(aInStream, 0);
      aInStream.close();

      // Initialize and prepare for parsing
      init(null, theChars, aEncoding);
    }
  }

  /**
   * Retained although raw file-system access is no longer supported; always throws.
   * 
   * @throws IOException always
   */
  public PRReader(File aFile, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException, IOException
  {
    throw new IOException("Raw file-system access is no longer supported");
  }

  public PRReader(PRFile aFile, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException,
      IOException
  {
    this(new PRInputStream(aFile), aEncoding);
  }

  public PRReader(String aFileSpec, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException,
      IOException
  {
    this(new PRInputStream(aFileSpec), aEncoding);
  }

  /**
   * @see java.io.Reader#close()
   */
  public void close() throws IOException
  {
    // Closes the underlying decoder and the stream it wraps; calling read afterwards fails.
    mReader.close();
  }

  /**
   * @see java.io.Reader#read(char[], int, int)
   */
  public int read(char[] aCbuf, int aOff, int aLen) throws IOException
  {
    return (mReader.read(aCbuf, aOff, aLen));
  }

  /**
   * aStream may be null, in which case aBuffer holds the whole input and is read directly.
   */
  private void init(InputStream aStream, byte[] aBuffer, String aEncoding) throws UnsupportedEncodingException,
      IOException
  {
    // Determine encoding
    String theEncoding = PRFileUtil.guessEncoding(aBuffer, aEncoding);

    // Read from the buffered bytes when no stream was given
    aStream = ((aStream != null) ? aStream : new ByteArrayInputStream(aBuffer));

    // Record original length
    mLength = aStream.available();

    // Look for UTF-8 and UTF-16 encoded Byte Order Marks
    if ("UTF8".equals(theEncoding))
    {
      // The BOM check looks at the sampled bytes, which start at the same position as aStream.
      if (PRFileUtil.hasUTF8ByteOrderMark(aBuffer))
      {
        mSkippedBytes = 3;
        // Skip runs before the BufferedInputStream wraps the stream, so the decoder never sees the
        // mark.
        aStream.skip(3L);
      }
    }
    else if (("UnicodeLittle".equals(theEncoding)
            || "UnicodeBig".equals(theEncoding))
            && (PRFileUtil.hasUTF16LEByteOrderMark(aBuffer) || PRFileUtil.hasUTF16BEByteOrderMark(aBuffer)))
    {
      // For the generic UTF-16 encodings we look for and use any byte order mark.
      mSkippedBytes = 2;
      aStream.skip(2L);
    }

    // Buffering is added here, after any skip, so that skip acts on the raw stream position.
    mReader = new InputStreamReader(new BufferedInputStream(aStream), theEncoding);
  }

  /**
   * Length comes from available() at init time, which can under-report a stream that is not fully
   * buffered; e.g. 103 available with a UTF-8 mark gives 100.
   */
  public long byteLength()
  {
    return (mLength - mSkippedBytes);
  }

}
