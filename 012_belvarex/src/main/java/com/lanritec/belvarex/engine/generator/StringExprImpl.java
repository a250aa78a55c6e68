package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.ExpressionException;
import com.lanritec.belvarex.pub.generator.StringExpression;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * <p>
 * The implementation of StringExpression
 */

public final class StringExprImpl extends AbstractExpression implements
        StringExpression {

    public static final String COPYRIGHT = "Copyright (c) 2002  Example Software Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: StringExprImpl.java,v 1.7 2006/04/26 21:10:24 devuser Exp $");

    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Largest literal length emitted in one piece, matching the 65535-unit limit on a Java string
     * constant.
     */
    public static final int STRING_LIMIT = 65535;

    private static final LogHelper oLog = new LogHelper(StringExprImpl.cachedStringExprImplClass==null?(cachedStringExprImplClass=loadClass("com.lanritec.belvarex.engine.generator.StringExprImpl")) : StringExprImpl.cachedStringExprImplClass);

    // ------------- Member variables ---------------

    private StringBuffer mBuffer = new StringBuffer(2048);
    
    static Class cachedStringExprImplClass;

    // ------------- Constructor ---------------

    /**
     * <p>
     * The Constructor.
     * 
     * @param aContext
     *            The context
     */
    public StringExprImpl(FUAManager aContext) {
        super(aContext);
    }

    // ------------- Interface ---------------


    /**
     * <p>
     * Returns the type of this expression.
     * 
     * @return The Return Type
     */
    public byte getType() {
        return 0;
    }

    /**
     * <p>
     * Has expression get itself into the code.
     */
    public void addToCode() {
        if (mBuffer.length() == 0) {
            // An empty buffer is always written as an empty string literal, whether or not it is
            // marked literal.
            mContext.addCode("\"\"");
        } else if (isLiteral()) {
            mContext.addCode("\"");
            // Literals longer than the Java constant limit are split into
            // several concatenated parts, preferably after the last line
            // break or else after the last whitespace character.
            int done = 0;
            while (true) {
                int len = mBuffer.length();
                // Chunks of at most STRING_LIMIT raw characters are emitted; escaping may still
                // make a chunk longer in source form.
                if (len - done > STRING_LIMIT) {
                    len = done + STRING_LIMIT;
                    boolean pending = true;
                    // A line break wins at once; otherwise the last whitespace before the limit is
                    // kept, because the scan runs backwards and pending stops later matches.
                    for (int j = len - 1; j >= done; j--) {
                        if (mBuffer.charAt(j) == '\n' || mBuffer.charAt(j) == '\r') {
                            len = j + 1;
                            break;
                        }
                        if (pending && Character.isWhitespace(mBuffer.charAt(j))) {
                            len = j + 1;
                            pending = false; // keep the last whitespace found
                        }
                    }
                }
                int from = done;
                String aSpecial = null;
                // Plain runs are copied in one call, and only special characters are replaced by
                // their escape sequences.
                for (int j = done; j < len; j++) {
                    switch (mBuffer.charAt(j)) {
                    case '\t':
                        aSpecial = "\\t";
                        break;
                    case '\n':
                        aSpecial = "\\n";
                        break;
                    case '\f':
                        aSpecial = "\\f";
                        break;
                    case '\r':
                        aSpecial = "\\r";
                        break;
                    case '\b':
                        aSpecial = "\\b";
                        break;
                    case '"':
                        aSpecial = "\\\"";
                        break;
                    case '\\':
                        aSpecial = "\\\\";
                        break;
                    default:
                        aSpecial = null;
                    }
                    if (aSpecial != null) {
                        if (j > from) {
                            mContext.addCode(mBuffer.substring(from, j));
                        }
                        mContext.addCode(aSpecial);
                        from = j + 1;
                    }
                }
                if (len > from) {
                    mContext.addCode(mBuffer.substring(from, len));
                }
                // Once the whole buffer is written the loop ends; otherwise the literal is closed
                // and re-opened with a concatenation.
                if (len >= mBuffer.length()) {
                    break;
                }
                done = len;
                mContext.addCode("\" + \"");
            }
            mContext.addCode("\"");
        } else {
            mContext.addCode(mBuffer.toString());
        }
    }

    /**
     * <p>
     * Returns the string representation in case it is a literal. Throws a
     * {@link com.lanritec.belvarex.pub.generator.ExpressionException} if it is
     * not a string literal.
     * 
     * @return The string
     */
    public final String toString() {
        if (!isLiteral()) {
            // Only literal buffers hold raw text; an expression buffer holds Java source, so
            // returning it would mislead callers.
            throw new ExpressionException("StringExprImpl-NotLiteral");
        }
        return mBuffer.toString();
    }

    /**
     * <p>
     * Appends the specified StringExpression to the end of this StringExpr.
     * 
     * @param aOther
     *            The other StringExpression to append
     */
    public final void append(StringExpression aOther) {
        if (aOther != null) {
            // The cast assumes every StringExpression passed in is a StringExprImpl.
            StringExprImpl other = (StringExprImpl) aOther;
            if (other.isLiteral()) {
                appendString(other.mBuffer.toString());
            } else {
                appendExpression(other.mBuffer.toString());
            }
        }
    }

    /**
     * <p>
     * Appends the specified Java expression to the end of this StringExpr.
     * 
     * @param aExpression
     *            The expression to be appended
     */
    public final void appendExpression(String aExpression) {
        if (aExpression == null || aExpression.length() == 0
                || aExpression.equals("\"\"")) {
            return;
        }
        if (isLiteral()) {
            // The buffer is converted to Java source first, because an expression cannot be mixed
            // into raw literal text.
            makeExpression();
        }
        int last = mBuffer.length() - 1;
        if (last < 0) {
            mBuffer.append(aExpression);
        } else if (mBuffer.charAt(last) == '"'
                && aExpression.charAt(0) == '"'
                && mBuffer.length() + aExpression.length() < STRING_LIMIT) {
            mBuffer.deleteCharAt(last).append(aExpression.substring(1));
        } else {
            mBuffer.append(" + ").append(aExpression);
            // A concatenation was added, so the expression is marked as no longer closed.
            setClosed(false);
        }
    }

    /**
     * <p>
     * Appends the specified Java string to the end of this StringExpr.
     * 
     * @param aString
     *            The string to be appended
     */
    public final void appendString(String aString) {
        if (aString == null || aString.length() == 0) {
            return;
        }
        if (isLiteral()) {
            mBuffer.append(aString);
        } else {
            // Try to avoid expressions that exceed a single "line"
            StringBuffer adding = new StringBuffer(aString);
            try {
                escapeSpecial(adding);
                int last = mBuffer.length() - 1;
                // On this path the buffer is an expression; the escaped text is inserted just
                // before a trailing quote so it joins the last literal.
                if (last < 0) {
                    mBuffer.append('"').append(adding.toString()).append('"');
                } else if (mBuffer.charAt(last) == '"'
                        && mBuffer.length() + aString.length() < STRING_LIMIT) {
                    mBuffer.insert(last, adding.toString());
                } else {
                    mBuffer.append(" + \"").append(adding.toString())
                            .append('"');
                    setClosed(false);
                }
            } catch (Segments aSegments) {
                // Text longer than STRING_LIMIT arrives as segments, each emitted as its own
                // quoted literal joined with " + ".
                while (aSegments.hasNext()) {
                    mBuffer.append(" + \"").append(aSegments.nextSegment())
                            .append('"');
                }
                setClosed(false);
            }
        }
    }

    /**
     * <p>
     * Returns true if the buffer is empty.
     * 
     * @return TRUE if empty
     */
    public final boolean isEmpty() {
        return mBuffer.length() == 0;
    }

    /**
     * <p>
     * Switches the string from a literal into a Java expression.
     */
    public final void makeExpression() {
        if (isLiteral()) {
            if (mBuffer.length() > 0) {
                try {
                    escapeSpecial(mBuffer);
                    // Quotes are added only after escaping, so they are not escaped themselves.
                    mBuffer.insert(0, '"').append('"');
                } catch (Segments aSegments) {
                    StringBuffer result = new StringBuffer(2048);
                    while (aSegments.hasNext()) {
                        if (result.length() > 0) {
                            result.append(" + ");
                        }
                        result.append('"').append(aSegments.nextSegment())
                                .append('"');
                    }
                    // The segmented form replaces the buffer, since the original buffer was left
                    // unescaped when the exception was thrown.
                    mBuffer = result;
                }
            }
            // The flag changes even for an empty buffer, so later appends take the expression
            // paths.
            setLiteral(false);
        }
    }

    /**
     * <p>
     * Escape all the Java special characters.
     * 
     * @param aString
     *            The StringBuffer to be escaped
     * @throws Segments
     *             when the string is longer than {@value #STRING_LIMIT}
     *             characters and must be split into segments
     */
    public static final void escapeSpecial(StringBuffer aString)
            throws Segments {
        if (aString == null || aString.length() == 0) {
            return;
        }
        // The check runs before any escaping, so an overlong buffer is passed to Segments
        // unchanged.
        if (aString.length() > STRING_LIMIT) {
            throw new Segments(aString); // have split(s)
        }
        String aSpecial = null;
        // The scan goes from the end backwards so that replacements, which lengthen the buffer, do
        // not move positions still to be visited.
        for (int in = aString.length() - 1; in >= 0; in--) {
            switch (aString.charAt(in)) {
            case '\t':
                aSpecial = "\\t";
                break;
            case '\n':
                aSpecial = "\\n";
                break;
            case '\f':
                aSpecial = "\\f";
                break;
            case '\r':
                aSpecial = "\\r";
                break;
            case '\b':
                aSpecial = "\\b";
                break;
            case '"':
                aSpecial = "\\\"";
                break;
            case '\\':
                aSpecial = "\\\\";
                break;
            default:
                aSpecial = null;
            }
            if (aSpecial != null) {
                aString.replace(in, in + 1, aSpecial);
            }
        }
    }

    /**
     * <p>
     * Retrieves the expression from StringExpr.
     * 
     * @return The expression of this StringExpr
     */
    public final String getExpression() {
        if (isLiteral()) {
            makeExpression();
        }
        if (mBuffer.length() == 0) {
            return "\"\"";
        }
        return mBuffer.toString();
    }

    // -------- Private ----------

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
        
    // ----------- Segments ------------------

    /**
     * <p>
     * A (Throwable) iterator returning transformed segments of a StringBuffer
     * that may be too long to be transformed in whole as a single (Java)
     * string. The iterator is thrown by
     * {@link StringExprImpl#escapeSpecial(StringBuffer)}.
     */
    public static final class Segments extends Throwable implements Iterator {

        public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";

        public static final String VERSION = ModuleVersion
                .register("$Id: StringExprImpl.java,v 1.7 2006/04/26 21:10:24 devuser Exp $");

        static final long serialVersionUID = 1605070119251920000L;

        // ------------- Members ---------------

        private final StringBuffer mBuffer;

        // ------------- Constructor ---------------

        /**
         *  The constructor.
         * 
         * @param aBuffer
         *            The StringBuffered to be segmented
         */
        protected Segments(StringBuffer aBuffer) {
            // The buffer is shared, not copied, and nextSegment consumes it, which empties the
            // caller's buffer.
            mBuffer = aBuffer;
        }

        /**
         * {@inheritDoc}
         */
        public boolean hasNext() {
            return mBuffer.length() > 0;
        }

        /**
         * {@inheritDoc}
         */
        public Object next() {
            return nextSegment();
        }

        /**
         * {@inheritDoc}
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }

        // ------------- (Further) Interface ---------------

        /**
         * <p>
         * Returns the next segment in the buffer, terminating it at white
         * spaces and escaping any special characters.
         * 
         * @return A String segment
         */
        public String nextSegment() {
            if (mBuffer.length() == 0) {
                throw new NoSuchElementException();
            }
            // The last piece fits within the limit, so it is escaped whole and the buffer is
            // cleared.
            if (mBuffer.length() <= STRING_LIMIT) {
                try {
                    escapeSpecial(mBuffer);
                } catch (Segments aIgnore) {
                    // cannot happen within the limit
                }
                String result = mBuffer.toString();
                mBuffer.setLength(0);
                return result;
            }
            int endLen = 0;
            // The cut prefers the last line break before the limit, otherwise the last whitespace;
            // each segment keeps its break character.
            for (int j = STRING_LIMIT - 1; j >= 0; j--) {
                if (mBuffer.charAt(j) == '\n' || mBuffer.charAt(j) == '\r') {
                    endLen = j + 1;
                    break;
                }
                if (endLen == 0 && Character.isWhitespace(mBuffer.charAt(j))) {
                    endLen = j + 1;
                }
            }
            if (endLen == 0) { // if no whitespace
                // With no whitespace the text is cut at exactly STRING_LIMIT characters, which can
                // split a surrogate pair.
                endLen = STRING_LIMIT; // terminate at 64K limit
            }
            StringBuffer tempStr = new StringBuffer(mBuffer.substring(0,
                    endLen));
            mBuffer.delete(0, endLen);
            try {
                escapeSpecial(tempStr);
            } catch (Segments aIgnore) {
                // cannot happen within the limit
            }
            return tempStr.toString();
        }

    } // class StringExprImpl.Segments

}
