package com.lanritec.belvarex.generation.internal.stream.runtime;

import com.lanritec.belvarex.generation.external.stream.runtime.StreamBuilderWriter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writer that collects output in a string buffer, or writes it straight to the
 * underlying PrintWriter while direct streaming is enabled. Buffered content
 * can be pushed to the PrintWriter with "flushToBrowser".
 */
public class StreamBuilderWriterImpl extends StreamBuilderWriter {

    private static final String VERSION = ModuleVersion.register("$Id: StreamBuilderWriterImpl.java 39190 2012-11-12 23:05:12Z AuthorA $");
    private static final LogHelper oLog = new LogHelper(StreamBuilderWriterImpl.class);

    /**
     * Capacity requested for a buffer allocated lazily by append or write, so a large page does
     * not keep growing a small builder.
     */
    private static final int gBufferSize = 60000;
    /**
     * Smaller capacity used when getBuffer is called with no buffer yet, since the caller may only
     * inspect it or add a little.
     */
    private static final int gEmptyBufferSize = 2048;

    /**
     * The actual writer used to write content to the browser.
     */
    protected PrintWriter mWriter;

    /**
     * The attached buffer for output write operations.
     */
    protected StringBuilder mBuffer;

    /**
     * Semaphore to indicate if we are streaming data directly to the browser
     * (true) or buffering the data (false).
     */
    private boolean mDirectStreamingEnabled;

    /**
     * Flags that output is currently written straight to mWriter. It is set to the
     * same value as mDirectStreamingEnabled.
     */
    private boolean mImmediateStreamingEnabled = false;


    /**
     * Constructor accepting an actual PrintWriter and an initial buffer to use.
     * @param aWriter
     * @param aBuffer
     */
    public StreamBuilderWriterImpl (PrintWriter aWriter,
                                    StringBuilder aBuffer)
    {
        mWriter = aWriter;
        mBuffer = aBuffer;
    }

    /**
     * This method is the central point for getting data into our buffer. Any
     * subscriptions to "append" operations from an underlying {@link StringBuilder}
     * should be tied in here. 
     * @param aValue
     *            value to append
     */
    @Override
    public void append (String aValue)
    {
        // Immediate writing needs both the flag and a writer; with no writer the value is buffered
        // even if streaming was requested.
        if (mImmediateStreamingEnabled && mWriter != null)
        {
            //
            // Immediate mode is controlled via an explicit call to
            // direct streaming.
            //

            mWriter.print(aValue);
        }
        else
        {
            //
            // Buffer the output, allocating a buffer on first use.
            //

            if (mBuffer == null) mBuffer = StringBuilderFactory.acquire(gBufferSize);
            mBuffer.append(aValue);
        }
    }

    /**
     * Wipes out any buffered data in this writer but keeps the writer 
     * open for future writes. Any buffer is released.
     */
    @Override
    public void discardContent()
    {
        //
        // Release any outstanding buffer
        //
        if (mBuffer != null)
        {
            // The buffer goes back to the factory pool, so it must be nulled at once; a later
            // append then acquires a fresh one.
            StringBuilderFactory.release(mBuffer);
            mBuffer = null;
        }
    }

    /**
     * Returns the size of the internal buffer allocated for queued up content.
     * @return the currently allocated size (in characters) of the underlying
     *         buffer.
     */
    @Override
    public int getBufferSize()
    {
        if (mBuffer == null){
            return 0;
        } else {
            // Capacity, not content length; a released or never-used buffer reports 0.
            return mBuffer.capacity();
        }
    }

    /**
     * Returns the current size of the output buffer.
     * @return the number of buffered characters
     */
    @Override
    public int getCurrentSize()
    {
        if (mBuffer == null) {
            return 0;
        } else {
            return mBuffer.length();
        }
    }

    @Override
    public String getContent()
    {
        if (mBuffer == null) return "";
        // The buffer is handed back to the factory in exchange for its text, so the field is
        // cleared and the next write allocates anew. Calling this twice returns an empty string
        // the second time.
        String contentStr = StringBuilderFactory.exchangeForString(mBuffer);
        mBuffer = null;
        return contentStr;
    }

