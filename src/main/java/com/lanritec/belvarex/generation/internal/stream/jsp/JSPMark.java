/*
 * Holds a cursor position into a character array of page source, with a copy constructor so a
 * parser can save a position and return to it later. A copy shares the same array but keeps its
 * own cursor. Equality and hashing use only the cursor. toString shows a window of text around the
 * cursor, with "===>" placed before the character at the cursor.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A class used to represent a location in a stream.  Its toString() method
 * shows the text around the current location.
 */

final class JSPMark
{
    /*
    ** Object initialization
    */
    JSPMark(char[] aStream)
    {
        mCursor = 0;
        mStream = aStream;
    }

    JSPMark(JSPMark aOther)
    {
        mStream = aOther.mStream;
        mCursor = aOther.mCursor;
    }

    /*
    ** Object methods
    */
    @Override
    public boolean equals(Object aOther)
    {
        if (aOther instanceof JSPMark) {
            JSPMark mark = (JSPMark) aOther;
            // The stream is not compared, so two marks at the same offset are equal even if they
            // point into different arrays.
            return mCursor == mark.mCursor;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return mCursor;
    }

    @Override
    public String toString()
    {
        int start = 0; 
        int end = mStream.length;
        // Streams of 100 characters or fewer are shown whole. Otherwise a cursor below 50 shows
        // the first 100 characters, and any other cursor shows 50 characters on each side, cut off
        // at the end of the stream; for example, length 300 and cursor 120 show indexes 70 to 169.
        if (mStream.length > 100) {
            if (mCursor < 50) {
                start = 0;
                end = 100;
            } else {
                start = mCursor - 50;
                end = mCursor + 50;
                if (end > mStream.length) {
                    end = mStream.length;
                }
            }
        }
        StringBuilder result = new StringBuilder(105);
        for (int charIdx=start; charIdx<end; charIdx++) {
            if (mCursor == charIdx) {
                result.append("===>");
            }
            result.append(mStream[charIdx]);
        }
        return result.toString();
    }

    /*
    ** Object fields
    */
    int mCursor;
    /**
     * The array is held by reference and shared with every copied mark, not copied.
     */
    final char[] mStream;

    /*
    ** Class level fields
    */
    private static final String VERSION = ModuleVersion.register(
        "$Id: JSPMark.java 123304 2015-02-05 15:59:45Z DevTwo $"
    );
    private static final String COPYRIGHT = "Copyright (c) 2007  Example Vendor";

}
