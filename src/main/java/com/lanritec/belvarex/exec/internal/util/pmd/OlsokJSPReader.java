package com.lanritec.belvarex.exec.internal.util.pmd;

import com.lanritec.belvarex.generation.internal.stream.jsp.JSPException;
import com.lanritec.belvarex.exec.external.util.pmd.OlsokJSPMark;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.CharArrayWriter;

/**
 * The reader for the JSP source. The input is the JSP source (as a single string) and the output 
 * is a character source, from the perspective of the Java compiler. That is, any character outside
 * of the delimiters (&lt;% ... %&gt;) have no effect on the translation.
 */
final class OlsokJSPReader
{
    /**
     * The version information.
     */
    public static final String VERSION = ModuleVersion.register("$Id: OlsokJSPReader.java 0 2019-10-10 14:59:04Z - $");
    private static final String COPYRIGHT = "Copyright (c) 2007  Acme Software Ltd.";
    
    private OlsokJSPMark mCurrent;
    
    /**
     * Constructor from just the JSP.
     * 
     * @param aJSP the JSP code
     */
    OlsokJSPReader(String aJSP)
    {
        mCurrent = new OlsokJSPMark(aJSP.toCharArray());
    } // constructor(String)
    
    /**
     * Tests for more input.
     * 
     * @return true if there is at least one more character in the source
     */
    boolean hasMoreInput()
    {
        if (mCurrent.mCursor >= mCurrent.mStream.length)
        {
            return false;
        }
        else
        {
            return true;
        }
    } // hasMoreInput()
    
    
    /**
     * Returns the next character. Applies the required XML translations for carriage returns and line breaks. 
     * If no more character, returns -1.
     * 
     * @return the next character or -1 if there are no more
     */
    int nextChar()
    {
        if (!hasMoreInput())
        {
            return -1;
        }
        // Reading advances the cursor before any translation, so a lone '\r' and a "\r\n" pair
        // both come back as a single '\n' and count as one line.
        int ch = mCurrent.mStream[mCurrent.mCursor++];
        if (ch == '\r')
        {
            if (hasMoreInput())
            {
                ch = mCurrent.mStream[mCurrent.mCursor];
                if (ch == '\n')
                {
                    // For "\r\n" the '\n' is consumed here as well, so the pair advances the
                    // cursor by two but yields one character.
                    ++mCurrent.mCursor;
                }
                else
                {
                    // A '\r' followed by anything else is reported as '\n', and the following
                    // character stays unread.
                    ch = '\n';
                }
            } // hasMoreInput()
            else
            {
                ch = '\n';
            }
        } // if \r
        if (ch == '\n')
        {
            ++mCurrent.mLineNumber;
            // Set to -1 so that the increment below leaves the first column of the new line at 0.
            mCurrent.mPosInLine = -1;
        } // if \n
        ++mCurrent.mPosInLine;
        return ch;
    } // nextChar()
        
    /**
     * Returns the next content (text element). An array of all the characters found between the current 
     * position and the next '&lt;' character (a leading '&lt;' is included) or the end of the input
     * (whichever comes first).
     * 
     * @return a possibly zero-length array of characters from the current position to the next delimiter 
     * in the input
     */
    char[] nextContent()
    {
        int currentCursor = mCurrent.mCursor;
        int len = mCurrent.mStream.length;
        int ch;
        // A leading '<' is taken into the content, so a '<' that did not open a tag cannot stop
        // the scan at the same position forever.
        if (hasMoreInput() && (ch = peekChar()) == '<') { nextChar(); } // get past this one for now
        while (mCurrent.mCursor < len) // end of input?
        {
            ch = peekChar();
            if (ch == '<') // possible JSP tag, go no further
            {
                break;
            }
            nextChar();
        } // while
        
        // The copy is taken from the raw stream, so the returned content keeps any "\r\n" pairs
        // untranslated even though nextChar() counted the lines.
        len = mCurrent.mCursor - currentCursor;
        char [] content = new char[len];
        System.arraycopy(mCurrent.mStream, currentCursor, content, 0, len);

        return content;
    } // nextContent()
    
    /**
     * Resets the reader's position to what was previously marked.
     * 
     * @param aMark a previously marked position
     */
    void reset(OlsokJSPMark aMark)
    {
        // The mark is copied, so later reads never move the caller's saved mark.
        mCurrent = new OlsokJSPMark(aMark);
    } // reset(OlsokJSPMark)
    
