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
 * Reads a stream as characters after choosing the encoding from the leading bytes and dropping any
 * byte order mark found there.
 */
@SuppressWarnings("serial")
public class PRReader extends Reader
{
  public static final String COPYRIGHT     = "Copyright (c) 2003  Pegasystems Inc.";
  
  public final static String VERSION       = ModuleVersion.register("$Id: PRReader.java 0 2019-10-10 14:59:57Z - $");
  
  private static final LogHelper oLog      = new LogHelper(PRReader.class);
  private final static int MARK_READLIMIT = 256;
  private InputStreamReader mReader   = null;
  private long mLength    = 0;
  private int  mSkippedBytes = 0;  

  /**
   * Constructor
   * 
   * @param aInStream
   *            InputStream to be read as characters.
   * @param aEncoding
   *            File IO encoding string. For example, ISO-8859-1. The
   *            encoding actually used is determined by
   *            PRFileUtil.guessEncoding from this value and the leading
   *            bytes of the stream.
   * @throws UnsupportedEncodingException
   *            Thrown for invalid java encoding strings.
   */
  public PRReader(InputStream aInStream, String aEncoding) throws
    IOException, UnsupportedEncodingException
  {
    // A markable stream is sampled and rewound so it can be read directly; otherwise the whole
    // content is read into memory and the original stream is closed.
    if ( aInStream.markSupported() )
    {
      // Only the first 256 bytes are needed to detect the BOM and
      // the encoding, so mark that much and rewind afterwards.
      aInStream.mark(MARK_READLIMIT);
      // The sample holds at most 256 bytes, which must not exceed the mark limit or reset() fails.
      byte[] bytes = PRFileUtil.getBytes(aInStream, MARK_READLIMIT);
      aInStream.reset();
      
      init(aInStream, bytes, aEncoding);
    }
    else
    {
      // With a limit of 0 all bytes are read, because the stream cannot be rewound after sampling.
      byte[] bytes = PRFileUtil.getBytes(aInStream, 0);
      aInStream.close();
  
      // Passing null makes init read from the buffered bytes instead of the closed stream.
      init(null, bytes, aEncoding);
    }
  }
  
  public PRReader(File aFile, String aEncoding) throws
    FileNotFoundException, UnsupportedEncodingException, IOException
  {
    // Always throws, so callers must go through PRFile or a file spec instead.
    throw new IOException("Raw file-system access is no longer supported");
  }
  
  public PRReader(PRFile aFile, String aEncoding) throws
    FileNotFoundException, UnsupportedEncodingException, IOException
  {
    this(new PRInputStream(aFile), aEncoding);
  }
  
  public PRReader(String aFileSpec, String aEncoding) throws
    FileNotFoundException, UnsupportedEncodingException, IOException
  {
    this(new PRInputStream(aFileSpec), aEncoding);
  }
  
  /**
   * Closes the reader and the underlying stream.
   * 
   * @throws IOException
   */
  public void close() throws IOException
  {
    // Throws NullPointerException if construction failed before init assigned the reader.
    mReader.close();
  }

  /**
   * Reads characters into a portion of an array.
   * 
   * @param aCbuf
   *            see java.io.Reader
   * @param aOff
   *            see java.io.Reader
   * @param aLen
   *            see java.io.Reader
   * @return see java.io.Reader
   * @throws IOException
   *            see java.io.Reader
   */
  public int read(char[] aCbuf, int aOff, int aLen) throws IOException
  {
    return mReader.read(aCbuf, aOff, aLen);
  }
  
  private void init(InputStream aStream, byte[] aBuffer, String aEncoding) throws
    UnsupportedEncodingException, IOException
  {
    // The BOM checks below run on the same buffer used to guess, so the skip matches what the
    // guess saw.
    String encoding = PRFileUtil.guessEncoding(aBuffer, aEncoding);
    
    if (aStream == null)
    {
      // Stream not passed in. Use the buffer
      aStream = new ByteArrayInputStream(aBuffer);
    }
    
    // Taken before the BOM skip; byteLength subtracts the skipped count. For a markable stream
    // this is only what available() reports, not always the full length.
    mLength = aStream.available();
    
    if ( "UTF8".equals(encoding) )
    {
      // Get rid of the encoding indicator bytes if present.
      if(PRFileUtil.hasUTF8ByteOrderMark(aBuffer))
      {
        mSkippedBytes = 3;
        // Skips the three UTF-8 BOM bytes so they are not decoded as a leading character.
        aStream.skip(3L);
      }
    }
    else if(("UnicodeLittle".equals(encoding) || 
             "UnicodeBig".equals(encoding)))
    {
      // Either 16-bit mark is skipped whichever byte order was chosen; both are two bytes long.
      if(PRFileUtil.hasUTF16LEByteOrderMark(aBuffer) || PRFileUtil.hasUTF16BEByteOrderMark(aBuffer))
      {
        mSkippedBytes = 2;
        aStream.skip(2L);
      }
    }
    
    mReader = new InputStreamReader(new BufferedInputStream(aStream), encoding);
  }
  
  // Length of the content in bytes, not counting a skipped byte order mark
  public long byteLength()
  {
    // Example: 1000 bytes available with a UTF-8 BOM gives 997.
    return mLength - mSkippedBytes;
  }
  
}
