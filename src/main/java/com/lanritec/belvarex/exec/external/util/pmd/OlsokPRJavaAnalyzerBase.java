/*
 * Turns a rule's stream into Java snippets for checking. analyzeStream resets the per-call state,
 * lets the subclass's execute walk the stream, and collects what execute passes to addJavaElement
 * or handleJavaText. Statements and expressions build up in mJava, whose line counter is
 * mCurrent.mCursor, and each piece taken from the stream adds an entry to mLineMapping;
 * declarations go straight to mSnippets. checkForBraces is consulted before each non-declaration
 * so that a block opening is written before the code inside it. Every call overwrites the same
 * fields, so one instance handles one stream at a time.
 */
package com.lanritec.belvarex.exec.external.util.pmd;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.util.ArrayList;
import java.util.List;

/**
 * Extracts the Java of a rule's stream for the PMD analyzers. A subclass's {@link #execute()}
 * parses the stream ({@link #mStream}) and hands on the Java it finds. Code and expressions are
 * globbed, in the order they stand in the stream, into one Java text that PMD reads as the body
 * of a method; each piece's first line in it is mapped to the stream's line the piece came from.
 * Declarations become snippets of their own.
 */
public abstract class OlsokPRJavaAnalyzerBase
{
    public static final String VERSION = ModuleVersion.register("$Id: OlsokPRJavaAnalyzerBase.java $");

    private static final LogHelper oLog = new LogHelper(OlsokPRJavaAnalyzerBase.class);

    /**
     * A place in a text. For a parsed node of the stream, mCursor is its offset in the stream; in
     * a snippet's line mapping, it is the line of the snippet's Java where text from the stream
     * begins. mLineNumber (from 1) and mPosInLine (from 0) are where that text stands in the
     * stream.
     */
    public static class StreamMarker
    {
        public int mCursor;
        public int mLineNumber;
        public int mPosInLine;

        /** The start of a text: its first line. */
        public StreamMarker()
        {
            // Cursor 1 as well, so a glob started from this marker numbers its lines from 1, as
            // the stream does.
            this(1, 1, 0);
        }

        public StreamMarker(int aCursor, int aLineNumber, int aPosInLine)
        {
            mCursor = aCursor;
            mLineNumber = aLineNumber;
            mPosInLine = aPosInLine;
        }
    }

    /**
     * Java taken from a rule, as the analyzers check it. mSnippetType says how it is wrapped for
     * PMD: 0 statements, 1 an expression, 2 declarations. Its lines map to the rule's lines through
     * mLineMapping or, without one, by adding mLine (mPos is added to the column).
     */
    public static class RuleSnippet
    {
        public String mJavaSnippet;
        public List<StreamMarker> mLineMapping;
        public int mSnippetType;
        public int mLine;
        public int mPos;

        /**
         * Used for the globbed Java; mLine and mPos stay 0, so the mapping list alone relates its
         * lines to the stream.
         */
        public RuleSnippet(String aJavaSnippet, List<StreamMarker> aLineMapping, int aSnippetType)
        {
            mJavaSnippet = aJavaSnippet;
            mLineMapping = aLineMapping;
            mSnippetType = aSnippetType;
        }

        /**
         * Used for declarations; mLineMapping stays null and lines are mapped only by the mLine
         * and mPos offsets.
         */
        public RuleSnippet(String aJavaSnippet, int aLine, int aPos, int aSnippetType)
        {
            mJavaSnippet = aJavaSnippet;
            mLine = aLine;
            mPos = aPos;
            mSnippetType = aSnippetType;
        }
    }

    /** The stream being analyzed. */
    protected String mStream;

    /** Where the next text goes in the globbed Java (its line in mCursor); execute() resets it. */
    protected StreamMarker mCurrent;

    /**
     * The globbed statements and expressions, rebuilt on each analyzeStream call.
     */
    private StringBuilder mJava;
    /**
     * One entry per piece of stream text in the glob, in append order; mCursor only grows, so
     * their lines never decrease.
     */
    private List<StreamMarker> mLineMapping;
    /**
     * Declaration snippets in the order execute finds them; the glob is put in front after execute
     * returns.
     */
    private List<RuleSnippet> mSnippets;

