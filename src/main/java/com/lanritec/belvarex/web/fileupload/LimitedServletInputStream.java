/*
 * Wraps a servlet input stream so that at most totalExpected bytes are read from it. Bytes are
 * counted across read and readLine calls, and end of stream (-1) is reported once that count is
 * reached. Readiness checks and read-listener registration pass straight to the wrapped stream.
 */
package com.lanritec.belvarex.web.fileupload;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

public class LimitedServletInputStream extends ServletInputStream
{
    private static final String VERSION =
        ModuleVersion.register("$Id: LimitedServletInputStream.java 2 2009-06-15 21:25:41Z mdoe $");

    private ServletInputStream in;
    private int totalExpected;
    private int totalRead = 0;

    public LimitedServletInputStream(ServletInputStream in, int totalExpected)
    {
        this.in = in;
        this.totalExpected = totalExpected;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException
    {
        int left = totalExpected - totalRead;
        if (left <= 0)
            return -1;
        // The request is clipped to the bytes left, e.g. totalExpected 100, totalRead 90 and len
        // 50 asks for only 10. A result of zero or -1 leaves the count unchanged.
        int result = in.readLine(b, off, Math.min(left, len));
        if (result > 0)
            totalRead += result;
        return result;
    }

    @Override
    public int read() throws IOException
    {
        if (totalRead >= totalExpected)
            return -1;
        int result = in.read();
        // Only a real byte is counted; end of stream (-1) from the wrapped stream leaves totalRead
        // unchanged.
        if (result >= 0)
            totalRead++;
        return result;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException
    {
        int left = totalExpected - totalRead;
        if (left <= 0)
            return -1;
        int result = in.read(b, off, Math.min(left, len));
        if (result > 0)
            totalRead += result;
        return result;
    }

    /**
     * Finished once the limit is read, or when the wrapped stream is.
     */
    @Override
    public boolean isFinished()
    {
        return totalRead >= totalExpected || in.isFinished();
    }

    @Override
    public boolean isReady()
    {
        return in.isReady();
    }

    @Override
    public void setReadListener(ReadListener readListener)
    {
        in.setReadListener(readListener);
    }
}
