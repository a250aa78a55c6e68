/*
 * Adapts a StringBuffer to the Writer interface so that streamed output lands directly in it.
 * write appends, flush and close do nothing, and length and getTarget expose the buffer itself.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.StringBufferWriter;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Writer;

/**
 * Class to wrap a StringBuffer that will receive streamed text output.
 */
public class StringBufferWriterImpl extends Writer implements StringBufferWriter
{
    private static final String VERSION = ModuleVersion.register("$Id: StringBufferWriterImpl.java $");

    /**
     * The StringBuffer that will receive streamed output.
     */
    private final StringBuffer mTarget;

    /**
     * Construct an instance to receive streamed output to an existing StringBuffer; text already
     * in it is kept.
     */
    public StringBufferWriterImpl(StringBuffer aTarget)
    {
        // The buffer is shared, not copied: text written here and changes made elsewhere through
        // the same StringBuffer appear in both.
        mTarget = aTarget;
    }

    /**
     * Write characters into the underlying StringBuffer.
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        // StringBuffer.append is synchronized, so each write call lands as one unbroken run. An
        // out-of-range off or len throws IndexOutOfBoundsException from append.
        mTarget.append(cbuf, off, len);
    }

    /**
     * Writer requires a flush() method; this method is a no-op here.
     */
    public void flush() throws IOException
    {}

    /**
     * Writer requires a close() method; this method is a no-op here.
     */
    public void close() throws IOException
    {}

    /**
     * Report the length of the underlying StringBuffer.
     */
    @Override
    public int length()
    {
        return mTarget.length();
    }

    /**
     * Return the underlying StringBuffer.
     */
    @Override
    public StringBuffer getTarget()
    {
        // Because close does nothing, the returned buffer stays readable after close, and further
        // writes still reach it.
        return mTarget;
    }
}
