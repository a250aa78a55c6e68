/*
 * Walks a JSP source held as a char array, one position at a time, for a parser that tries a form
 * and goes back when it fails. All state is a single JSPMark holding the array and the cursor.
 * mark() and reset() each build a new JSPMark from the one given instead of sharing it. The match
 * and skip methods either consume what they recognize or reset to their starting mark. The
 * skipUntil methods return the mark where the found text starts, so that getText can later cut out
 * the text between two marks.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.CharArrayWriter;

/**
 * Reads the JSP source of a stream for the parser: a cursor over the source's characters that
 * can be marked and reset, with the look-ahead tests the parser makes (a string, an end tag, a
 * token, the text up to a delimiter).
 */
final class JSPReader
{
    private static final String VERSION = ModuleVersion.register("$Id: JSPReader.java 69724 2013-09-24 19:19:02Z JaneDoe $");

    /**
     * This is the only mutable state; its mStream and mCursor fields are read and moved directly
     * here.
     */
    private JSPMark mCurrent;

    JSPReader(String aJSP)
    {
        mCurrent = new JSPMark(aJSP.toCharArray());
    }

    boolean hasMoreInput()
    {
        return mCurrent.mCursor < mCurrent.mStream.length;
    }

    /**
     * Returns the next character, or -1 at the end of the input. A "\r\n" pair and a lone '\r'
     * are each read as one '\n'.
     */
    int nextChar()
    {
        if (!hasMoreInput()) {
            return -1;
        }
        int ch = mCurrent.mStream[mCurrent.mCursor++];
        // For example, "a\r\nb" reads as 'a', '\n', 'b', with the cursor moving two places for the
        // pair.
        if (ch == '\r') {
            if (hasMoreInput() && mCurrent.mStream[mCurrent.mCursor] == '\n') {
                ++mCurrent.mCursor;
            }
            ch = '\n';
        }
        return ch;
    }

    /** The next character, without moving; the caller tests for more input first. */
    int peekChar()
    {
        return mCurrent.mStream[mCurrent.mCursor];
    }

    /**
     * Returns the characters from here up to the next '&lt;' (a '&lt;' at the current position
     * is taken in, so the reader always moves) or to the end of the input, as they stand in the
     * source.
     */
    char[] nextContent()
    {
        // The copy is taken straight from mStream, so "\r\n" stays as it is even though nextChar
        // normalises it. For example, "<a>x<b" gives "<a>x".
        int start = mCurrent.mCursor;
        int len = mCurrent.mStream.length;
        if (hasMoreInput() && peekChar() == '<') {
            nextChar();
        }
        while (mCurrent.mCursor < len && peekChar() != '<') {
            nextChar();
        }
        char[] content = new char[mCurrent.mCursor - start];
        System.arraycopy(mCurrent.mStream, start, content, 0, content.length);
        return content;
    }

    void reset(JSPMark aMark)
    {
        mCurrent = new JSPMark(aMark);
    }

    JSPMark mark()
    {
        return new JSPMark(mCurrent);
    }

    /** The text from aStart up to (not including) aStop; the position does not change. */
    char[] getText(JSPMark aStart, JSPMark aStop)
    {
        // The position is saved and restored, so the caller's place is unaffected.
        JSPMark saved = mark();
        reset(aStart);
        CharArrayWriter caw = new CharArrayWriter();
        // Characters are copied one nextChar at a time until the position equals aStop, so line
        // ends come out as '\n'.
        while (!aStop.equals(mark())) {
            caw.write(nextChar());
        }
        caw.close();
        reset(saved);
        return caw.toCharArray();
    }

    /**
     * True when the input here is aString; the reader then stands after it. Otherwise the
     * position does not change.
     */
    boolean matches(String aString)
    {
        JSPMark mark = mark();
        for (int charIdx = 0; charIdx < aString.length(); charIdx++) {
            // At the end of input, -1 cast to char matches no ordinary character, so the match
            // fails and the reader resets.
            if ((char) nextChar() != aString.charAt(charIdx)) {
                reset(mark);
                return false;
            }
        }
        return true;
    }

    /** True when the input here is the end tag of aTagName ("&lt;/name", spaces, "&gt;"), which is then read. */
    boolean matchesEndTag(String aTagName)
    {
        JSPMark mark = mark();
        // For example, aTagName "jsp:body" matches "</jsp:body  >". It does not match
        // "</jsp:bodyx>", because 'x' is not '>'.
        if (matches(StringUtils.concat(0, "</", aTagName))) {
            skipSpaces();
            if (nextChar() == '>') {
                return true;
            }
        }
        // This one reset undoes both a matched prefix and a missing '>'.
        reset(mark);
        return false;
    }

    /** Skips spaces and control characters; returns how many. */
    int skipSpaces()
    {
        int skipped = 0;
        // isSpace peeks, so more input must be checked first.
        while (hasMoreInput() && isSpace()) {
            ++skipped;
            nextChar();
        }
        return skipped;
    }

