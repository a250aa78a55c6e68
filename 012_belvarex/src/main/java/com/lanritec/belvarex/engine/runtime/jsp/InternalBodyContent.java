/*
 * Collects the body of a JSP tag in memory instead of sending it to the client. Every print and
 * println form turns its value into text and passes it to a write method. Writer's default write
 * methods all end in write(char[], int, int), which appends to the StringBuffer given to the
 * constructor. The gathered text can then be read back with getString or getReader, or copied to
 * another Writer by writeOut.
 */
package com.lanritec.belvarex.engine.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This class represents an interally buffered body of a JSP tag.  Body text
 * is buffered into a buffer until later interpreted.
 *
 */

public class InternalBodyContent extends BodyContent
{

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: InternalBodyContent.java,v 1.3 2006/04/26 21:10:58 devuser1 Exp $");

  private static final String oNewLine = System.getProperty("line.separator");
  private static final int WRITE_BUFFER_SIZE = 4096;

  /**
   * Not owned by this object: it is the caller's StringBuffer, so every write shows up there at
   * once and clear empties it for the caller too.
   */
  private StringBuffer mBuffer;

  public InternalBodyContent(JspWriter aWriter, StringBuffer aBuffer)
  {
    // The writer passed in becomes the enclosing writer that BodyContent keeps; nothing in this
    // class writes to it.
    super(aWriter);
    mBuffer = aBuffer;
  }

  public Reader getReader()
  {
    // Snapshots the text at call time; writes made afterward do not appear in the returned Reader.
    return new StringReader(mBuffer.toString());
  }

  public String getString()
  {
    return mBuffer.toString();
  }

  public void writeOut(Writer aWriter) throws IOException
  {
    // The transfer array is borrowed from CharArrayFactory and given back after the loop, so it is
    // used only during this call.
    char[] cXferBuffer = CharArrayFactory.acquire(WRITE_BUFFER_SIZE);
    int nLength = mBuffer.length();
    int nAtPosition = 0;

    while (nAtPosition != nLength)
    {
      // Each pass copies at most 4096 characters: a 10000-character buffer goes out as 4096, 4096
      // and 1808, and an empty buffer skips the loop and writes nothing.
      int nReadLength = nLength - nAtPosition > WRITE_BUFFER_SIZE ?
                        WRITE_BUFFER_SIZE :
                        nLength - nAtPosition;

      mBuffer.getChars(nAtPosition, nAtPosition + nReadLength, cXferBuffer, 0);

      aWriter.write(cXferBuffer, 0, nReadLength);

      nAtPosition += nReadLength;

    }
    CharArrayFactory.release(cXferBuffer);
  }

  public void newLine() throws IOException
  {
    write(oNewLine);
  }

  public void print(boolean aValue) throws IOException
  {
    if (aValue)
    {
      write(Boolean.TRUE.toString());
    } else {
      write(Boolean.FALSE.toString());
    }
  }

  public void print(char aValue) throws IOException
  {
    write(aValue);
  }

  public void print(int aValue) throws IOException
  {
    // The value is written as decimal digits, not as a single character code.
    write(Integer.toString(aValue));
  }

  public void print(long aValue) throws IOException
  {
    write(Long.toString(aValue));
  }

  public void print(float aValue) throws IOException
  {
    write(Float.toString(aValue));
  }

  public void print(double aValue) throws IOException
  {
    write(Double.toString(aValue));
  }

  public void print(char[] aValue) throws IOException
  {
    write(aValue);
  }

  public void print(String aValue) throws IOException
  {
    write(aValue);
  }

  public void print(Object aValue) throws IOException
  {
    // A null argument prints "null".
    write(String.valueOf(aValue));
  }

  public void println() throws IOException
  {
    newLine();
  }

  public void println(boolean aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(char aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(int aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(long aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(float aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(double aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(char[] aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(String aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void println(Object aValue) throws IOException
  {
    print(aValue);
    newLine();
  }

  public void clear() throws IOException
  {
    // Ends with the length at zero while the capacity stays as it was, so getRemaining rises
    // again.
    mBuffer.setLength(1);
    mBuffer.setLength(0);
  }

  public void clearBuffer() throws IOException
  {
    clear();
  }

  public void close() throws IOException
  {
    // does nothing
  }

  public int getRemaining()
  {
    // Reports unused capacity; for example, capacity 16 with 10 characters stored gives 6.
    // StringBuffer grows on append, so this does not limit how much can be written.
    return mBuffer.capacity() - mBuffer.length();
  }

  public void write(char[] aBuffer, int aOffset, int aLength) throws IOException
  {
    // The only method that touches the buffer: it appends aLength characters of aBuffer starting
    // at aOffset.
    mBuffer.append(aBuffer, aOffset, aLength);
  }

}
