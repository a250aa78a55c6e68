/*
 * Wraps an OutputStreamWriter that encodes characters into a caller-supplied or
 * PROutputStream-backed byte stream. init resolves the Java encoding through PRFileUtil and, for
 * UTF-8, writes a byte order mark straight to the raw stream before the writer exists. After that,
 * close, flush and write pass directly to that writer. The PRFile and file-spec constructors
 * always ask for the mark, and the File constructor always throws.
 */
package com.lanritec.belvarex.pub.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class PRWriter extends Writer
{

  private static final String VERSION =
      ModuleVersion.register("$Id: PRWriter.java 75961 2013-12-12 18:07:42Z DevUserC $");

  /* UTF-8 BOM is not provided by Java StreamWriters. */
  private static final byte[] UTF8_BOM = new byte[] { -17, -69, -65 };

  private OutputStreamWriter mWriter = null;

  public PRWriter(OutputStream aOutStream, String aEncoding) throws UnsupportedEncodingException, IOException
  {
    // The two-argument form turns the byte order mark on, so UTF-8 output carries a mark unless
    // the three-argument form passes false.
    this(aOutStream, aEncoding, true);
  }

  public PRWriter(OutputStream aOutStream, String aEncoding, boolean aIncludeBOM) throws UnsupportedEncodingException,
      IOException
  {
    init(aOutStream, aEncoding, aIncludeBOM);
  }

  /**
   * Retained although raw file-system access is no longer supported; always throws.
   * 
   * @throws IOException always
   */
  public PRWriter(File aFile, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException, IOException
  {
    throw new IOException("Raw File-System Access is no longer supported.");
  }

  public PRWriter(PRFile aFile, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException,
      IOException
  {
    this(new PROutputStream(aFile), aEncoding, true);
  }

  public PRWriter(String aFileSpec, String aEncoding) throws FileNotFoundException, UnsupportedEncodingException,
      IOException
  {
    this(new PROutputStream(aFileSpec), aEncoding, true);
  }

  private void init(OutputStream aStream, String aEncoding, boolean aIncludeBOM) throws UnsupportedEncodingException,
      IOException
  {
    // Determine encoding
    String theJavaEncoding = PRFileUtil.getJavaEncoding(aEncoding);
    // A null requested encoding is replaced by the resolved Java name, so the "<JAVA>" comparison
    // below cannot throw on null.
    aEncoding = ((aEncoding == null) ? theJavaEncoding : aEncoding);

    // Write UTF-8 Byte order mark if not dealing with "<JAVA>" pass-thru
    if (aIncludeBOM && "UTF8".equals(theJavaEncoding) && !(aEncoding.equals("<JAVA>")))
    {
      // Written to the underlying stream before the OutputStreamWriter is built, so the mark comes
      // ahead of every encoded character. It is written only when the mark is requested, the
      // resolved encoding is "UTF8" and the requested name is not "<JAVA>".
      aStream.write(PRWriter.UTF8_BOM);
    }

    // Create writer
    mWriter = new OutputStreamWriter(aStream, theJavaEncoding);
  }

  /**
   * @see java.io.Writer#close()
   */
  public void close() throws IOException
  {
    mWriter.close();
  }

  /**
   * @see java.io.Writer#flush()
   */
  public void flush() throws IOException
  {
    mWriter.flush();
  }

  /**
   * @see java.io.Writer#write(char[], int, int)
   */
  public void write(char[] aCbuf, int aOff, int aLen) throws IOException
  {
    mWriter.write(aCbuf, aOff, aLen);
  }

}
