package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.io.IOException;
import java.util.Map;

/**
 * An custom interface for direct stream writer characteristics and events
 */
public interface IDirectStreamWriter extends Appendable
{
    /**
     * Interface fields are implicitly public static final, so this registration runs when the
     * interface is initialised.
     */
    @SuppressWarnings("unused")
    final String	VERSION	= ModuleVersion.register("$Id: IDirectStreamWriter.java 18168 2011-12-09 23:05:24Z cwhite $");

    /**  Status Code Provider.
     * If one is registered, it is queried at the appropriate time, prior
     * to closing.
     */
    public interface StatusCodeProvider
    {
        /** Get the status code.
         * 
         * @return Suitable Http status code.
         */
        public int getStatusCode();
    }
    /**
     * Close the stream.
     * <p>If the specified type requires a terminating token, this is written and the stream closed.
     */
    void close() throws IOException;

    /**
     * Flush the buffer & call any registered callbacks.
     * <p>Note: unlike java.io.Writer, no action is taken if
     * there is no data to flush (no calls to callbacks).
     */
    void flush() throws IOException;
    /**
     * Flush the buffer & call any registered callbacks with possibility of forced send.
     *
     * @param aForce If true, force hout and clipboard flushing
     * @throws IOException if the flush fails
     */
    public abstract void flush(boolean aForce) throws IOException;
    /**
     * Write a single character.<p>
     * Attempting to do this on a stream that has been closed is an error.
     * <blockquote><b>{@code <c>} is int for compatibility with Writer</b></blockquote>
     */
    void write(int c) throws IOException;

    /**
     * Write an array of characters.
     * <p>Attempting to do this on a stream that has been closed is an error.
     */
    void write(char cbuf[]) throws IOException;

    /**
     * Write a portion of an array of characters.<p>
     * Attempting to do this on a stream that has been closed is an error.
     * <p>
     * <blockquote><b>{@code <off>} & {@code <len>} are int for compatibility with Writer</b></blockquote>
     */
    void write(char cbuf[], int off, int len) throws IOException;

    /**
     * Write a String.<p>
     * Attempting to do this on a stream that has been closed is an error.
     */
    void write(String str) throws IOException;

    /**
     * Write a portion of a String.<p>
     * Attempting to do this on a stream that has been closed is an error.
     * <p>
     * <blockquote><b>{@code <off>} & {@code <len>} are int for compatibility with Writer</b></blockquote>
     */
    void write(String str, int off, int len) throws IOException;

    /**
     * Check if stream has data (did we send anything over?).
     */
    boolean hasData();

    /**
     * Check if this stream is for XML.
     */
    boolean isXML();

    /**
     * <p>Set the result map for the stream. Used for marking the stream
     * closed and reporting number of bytes written.
     * </p><p>
     * Note: should only be used in p.Result.Storetostream mode.
     * </p>
     */
    @SuppressWarnings("rawtypes")
    void setResultMap(Map aResultMap);

    /**
     * <p>
     * Set the Requestor Page.
     *  </p>
     * <p>
     * Custom Event handling code can get a property value from this object.
     *  </p>
     */
    void setRequestorPage(ClipboardPage inReqPage);

    /**
     * Set counting of characters written
     * @param aEnableCount boolean to enable or disable sent byte count of stream
     */
    void setOutputSizeCounting(boolean aEnableCount);

    /**
     * @return sent bytes count, null if counting was not enabled
     */
    Long bytesCount();
    /**
     * Turns URL encryption on or off for what this writer emits.
     */
    void setURLEncryption(boolean isURLEncryptionRequired);

    /**
     * Supplies the key used when URL encryption is turned on.
     */
    void setURLEncryptionKey(String urlKey);

    /**
     * Resizes the write buffer, in characters.
     */
    void setBufferSize(int newSize);

    /**
     * Count of characters written so far, kept apart from the optional byte count in bytesCount().
     */
    int getCharsWritten();

    /**
     * Set the default buffer size.
     * @param aBufferSize size in chars
     * @return old buffer size in chars
     */
    int setDefaultBufferSize(int aBufferSize);

    /**
     * Set the minimum number of chars in buffer required for flush.
     * @param aMinCharsForFlush number of chars in buffer required for flush
     * @return old number of chars in buffer required for flush
     */
    int setMinCharsForFlush(int aMinCharsForFlush);

    /**
     * Set Status Code provider.
     * @param aStatusCodeProvider StatusCodeProvider instance (null to clear).
     */
    void setStatusCodeProvider(StatusCodeProvider aStatusCodeProvider);

}
