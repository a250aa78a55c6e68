package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 *
 * For non-interactive generation, it is not meaningful to read input, so this stream is always empty.
 */
@SuppressWarnings("unused")
public class StreamInputStream extends ServletInputStream
{
    private static final String VERSION = ModuleVersion.register("$Id: StreamInputStream.java 596 2009-10-05 15:57:42Z devuser $");

    /**
     * The stream is stateless, so one shared instance serves every non-interactive request.
     */
    public static final StreamInputStream
      NULL_INPUT_STREAM = new StreamInputStream();

    /**
     * Private constructor for the singleton.
     */
    private StreamInputStream()
    {
        super();
    }

    /**
     * Always reports end of stream.
     */
    @Override
    public int read() throws IOException
    {
        // Because read() always returns -1, every inherited bulk read also reports end of stream
        // immediately.
        return -1;
    }

    /**
     * The stream is always at its end.
     */
    @Override
    public boolean isFinished()
    {
        return true;
    }

    /**
     * Reading never blocks: there is nothing to wait for.
     */
    @Override
    public boolean isReady()
    {
        return true;
    }

    /**
     * Non-interactive generation has no asynchronous request to read from.
     */
    @Override
    public void setReadListener(javax.servlet.ReadListener listener)
    {
        throw new IllegalStateException("no asynchronous input for non-interactive generation");
    }
}