    /**
     * Returns a position marker for future use (discussed in {@link #reset(OlsokJSPMark)}
     * 
     * @return a copy of the current position
     */
    OlsokJSPMark mark()
    {
        return new OlsokJSPMark(mCurrent);
    } // mark()
     
    /**
     * Returns the text between marks (without affecting the current position in the reader). Returns the bytes in the
     * source between {@code aStart} and up to but not including {@code aStop} as an array of characters.
     * 
     * @param aStart the starting marker (inclusive)
     * @param aStop the ending market (not-inclusive)
     * 
     * @return a valid, possibly zero length array of characters containing the relevant text
     */
    char[] getText(OlsokJSPMark aStart, OlsokJSPMark aStop)
    {
        OlsokJSPMark oldStart = mark(); // save the current
        reset(aStart); // moved to the desired start
        CharArrayWriter caw = new CharArrayWriter();
        // This stops only on exact equality with aStop; a stop that lies before aStart is never
        // reached.
        while (!aStop.equals(mark())) // reached the desired stop, or?
        {
            // Uses nextChar(), so line breaks in the returned text are already translated to '\n'.
            caw.write(nextChar());
        }
        caw.close();
        reset(oldStart); // reset back
        return caw.toCharArray();
    } // getText(OlsokJSPMark,OlsokJSPMark)
    
    /**
     * Returns the next character (without affecting the current position).
     * 
     * @return the next character
     */
    int peekChar()
    {
        // No bounds check: at the end of input this throws ArrayIndexOutOfBoundsException rather
        // than returning -1. Callers must test hasMoreInput() first.
        return mCurrent.mStream[mCurrent.mCursor];
    } // peekChar()
    
    /**
     * Tests to determine whether the current position in the input is exactly the given string, ignoring
     * the case of the input. Does not affect the position in the reader.
     * 
     * @param string the lower case string to test the reader's current position against.
     * 
     * @return true if the input at the current position matches the given string
     */
    private boolean matchesIgnoreCase(String string)
    {
        OlsokJSPMark mark = mark();
        int i=0,ch=0;
        do
        {
            ch = nextChar();
            // Only the input is lower-cased, so the argument must already be lower case for a
            // match.
            if (Character.toLowerCase((char)ch) != string.charAt(i++))
            {
                reset(mark);
                return false;
            }
        } while (i < string.length());
        reset(mark);
        return true;
    } // matchesIgnoreCase(String)

    /**
     * Tests to determine whether the current position in the input is exactly the given string. On a
     * match the reader is advanced past the string; otherwise the position is unchanged.
     * 
     * @param aString the string to test the reader's current position against.
     * 
     * @return true if the input at the current position matches the given string
     */
    boolean matches(String aString)
    {
        OlsokJSPMark mark = mark();
        int i=0,ch=0;
        do
        {
            ch = nextChar();
            if ((char)ch != aString.charAt(i++))
            {
                reset(mark);
                return false;
            }
        } while (i < aString.length());
        // Unlike matchesIgnoreCase, a successful match leaves the reader past the string.
        return true;
    } // matches(String)
    
    /**
     * Tests to determine whether the input at the current position is the ending tag of a given name. Be careful to
     * not miss strings such as {@code </jsp:getProperty>}, {@code </jsp:setProperty >} and {@code </jsp:doBody>}.
     * 
     * @param aTagName the name of the ending tag
     * 
     * @return true if the test is successful, false otherwise
     */
    @SuppressWarnings("boxing")
    boolean matchesEndTag(String aTagName)
    {
        OlsokJSPMark mark = mark();
        if (matches(StringUtils.concat(0, "</", aTagName))) // first test for the string
        {
            // Spaces are allowed before '>', so "</jsp:setProperty >" matches as well.
            skipSpaces(); // now skip spaces for the terminating '>'
            if (nextChar() == '>')
            {
                return true; // all done
            }
        }
        reset(mark);
        return false;
    } // matchesEndTag(String)
    
    /**
     * Advances the position in the reader by {@code aPosition + 1} characters.
     * 
     * @param aPosition one less than the number of characters to advance
     */
    private void advance(int aPosition)
    {
        // The loop runs aPosition + 1 times; for example, advance(2) reads three characters.
        for (; aPosition >= 0; --aPosition)
        {
            nextChar();
        }
    } // advance(int)
    
