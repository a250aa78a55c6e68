/*
 * Holds two independent parsers over strings. extractPositionalParameters splits a value on a
 * fixed delimiter into an indexed array that getPositionalParameter and count then read.
 * Separately, reset loads a template and a cursor walks it: getNextText returns literal text up to
 * the next '{', and getNextDirective returns the text inside the following braces.
 * getJustDirective and getJustFormatter then split a directive at a separator index. The two sides
 * share no state, but the cursor methods must run after reset and in text-then-directive order.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * 
 * A class that provides helper methods used to repetitively extract delimited values from a source string.
 */
public class PositionalParameters {

    public static final String COPYRIGHT = "Copyright (c)" + " 2003 " + " Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: PositionalParameters.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Minimum length requested for the pooled index arrays; it is 100 unless the two-argument
     * constructor overrides it.
     */
    int mSize = 100;

    String mDelim = "\t";

    /**
     * Delimiter length, used to step past each match; it is set from the constructor's delimiter.
     */
    int mDelimLen = -1;

    /**
     * Fields of the last extraction; this stays null until extractPositionalParameters first runs.
     */
    private String[] mPositionalParameters;

    private int mStart = 0;

    int mLen = -1;

    private String mString = "";

    /**
     * Constructor - Initializes the internal data elements.
     */
    public PositionalParameters(String aDelim) {
        mPositionalParameters = null;
        mDelim = aDelim;
        mDelimLen = mDelim.length();
    }

    /**
     * Constructor - Initializes the internal data elements.
     */
    public PositionalParameters(String aDelim, int size) {
        mSize = size;
        mDelim = aDelim;
        mDelimLen = mDelim.length();
        mPositionalParameters = null;
    }

    /**
     * Parses aEntry as an index. Non-numeric input returns a marker string naming it, and an index
     * past the last field, or any call before an extraction, returns an empty string.
     */
    public String getPositionalParameter(String aEntry) {
        int idx = -1;

        try {
            idx = Integer.parseInt(aEntry);
        } catch (NumberFormatException nfe) {
            return "*P" + aEntry + " bad parameter!*";
        }

        return ((mPositionalParameters != null) && (mPositionalParameters.length > idx)) ? mPositionalParameters[idx] : "";
    }// End public String getPositionalParameter(String aEntry)

    public int count() {
        return mPositionalParameters.length;
    }// End public int count()

    public String extractPositionalParameters(String aValue) {
        // The pooled arrays hold at least mSize entries, and more when the value has more fields.
        int fields = 1;
        // Counting the fields first sizes the arrays so the scan below cannot run off their end; n
        // delimiters give n+1 fields.
        for (int p = aValue.indexOf(mDelim); p > -1; p = aValue.indexOf(mDelim, p + mDelimLen)) {
            fields++;
        }
        int[] starts = IntArrayFactory.acquire(Math.max(mSize, fields));
        int[] ends = IntArrayFactory.acquire(Math.max(mSize, fields));

        int start = 0;
        int idx = 0;
        int pos = 0;

        starts[idx] = 0;

        // Example with a tab delimiter on a<tab>b<tab><tab>c: matches at 1, 3 and 4 give starts 0,
        // 2, 4, 5 and ends 1, 3, 4, 6, so the fields are "a", "b", "" and "c".
        while ((pos = aValue.indexOf(mDelim, start)) > -1) {
            ends[idx] = pos;
            start = pos + mDelimLen;
            idx++;

            starts[idx] = start;
        }

        // The last field always runs to the end of the value, so a value without the delimiter
        // yields one field, and an empty value yields one empty field.
        ends[idx] = aValue.length();

        mPositionalParameters = new String[idx + 1];

        String result = null;
        int len = -1;
        for (; idx > -1; idx--) {
            int s = starts[idx];
            int e = ends[idx];
            len = e - s;
            // Adjacent delimiters give zero-length spans, which are stored as empty strings.
            result = (len < 1) ? "" : aValue.substring(s, e);
            mPositionalParameters[idx] = result;
        }

        // The arrays go back to the pool only after the copy loop has read them.
        IntArrayFactory.release(starts);
        IntArrayFactory.release(ends);

        return ((mPositionalParameters == null) || (mPositionalParameters.length < 1)) ? "" : mPositionalParameters[0];
    }// End public String extractPositionalParameters(String aValue)

    public void reset(String aString) {
        mStart = 0;
        mLen = aString.length();
        // Must run before done, getNextText or getNextDirective; it rewinds the cursor to the
        // start of the new string.
        mString = aString;
    }// End public void reset(String aString)

    public boolean done() {
        return (mStart == mString.length());
    }// End public boolean done()

    /**
     * Returns the text from the cursor up to the position StringUtils.indexOfEsc reports for '{',
     * and leaves the cursor on that brace for getNextDirective. With no brace left, it returns the
     * rest of the string and moves the cursor to the end, or returns an empty string once nothing
     * remains.
     */
    public String getNextText() {
        int pos = -1;
        pos = StringUtils.indexOfEsc(mString, '{', mStart);

        if (pos == -1) {
            // No more directives: return the remaining text, or an empty string when everything was consumed
            if (mStart == mLen) {
                mStart = mLen;
                return "";
            }
            pos = mLen;
        }

        String text = mString.substring(mStart, pos);
        mStart = pos;
        return text;
    }// End public String getNextText()

