/*
 * A saved position of a reader over a char array. The reader advances the public fields as it
 * reads, and copying a mark with the copy constructor lets it return to that place later. Equality
 * and hashing go by the cursor only.
 */
package com.lanritec.belvarex.exec.external.util.pmd;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A position in the JSP source of a rule's stream as the JSP reader of the PMD analyzers reads
 * it: the cursor into the source and the line (from 1) and the position in that line (from 0)
 * it stands at, so that the Java found there can be traced back to the rule's line.
 */
public final class OlsokJSPMark
{
    public static final String VERSION = ModuleVersion.register("$Id: OlsokJSPMark.java $");

    /**
     * The index into mStream of the next character; the reader keeps it in step with mLineNumber
     * and mPosInLine, since this class never moves them.
     */
    public int mCursor;
    public int mLineNumber;
    public int mPosInLine;
    /**
     * Shared between a mark and its copies, so every mark of one reader sees the same characters.
     */
    public final char[] mStream;

    /** The start of aStream: its first character, on line 1. */
    public OlsokJSPMark(char[] aStream)
    {
        mStream = aStream;
        mCursor = 0;
        mLineNumber = 1;
        mPosInLine = 0;
    }

    /** A copy of aOther, sharing its source. */
    public OlsokJSPMark(OlsokJSPMark aOther)
    {
        mStream = aOther.mStream;
        mCursor = aOther.mCursor;
        mLineNumber = aOther.mLineNumber;
        mPosInLine = aOther.mPosInLine;
    }

    /** Marks are equal when they stand at the same place in the source. */
    @Override
    public boolean equals(Object aOther)
    {
        // Line, position and source are not compared, so marks on different streams with the same
        // cursor are equal.
        return aOther instanceof OlsokJSPMark && mCursor == ((OlsokJSPMark) aOther).mCursor;
    }

    @Override
    public int hashCode()
    {
        return mCursor;
    }

    @Override
    public String toString()
    {
        return "line " + mLineNumber + ", position " + mPosInLine;
    }
}
