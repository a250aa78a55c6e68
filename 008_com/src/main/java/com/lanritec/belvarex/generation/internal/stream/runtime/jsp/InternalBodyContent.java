/*
 * Captures JSP body output in memory. Every print and println variant turns its value into text
 * and ends up in write(char[], int, int), which appends to the StringBuilder given to the
 * constructor instead of the enclosing JspWriter. The collected text can be read back with
 * getString or getReader, or copied in chunks to any Writer with writeOut. clear empties it for
 * reuse.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * Not public, so only code in this package can create it.
 */
class InternalBodyContent extends BodyContent
{
    private static final String VERSION = ModuleVersion.register("$Id: InternalBodyContent.java 39186 2012-11-12 22:29:46Z AuthorA $");

    /**
     * Line separator of the running platform, so newLine writes "\n" on Unix-like systems and
     * "\r\n" on Windows.
     */
    private static final String oNewLine = System.getProperty("line.separator");
    /**
     * Chunk size in characters used by writeOut and the array length it requests from
     * CharArrayFactory.
     */
    private static final int WRITE_BUFFER_SIZE = 4096;

    /**
     * Shared with the caller: the constructor stores the reference as given, and close does not
     * release it.
     */
    private StringBuilder mBuffer;
    
    public InternalBodyContent(JspWriter aWriter, StringBuilder aBuffer)
    {
        super(aWriter);
        
        mBuffer = aBuffer;
    }

    /**
     * Reader over a snapshot of the current text; writes made after this call are not seen through
     * it.
     */
    public Reader getReader()
    {
        return new StringReader(mBuffer.toString());
    }

    public String getString()
    {
        return mBuffer.toString();
    }

    @Override
    public void writeOut(Writer aWriter)
    throws IOException
    {
        char[] cXferBuffer = CharArrayFactory.acquire(WRITE_BUFFER_SIZE);
        int nLength = mBuffer.length();
        // Copies in chunks of at most WRITE_BUFFER_SIZE characters: for 10000 buffered characters
        // the passes move 4096, 4096 and 1808. An empty buffer skips the loop and writes nothing.
        for (int nAtPosition = 0; nAtPosition != nLength;)
        {
            int nReadLength = (nLength - nAtPosition) > WRITE_BUFFER_SIZE ? WRITE_BUFFER_SIZE : nLength - nAtPosition;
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

    /**
     * Appends the text true or false.
     */
    public void print(boolean aValue) throws IOException
    {
        if (aValue)
            write(Boolean.TRUE.toString());
        else
            write(Boolean.FALSE.toString());
    }

    public void print(char aValue) throws IOException
    {
        write(aValue);
    }

    public void print(int aValue) throws IOException
    {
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

    @Override
    public void print(String aValue) throws IOException
    {
        write(aValue);
    }

    public void print(Object aValue) throws IOException
    {
        // A null object prints the "null" string.
        write(String.valueOf(aValue));
    }

    /**
     * Each println prints its value and then the platform line separator, so println(5) on Unix
     * appends "5\n".
     */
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

    @Override
    public void clear() throws IOException
    {
        // Reset the buffer length to zero.
        mBuffer.setLength(1);
        mBuffer.setLength(0);
    }

    @Override
    public void clearBuffer() throws IOException
    {
        clear();
    }

    @Override
    public void close() throws IOException
    {
    }

    /**
     * Free capacity before the StringBuilder must grow; for capacity 16 and length 10 this is 6.
     * It does not limit how much can be written.
     */
    public int getRemaining()
    {
        return mBuffer.capacity() - mBuffer.length();
    }

    /**
     * Sink for every write path. Writer's write(String) and write(int) reach this method, so all
     * print and println output lands in mBuffer.
     */
    @Override
    public void write(char[] aBuffer, int aOffset, int aLength)
    throws IOException
    {
        mBuffer.append(aBuffer, aOffset, aLength);
    }
}