    /**
     * SUPER METHOD: Call through to the underlying stream or script builder
     * @see com.lanritec.belvarex.generation.external.stream.runtime.StreamBuilderWriter#write(int)
     */
    @Override
    public void write (int aByte)
    {
        if (mImmediateStreamingEnabled && mWriter != null)
        {
            //
            // Immediate mode is controlled via an explicit call to
            // direct streaming.
            //

            mWriter.write(aByte);
        }
        else
        {
            //
            // Buffer the output, allocating a buffer on first use.
            //

            if (mBuffer == null) mBuffer = StringBuilderFactory.acquire(gBufferSize);
            // Only the low 16 bits of the int are kept, as the cast to char drops the rest.
            mBuffer.append((char) aByte);
        }
    }

    /**
     * SUPER METHOD: Set the PrintWriter to which the buffered StringBuilder
     * data is flushed.
     * @param aWriter
     */
    @Override
    public void setWriter (PrintWriter aWriter)
    {
        if (aWriter != mWriter)
        {
            // A different writer is still accepted; the error only logs a stack trace to show
            // where the swap came from.
            oLog.error("New writer object does not match StringBuffer", new Throwable());
        }
        mWriter = aWriter;
    }

    /**
     * SUPER METHOD: Perform a write operation to the underlying stream
     * @see com.lanritec.belvarex.generation.external.stream.runtime.StreamBuilderWriter#write
     */
    @Override
    public void write (char[] aCbuf, int aOff, int aLen)
        throws IOException
    {
        if (mImmediateStreamingEnabled && mWriter != null)
        {
            //
            // Immediate mode is controlled via an explicit call to
            // direct streaming.
            //

            mWriter.write(aCbuf, aOff, aLen);
        }
        else
        {
            //
            // Buffer the output, allocating a buffer on first use.
            //

            if (mBuffer == null) mBuffer = StringBuilderFactory.acquire(gBufferSize);
            mBuffer.append(aCbuf, aOff, aLen);
        }
    }

    /**
     * Does nothing: buffered content leaves only through flushToBrowser or getContent.
     */
    @Override
    public void flush ()
        throws IOException
    {
    }

    @Override
    public void flushToBrowser ()
    {
        // Flushing happens only while direct streaming is on; otherwise the buffer is left
        // untouched for a later getContent.
        if (mWriter != null && mDirectStreamingEnabled && mBuffer != null && mBuffer.length() > 0)
        {
            // The buffer is appended before being emptied, so the writer receives the text and the
            // builder stays owned here for reuse.
            mWriter.append(mBuffer);

            //
            // Keep the underlying buffer for reuse, just empty it.
            //

            mBuffer.setLength(0);
        }
    }

    /**
     * Does nothing, so the writer stays usable and the underlying PrintWriter is not closed here.
     */
    @Override
    public void close ()
        throws IOException
    {
    }

    /**
     * Controls what type of output is occurring with this writer: immediate output direct to the writer, or
     * buffered output. Direct streaming is only enabled when a writer is set.
     * @param aDirectStream the value of direct stream that we want to set
     */
    @Override
    public void setDirectStreaming (boolean aDirectStream)
    {
        // Direct streaming cannot be switched on without a writer; the request is silently turned
        // into buffering.
        if (aDirectStream && mWriter != null)
        {
            mDirectStreamingEnabled = true;
        }
        else
        {
            mDirectStreamingEnabled = false;
        }
        // Both flags always change together here, so immediate output and flushToBrowser follow
        // the same setting.
        mImmediateStreamingEnabled = mDirectStreamingEnabled;
    }

    /**
     * Retrieves the current streaming to browser state.
     * @return current direct streaming state.
     */
    @Override
    public boolean getDirectStreaming ()
    {
        return mDirectStreamingEnabled;
    }

    @Override
    public StringBuilder getBuffer()
    {
        // Callers always get a non-null builder; this one is the same object later appends use, so
        // edits through it become content.
        if (mBuffer == null) mBuffer = StringBuilderFactory.acquire(gEmptyBufferSize);
        return mBuffer;
    }
}