    /**
     * Advances the reader past any spaces.
     * 
     * @return the number of spaces skipped (zero is valid)
     */
    int skipSpaces()
    {
        int i = 0;
        // isSpace() peeks without a bounds check, so the end of input is tested first.
        while (hasMoreInput() && isSpace())
        {
            ++i;
            nextChar(); // consume the space character
        }
        return i;
    } // skipSpaces()
    
    /**
     * Skips to the position which matches the given string, {@code aLimit}. The reader is
     * advanced only as far as it must.  In the life of a programmer, a negative result means
     * more work if expected data is not found in the input.
     * 
     * @param aLimit the sequence to stop and ignore
     * 
     * @return an OlsokJSPMark marking the last pre-sequence position. This is the last
     * position before the given sequence. If the sequence is not found then null is
     * returned.
     */
    @SuppressWarnings("boxing")
    OlsokJSPMark skipUntil(String aLimit)
    {
        int limlen = aLimit.length();
        OlsokJSPMark ret = mark();
        int ch = nextChar(); // look at this char
        OlsokJSPMark restart;
        // assume first char is unique in the first position
nextpos:while (ch != -1)
        {
            if (ch == aLimit.charAt(0)) // still got a chance
            {
                // The mark is taken after the first character, so the rewind below resumes at the
                // second character of the failed candidate.
                restart = mark();
                for (int i=1; i < limlen; ++i) // one match assured
                {
                    if (!hasMoreInput() || peekChar() != aLimit.charAt(i)) // doesn't match, 
                    {                                   //    start over
                        reset(restart);
                        ret = mark();
                        ch = nextChar();
                        continue nextpos;
                    }
                    nextChar(); // consume this character
                }
                // ret marks the position just before the first character of aLimit, and the reader
                // is left after the whole sequence.
                return ret;
            }
            ret = mark();
            ch = nextChar();
        }
        return null; // must be over, did not match up
    } // skipUntil(String)
    
    
    /**
     * Skips to the position which matches the given string, {@code aLimit}. The reader is
     * advanced only as far as it must. If the previous character is found to be '\' then
     * the sequence, {@code aLimit}. is ignored. The first instance of the limit sequence
     * not preceded by an escape sequence is returned
     * 
     * @param aLimit the sequence to stop and ignore
     * 
     * @return an OlsokJSPMark marking the last pre-sequence position 
     * or null if the sequence is not found.
     */
    @SuppressWarnings("boxing")
    OlsokJSPMark skipUntilIgnoreEsc(String aLimit)
    {
        OlsokJSPMark ret = mark();
        int limlen = aLimit.length();
        int ch = nextChar();
        // Starts as any non-backslash character, so a match at the very first position is not
        // treated as escaped.
        int prev = 'x';
// cmd comes in as a quoted string which should escape any internal "'s
// but we don't know.. so look for the quoted string WITHOUT the escaped '"'
nextpos:while (ch != -1)
        {
            if (ch == aLimit.charAt(0) && prev != '\\')
            {
                OlsokJSPMark restart = mark();
                for (int i=1; i < limlen; ++i)
                {
                    if (!hasMoreInput() || peekChar() != aLimit.charAt(i)) // doesn't match, 
                    {                                   //    start over
                        // As in skipUntil, the reader rewinds to just after the first character of
                        // the failed candidate, and ret is moved there.
                        reset(restart);
                        ret = mark();
                        prev = (char) ch;
                        ch = nextChar();
                        continue nextpos;       // restart loop from overall point
                    }
                    nextChar(); // consume this character
                }
                return ret;
            }
            ret = mark();
            prev = (char) ch;
            ch = nextChar();
        }
        return null; // must be over, did not match up
    } // skipUntilIgnoreEsc(String)
    
