package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each operation to every wrapped stream in array order; a failure stops the loop, leaving
 * later streams unwritten.
 */
public class OutputStreamCollection extends OutputStream {

    public static final String COPYRIGHT = "Copyright (c)" + " 2003 " + " Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: OutputStreamCollection.java 0 2019-10-10 14:59:52Z - $");

    private final OutputStream[] mStreams;
    /**
     * Index of the last stream the most recent operation reached without an exception; it stays 0
     * when the array is empty.
     */
    private int mLastModified;
    /**
     * One-byte scratch buffer reused by write(int); it makes that method unsafe to call from
     * several threads at once.
     */
    private byte[] mTemp = new byte[1]; //Buffer used for write(int).

    public OutputStreamCollection(OutputStream[] aStreams) {
        mStreams = aStreams;
    }

    public void write(int b) throws IOException {
        // Only the low 8 bits of the int are written, as the OutputStream contract requires.
        mTemp[0] = (byte) (b & 0xff);

        for (int i = 0; i < mStreams.length; i++) {
            //Puts the same onto all the streams on success.
            //Assumes all streams are at the same state.
            mStreams[i].write(mTemp, 0, 1);
            mLastModified = i;
        }
    }//End public void write(int b) throws IOException

    public void write(byte[] bContent) throws IOException {
        for (int i = 0; i < mStreams.length; i++) {
            mStreams[i].write(bContent);
            mLastModified = i;
        }
    }//End public void write(byte[] bContent) throws IOException

    public void write(byte[] bContent, int aStart, int aLength) throws IOException {
        for (int i = 0; i < mStreams.length; i++) {
            mStreams[i].write(bContent, aStart, aLength);
            mLastModified = i;
        }
    }//End public void write(byte[] bContent, int aStart, int aLength) throws IOException

    public void flush() throws IOException {
        for (int i = 0; i < mStreams.length; i++) {
            mStreams[i].flush();
            mLastModified = i;
        }
    }//End public void flush() throws IOException

    public void close() throws IOException {
        close(false);
    }//End public void close() throws IOException

    /**
     * With aIgnoreExceptions true, every stream is closed even if some fail; otherwise the first
     * failure is rethrown and later streams stay open.
     */
    public void close(boolean aIgnoreExceptions) throws IOException {
        for (int i = 0; i < mStreams.length; i++) {

            try {
                mStreams[i].close();
            } catch (IOException ioEx) {
                if (!aIgnoreExceptions)
                    throw ioEx;
            }
            // Set even when the close failed and the error was ignored, so here it marks the last
            // stream attempted.
            mLastModified = i;
        }
    }//End public void close(boolean aIgnoreExceptions) throws IOException

    public int getLastSuccessfullyModified() {
        return mLastModified;
    }//End public int getLastSuccessfullyModified()

    protected OutputStream[] getStreams() {
        return mStreams;
    }

}