    public String getNextDirective() {
        int pos = -1;
        int end = -1;
        int ofs = -1;
        int len = mString.length();
        String directive = "";

        pos = StringUtils.indexOfEsc(mString, '{', mStart);

        // A '.' right after the brace sets the offset to 0 instead of 1, which changes only the
        // bound checked next; either way, the search for '}' starts just after '{'.
        ofs = ((pos > -1) && (mString.charAt(pos + 1) != '.')) ? 1 : 0;
        end = -1;
        if ((pos > -1) && ((pos + ofs) < len)) {
            pos++;

            end = StringUtils.indexOfEsc(mString, '}', pos);
        }

        // On a closing brace the directive is the text between the braces, for example "2
        // formatter" from "{2 formatter}", and the cursor moves past '}'. With no brace pair, the
        // cursor jumps to the end and null is returned, which makes done() true.
        if (end > -1) {
            directive = mString.substring(pos, end);
            mStart = end + 1;
        } else {
            mStart = mString.length();
            directive = null;
        }

        return directive;
    }

    /**
     * With separator index 1, "2 formatter" yields the formatter "formatter" and the directive
     * "2". A negative index means no separator, giving an empty formatter and the whole string as
     * the directive.
     */
    public String getJustFormatter(String aString, int aSeparator) {
        String formatter = "";
        if (aSeparator > -1) {
            formatter = aString.substring(aSeparator + 1);
        }
        return formatter;
    }

    public String getJustDirective(String aString, int aSeparator) {
        String directive = aString;
        if (aSeparator > -1) {
            directive = aString.substring(0, aSeparator);
        }
        return directive;
    }

    /**
     * Self-check that walks a sample template and prints a whoops line for each mismatch; it
     * neither returns a result nor throws on failure.
     */
    private void test() {
        String message = "this is a message {1} contains {2 formatter} text elements.";

        reset(message);

        String result = "";
        String answers[] = null;
        String directive = "";
        String formatter = "";

        if (!(result = getNextText()).equals("this is a message ")) {
            System.out.println("whoops " + result + " is wrong!");
        }// end if (!(result = getNextText()).equals("this is a message "))

        if (!"1".equals(result = getNextDirective())) {
            System.out.println("whoops " + result + " is wrong!");
        }// end if (!"1".equals(result = getNextDirective()))

        if (!(directive = getJustDirective(result, result.indexOf(" "))).equals("1")) {
            System.out.println("whoops " + result + " is wrong, found " + directive + "!");
        }// end if (!(directive = getJustDirective(result)).equals("1"))

        if (!(formatter = getJustFormatter(result, result.indexOf(" "))).equals("")) {
            System.out.println("whoops " + result + " is wrong, found " + formatter + "!");
        }// end if (!(formatter = getJustFormatter(result)).equals(""))

        if (!(result = getNextText()).equals(" contains ")) {
            System.out.println("whoops " + result + " is wrong!");
        }// end if (!(result = getNextText()).equals(" contains "))

        if (!"2 formatter".equals(result = getNextDirective())) {
            System.out.println("whoops " + result + " is wrong!");
        }// end if (!"2 formatter".equals(result = getNextDirective()))

        if (!(directive = getJustDirective(result, result.indexOf(" "))).equals("2")) {
            System.out.println("whoops " + result + " is wrong, found " + directive + "!");
        }// end if (!(directive = getJustDirective(result)).equals("2"))

        if (!(formatter = getJustFormatter(result, result.indexOf(" "))).equals("formatter")) {
            System.out.println("whoops " + result + " is wrong, found " + formatter + "!");
        }// end if (!(formatter = getJustFormatter(result)).equals("formatter"))

        if (done()) {
            System.out.println("whoops - state of 'done!' is wrong!");
        }// end if (done())

        if (!(result = getNextText()).equals(" text elements.")) {
            System.out.println("whoops " + result + " is wrong!");
        }// end if (!(result = getNextText()).equals(" text elements."))

        if (!done()) {
            System.out.println("whoops - state of 'done!' is wrong!");
        }// end if (!done())

        if (!(result = getNextText()).equals("")) {
            System.out.println("whoops " + result + " is wrong!");
        }// end if (!(result = getNextText()).equals(""))

        if (!done()) {
            System.out.println("whoops - state of 'done!' is wrong!");
        }// end if (!done())

        // Expected results come in groups of four per step: the text, the raw directive, its
        // directive part and its formatter, which is why idx advances by 4.
        answers = new String[] { "this is a message ", "1", "1", "", " contains ", "2 formatter", "2", "formatter", " text elements." };
        int idx = 0;

        reset(message);

        do {
            if (!(result = getNextText()).equals(answers[idx])) {
                System.out.println("whoops " + result + " is wrong!");
            }// end if (!(result = getNextText()).equals(answers[idx]))

            if (!done()) {
                if (!(answers[idx + 1]).equals(result = getNextDirective())) {
                    System.out.println("whoops " + result + " is wrong!");
                }// end if (!(answers[idx + 1]).equals(result = getNextDirective()))

                if (result.length() > 0) {

                    int pos = result.indexOf(" ");

                    if (!(directive = getJustDirective(result, pos)).equals(answers[idx + 2])) {
                        System.out.println("whoops " + result + " is wrong, found " + directive + "!");
                    }// end if (!(directive = getJustDirective(result)).equals(answers[idx + 2]))

                    if (!(formatter = getJustFormatter(result, pos)).equals(answers[idx + 3])) {
                        System.out.println("whoops " + result + " is wrong, found " + formatter + "!");
                    }// end if (!(formatter = getJustFormatter(result)).equals(answers[idx + 3]))
                }// end if (result.length() > 0)
            }// end if (!done())
            idx += 4;
        } while (!done());
    }// End private void test()

    public static void main(String[] args) {
        PositionalParameters pp = new PositionalParameters("\t");
        pp.test();
    }// End public static void main(String[] args)
}