    /**
     * Reads on to just after the next aLimit and returns the mark of its first character, or
     * null when the input ends first.
     */
    JSPMark skipUntil(String aLimit)
    {
        int limlen = aLimit.length();
        JSPMark ret = mark();
        int ch = nextChar();
nextpos:
        while (ch != -1) {
            // After the first character matches, the rest is checked by peeking. On a mismatch,
            // the search resumes just after that first character, so overlapping candidates are
            // found. For limit "-->" on "--->": the match from index 0 fails at index 2 ('-' is
            // not '>'), and the search restarts at index 1 and succeeds there, returning the mark
            // of index 1.
            if (ch == aLimit.charAt(0)) {
                JSPMark restart = mark();
                for (int charIdx = 1; charIdx < limlen; ++charIdx) {
                    if (!hasMoreInput() || peekChar() != aLimit.charAt(charIdx)) {
                        reset(restart);
                        ret = mark();
                        ch = nextChar();
                        continue nextpos;
                    }
                    nextChar();
                }
                return ret;
            }
            // ret is taken before ch is read, so it marks ch's own position.
            ret = mark();
            ch = nextChar();
        }
        return null;
    }

    /**
     * As {@link #skipUntil(String)}, but an aLimit preceded by a backslash does not count: a
     * quoted attribute value may hold its own quote escaped.
     */
    JSPMark skipUntilIgnoreEsc(String aLimit)
    {
        JSPMark ret = mark();
        int limlen = aLimit.length();
        int ch = nextChar();
        // prev starts as a character other than backslash, so a limit at the very start counts.
        int prev = 'x';
nextpos:
        while (ch != -1) {
            // Only the single character before is examined: with limit "\"", the input a\"b" stops
            // at the final quote.
            if (ch == aLimit.charAt(0) && prev != '\\') {
                JSPMark restart = mark();
                for (int charIdx = 1; charIdx < limlen; ++charIdx) {
                    if (!hasMoreInput() || peekChar() != aLimit.charAt(charIdx)) {
                        reset(restart);
                        ret = mark();
                        prev = ch;
                        ch = nextChar();
                        continue nextpos;
                    }
                    nextChar();
                }
                return ret;
            }
            ret = mark();
            prev = ch;
            ch = nextChar();
        }
        return null;
    }

    /**
     * Reads on to just after the end tag of aTag ("&lt;/tag", spaces, "&gt;") and returns the
     * mark of its '&lt;', or null when there is no such end tag.
     */
    JSPMark skipUntilEndTag(String aTag)
    {
        JSPMark ret = skipUntil(StringUtils.concat(0, "</", aTag));
        if (ret != null) {
            skipSpaces();
            // When '>' does not follow, null is returned, and the reader stays past what it has
            // read.
            if (nextChar() != '>') {
                ret = null;
            }
        }
        return ret;
    }

    private boolean isSpace()
    {
        // Every character up to ' ' counts, so tabs, newlines and other control characters are
        // spaces too.
        return peekChar() <= ' ';
    }

    /**
     * Skips spaces and reads a token: the characters up to a delimiter (a space, '=', '&gt;', a
     * quote, '/', "-&gt;" or "--&gt;"). A backslash before a quote, '&gt;' or '%' is dropped.
     * At a delimiter the token is empty and nothing is read.
     */
    String parseToken()
    {
        StringBuilder buf = StringBuilderFactory.acquire(1024);
        skipSpaces();
        if (hasMoreInput() && !isDelimiter()) {
            while (true) {
                int ch = nextChar();
                // For example, a\"b reads as a"b. Other backslashes are kept, so a\nb stays as
                // written.
                if (ch == '\\' && hasMoreInput()
                    && (peekChar() == '"' || peekChar() == '\'' || peekChar() == '>' || peekChar() == '%')) {
                    ch = nextChar();
                }
                buf.append((char) ch);
                // The delimiter test runs after each character, so "abc->" yields "abc" and leaves
                // "->" unread.
                if (!hasMoreInput() || isDelimiter()) {
                    break;
                }
            }
        }
        return StringBuilderFactory.exchangeForString(buf);
    }

    private boolean isDelimiter()
    {
        if (isSpace()) {
            return true;
        }
        int ch = peekChar();
        if (ch == '=' || ch == '>' || ch == '"' || ch == '\'' || ch == '/') {
            return true;
        }
        // A '-' is a delimiter only when "->" or "-->" follows, so "a-b" keeps its hyphen. The
        // look-ahead is undone by reset.
        if (ch == '-') {
            JSPMark mark = mark();
            nextChar();
            ch = nextChar();
            // The third character is read only when the second was '-'.
            boolean delimiter = ch == '>' || (ch == '-' && nextChar() == '>');
            reset(mark);
            return delimiter;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return mCurrent.toString();
    }
}
