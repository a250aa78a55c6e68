package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.exec.external.util.StringBuilderWriter;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.Writer;

/**
 * Class to wrap a StringBuilder that will receive streamed text output.
 */
public class StringBuilderWriterImpl extends Writer implements StringBuilderWriter
{
    
    private static final String VERSION = ModuleVersion.register("$Id: StringBuilderWriterImpl.java 39186 2012-11-12 22:29:46Z devuser2 $");
    
    /**
     * The StringBuilder that will receive streamed output.
     */
    private final StringBuilder mTarget;

    /**
     * Construct an instance to receive streamed output to an existing
     * StringBuilder.
     */
    public StringBuilderWriterImpl(StringBuilder aTarget)
    {
        // Output is appended to the caller's StringBuilder, so text already in it is kept and the
        // caller sees every write.
        mTarget = aTarget;
    }

    /**
     * Write characters into the underlying StringBuilder.
     */
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        mTarget.append(cbuf,off,len);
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
     *  Report the length of the underlying StringBuilder.
     */
    @Override
    public int length()
    {
        return(mTarget.length());
    }

    /**
     * Return the underlying StringBuilder.
     */
    @Override
    public StringBuilder getTarget()
    {
        return(mTarget);
    }
}