    /**
     * Extracts the Java of a rule's stream.
     *
     * @param aRuleKey the key of the rule, for the log
     * @param aStream the rule's stream
     * @return the snippets: the globbed Java first, when the stream holds code or expressions,
     * then the declarations; empty when the stream holds no Java
     * @throws PRException when the stream cannot be parsed
     */
    public List<RuleSnippet> analyzeStream(String aRuleKey, String aStream) throws PRException
    {
        // Fresh buffers on each call, so nothing from an earlier stream carries over; mCurrent is
        // not set here, and append and addJavaText read it.
        mStream = aStream;
        mJava = new StringBuilder();
        mLineMapping = new ArrayList<StreamMarker>();
        mSnippets = new ArrayList<RuleSnippet>();
        execute();
        // Labels and braces alone are no Java of the rule: the glob counts once text of the
        // stream is mapped in it.
        if (!mLineMapping.isEmpty()) {
            // Put at index 0, ahead of the declarations added during execute, as type 0
            // (statements).
            mSnippets.add(0, new RuleSnippet(mJava.toString(), mLineMapping, 0));
        }
        oLog.debug("Java snippets extracted from " + aRuleKey + ": " + mSnippets.size());
        return mSnippets;
    }

    /** Parses mStream and hands on the Java found in it. */
    public abstract void execute() throws PRException;

    /** The opening brace of the innermost block when Java in it still needs one, else null. */
    public abstract String checkForBraces();

    /** Adds Java of a snippet type (0 statements, 1 an expression, 2 declarations). */
    public void addJavaElement(String aText, StreamMarker aMarker, int aSnippetType)
    {
        // Any type other than 1 or 2 is handled as statements, since both flags are then false.
        handleJavaText(aText, aMarker, aSnippetType == 1, aSnippetType == 2);
    }

    /**
     * Adds Java of the stream found at aMarker. Code or an expression goes into the globbed Java,
     * after the opening brace of the block it stands in when that is not written yet.
     */
    protected void handleJavaText(String aText, StreamMarker aMarker, boolean aIsExpression, boolean aIsDeclaration)
    {
        // Declarations skip the brace check: they become separate snippets and never enter the
        // glob.
        if (!aIsDeclaration) {
            String brace = checkForBraces();
            if (brace != null) {
                // The brace has no marker, so it gets no mapping entry; it is written before aText
                // so that aText lands inside the block.
                addJavaText(brace, null, false, false);
            }
        }
        addJavaText(aText, aMarker, aIsExpression, aIsDeclaration);
    }

    /**
     * Adds Java text. A declaration becomes a snippet of its own at aMarker's line and position.
     * Other text is appended to the globbed Java, an expression as a statement printing it, on
     * lines of its own so that its lines stay those of the stream. Text of the stream (aMarker
     * given) has the line it begins on mapped to aMarker's line; text without a marker is the
     * extractor's own (labels, braces).
     */
    public void addJavaText(String aText, StreamMarker aMarker, boolean aIsExpression, boolean aIsDeclaration)
    {
        if (aIsDeclaration) {
            mSnippets.add(new RuleSnippet(aText, aMarker.mLineNumber - 1, aMarker.mPosInLine, 2));
            return;
        }
        if (aIsExpression) {
            append("out.print(\n");
        }
        if (aMarker != null) {
            // Taken before aText is appended, so it records the glob line where the text starts.
            mLineMapping.add(new StreamMarker(mCurrent.mCursor, aMarker.mLineNumber, aMarker.mPosInLine));
        }
        append(aText);
        if (aIsExpression) {
            append("\n);\n");
        }
    }

    private void append(String aText)
    {
        mJava.append(aText);
        // Counts the newlines of aText into mCursor; text without a trailing newline leaves the
        // cursor where it is, so the next text continues on the same glob line.
        for (int idx = aText.indexOf('\n'); idx >= 0; idx = aText.indexOf('\n', idx + 1)) {
            mCurrent.mCursor++;
        }
    }
}