    /**
     * Skips to the position which matches the given string, {@code aTag}. The reader is
     * advanced only as far as it must. It is legal in JSP-land to write {@code </jsp:setProperty >}
     * which can cause problems.  The answer here is to walk the expected ending tag string and 
     * skip spaces after the end of the string.
     * 
     * @param aTag the tag to stop at and ignore
     * 
     * @return an OlsokJSPMark marking the start of the ending tag '&lt;' character 
     * or null if the tag is not found
     */
    @SuppressWarnings("boxing")
    OlsokJSPMark skipUntilEndTag(String aTag)
    {
        // Reuses skipUntil's position, so ret marks the '<' of the end tag even though the reader
        // ends after '>'.
        OlsokJSPMark ret = skipUntil(StringUtils.concat(0, "</", aTag));
        if (ret != null) // found the tag, any spaces before trailing '>'?
        {
            skipSpaces(); // sure are
            if (nextChar() != '>')
            {
                // On failure the reader is not rewound; it stays wherever the failed '>' test left
                // it.
                ret = null; // no good, not a well formed tag ending there
            }
        }
        return ret;
    } // skipUntilEndTag(String)

    /**
     * Tests whether the current character is a space or a control character.
     * 
     * @return true if the current character is at or below the space character
     */
    private boolean isSpace()
    {
        // Any character with a code at or below ' ' counts, including tabs, line breaks and other
        // control characters.
        return (peekChar() <= ' ');
    } // isSpace()
    
    /**
     * Parses and returns the next token in the input. If the reader is not positioned exactly at its last location in 
     * the input then spaces are skipped until either a non-space (but still a valid) character is encountered.  Once a 
     * non-space is encountered, the following characters up to but not including a space are parsed and returned. After 
     * this method returns, the current position is immediately after the last character returned in the token.<br>
     * <br>
     * For the purpose of parsing generated JSP files, certain characters mark delimiters. If such characters are found
     * in the input, they either delimit what would otherwise be a token or are themselves by themselves special
     * tokens.
     * 
     * @return a possibly empty string
     * 
     * @throws JSPException as declared by the delimiter test
     */
    String parseToken() throws JSPException
    {
        StringBuffer stringBuffer = StringBufferFactory.acquire(1024);
        // At a delimiter nothing is consumed and an empty string is returned, so callers must
        // consume the delimiter themselves to make progress.
        skipSpaces();
        int ch = peekChar();
        if (!isDelimiter())
        {
            while (true)
            {
                ch = nextChar();
                // A backslash is dropped only before a double quote, single quote, '>' or '%';
                // before any other character it is kept as text.
                if (ch == '\\' // escape character ? 
                    && (peekChar() == '\"' || peekChar() == '\'' || peekChar() == '>' || peekChar() == '%' )) { ch = nextChar(); } // don't include the escape //$NON-NLS-1$
                stringBuffer.append((char)ch);
                // The end-of-input check has to come first, because isDelimiter() peeks without a
                // bounds check.
                if (!hasMoreInput() // test for more input
                    || isDelimiter()) // at a delimiter (or EOF), token is over and done 
                { 
                    break;
                }
            } // while more input
        }
        return StringBufferFactory.exchangeForString(stringBuffer);
    } // parseToken()
    
    /**
     * Tests for a delimiter at the current position. Spaces, '=', '&gt;', quotes and '/' are delimiters,
     * as are the sequences "-&gt;" and "--&gt;". A quote is a delimiter even without surrounding spaces, so
     * that attributes such as {@code name='a'doit="XYZ"} are still broken apart. The test only looks ahead;
     * the position in the reader is not changed.
     * 
     * @return true if the current position delimits a token
     * 
     * @throws JSPException declared for callers; not thrown here
     */
    private boolean isDelimiter() throws JSPException
    {
        if (!isSpace())
        {
            int ch = peekChar();
            if (ch == '=' || ch == '>' || ch == '\"' || ch == '\'' || ch == '/') { return true; } //$NON-NLS-1$
            if (ch == '-')
            {
                OlsokJSPMark mark = mark();
                // Looks ahead for "->" or "-->"; a single '-' followed by anything else is an
                // ordinary token character.
                if ((ch = nextChar()) == '>'
                    || (ch == '-' && nextChar() == '>'))
                {
                    reset(mark);
                    return true;
                }
                reset(mark);
            } // if '-'
        }
        else
        {
            return true; // nextChar() was a space.. clearly delimited
        }
        return false; // isSpace() was false and nextChar() was not a quote... not delimited
    } // isDelimiter()
     
    /**
     * Returns the current state of the parsing at this point in the reader.
     * 
     * @return a string which describes the current state at the coordinate specified
     */
    @Override
    public String toString()
    {
        return mCurrent.toString();
    } // toString()

} // class OlsokJSPReader
